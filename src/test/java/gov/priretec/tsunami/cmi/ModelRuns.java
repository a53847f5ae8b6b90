package gov.priretec.tsunami.cmi;

import java.io.File;
import java.io.IOException;

/** Test helper: small MOST grids and model runs made through the program's own classes. */
final class ModelRuns {

    private ModelRuns() {
    }

    /** a MOST-format grid lon0..lon0+n-1 by lat0..lat0+m-1 (step 1/step), depth 100 m plus i and j */
    static File grid(File dir, String name, double lon0, double lat0, int n, int m, double step)
            throws IOException {
        double[] lons = new double[n];
        double[] lats = new double[m];
        double[][] d = new double[n][m];
        for (int i = 0; i < n; i++) {
            lons[i] = lon0 + i / step;
            for (int j = 0; j < m; j++) {
                lats[j] = lat0 + j / step;
                d[i][j] = 100 + i + 10 * j;
            }
        }
        return BathyGrid.createNew(new File(dir, name), lons, lats, d).getGridFile();
    }

    /** a new model run named name in parent, on nested grids around 144-146 E, 0-2 N */
    static SiteInfo site(File parent, String name) throws IOException {
        File g = new File(parent, "grids-" + name);
        g.mkdirs();
        String[] grids = {
            grid(g, "gridA", 143, -1, 9, 9, 2).getPath(),
            grid(g, "gridB", 144, 0, 9, 9, 4).getPath(),
            grid(g, "gridC", 144.5, 0.5, 9, 9, 8).getPath()};
        return SiteInfo.createNewSite(name, parent, grids);
    }
}
