/*
 * Checks that Encode and NioSEncode write one shared format that both Decode and NioSDecode read
 * back. Leading zeros are dropped and counted as startZeros, and the fill value survives exactly.
 */
package gov.priretec.tsunami.tools.encode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import gov.priretec.tsunami.tools.decode.Decode;
import gov.priretec.tsunami.tools.decode.NioSDecode;

class EncodeDecodeTest {

    static final float Q = 0.001f, FILL = -1e34f;
    // leading zeros, then second differences in nibble, byte, short and int range, a fill value, trailing zeros
    static final float[] SERIES = {0, 0, 0, 0.002f, 0.005f, 0.1f, 0.4f, 20f, 1500f, FILL, 1400f, 3f, -2.5f, -0.5f, 0, 0, 0};

    static void assertRoundTrip(int startZeros, float[] decoded) {
        for (int i = 0; i < SERIES.length; i++) {
            int k = i - startZeros;
            // Decoded index k = i − startZeros. Samples 0–2 and any trailing samples past the
            // decoded length count as 0.
            float got = k >= 0 && k < decoded.length ? decoded[k] : 0f; // dropped zeros read as 0
            // The fill value must come back exactly, and every other sample within one step Q.
            assertEquals(SERIES[i], got, SERIES[i] == FILL ? 0 : Q, "sample " + i);
        }
    }

    @Test
    void standardCodecsRoundTripAndShareOneFormat() {
        Encode enc = new Encode(Q, -1e30f);
        enc.encode(SERIES, SERIES.length);
        byte[] store = enc.getStore();
        CompressionResult nio = NioSEncode.encode(SERIES, Q, -1e30f);
        // The series begins with three zeros.
        assertEquals(3, enc.getStartZeros());
        assertEquals(3, nio.startZeros);
        assertRoundTrip(3, new Decode(Q, FILL).decode(store, store.length));
        assertRoundTrip(3, NioSDecode.decode(store, Q));
        assertRoundTrip(3, NioSDecode.decode(nio.data, Q));
        assertRoundTrip(3, new Decode(Q, FILL).decode(nio.data, nio.data.length));
    }
}
