/*
 * Runs four tools on one 5 x 4 grid with a single deep pit: smoothing over an area, subsampling,
 * shifting longitudes between 0..360 and -180..180, and a vertical offset. Each call returns a new
 * grid written to the file it is given. The tests read chosen depths and the coordinate arrays of
 * the result, and check that the input grid keeps its values.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each bathymetry tool writes a changed copy of a small grid. */
class BathyToolsTest {

    /** 5 x 4 grid at 190..190.4 E, 10..10.3 N; depth 100 m everywhere but a 1000 m pit at (2, 1). */
    private static BathyGrid grid(File dir) throws Exception {
        double[] lons = {190, 190.1, 190.2, 190.3, 190.4}, lats = {10, 10.1, 10.2, 10.3};
        // Depths are indexed [lon][lat], so the pit at [2][1] is at 190.2 E, 10.1 N.
        double[][] d = new double[5][4];
        for (double[] col : d) {
            java.util.Arrays.fill(col, 100);
        }
        d[2][1] = 1000;
        return BathyGrid.createNew(new File(dir, "g.most"), lons, lats, d);
    }

    private static double depth(BathyGrid g, int i, int j) {
        // Depth is the negated elevation, at the same longitude-major index as in BathyGridTest: 4
        // * i + j here.
        return -g.getZArray()[g.getYArray().length * i + j];
    }

    @Test
    void smoothingSpreadsThePitInsideTheAreaOnly(@TempDir Path tmp) throws Exception {
        BathyGrid bg = grid(tmp.toFile());
        // The area 190.15..190.4 E covers lon indices 2..4 and every latitude, and a radius of 1
        // averages a 3 x 3 window. (1, 1) lies just west of the area, so it keeps 100 even though
        // its window would include the pit.
        BathyGrid s = BathySmoothTool.smooth(bg, 190.15, 190.4, 10, 10.3, 1, tmp.resolve("s.most").toFile());
        assertEquals(200, depth(s, 2, 1), 1e-3);      // (8 * 100 + 1000) / 9
        // At (3, 0) the window is cut by the south edge to 2 x 3 = 6 points, one of them the pit.
        assertEquals(250, depth(s, 3, 0), 1e-3);      // south edge: (5 * 100 + 1000) / 6
        assertEquals(100, depth(s, 1, 1), 1e-3);      // west of the area: unchanged
        assertEquals(1000, depth(bg, 2, 1), 1e-3);    // the original grid stays
    }

    @Test
    void subsamplingKeepsEveryNthPoint(@TempDir Path tmp) throws Exception {
        // A factor of 2 keeps lon indices 0, 2, 4 and lat indices 0, 2. The pit's lat index 1 is
        // dropped, so (1, 1) of the result, the old (2, 2), reads 100.
        BathyGrid s = BathySubsample.subsample(grid(tmp.toFile()), 2, tmp.resolve("s.most").toFile());
        assertArrayEquals(new double[]{190, 190.2, 190.4}, s.getXArray(), 1e-9);
        assertArrayEquals(new double[]{10, 10.2}, s.getYArray(), 1e-9);
        assertEquals(100, depth(s, 1, 0), 1e-3);
        assertEquals(100, depth(s, 1, 1), 1e-3);
    }

    @Test
    void shiftingLongitudesMovesTheGridBetween0360AndMinus180To180(@TempDir Path tmp) throws Exception {
        BathyGrid bg = grid(tmp.toFile());
        // false moves to -180..180: 190 - 360 = -170. The pit keeps its indices. true moves back
        // to the original longitudes.
        BathyGrid w = BathyLonsTool.shiftLons(bg, false, tmp.resolve("w.most").toFile());
        assertArrayEquals(new double[]{-170, -169.9, -169.8, -169.7, -169.6}, w.getXArray(), 1e-9);
        assertEquals(1000, depth(w, 2, 1), 1e-3);
        BathyGrid e = BathyLonsTool.shiftLons(w, true, tmp.resolve("e.most").toFile());
        assertArrayEquals(bg.getXArray(), e.getXArray(), 1e-9);
        // The grid is already in 0..360, so asking to shift it east again is refused.
        assertThrows(IllegalArgumentException.class,
                () -> BathyLonsTool.shiftLons(bg, true, tmp.resolve("x.most").toFile()));
    }

    @Test
    void verticalAdjustAddsTheOffsetToEveryDepth(@TempDir Path tmp) throws Exception {
        // An offset of 1.5 is added to every depth: 100 becomes 101.5, and the pit 1000 becomes
        // 1001.5.
        BathyGrid a = BathyVerticalAdjust.adjust(grid(tmp.toFile()), 1.5, tmp.resolve("a.most").toFile());
        assertEquals(101.5, depth(a, 0, 0), 1e-3);
        assertEquals(1001.5, depth(a, 2, 1), 1e-3);
        assertTrue(a.getGridFile().isFile());
    }
}
