/*
 * Writes two synthetic unit sources as uncompressed propagation files and indexes them with
 * updateInfoSZ. LinCombModule then combines them with weights 2.5 and 1.5 for a site. The test
 * checks that each of the three output files holds, at every time and point, the weighted sum over
 * a lon/lat window around the A grid, and that the site records the combination.
 * CommandLineModeTest also uses writeSource.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.*;

import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase.ModelVariable;
import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.UncompressedPropFileWriter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.nc2.NetcdfFile;

class LinCombModuleTest {

    /**
     * An 11 x 11 grid at 1 degree spacing, centred on 145 E at the equator, with four times 60
     * apart.
     */
    static final double[] LON = {140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150};
    static final double[] LAT = {-5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5};
    static final double[] TIME = {0, 60, 120, 180};

    @TempDir
    Path tmp;

    /** value of a unit source with amplitude amp at time n, lon index i, lat index j */
    static float value(double amp, int v, int n, int i, int j) {
        // The value is linear in time, lon index and lat index, so a shifted index changes it. v +
        // 1 scales each variable and amp scales the source. For example, amp 3, v 0, n 1, i 2, j 1
        // gives 3 * 1 * (1 + 2 + 20) = 69.
        return (float) (amp * (v + 1) * (n + i + 20 * j));
    }

    static void writeSource(File dir, int row, double amp) throws Exception {
        // Puts the source at the grid centre, 145 E on the equator.
        writeSource(dir, row, amp, 145., 0.);
    }

    /** unit source ac{row}a at lon, lat with a 50 km square fault */
    static void writeSource(File dir, int row, double amp, double lon, double lat) throws Exception {
        // Writes one file per ModelVariable, named ac{row}a_{variable in lower case}.nc, with
        // values scaled by that variable's position v.
        ModelVariable[] vars = ModelVariable.values();
        for (int v = 0; v < vars.length; v++) {
            File f = new File(dir, "ac" + row + "a_" + vars[v].name().toLowerCase() + ".nc");
            UncompressedPropFileWriter w = new UncompressedPropFileWriter(f, vars[v]);
            w.addGlobalAttribute("Source_Zone_Code", "ac");
            w.addGlobalAttribute("Source_Row", row);
            w.addGlobalAttribute("Source_Column", "a");
            w.addGlobalAttribute("Source_Longitude", lon);
            w.addGlobalAttribute("Source_Latitude", lat);
            for (String a : new String[]{"Slip", "Strike", "Dip", "Depth", "Source_Length", "Source_Width", "Rake"}) {
                // Source_Length and Source_Width are 50; slip, strike, dip, depth and rake are 1.
                w.addGlobalAttribute(a, a.startsWith("Source_") ? 50. : 1.);
            }
            // Dimensions are set before create, series are written point by point, and close ends
            // the file.
            w.setDimensions(LON, LAT, TIME);
            w.create();
            for (int j = 0; j < LAT.length; j++) {
                for (int i = 0; i < LON.length; i++) {
                    float[] s = new float[TIME.length];
                    for (int n = 0; n < s.length; n++) {
                        s[n] = value(amp, v, n, i, j);
                    }
                    w.writeTimeseries(i, j, s);
                }
            }
            w.close();
        }
    }

    @Test
    void initialConditionIsTheWeightedSumCroppedToTheAGrid() throws Exception {
        File prop = tmp.resolve("prop").toFile();
        prop.mkdir();
        writeSource(prop, 1, 1.0);
        writeSource(prop, 2, 3.0);
        // The database is one shared instance, so it is cleared of unit sources left by earlier
        // tests before re-indexing.
        PropagationDatabase db = PropagationDatabase.getInstance();
        db.clearUnitSources();
        // Writes info_sz.dat into the source folder; both sources must appear in it.
        CMIUtil.updateInfoSZ(prop.getPath(), null);
        String index = Files.readString(prop.toPath().resolve("info_sz.dat"));
        assertTrue(index.contains("ac1a,") && index.contains("ac2a,"), index);

        SiteInfo site = ModelRuns.site(tmp.toFile(), "hilo"); // A grid 143..147 E, 1 S..3 N
        SourceCombo sc = new SourceCombo("2.5*ac1a+1.5*ac2a", db);
        new LinCombModule(site, sc, null).createLinComb();

        String[] files = {"linCo_source001h.nc", "linCo_source001u.nc", "linCo_source001v.nc"};
        String[] vars = {"ha_lc", "ua_lc", "va_lc"};
        for (int v = 0; v < 3; v++) {
            NetcdfFile nc = NetcdfFile.open(new File(site.getSiteDirectory(), files[v]).getPath());
            try {
                double[] lon = (double[]) nc.findVariable("lon").read().copyTo1DJavaArray();
                double[] lat = (double[]) nc.findVariable("lat").read().copyTo1DJavaArray();
                // The window runs lon 141..148 and lat -3..4, which starts at source index i = 1,
                // j = 2; this is why the check below adds +1 and +2.
                assertArrayEquals(new double[]{141, 142, 143, 144, 145, 146, 147, 148}, lon, 1e-9);
                assertArrayEquals(new double[]{-3, -2, -1, 0, 1, 2, 3, 4}, lat, 1e-9);
                float[][][] lc = (float[][][]) nc.findVariable(vars[v]).read().copyToNDJavaArray();
                assertEquals(TIME.length, lc.length);
                for (int n = 0; n < TIME.length; n++) {
                    for (int j = 0; j < lat.length; j++) {
                        for (int i = 0; i < lon.length; i++) {
                            // At n = 0 and output (0, 0), the source index is (1, 2): value(1.0,
                            // ...) = 41 and value(3.0, ...) = 123, so want = 2.5 * 41 + 1.5 * 123
                            // = 287.
                            float want = 2.5f * value(1.0, v, n, i + 1, j + 2) + 1.5f * value(3.0, v, n, i + 1, j + 2);
                            // A relative tolerance of 1e-3 plus an absolute 1e-3, so the zero sum
                            // at n = 0 of the ua and va files... still passes within the absolute
                            // part.
                            assertEquals(want, lc[n][j][i], 1e-3 * Math.abs(want) + 1e-3, files[v] + " " + n + "," + j + "," + i);
                        }
                    }
                }
            } finally {
                nc.close();
            }
        }
        // The site stores the combination with each weight written to three decimals.
        assertEquals("2.500*ac1a+1.500*ac2a", site.getSourceNamesAndSlips());
    }
}
