/*
 * Exercises both publishing clients against a local upload server that is started fresh for each
 * test with its own store folder: the plain client returned for a forecast path and the TWeb
 * client returned for a tweb path. Each test first checks that a lookup fails with no login or a
 * wrong one, then signs in, creates models, uploads, and looks the models up again to see they
 * persist. Both tests end by switching to a scenario whose ID lacks the 't' prefix and expecting
 * an IOException. writeRunOutput is shared with the dialog test and gives a site a sift file and a
 * grid 3 amplitude file.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.*;

import gov.priretec.tsunami.stubs.upload.UploadServer;
import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/** Model › Publish Model Run in both flavours, against the upload server stand-in. */
class PublishModelRunTest {

    @TempDir
    Path tmp;
    private UploadServer server;
    private Path store;
    private SiteInfo site;
    /**
     * Read when the test instance is built, so stop can restore the static etc directory that the
     * TWeb test changes.
     */
    private final String etcDir = CMIUtil.etcDirName;

    @BeforeEach
    void start() throws IOException {
        store = tmp.resolve("store");
        server = new UploadServer(0, store.toFile(), "alice", "secret");
        server.start();
        site = ModelRuns.site(tmp.toFile(), "hilo"); // C grid 144.5..145.5 E, 0.5..1.5 N
        site.setSourceScenario(scenario("t42"));
    }

    @AfterEach
    void stop() {
        server.stop();
        CMIUtil.etcDirName = etcDir;
    }

    /**
     * An Mw 8.1 event named ev1 at 145 E, 1 N; publishing accepts the ID 't42' and refuses '42'.
     */
    private static SourceScenario scenario(String id) {
        SeismicEvent event = new SeismicEvent(8.1, 145, 1);
        event.setName("ev1");
        return new SourceScenario(id, event, "1.5*ki_001_a", SourceScenario.Type.UNSPECIFIED);
    }

    /**
     * TsunamicastClient.get chooses the client type from the URL, and here only the path differs,
     * as the instanceof checks below confirm.
     */
    private TsunamicastClient client(String path) throws IOException {
        return TsunamicastClient.get(new URL("http://127.0.0.1:" + server.getPort() + path));
    }

    @Test
    void publishesToTsunamicastAfterSignIn() throws Exception {
        // Three bytes as the sift output, compared byte for byte with the stored copy after the
        // runs are created.
        byte[] sift = {1, 2, 3};
        Files.write(site.getSiftOutputFile().toPath(), sift);
        TsunamicastClient c = client("/forecast");
        assertFalse(c instanceof TwebClient);
        assertThrows(TsunamicastClient.AuthorizationRequired.class, () -> c.lookupModel(site));
        c.setLogin("alice", "wrong".toCharArray());
        assertThrows(TsunamicastClient.AuthorizationRequired.class, () -> c.lookupModel(site));
        c.setLogin("alice", "secret".toCharArray());

        // The first lookup finds no models yet, so grid 1 has no resource URI.
        Map<Integer, TsunamicastClient.TsunamicastModelResponse> models = c.lookupModel(site);
        assertNull(models.get(1).resourceuri);
        // One name for each of grids 1 to 3, and createModelRuns then returns one run per grid.
        c.createModels(site, models, Map.of(1, "Hilo A", 2, "Hilo B", 3, "Hilo C"));
        Map<Integer, String> runs = c.createModelRuns(site, models);
        assertEquals(3, runs.size());
        assertArrayEquals(sift, Files.readAllBytes(store.resolve(site.getSiftOutputFile().getName())));

        Map<Integer, TsunamicastClient.TsunamicastModelResponse> again = c.lookupModel(site);
        assertEquals(models.get(3).resourceuri, again.get(3).resourceuri);
        // On the second lookup grid 3's parent is grid 2's model, so the grids are linked as a
        // nest.
        assertEquals(models.get(2).resourceuri, again.get(3).parent);

        site.setSourceScenario(scenario("42"));
        // The same models map is reused, so the failure comes from the scenario ID alone.
        IOException e = assertThrows(IOException.class, () -> c.createModelRuns(site, models));
        assertTrue(e.getMessage().contains("non-tweb SourceScenario"));
    }

    @Test
    void publishesToTwebWithTimeSeries() throws Exception {
        File etc = tmp.resolve("etc").toFile();
        etc.mkdirs();
        Files.writeString(new File(etc, "cmiConsoleLogging.conf").toPath(), ".level = INFO\n");
        // The static etc directory is pointed at a temporary folder holding a console logging
        // config before publishing to TWeb.
        CMIUtil.etcDirName = etc.getPath();
        writeRunOutput(site);
        TsunamicastClient c = client("/tweb");
        TwebClient tweb = assertInstanceOf(TwebClient.class, c);
        assertThrows(TsunamicastClient.AuthorizationRequired.class, () -> c.lookupModel(site));
        c.setLogin("alice", "secret".toCharArray());

        // A TWeb lookup for a site that was never published returns an empty map, where the
        // forecast client returns an entry with no resource URI.
        assertTrue(c.lookupModel(site).isEmpty());
        Map<Integer, TsunamicastClient.TsunamicastModelResponse> models = tweb.createModel(site, "Hilo", "test run");
        tweb.uploadSiftFile(site, models, "test run");
        // Stored as event name, scenario ID without 't', site name and siftTS: ev1, 42 and hilo.
        File up = store.resolve("ev1_42_hilo_siftTS.nc").toFile();
        try (NetcdfFile nc = NetcdfFile.open(up.getPath())) {
            // The ts series read back is 10, 20, 30, the values writeRunOutput puts in the middle
            // cell of the grid, and the sift file's max_amp_c is carried into the upload.
            float[] ts = (float[]) nc.findVariable("ts").read().copyTo1DJavaArray();
            assertArrayEquals(new float[]{10, 20, 30}, ts);
            assertNotNull(nc.findVariable("max_amp_c"));
        }

        Map<Integer, TsunamicastClient.TsunamicastModelResponse> found = c.lookupModel(site);
        assertEquals(3, found.size());
        assertEquals(models.get(1).gridfile, found.get(1).gridfile);
        assertEquals(models.get(3).resourceuri, found.get(3).resourceuri);

        site.setSourceScenario(scenario("42"));
        // Refused even with the models found above and no description.
        IOException e = assertThrows(IOException.class, () -> tweb.uploadSiftFile(site, found, null));
        assertTrue(e.getMessage().contains("not in the Tweb system"));
    }

    /** a _sift.nc with a TIME dimension, and a C-grid HA file rising at the grid's middle */
    static void writeRunOutput(SiteInfo site) throws Exception {
        // A netCDF-3 sift file with a TIME axis of 0, 30 and 60 and a 2 by 2 max_amp_c grid that
        // declares a missing_value.
        NetcdfFileWriter w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3,
                site.getSiftOutputFile().getPath());
        Dimension t = w.addDimension(null, "TIME", 3);
        Dimension x = w.addDimension(null, "lonc", 2);
        Dimension y = w.addDimension(null, "latc", 2);
        Variable time = w.addVariable(null, "TIME", DataType.DOUBLE, Arrays.asList(t));
        Variable max = w.addVariable(null, "max_amp_c", DataType.FLOAT, Arrays.asList(y, x));
        max.addAttribute(new ucar.nc2.Attribute("missing_value", -1.0e34f));
        // create ends define mode, and the NetCDF writer takes data only after it.
        w.create();
        w.write(time, Array.factory(new double[]{0, 30, 60}));
        w.write(max, Array.factory(DataType.FLOAT, new int[]{2, 2}, new float[]{1, 2, 3, 4}));
        w.close();

        // The grid 3 amplitude file is a 3 by 3 grid over 144.5 to 145.5 E and 0.5 to 1.5 N, with
        // HA at three time steps.
        w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, site.getOutputFile(3).getPath());
        t = w.addDimension(null, "TIME", 3);
        x = w.addDimension(null, "LON", 3);
        y = w.addDimension(null, "LAT", 3);
        Variable lon = w.addVariable(null, "LON", DataType.DOUBLE, Arrays.asList(x));
        Variable lat = w.addVariable(null, "LAT", DataType.DOUBLE, Arrays.asList(y));
        Variable ha = w.addVariable(null, "HA", DataType.FLOAT, Arrays.asList(t, y, x));
        w.create();
        w.write(lon, Array.factory(new double[]{144.5, 145, 145.5}));
        w.write(lat, Array.factory(new double[]{0.5, 1, 1.5}));
        // In TIME, LAT, LON order, index k*9+4 is row 1, column 1 of step k, the middle cell, so
        // it gets 10, 20 and 30, and every other cell stays 0.
        float[] h = new float[27];
        for (int k = 0; k < 3; k++) {
            h[k * 9 + 4] = 10 * (k + 1);
        }
        w.write(ha, Array.factory(DataType.FLOAT, new int[]{3, 3, 3}, h));
        w.close();
    }
}
