/*
 * Starts SiftShare as a child java process with this test's class path, headless, and with a
 * preferences root inside the temp folder. It then checks the linCo files, the global attribute
 * and the site state the run leaves behind, plus the exit code for an unknown site.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.nc2.NetcdfFile;

/**
 * SiftShare -l ... builds a site's initial condition without a window. Its main ends in System.exit,
 * so it runs in its own JVM, in a folder of its own and with empty preferences (base folder ./ComMIT).
 */
class CommandLineModeTest {

    @TempDir
    Path tmp;

    /**
     * The child's working directory is tmp, and stderr is merged into stdout. All output is read
     * before waitFor, so the child cannot block on a full pipe. The return value is the child's
     * exit code.
     */
    private int siftShare(StringBuilder out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Djava.util.prefs.userRoot=" + tmp.resolve("prefs"),
                "-cp", System.getProperty("java.class.path"), SiftShare.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(tmp.toFile()).redirectErrorStream(true).start();
        out.append(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return p.waitFor();
    }

    @Test
    void buildsTheInitialConditionOfTheNumberedSource() throws Exception {
        File prop = tmp.resolve("props").toFile();
        prop.mkdir();
        LinCombModuleTest.writeSource(prop, 1, 1.0);
        LinCombModuleTest.writeSource(prop, 2, 3.0);
        // The site sits in ComMIT/scratch under the working directory, which is where the child,
        // with empty preferences, looks for it.
        SiteInfo made = ModelRuns.site(tmp.resolve("ComMIT/scratch").toFile(), "hilo");

        StringBuilder out = new StringBuilder();
        // -n 2 numbers the output source002, and the combination is echoed with three decimals.
        // The child's output is the failure message.
        assertEquals(0, siftShare(out, "-d", "-l", "2.5*ac1a+1.5*ac2a", "-m", "hilo", "-p", prop.getPath(), "-n", "2"), out.toString());
        File dir = made.getSiteDirectory();
        try (NetcdfFile nc = NetcdfFile.open(new File(dir, "linCo_source002h.nc").getPath())) {
            assertEquals("2.500*ac1a+1.500*ac2a", nc.findGlobalAttribute("inversion").getStringValue());
        }
        assertTrue(new File(dir, "linCo_source002v.nc").isFile());
        SiteInfo site = new SiteInfo(dir);
        assertEquals("source002", site.getActiveSourceName());
        assertEquals("2.500*ac1a+1.500*ac2a", site.getSourceNamesAndSlips());
        // -d turns on debug logging, which prints FINE-level lines.
        assertTrue(out.toString().contains("[FINE"), "-d logs debug lines");

        out.setLength(0);
        // An unknown site name makes SiftShare exit with code 4.
        assertEquals(4, siftShare(out, "-l", "1*ac1a", "-m", "nosuchsite", "-p", prop.getPath()), out.toString());
    }
}
