/*
 * Checks tide-gauge detiding on a synthetic two-day record. With harmonic detiding, the result
 * must match the added wave within 0.5 at every sample. With despiking and no detiding, one spike
 * is dropped while the other samples pass through. The detide mode is a static setting that each
 * test sets before the call.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TideGaugeClientTest {

    /** 48 hours a minute apart: M2 and K1 tides on a 12 cm datum, plus a 3 cm wave at hour 2. */
    private static GaugeLine record(double[] wave) {
        // 2880 samples from hour -24 up to just under hour 24, and the wave, one 3-unit sine
        // period between hours 2 and 2.5, is also written into the caller's array so the test can
        // compare against it.
        int n = 48 * 60;
        double[] t = new double[n], h = new double[n];
        for (int i = 0; i < n; i++) {
            t[i] = -24 + i / 60.0;
            wave[i] = (t[i] > 2 && t[i] < 2.5) ? 3 * Math.sin(2 * Math.PI * (t[i] - 2) / 0.5) : 0;
            h[i] = 12 + 80 * Math.cos(2 * Math.PI * TideConstituents.M2.freq * t[i] + 0.4)
                    + 35 * Math.sin(2 * Math.PI * TideConstituents.K1.freq * t[i]) + wave[i];
        }
        GaugeLine line = new GaugeLine();
        line.setData(t, h);
        return line;
    }

    @Test
    void harmonicDetidingLeavesTheWaveWithoutTheTide() {
        double[] wave = new double[48 * 60];
        GaugeLine raw = record(wave);
        TideGaugeClient.detideType = 1;

        GaugeLine detided = TideGaugeClient.detideGaugeData(raw, false);

        double[] r = detided.getYArray();
        assertEquals(wave.length, r.length);
        for (int i = 0; i < r.length; i++) {
            assertEquals(wave[i], r[i], 0.5);
        }
        assertNull(TideGaugeClient.detideGaugeData(null, false));
    }

    @Test
    void despikingDropsALoneSpikeAndNoDetidingKeepsTheRest() {
        double[] wave = new double[48 * 60];
        GaugeLine raw = record(wave);
        // Only sample 100 jumps by 500, while the tide alone peaks near 12 + 80 + 35 = 127, below
        // the 200 limit checked after despiking.
        raw.getYArray()[100] += 500;
        TideGaugeClient.detideType = 0;

        GaugeLine kept = TideGaugeClient.detideGaugeData(raw, true);

        assertEquals(wave.length - 1, kept.getYArray().length);
        assertTrue(kept.getMax() < 200);
        // Dropping sample 100 moves the later samples down one index, so raw sample 101 becomes
        // sample 100.
        assertEquals(raw.getYArray()[101], kept.getYArray()[100]);
    }
}
