package gov.priretec.tsunami.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gov.priretec.tsunami.tools.decode.NioSDecode;
import ucar.nc2.NetcdfFile;

/**
 * Compresses a made-up ha file with the compressor's main, either dynamically or with -s, and
 * reads the output back. The output holds a byte blob "ha", per-node start and end offsets, and a
 * Quantization attribute. Each wet node's bytes are decoded with the matching decoder and compared
 * with the source to within 1e-3.
 */
class MTGlobalCompressorTest {

    @TempDir
    Path dir;

    /** A made-up ha file with a dry (fill) node, compressed dynamically (default) or standard (-s). */
    private void roundTrip(boolean standard) throws Exception {
        // A sine plus a small quadratic gives differences that vary in size and sign.
        float[][][] ha = MostFiles.wave(n -> 3.7 * Math.sin(n) + 0.01 * n * n);
        for (int t = 0; t < ha.length; t++) {
            ha[t][2][3] = -1e34f; // dry node: skipped by the compressor
        }
        File in = MostFiles.write(dir.resolve("src_ha.nc").toFile(), "ha", ha, null);
        File out = dir.resolve("out").toFile();
        MTGlobalCompressor.main(standard ? new String[]{"-s", out.getPath(), in.getPath()}
                : new String[]{out.getPath(), in.getPath()});

        // Standard output is written under the input name with a _std suffix.
        try (NetcdfFile nc = NetcdfFile.open(new File(out, standard ? "src_ha.nc_std" : "src_ha.nc").getPath())) {
            byte[] blob = (byte[]) nc.findVariable("ha").read().copyTo1DJavaArray();
            int[][] start = (int[][]) nc.findVariable("start").read().copyToNDJavaArray();
            int[][] end = (int[][]) nc.findVariable("end").read().copyToNDJavaArray();
            float quant = nc.findGlobalAttribute("Quantization").getNumericValue().floatValue();
            // The dry node has no record, and its start offset is -1.
            assertEquals(-1, start[2][3]);
            for (int j = 0; j < 3; j++) {
                for (int i = 0; i < 4; i++) {
                    if (j == 2 && i == 3) continue;
                    // end is inclusive, hence the +1.
                    byte[] rec = java.util.Arrays.copyOfRange(blob, start[j][i], end[j][i] + 1);
                    float[] series = new float[ha.length];
                    if (standard) {
                        // A standard record begins at start_time. Decoded values are copied from
                        // there, and earlier steps keep 0, as the source does before arrival.
                        int st = ((int[][]) nc.findVariable("start_time").read().copyToNDJavaArray())[j][i];
                        float[] d = NioSDecode.decode(rec, quant);
                        System.arraycopy(d, 0, series, st, d.length);
                    } else {
                        // A dynamic record decodes to the full time series.
                        series = AltCompression.decode(rec);
                    }
                    for (int t = 0; t < ha.length; t++) {
                        assertEquals(ha[t][j][i], series[t], 1e-3, "node " + j + "," + i + " t " + t);
                    }
                }
            }
        }
    }

    @Test
    void dynamicCompressionReadsBack() throws Exception {
        roundTrip(false);
    }

    @Test
    void standardCompressionReadsBack() throws Exception {
        roundTrip(true);
    }
}
