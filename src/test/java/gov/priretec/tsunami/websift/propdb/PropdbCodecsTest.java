/*
 * Round-trips float series through the propdb codecs. The first codec is Encode/Decode with a
 * 0.001 quantum, where leading zeros are counted separately and the decoded array starts after
 * them. The second is AltCompression's dynamic coding. One test also checks that the propdb
 * decoder reads series encoded by the tools package's AltCompression.
 */
package gov.priretec.tsunami.websift.propdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PropdbCodecsTest {

    @Test
    void standardCodecRoundTrip() {
        // leading zeros, nibble/byte/short/int second differences, trailing zeros
        float[] series = {0, 0, 0.002f, 0.005f, 0.1f, 0.4f, 20f, 1500f, 1400f, 3f, -2.5f, -0.5f, 0, 0, 0};
        Encode enc = new Encode(0.001f, -1e30f);
        int n = enc.encode(series, series.length);
        float[] decoded = new Decode(0.001f, -1e34f).decode(enc.getStore(), n);
        // The series starts with two exact zeros. These are counted as start zeros, and decoding
        // resumes at sample index 2.
        assertEquals(2, enc.getStartZeros());
        for (int i = 0; i < series.length; i++) {
            int k = i - enc.getStartZeros();
            // Decoded index k matches sample i = k + 2. Samples past the decoded end are the
            // trailing zeros and are compared to 0.
            assertEquals(series[i], k >= 0 && k < decoded.length ? decoded[k] : 0f, 0.001f, "sample " + i);
        }
    }

    @Test
    void longSeriesRoundTrip() {
        float[] wave = new float[20000], ramp = new float[10000];
        // A 50-unit spike at every index ending in 500 adds large second differences to a smooth
        // sine.
        for (int i = 0; i < wave.length; i++) wave[i] = (float) Math.sin(i / 50.0) + (i % 1000 == 500 ? 50 : 0);
        for (int i = 0; i < ramp.length; i++) ramp[i] = i * 0.01f;
        Encode enc = new Encode(0.001f, -1e30f);
        int n = enc.encode(wave, wave.length);
        float[] decoded = new Decode(0.001f, -1e34f).decode(enc.getStore(), n);
        // At least 19000 of the 20000 samples must come back after the start zeros. The tolerance
        // here is 0.002.
        assertTrue(decoded.length > 19000);
        for (int k = 0; k < decoded.length; k++) {
            assertEquals(wave[k + enc.getStartZeros()], decoded[k], 0.002f, "sample " + k);
        }
        // The ramp 0, 0.01, …, 99.99 goes through AltCompression's dynamic encoding and back.
        float[] own = AltCompression.decode(AltCompression.encodeDynamic(ramp));
        for (int i = 0; i < ramp.length; i++) {
            assertEquals(ramp[i], own[i], 1e-3, "ramp sample " + i);
        }
    }

    @Test
    void dynamicCodecRoundTripAndReadsToolsFormat() {
        // The input mixes leading zeros, a steady 0.5 step, a NaN, and jumps to 250 and -3000.
        float[] series = {0, 0, 0, 0, 0, 0.5f, 1, 1.5f, 2, 2.5f, 3, 3.004f, Float.NaN, 10, 250, -3000, 0.02f, 0.01f};
        float[] own = AltCompression.decode(AltCompression.encodeDynamic(series));
        float[] tools = AltCompression.decode(gov.priretec.tsunami.tools.AltCompression.encodeDynamic(series));
        // The second entry of info reports the 3 passed to encode.
        assertEquals(3, AltCompression.info(AltCompression.encode(series, 3))[1]);
        for (int i = 0; i < series.length; i++) {
            // assertEquals with a delta counts NaN as equal to NaN, so the NaN sample must decode
            // as NaN.
            assertEquals(series[i], own[i], 1e-3, "sample " + i);
            assertEquals(series[i], tools[i], 1e-3, "tools-coded sample " + i);
        }
    }
}
