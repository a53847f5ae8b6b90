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

    static File grid(File dir, String name, double lon0, double lat0, double step) throws Exception {
        double[] lons = new double[6], lats = new double[5];
        double[][] d = new double[6][5];
        for (int i = 0; i < 6; i++) {
            lons[i] = lon0 + i * step;
            for (int j = 0; j < 5; j++) {
                lats[j] = lat0 + j * step;
                d[i][j] = 100 + 10 * i + j;
            }
        }
        return BathyGrid.createNew(new File(dir, name), lons, lats, d).getGridFile();
    }

    static SiteInfo site(Path tmp, String name) throws Exception {
        File grids = tmp.resolve("grids").toFile();
        grids.mkdirs();
        CMIUtil.workingDirName = tmp.resolve("scratch").toString();
        String[] names = {grid(grids, "a.most", 200, 40, 0.1).getPath(), grid(grids, "b.most", 200.1, 40.1, 0.05).getPath(),
            grid(grids, "c.most", 200.15, 40.15, 0.01).getPath()};
        return SiteInfo.createNewSite(name, new File(CMIUtil.workingDirName), names);
    }

    @Test
    void copyingASiteCopiesItsFolderAndSettings(@TempDir Path tmp) throws Exception {
        SiteInfo orig = site(tmp, "orig");
        orig.setFriction(0.0025);
        orig.setTotalNumberTimeStep(1234);
        assertTrue(orig.setTimeseriesLocation(3, 200.17, 40.18));

        SiteInfo copy = SiteInfo.copySite(orig, new File(CMIUtil.workingDirName), "copy");

        File dir = new File(CMIUtil.workingDirName, "copy");
        assertEquals(dir, copy.getSiteDirectory());
        assertTrue(new File(dir, "c.most").isFile());
        assertTrue(new File(dir, SiteInfo.MOST_PARAMETER_FILENAME).isFile());
        SiteInfo reread = new SiteInfo("copy", dir);
        assertEquals(0.0025, reread.getFriction());
        assertEquals(1234, reread.getTotalNumberTimeStep());
        assertEquals(orig.getTimeStep(), reread.getTimeStep());
        assertEquals(200.17, reread.getTimeseriesLocation(3).x, 1e-9);
        assertEquals(40.18, reread.getTimeseriesLocation(3).y, 1e-9);
        assertTrue(new File(CMIUtil.workingDirName, "orig").isDirectory());
    }

    @Test
    void deletingASiteRemovesItsFolderAndTakesItOutOfTheOpenSites(@TempDir Path tmp) throws Exception {
        SiteInfo keep = site(tmp, "keep");
        SiteInfo gone = site(tmp, "gone");
        ArrayList<SiteInfo> open = new ArrayList<SiteInfo>();
        open.add(keep);
        open.add(gone);

        assertTrue(DeleteSiteDialog.deleteSite(gone, open));

        assertFalse(gone.getSiteDirectory().exists());
        assertEquals(1, open.size());
        assertEquals(keep, open.get(0));
        assertTrue(keep.getSiteDirectory().isDirectory());
    }
}
