package gov.priretec.tsunami.websift.ee;

import java.awt.geom.Rectangle2D;

/**
 * A gridded hazard amplitude field on a regular lon/lat grid; ha is indexed [lat][lon]. getRect
 * gives the lon/lat cell around a node, as MOSTGrid does.
 */
public class MOSTGridHA {

    int nLons, nLats;
    private final double[] lons, lats;
    private final double[][] ha;

    public MOSTGridHA(double[] lons, double[] lats, double[][] ha) {
        this.lons = lons;
        this.lats = lats;
        this.ha = ha;
        nLons = lons.length;
        nLats = lats.length;
    }

    public double[][] getHA() {
        return ha;
    }

    public Rectangle2D getRect(int i, int j) {
        double dx = Math.abs(i == nLons - 1 ? lons[i] - lons[i - 1] : lons[i + 1] - lons[i]);
        double dy = Math.abs(j == nLats - 1 ? lats[j] - lats[j - 1] : lats[j + 1] - lats[j]);
        return new Rectangle2D.Double(lons[i] - dx / 2, lats[j] - dy / 2, dx, dy);
    }
}
