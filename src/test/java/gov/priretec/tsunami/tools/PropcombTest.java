/*
 * Builds a two-source propagation database once for the class, then runs propcomb in child JVMs
 * and checks each output against the weighted sum A·srcA + B·srcB. makeSources writes ha/ua/va
 * files for both sources, compresses srcA dynamically and srcB with -s, and renames srcB's _std
 * outputs so both sources use the same names. The tests cover netCDF-4 grids with deformation, a
 * netCDF-3 height-only grid with travel times, and a time series at one node.
 */
package gov.priretec.tsunami.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.nc2.NetcdfFile;

/**
 * propcomb runs as its own program (its main ends in System.exit and keeps its options in static
 * fields), on two made-up unit sources: srcA_ compressed "dynamic", srcB_ compressed "standard".
 */
class PropcombTest {

    /**
     * The inversion string concatenates to "2.5*srcA_+-1.5*srcB_".
     */
    static final double A = 2.5, B = -1.5;
    static final String INVERSION = A + "*srcA_+" + B + "*srcB_";

    @TempDir
    static Path db;
    @TempDir
    Path out;

    static float[][][] wave(char src, String var) {
        // Scale is 1 for ha, 0.5 for ua and -0.25 for va. srcA grows linearly in n, and srcB grows
        // as 0.3·n².
        double scale = var.equals("ha") ? 1 : var.equals("ua") ? 0.5 : -0.25;
        return src == 'A' ? MostFiles.wave(n -> scale * n) : MostFiles.wave(n -> scale * 0.3 * n * n);
    }

    static float[][] deformation(char src) {
        float[][] d = new float[3][4];
        // Only node [1][2] is non-zero, which is lat -1 and lon 162, the point queried in
        // timeSeriesAtPoint.
        d[1][2] = src == 'A' ? 0.001f : -0.0005f;
        return d;
    }

    @BeforeAll
    static void makeSources() throws Exception {
        File raw = db.resolve("raw").toFile();
        // raw holds the uncompressed inputs. The compressed files go to db, the first argument to
        // main.
        raw.mkdir();
        List<String> a = new ArrayList<>(List.of(db.toString()));
        // Putting -s before the output directory selects standard compression.
        List<String> b = new ArrayList<>(List.of("-s", db.toString()));
        for (String v : new String[]{"ha", "ua", "va"}) {
            a.add(MostFiles.write(new File(raw, "srcA_" + v + ".nc"), v, wave('A', v), v.equals("ha") ? deformation('A') : null).getPath());
            b.add(MostFiles.write(new File(raw, "srcB_" + v + ".nc"), v, wave('B', v), v.equals("ha") ? deformation('B') : null).getPath());
        }
        MTGlobalCompressor.main(a.toArray(new String[0]));
        MTGlobalCompressor.main(b.toArray(new String[0]));
        for (String v : new String[]{"ha", "ua", "va"}) { // standard output is named <name>_std
            // renameTo returns false when the _std file is absent, so the assertion fails then.
            assertTrue(new File(db.toFile(), "srcB_" + v + ".nc_std").renameTo(new File(db.toFile(), "srcB_" + v + ".nc")));
        }
    }

    /** Runs propcomb in a new JVM; returns its standard output. */
    static String propcomb(String... args) throws Exception {
        // The child uses the running JVM's java binary and classpath, so it sees the same classes
        // as the test.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), propcomb.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // stderr goes straight to the test's console. stdout is read to its end before waitFor, so
        // a full pipe cannot stall the child.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String stdout = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), "propcomb exit code; output:\n" + stdout);
        return stdout;
    }

    static void assertWeightedSum(NetcdfFile nc, String var) throws Exception {
        float[][][] got = (float[][][]) nc.findVariable(var).read().copyToNDJavaArray();
        float[][][] a = wave('A', var), b = wave('B', var);
        for (int t = 0; t < a.length; t++)
            for (int j = 0; j < 3; j++)
                for (int i = 0; i < 4; i++)
                    assertEquals(A * a[t][j][i] + B * b[t][j][i], got[t][j][i], 5e-3, var + " t,j,i " + t + "," + j + "," + i);
    }

    @Test
    void combinesSourcesIntoNetcdf4Grids() throws Exception {
        // Outputs are named linCo plus the variable's first letter: linCoh.nc, linCou.nc and
        // linCov.nc.
        propcomb("-l", db.toString(), "-o", out.toString(), INVERSION);
        for (String v : new String[]{"ha", "ua", "va"}) {
            try (NetcdfFile nc = NetcdfFile.open(out.resolve("linCo" + v.charAt(0) + ".nc").toString())) {
                assertEquals("netCDF-4", nc.getFileTypeId());
                assertWeightedSum(nc, v);
                if (v.equals("ha")) {
                    float[][] def = (float[][]) nc.findVariable("deformation").read().copyToNDJavaArray();
                    // 2.5 × 0.001 + (-1.5) × (-0.0005) = 0.00325.
                    assertEquals(A * 0.001 + B * -0.0005, def[1][2], 1e-6);
                }
            }
        }
    }

    @Test
    void netcdf3HeightGridWithTravelTime() throws Exception {
        // The assertions below show the effect of the flags: a netCDF-3 file, height only, and a
        // travel_time variable.
        propcomb("-3", "-h", "-t", "-l", db.toString(), "-o", out.toString(), INVERSION);
        assertFalse(out.resolve("linCou.nc").toFile().exists()); // -h: height only
        try (NetcdfFile nc = NetcdfFile.open(out.resolve("linCoh.nc").toString())) {
            assertEquals("netCDF", nc.getFileTypeId());
            assertWeightedSum(nc, "ha");
            float[][] tt = (float[][]) nc.findVariable("travel_time").read().copyToNDJavaArray();
            for (int j = 0; j < 3; j++)
                for (int i = 0; i < 4; i++)
                    assertEquals(MostFiles.TIMES[MostFiles.arrival(j, i)] / 3600, tt[j][i], 1e-5, "tt " + j + "," + i);
        }
    }

    @Test
    void timeSeriesAtPoint() throws Exception {
        // The query point is lon 162, lat -1, which is node [1][2]. Lines starting with # and
        // blank lines are dropped, and each remaining row is hours then value.
        String text = propcomb("-s", "162", "-1", "-l", db.toString(), INVERSION);
        List<String> rows = text.lines().filter(l -> !l.startsWith("#") && !l.isBlank()).toList();
        float[][][] a = wave('A', "ha"), b = wave('B', "ha");
        // There is one row per time step.
        assertEquals(MostFiles.TIMES.length, rows.size(), text);
        for (int t = 0; t < rows.size(); t++) {
            String[] f = rows.get(t).trim().split("\\s+");
            assertEquals(MostFiles.TIMES[t] / 3600, Double.parseDouble(f[0]), 1e-5);
            assertEquals(A * a[t][1][2] + B * b[t][1][2], Double.parseDouble(f[1]), 5e-3, "t " + t);
        }
    }
}
