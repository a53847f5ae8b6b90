/*
 * Starts one ModelServer for the whole class on a free port and points the PropagationDatabase
 * catalogue at its compressed area before every test. The tests then fetch the unit-source list,
 * cropped compressed source files and a combined maximum-amplitude file over HTTP. The results are
 * read with the same propdb classes the program uses. The database is a shared singleton, so each
 * test starts by clearing and reloading its sources.
 */
package gov.priretec.tsunami.websift.propdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.tsunami.stubs.modelserver.ModelServer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ucar.ma2.Array;
import ucar.ma2.MAMath;
import ucar.nc2.NetcdfFile;

/** The propagation-database jobs against the model server stand-in, through the program's own propdb code. */
class ModelServerJobsTest {

    private static ModelServer server;
    private static String base;
    /**
     * getInstance returns a shared database, so state left by one test or test class would leak
     * into the next without the reload in loadCatalogue.
     */
    private final PropagationDatabase db = PropagationDatabase.getInstance();

    @BeforeAll
    static void startServer(@TempDir Path data) throws Exception {
        // Port 0 lets the server choose a free port, which getPort reports. The per-class
        // temporary directory is given to the server as its data folder.
        server = new ModelServer(0, data.toFile(), new Properties());
        server.start();
        base = "http://127.0.0.1:" + server.getPort() + "/ComMIT";
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void loadCatalogue() throws Exception {
        // Clearing first keeps the source count at the catalogue's own size instead of
        // accumulating across tests.
        db.clearUnitSources();
        // the (default server) location as the program builds it: {COMMIT}/compressed/ + /info_sz.dat
        db.addDatabaseLocation(base + "/compressed/", false);
    }

    /**
     * Files.copy from a stream fails if the target already exists, so each download needs a name
     * not yet used in that directory.
     */
    private static File download(String url, Path dir, String name) throws Exception {
        File f = dir.resolve(name).toFile();
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, f.toPath());
        }
        return f;
    }

    @Test
    void unitSourceCatalogueLoadsFromTheServer() {
        // The server's catalogue lists 8 unit sources.
        assertEquals(8, db.getUnitSources().size());
        // The name "xz2b" splits into zone "xz", row number 2 and column letter "b".
        UnitSource us = db.getUnitSource("xz2b");
        assertEquals("xz", us.getZone());
        assertEquals(2, us.getNameNumber());
        assertEquals("b", us.getNameLetter());
        assertTrue(us.getFileName().startsWith("http") && us.getFileName().contains("compressed"));
        assertTrue(us.getFileName().endsWith("ha.nc"));
    }

    @Test
    void compressedSourceFileCoversTheModelBoxAndDecodes(@TempDir Path dir) throws Exception {
        double xmin = 206.3, xmax = 207.9, ymin = 13.1, ymax = 14.2;
        UnitSource us = db.getUnitSource("xz2b");
        for (String v : new String[]{"ha", "ua", "va"}) {
            // the request LinCombModule.downloadCompressedSourceFiles makes
            String url = us.getFileName().replaceAll("ha\\.nc", v + ".nc") + "?ymin=" + ymin + "&ymax=" + ymax
                    + "&xmin=" + xmin + "&xmax=" + xmax + "&global=false";
            File f = download(url, dir, "xz2b_comp_" + v + ".nc");
            // The lower-case variable name is upper-cased to match the enum constants, for example
            // "ua" to UA.
            PropagationDatabase.ModelVariable mv = PropagationDatabase.ModelVariable.valueOf(v.toUpperCase());
            CompressedPropFileReader r = new CompressedPropFileReader(f, mv);
            double[] lon = r.getLongitudeCoordinates(), lat = r.getLatitudeCoordinates();
            // LinCombModule's overlap check: 2 extra cells on each side
            assertTrue(lon[1] <= xmin && lat[1] <= ymin && lon[lon.length - 2] >= xmax && lat[lat.length - 2] >= ymax);
            // Reads the series at the middle grid point. A max−min range above 0.1 shows it holds
            // a real signal rather than zeros.
            float[] ts = r.getTimeseries(lon.length / 2, lat.length / 2);
            assertEquals(r.getTimeSize(), ts.length);
            MAMath.MinMax mm = MAMath.getMinMax(Array.factory(ts));
            assertTrue(mm.max - mm.min > 0.1);
            r.close();
        }
        // A UnitSource built from a downloaded file path reports the source name "xz2b".
        assertEquals("xz2b", new UnitSource(dir.resolve("xz2b_comp_ha.nc").toString()).getName());
    }

    @Test
    void maxAmplitudeOfACombinationMatchesTheSiteCombination(@TempDir Path dir) throws Exception {
        // The combination string in the three-decimal form the program writes: xz1a with weight 1
        // and xz2b with weight 2.5.
        String snas = "1.000*xz1a+2.500*xz2b";
        File f = download(base + "/compressed/max?ts=" + snas, dir, "linCo_source001h_max.nc");
        try (NetcdfFile nc = NetcdfFile.open(f.getPath())) {
            // SICImagePanel.isMaxFileUpToDate: the file's combination must equal the site's
            SourceCombo fileCombo = new SourceCombo(nc.findGlobalAttribute("Source_Combination").getStringValue(), db);
            // SourceCombo equality compares the parsed combinations, so the file's attribute must
            // name the same sources with the same weights.
            assertEquals(new SourceCombo(snas, db), fileCombo);
            assertEquals(2.5, fileCombo.getSources().get(1).getAlpha());
            Array max = nc.findVariable("max_height").read();
            Array tt = nc.findVariable("travel_time").read();
            // max_height is a two-dimensional lat/lon grid. The thresholds only check that both
            // maxima are non-trivial.
            assertEquals(2, max.getRank());
            assertNotNull(nc.findVariable("lon"));
            assertTrue(MAMath.getMaximum(max) > 10 && MAMath.getMaximum(tt) > 1);
        }
    }
}
