/*
 * Tests two CMIUtil jobs. importModelRun unpacks a zipped site folder into the working directory,
 * and the result must open as a SiteInfo. cleanMostOutput, called with different flag sets on a
 * site seeded with model output, unit-source, linear-combination and unrelated files, must delete
 * only the groups each set selects.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CMIUtilTest {

    @TempDir
    Path tmp;

    @Test
    void importedModelRunOpens() throws Exception {
        SiteInfo made = ModelRuns.site(tmp.resolve("other").toFile(), "hilo");
        File zip = tmp.resolve("hilo.zip").toFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries sit under "hilo/", and the import returns scratch/hilo, so the zip's top
            // folder becomes the site directory name.
            for (String n : new String[]{"most3_facts_nc.in", "gridA", "gridB", "gridC", "model_info.xml"}) {
                zos.putNextEntry(new ZipEntry("hilo/" + n));
                zos.write(Files.readAllBytes(new File(made.getSiteDirectory(), n).toPath()));
                zos.closeEntry();
            }
        }
        CMIUtil.workingDirName = tmp.resolve("scratch").toString();

        File dir = CMIUtil.importModelRun(new FileInputStream(zip));
        // Both sides are made canonical, so two spellings of the same folder still compare equal.
        assertEquals(tmp.resolve("scratch").resolve("hilo").toFile().getCanonicalFile(), dir.getCanonicalFile());
        SiteInfo site = new SiteInfo(dir);
        assertEquals("hilo", site.getName());
        assertEquals(made.getTimeStep(), site.getTimeStep(), 1e-12);
        // Index 2 gives gridB, the second of gridA..gridC.
        assertEquals(new File(dir, "gridB").getCanonicalFile(), site.getBathyGrid(2).getGridFile().getCanonicalFile());
    }

    private static Set<String> names(File dir) {
        return new TreeSet<>(Arrays.asList(dir.list()));
    }

    @Test
    void cleanMostOutputRemovesExactlyTheFilesItsFlagsName() throws Exception {
        SiteInfo site = ModelRuns.site(tmp.toFile(), "hilo");
        // The active combination names unit source ac1a. The info_sz.dat written below adds ac2b
        // with its file ac2bha.nc, so both sources' files are known to the cleaner.
        site.setSourceNamesAndSlips("1.0*ac1a");
        File dir = site.getSiteDirectory();
        // The site's own starting files must survive every call below.
        Set<String> kept = names(dir);
        String[] output = {"hilo_source001_runupA_ha.nc", "hilo_source001_runup_va.nc", "hilo_source001_sift.nc",
            "hilo_source001_restart.nc", "output_hilo_source001.lis"};
        String[] sources = {"ac1aha.nc", "ac1a_comp_ua.nc", "ac2bva.nc", "info_sz.dat"};
        String[] linco = {"linCo_source001h.nc", "linCo_source001u.nc", "linCo_source001v.nc", "linCo_source001h_max.nc"};
        String[] others = {"hilo_source002_sift.nc", "linCo_source002h.nc", "ac3a_notes.txt"};
        for (String[] group : new String[][]{output, sources, linco, others}) {
            for (String n : group) {
                Files.writeString(dir.toPath().resolve(n), "x");
            }
        }
        // Replaces the "x" written in the loop with an index line for ac2b.
        Files.writeString(dir.toPath().resolve("info_sz.dat"), "# header\nac2b, ac2bha.nc, 1, 2, 3, 4, 5, 6, 7, 8, 9, c\n");
        new File(dir, "images").mkdir();
        Files.writeString(dir.toPath().resolve("images/gridC0001.png"), "x");
        // The files in others belong to source002 or no source, and no call removes them.
        kept.addAll(Arrays.asList(others));

        // This flag set removes only the five source001 output files; unit sources, linCo files
        // and images remain.
        CMIUtil.cleanMostOutput(site, true, false, false);
        Set<String> expected = new TreeSet<>(kept);
        expected.addAll(Arrays.asList(sources));
        expected.addAll(Arrays.asList(linco));
        expected.add("images");
        assertEquals(expected, names(dir));

        // The five-argument overload with this flag set removes the four linCo_source001 files,
        // including _max, and the images folder.
        CMIUtil.cleanMostOutput(site, false, false, true, true);
        expected.removeAll(Arrays.asList(linco));
        expected.remove("images");
        assertEquals(expected, names(dir));

        // This flag set removes the unit-source files and info_sz.dat, which leaves exactly the
        // starting files plus others. ac3a_notes.txt stays, since the pattern seen here does not
        // cover it.
        CMIUtil.cleanMostOutput(site, false, true, false);
        assertEquals(kept, names(dir));
    }
}
