/*
 * Starts a ModelServer on a free port, lays out a ComMIT base folder with a MOST launcher and a
 * new three-grid site, and then runs SiftShare in a separate headless JVM with -l, -m and -e. It
 * then checks the files the run left in the site folder. The child process works in tmp, so it
 * finds the base folder and site prepared here, and its combined output goes to out.txt, which is
 * shown when an assert fails. The server is stopped in finally whether the run passed or failed.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.tsunami.stubs.modelserver.ModelServer;
import gov.priretec.tsunami.stubs.most.Launchers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Command-line mode: SiftShare -l ... -m ... -e in its own JVM runs a model site against the stand-ins. */
class ModelCommandLineTest {

    @TempDir
    Path tmp;

    @Test
    void runsTheModelWithE() throws Exception {
        // Port 0 lets the server take any free port; getPort supplies it to the -p option below.
        ModelServer server = new ModelServer(0, tmp.resolve("server").toFile(), new Properties());
        server.start();
        try {
            // an empty settings root: the base folder is <working folder>/ComMIT, MOST at bin/most3_facts_nc_null
            File base = tmp.resolve("ComMIT").toFile();
            File bin = new File(base, "bin");
            bin.mkdirs();
            // The INUNDATION launcher is written into bin and then renamed to the executable name
            // the child process looks for.
            Files.move(Launchers.write(bin, Launchers.INUNDATION).toPath(), bin.toPath().resolve("most3_facts_nc_null"));
            File g = tmp.resolve("grids").toFile();
            g.mkdirs();
            SiteInfo site = SiteInfo.createNewSite("cli", new File(base, "scratch"), new String[]{
                ModelRuns.grid(g, "gridA", 204, 18, 9, 9, 2).getPath(),
                ModelRuns.grid(g, "gridB", 205, 19, 9, 9, 4).getPath(),
                ModelRuns.grid(g, "gridC", 205.5, 19.5, 9, 9, 8).getPath()});
            // 120 steps of 60 s with output every 20 steps give 120 / 20 = 6 output steps, which
            // is the count asserted after the run.
            site.setTimeStep(60);
            site.setTotalNumberTimeStep(120);
            site.setNumberTimeStepsAGrid(1);
            site.setNumberTimeStepsBGrid(1);
            site.setNumberTimeStepsBetweenOutput(20);

            // The child uses this JVM's java binary and classpath, a preferences root under tmp,
            // and headless mode so that no window opens.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Djava.util.prefs.userRoot=" + tmp.resolve("prefs"), "-Djava.awt.headless=true",
                    "-cp", System.getProperty("java.class.path"), SiftShare.class.getName(),
                    "-l", "1.0*xz1b+1.0*xz2b", "-m", "cli", "-e",
                    "-p", "http://127.0.0.1:" + server.getPort() + "/ComMIT/compressed")
                    .directory(tmp.toFile()).redirectErrorStream(true)
                    .redirectOutput(tmp.resolve("out.txt").toFile()).start();
            // Fails if the child has not exited within 120 seconds.
            assertTrue(p.waitFor(120, TimeUnit.SECONDS));
            String out = Files.readString(tmp.resolve("out.txt"));
            assertEquals(0, p.exitValue(), out);
            assertTrue(new File(site.getSiteDirectory(), "linCo_source001h.nc").isFile());
            // A new SiteInfo is read back from the site folder, so it reflects what the run wrote
            // to disk.
            assertEquals(6, new SiteInfo(site.getSiteDirectory()).getTimestepsAvailable(), out);
            // The sift output must be readable as a max_amp_c grid.
            assertTrue(new MOSTMaxGrid().readData(new File(site.getSiteDirectory(), "cli_source001_sift.nc").getPath(), "max_amp_c"));
        } finally {
            server.stop();
        }
    }
}
