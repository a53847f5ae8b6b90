/*
 * Round-trips a series through AltCompression's dynamic and fixed-decimal encoders. Each sample
 * must come back within one quantization step.
 */
package gov.priretec.tsunami.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AltCompressionTest {

    // zero and linear runs (run-length coded), nibble/byte/short/int differences and a missing value
    static final float[] SERIES = {0, 0, 0, 0, 0, 0.5f, 1, 1.5f, 2, 2.5f, 3, 3.004f, Float.NaN, 10, 250, -3000, 0.02f, 0.01f};

    /**
     * JUnit counts two NaNs as equal, so the NaN sample passes only if it decodes as NaN.
     */
    static void assertRoundTrip(float[] decoded, double step) {
        assertEquals(SERIES.length, decoded.length);
        for (int i = 0; i < SERIES.length; i++) {
            assertEquals(SERIES[i], decoded[i], step, "sample " + i);
        }
    }

    @Test
    void dynamicAndFixedQuantizationRoundTrip() {
        assertEquals(3, AltCompression.Q(SERIES)); // |max| 3000: 3 decimals
        assertEquals(5, AltCompression.Q(0.002f)); // three significant digits
        // The dynamic choice is 3 decimals, so the tolerance is 1e-3. The fixed encoding uses 2
        // decimals, so the tolerance is 1e-2.
        assertRoundTrip(AltCompression.decode(AltCompression.encodeDynamic(SERIES)), 1e-3);
        assertRoundTrip(AltCompression.decode(AltCompression.encode(SERIES, 2)), 1e-2);
    }
}
