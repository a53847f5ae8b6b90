/*
 * Checks BathyGrid on three formats: a MOST grid, an ESRI ASCII grid of the same points and a
 * NetCDF copy must give the same lon, lat and elevation arrays. Further tests cover ESRI no-data
 * cells becoming NaN and dropping out of the z range, flips and inversion moving or negating
 * values, GeoTIFF output carrying a TIFF header, and SSFilter deepening a lone shoal both as a
 * method and through its main.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BathyGridTest {

    @TempDir
    Path tmp;

    /** elevation at lon index i, lat index j (lats ascending) */
    static double z(BathyGrid g, int i, int j) {
        // The z array is longitude-major. For a 3 x 2 grid the point (i = 2, j = 1) sits at 2 * 2
        // + 1 = 5.
        return g.getZArray()[g.getYSize() * i + j];
    }

    static void assertTiff(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        assertTrue(b.length > 8, f + " written");
        // Accepts either TIFF byte order: "II" (little-endian) with the magic number 42 in byte 2,
        // or "MM" (big-endian) with 42 in byte 3.
        assertTrue((b[0] == 'I' && b[1] == 'I' && b[2] == 42) || (b[0] == 'M' && b[1] == 'M' && b[3] == 42),
                "TIFF header in " + f);
    }

    @Test
    void readsMostEsriAndNetcdfGridsAlike() throws Exception {
        BathyGrid most = new BathyGrid(ModelRuns.grid(tmp.toFile(), "g.most", 10, 20, 3, 2, 1));
        assertEquals(-100, z(most, 0, 0), 1e-9, "MOST files hold depths, the grid elevations");
        assertEquals(-112, z(most, 2, 1), 1e-9);

        File asc = tmp.resolve("g.asc").toFile();
        // With a lower-left corner of 9.5 and a cell size of 1, cell centres fall on lon 10, 11,
        // 12 and lat 20, 21. Rows run north first, so the last line lands on j = 0: its first
        // value, -100, is z(0, 0), and -112 in the first line is z(2, 1).
        Files.writeString(asc.toPath(), "ncols 3\nnrows 2\nxllcorner 9.5\nyllcorner 19.5\ncellsize 1\n"
                + "NODATA_value -9999\n-110 -111 -112\n-100 -101 -102\n");
        File nc = tmp.resolve("g.nc").toFile();
        // The NetCDF file is written from the MOST grid itself, so the loop below compares both
        // round trips against the same arrays.
        most.saveAsNetCDF(nc, false);

        for (File f : new File[]{asc, nc}) {
            BathyGrid g = new BathyGrid(f);
            assertArrayEquals(most.getXArray(), g.getXArray(), 1e-9, f.getName());
            assertArrayEquals(most.getYArray(), g.getYArray(), 1e-9, f.getName());
            assertArrayEquals(most.getZArray(), g.getZArray(), 1e-4, f.getName());
        }
    }

    @Test
    void esriNoDataCellsAreLeftOut() throws Exception {
        File asc = tmp.resolve("n.asc").toFile();
        Files.writeString(asc.toPath(), "ncols 3\nnrows 2\nxllcorner 9.5\nyllcorner 19.5\ncellsize 1\n"
                + "NODATA_value -9999\n-110 -9999 -112\n-100 -101 -102\n");
        BathyGrid g = new BathyGrid(asc);
        // The -9999 cell is the middle of the northern row, (i = 1, j = 1). It reads as NaN, and
        // the z range still starts at -112, the lowest real value.
        assertTrue(Double.isNaN(z(g, 1, 1)));
        assertEquals(-112, g.getZRange().start, 1e-9);
    }

    @Test
    void flipsInvertsAndWritesGeoTiff() throws Exception {
        BathyGrid g = new BathyGrid(ModelRuns.grid(tmp.toFile(), "g.most", 10, 20, 3, 2, 1));
        BathyGrid ud = g.flipUpDown();
        BathyGrid lr = g.flipLeftRight();
        BathyGrid pos = g.invert();
        // The flipped grid's file name gets "ud" before the extension: g.most becomes gud.most.
        assertEquals("gud.most", ud.getFileName());
        // With 2 latitudes an up-down flip maps j = 0 to j = 1. With 3 longitudes a left-right
        // flip maps i = 0 to i = 2.
        assertEquals(z(g, 2, 0), z(ud, 2, 1), 1e-9);
        assertEquals(z(g, 0, 1), z(lr, 2, 1), 1e-9);
        assertEquals(-z(g, 1, 1), z(pos, 1, 1), 1e-9);

        File tif = tmp.resolve("g.tif").toFile();
        g.saveAsGeoTIFF(tif);
        assertTiff(tif);
    }

    @Test
    void ssFilterDeepensAShoalBetweenDeepPointsAndRejectsABadLimit() throws Exception {
        double[] lons = {0, 1, 2, 3, 4};
        double[] lats = {0, 1, 2, 3, 4};
        double[][] d = new double[5][5];
        for (double[] row : d) {
            java.util.Arrays.fill(row, 1000);
        }
        d[2][2] = 10;
        BathyGrid g = BathyGrid.createNew(tmp.resolve("shoal.most").toFile(), lons, lats, d);
        // Every depth is 1000 except a 10 m shoal in the centre. A limit of 2.1 must change at
        // least one point, lift the shoal to -1000 and leave the corner alone, while a limit of
        // 3.5 is refused.
        assertTrue(SSFilter.filterBathymetry(g, 2.1, 0.0) > 0);
        assertEquals(-1000, z(g, 2, 2), 1e-6, "the shoal takes the depth around it");
        assertEquals(-1000, z(g, 0, 0), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> SSFilter.filterBathymetry(g, 3.5, 0.0));
        File out = tmp.resolve("shoal.nc").toFile();
        // The arguments to main are the limit, the second filter parameter, the input path and the
        // output path, in that order; the output is read back as NetCDF.
        SSFilter.main(new String[] {"2.1", "0", g.getFilePath(), out.getPath()});
        assertEquals(-1000, z(new BathyGrid(out), 2, 2), 1e-3, "the command line writes the filtered grid");
    }
}
