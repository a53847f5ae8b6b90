/*
 * Checks that copying a model site duplicates its folder, its C grid file and its saved settings
 * under a new name while the original folder stays, and that deleting a site removes its folder
 * and drops it from a list of open sites. Both tests make their sites through the site helper. The
 * helper points the static working directory at a scratch folder under this test's temp directory,
 * so every site in a test shares one parent folder.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Copying and deleting a model site, as the Copy and Delete Model Site dialogs do. */
class ModelSiteTest {

    static SiteInfo site(Path tmp, String name) throws Exception {
        // The static working directory is set before the site is made because the assertions later
        // resolve the site folders against it, and each call overwrites it with this test's
        // scratch folder.
        CMIUtil.workingDirName = tmp.resolve("scratch").toString();
        return ModelRuns.site(new File(CMIUtil.workingDirName), name);
    }

    @Test
    void copyingASiteCopiesItsFolderAndSettings(@TempDir Path tmp) throws Exception {
        SiteInfo orig = site(tmp, "orig");
        orig.setFriction(0.0025);
        orig.setTotalNumberTimeStep(1234);
        assertTrue(orig.setTimeseriesLocation(3, 145.125, 1.25));

        SiteInfo copy = SiteInfo.copySite(orig, new File(CMIUtil.workingDirName), "copy");

        File dir = new File(CMIUtil.workingDirName, "copy");
        assertEquals(dir, copy.getSiteDirectory());
        assertTrue(new File(dir, "gridC").isFile());
        assertTrue(new File(dir, SiteInfo.MOST_PARAMETER_FILENAME).isFile());
        // A fresh SiteInfo read from the copied folder proves the friction, step count and
        // timeseries point were written to the copy's parameter file and not only held in memory.
        SiteInfo reread = new SiteInfo("copy", dir);
        assertEquals(0.0025, reread.getFriction());
        assertEquals(1234, reread.getTotalNumberTimeStep());
        assertEquals(orig.getTimeStep(), reread.getTimeStep());
        assertEquals(145.125, reread.getTimeseriesLocation(3).x, 1e-9);
        assertEquals(1.25, reread.getTimeseriesLocation(3).y, 1e-9);
        assertTrue(new File(CMIUtil.workingDirName, "orig").isDirectory());
    }

    @Test
    void deletingASiteRemovesItsFolderAndTakesItOutOfTheOpenSites(@TempDir Path tmp) throws Exception {
        SiteInfo keep = site(tmp, "keep");
        SiteInfo gone = site(tmp, "gone");
        ArrayList<SiteInfo> open = new ArrayList<SiteInfo>();
        open.add(keep);
        open.add(gone);

        // deleteSite reports success with true and removes the deleted site from the passed list
        // in place, leaving the other site and its folder alone.
        assertTrue(DeleteSiteDialog.deleteSite(gone, open));

        assertFalse(gone.getSiteDirectory().exists());
        assertEquals(1, open.size());
        assertEquals(keep, open.get(0));
        assertTrue(keep.getSiteDirectory().isDirectory());
    }
}
