/*
 * Checks how a site folder is read and kept in step with disk. The cases are a model_info.xml
 * layout with several named sources and an active one, source edits that persist at once, and
 * renaming a site together with its folder and the files that carry its name. A legacy README.txt
 * layout must also be converted into a single source. Each test builds a site with the ModelRuns
 * helper in a temp directory, writes or deletes files in its folder, and then opens fresh SiteInfo
 * objects to see what was stored.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiteInfoTest {

    @TempDir
    Path tmp;

    @Test
    void opensModelInfoLayoutEditsSourcesAndWritesParameters() throws Exception {
        SiteInfo made = ModelRuns.site(tmp.toFile(), "hilo");
        File dir = made.getSiteDirectory();
        assertEquals("gridA", made.getGridName(1), "grids copied into the run and named relative to it");
        // The hand-written layout marks source002 as active, so the site reports its inversion,
        // and it sets a grid A timeseries point.
        Files.writeString(dir.toPath().resolve("model_info.xml"), "<?xml version=\"1.0\"?>\n<model><sources>"
                + "<active>source002</active>"
                + "<source><name>source001</name><inv>1.000*ac1a</inv></source>"
                + "<source><name>source002</name><inv>2.000*ac2a</inv></source></sources>"
                + "<agridts><longitude>144.5</longitude><latitude>0.5</latitude></agridts>"
                + "<maxts>1.5</maxts></model>\n");

        SiteInfo site = new SiteInfo(dir);
        assertEquals("hilo", site.getName());
        assertEquals("source002", site.getActiveSourceName());
        assertEquals("2.000*ac2a", site.getSourceNamesAndSlips());
        assertEquals(144.5, site.getTimeseriesLocation(1).x, 1e-9);
        assertEquals(0.5, site.getTimeseriesLocation(1).y, 1e-9);

        // The added source is named source003 after the two already there, and setSource makes
        // source001 active and returns its inversion.
        assertEquals("source003", site.addSource("1.000*ac3a"));
        assertEquals("1.000*ac1a", site.setSource("source001"));
        site.removeSource("source002");
        site.setFriction(0.0025);

        // Opening the folder again shows every edit above was saved without a separate save call.
        SiteInfo again = new SiteInfo(dir);
        assertEquals(Arrays.asList("source001", "source003"), new java.util.ArrayList<>(again.getSourceNames()));
        assertEquals("source001", again.getActiveSourceName());
        assertEquals("1.000*ac3a", again.getSourceAndSlip("source003"));
        assertEquals(0.0025, again.getFriction(), 1e-12);
        assertEquals(made.getTimeStep(), again.getTimeStep(), 1e-12);
        assertEquals(made.getTotalNumberTimeStep(), again.getTotalNumberTimeStep());
        assertEquals("gridC", again.getGridName(3));
        assertEquals(9, again.getBathyGrid(3).getXSize());

        // Spaces around the plus are dropped and each slip is rewritten with three decimals.
        again.setSourceNamesAndSlips("1.0*ac1a + 2.0*ac1b");
        assertEquals("1.000*ac1a+2.000*ac1b", again.getSourceNamesAndSlips());
        again.removeSource("source001");
        again.removeSource("source003");
        assertEquals("", new SiteInfo(dir).getSourceNamesAndSlips());
    }

    @Test
    void renameMovesTheFolderAndRenamesTheSourceFiles() throws Exception {
        // renameSite puts the new folder under the working directory, so that directory is set to
        // the temp folder first.
        CMIUtil.workingDirName = tmp.toString();
        SiteInfo site = ModelRuns.site(tmp.toFile(), "hilo");
        File dir = site.getSiteDirectory();
        Files.writeString(dir.toPath().resolve("hilo_source001_sift.nc"), "x");
        Files.writeString(dir.toPath().resolve("output_hilo_source001.lis"), "x");

        site.renameSite("hilo2"); // holds the old name
        File hilo2 = tmp.resolve("hilo2").toFile();
        assertEquals(hilo2, site.getSiteDirectory());
        assertFalse(dir.exists());
        // Both a file that starts with the site name and one that has the name after output_ are
        // renamed.
        assertTrue(new File(hilo2, "hilo2_source001_sift.nc").exists());
        assertTrue(new File(hilo2, "output_hilo2_source001.lis").exists());
        assertEquals("hilo2", new SiteInfo(hilo2).getName());
        assertEquals("gridA", new SiteInfo(hilo2).getGridName(1));

        SiteInfo run = ModelRuns.site(tmp.toFile(), "run"); // its name is inside "runup"
        Files.writeString(run.getSiteDirectory().toPath().resolve("run_source001_runupA_ha.nc"), "x");
        // Only the site-name part changes, so runupA stays whole and the file becomes
        // walk_source001_runupA_ha.nc.
        run.renameSite("walk");
        assertTrue(new File(tmp.toFile(), "walk/walk_source001_runupA_ha.nc").exists());
        run.renameSite("w(1)$1"); // both names are plain text, not a pattern or a replacement
        // Renaming away from a name full of regex and replacement characters must still find and
        // rename the files, ending at jog_source001_runupA_ha.nc.
        run.renameSite("jog");
        assertTrue(new File(tmp.toFile(), "jog/jog_source001_runupA_ha.nc").exists());
    }

    @Test
    void legacyReadmeLayoutBecomesSourceOne() throws Exception {
        File dir = ModelRuns.site(tmp.toFile(), "hilo").getSiteDirectory();
        // With model_info.xml gone only the README is left to read, which forces the legacy
        // layout.
        Files.delete(dir.toPath().resolve("model_info.xml"));
        Files.writeString(dir.toPath().resolve("README.txt"), "# old model run\n"
                + "Initial Condition = 3.000*ac1a\n"
                + "Maximum Timestep = 1.25\n"
                + "AGrid Timeseries Longitude = 145.0\n"
                + "AGrid Timeseries Latitude = 1.0\n");
        // Files named in the old layout, which opening the site renames to carry source001.
        Files.writeString(dir.toPath().resolve("hilo_sift.nc"), "x");
        Files.writeString(dir.toPath().resolve("hilo_runup_ha.nc"), "x");
        Files.writeString(dir.toPath().resolve("linCoh.nc"), "x");

        SiteInfo site = new SiteInfo(dir);
        assertEquals("source001", site.getActiveSourceName());
        assertEquals("3.000*ac1a", site.getSourceNamesAndSlips());
        assertEquals(145.0, site.getTimeseriesLocation(1).x, 1e-9);
        assertTrue(new File(dir, "hilo_source001_sift.nc").exists());
        assertTrue(new File(dir, "hilo_source001_runup_ha.nc").exists());
        assertTrue(new File(dir, "linCo_source001h.nc").exists());
        assertTrue(new File(dir, "model_info.xml").exists(), "the layout is converted");
        // A second open reads the converted model_info.xml and finds the same inversion.
        assertEquals("3.000*ac1a", new SiteInfo(dir).getSourceNamesAndSlips());
    }
}
