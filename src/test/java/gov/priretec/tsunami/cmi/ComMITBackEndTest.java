/*
 * Two back ends run in one JVM and talk over loopback: checkMOST must answer "hello", and
 * MOSTRunning turns true once CMIUtil.currentSiteInfo holds a site. The finally block clears that
 * static and kills both back ends, so no listener or site carries over into other tests.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComMITBackEndTest {

    @TempDir
    Path tmp;

    @Test
    void secondInstanceAsksTheFirstForTheActiveSiteOverLoopback() throws Exception {
        ComMITBackEnd first = new ComMITBackEnd();   // nobody answers yet: hosts the back end
        ComMITBackEnd second = new ComMITBackEnd();  // finds it
        CMIUtil.currentSiteInfo = ModelRuns.site(tmp.toFile(), "hilo");
        try {
            assertEquals("hello", second.checkMOST());
            assertTrue(second.MOSTRunning(), "the first instance names its active site");
        } finally {
            CMIUtil.currentSiteInfo = null;
            second.killCBE();
            first.killCBE();
        }
    }
}
