package gov.priretec.tsunami.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import gov.priretec.tsunami.utility.units.Length;

class TravelTimeTest {

    static final Length cm = Length.centimeter, m = Length.meter;

    @Test
    void thresholds() {
        assertEquals(0.004, TravelTime.getDefaultQuantizationThreshold(4), 1e-12); // 0.001 cm per unit alpha
        assertEquals(2.5, TravelTime.getMaxAmplitudeThreshold(-0.5, m), 1e-12);   // 5% of |max|, in cm
        // local/max deformation 1 m / 2 m is over the 2% ratio: min(3 * 100 cm, 70 cm / 7)
        assertEquals(10, TravelTime.getDeformationThreshold(2, 1, m, 70, cm), 1e-9);
        // subsidence of the same size is capped the same way
        assertEquals(10, TravelTime.getDeformationThreshold(2, -1, m, 70, cm), 1e-9);
        // 1 cm / 2 m is under it: 3 * 1 cm
        assertEquals(3, TravelTime.getDeformationThreshold(2, 0.01, m, 70, cm), 1e-9);
    }

    @Test
    void firstSampleOverThreshold() {
        // positive waves need 0.75 * 0.4 = 0.3 cm, negative ones 1.25 * 0.4 = 0.5 cm
        float[] ts = {0.1f, Float.NaN, -0.4f, 0.3f, 5f};
        assertEquals(3, TravelTime.getTravelTimeIndice(ts, cm, 0.4, 0, 0));
        assertEquals(2, TravelTime.getTravelTimeIndice(new double[]{0.001, 0, -0.006}, m, 0.4, 0, 0));
        // the larger of the thresholds counts, clamped to 30 cm
        assertEquals(4, TravelTime.getTravelTimeIndice(ts, cm, 0.4, 1, 0));
        assertEquals(1, TravelTime.getTravelTimeIndice(new float[]{29, 31}, cm, 0.4, 80, 0));
        assertEquals(-1, TravelTime.getTravelTimeIndice(new float[]{0.2f, -0.45f}, cm, 0.4, 0, 0));
    }
}
