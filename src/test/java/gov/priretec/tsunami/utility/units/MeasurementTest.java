/*
 * Exercises Measurement: parsing strings with unit suffixes, converting between units, comparing
 * values and ordering NaN.
 */
package gov.priretec.tsunami.utility.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class MeasurementTest {

    @Test
    void parsesConvertsAndCompares() {
        Measurement<Length> km = Measurement.valueOf("12.5km");
        assertEquals(Length.kilometer, km.getUnit());
        // 12.5 km gives 12500 m.
        assertEquals(12500, km.convertTo(Length.meter).doubleValue(), 1e-9);
        // The second argument gives the unit directly, and 10 ft × 0.3048 = 3.048 m.
        assertEquals(3.048, Measurement.valueOf("10ft", Length.foot).convertTo(Length.meter).doubleValue(), 1e-9);
        Measurement<Speed> speed = Measurement.valueOf("36km/hrs");
        // 36 km/h is 10 m/s, so Speed.base converts to metres per second.
        assertEquals(10, speed.convertTo(Speed.base).doubleValue(), 1e-9);
        assertEquals(90, Measurement.of(1.5, Time.hour).convertTo(Time.minute).doubleValue(), 1e-9);
        // An unrecognised unit gives null rather than an exception.
        assertNull(Measurement.valueOf("12 parsecs"));

        assertTrue(Measurement.of(1, Length.kilometer).greaterThan(Measurement.of(999, Length.meter)));
        Measurement<Length> nan = Measurement.nan(Length.meter);
        TreeSet<Measurement<Length>> sorted = new TreeSet<>(List.of(nan, Measurement.of(2, Length.meter), Measurement.of(150, Length.centimeter)));
        // 150 cm sorts before 2 m, so comparison uses converted values. NaN sorts last.
        assertEquals(List.of(Measurement.of(150, Length.centimeter), Measurement.of(2, Length.meter), nan), List.copyOf(sorted));
        assertTrue(nan.convertTo(Length.kilometer).isNaN());
    }
}
