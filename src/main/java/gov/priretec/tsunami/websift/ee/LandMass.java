package gov.priretec.tsunami.websift.ee;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * A coastline polygon or border line, built point by point from lon/lat (0-360) values. As a Shape
 * it is the path through its points: closed for a coastline, open after setBorders(). The path is
 * in lon/lat until transformPoints re-projects the kept lon/lat with a transform.
 */
public class LandMass implements Shape {

    private double[] lons;
    private double[] lats;
    private int nPoints = 0;
    private boolean borders = false;
    private AffineTransform transform = null;
    private Path2D.Double path = null;

    public LandMass() {
        this(100);
    }

    public LandMass(int n) {
        lons = new double[Math.max(n, 1)];
        lats = new double[Math.max(n, 1)];
    }

    /** marks this as a border line, which is left open */
    public void setBorders() {
        borders = true;
        path = null;
    }

    public void add_lonlat(double lon, double lat) {
        if (nPoints == lons.length) {
            lons = Arrays.copyOf(lons, 2 * nPoints);
            lats = Arrays.copyOf(lats, 2 * nPoints);
        }
        lons[nPoints] = lon;
        lats[nPoints] = lat;
        nPoints++;
        path = null;
    }

    public int getNumPoints() {
        return nPoints;
    }

    /** re-projects the lon/lat points with at, e.g. into a map's user space */
    public void transformPoints(AffineTransform at) {
        transform = new AffineTransform(at);
        path = null;
    }

    private Path2D.Double getPath() {
        if (path == null) {
            Path2D.Double p = new Path2D.Double(Path2D.WIND_EVEN_ODD, nPoints + 1);
            Point2D.Double pt = new Point2D.Double();
            for (int i = 0; i < nPoints; i++) {
                pt.setLocation(lons[i], lats[i]);
                if (transform != null) {
                    transform.transform(pt, pt);
                }
                if (i == 0) {
                    p.moveTo(pt.x, pt.y);
                } else {
                    p.lineTo(pt.x, pt.y);
                }
            }
            if (!borders && nPoints > 0) {
                p.closePath();
            }
            path = p;
        }
        return path;
    }

    @Override
    public Rectangle getBounds() {
        return getPath().getBounds();
    }

    @Override
    public Rectangle2D getBounds2D() {
        return getPath().getBounds2D();
    }

    @Override
    public boolean contains(double x, double y) {
        return getPath().contains(x, y);
    }

    @Override
    public boolean contains(Point2D p) {
        return getPath().contains(p);
    }

    @Override
    public boolean intersects(double x, double y, double w, double h) {
        return getPath().intersects(x, y, w, h);
    }

    @Override
    public boolean intersects(Rectangle2D r) {
        return getPath().intersects(r);
    }

    @Override
    public boolean contains(double x, double y, double w, double h) {
        return getPath().contains(x, y, w, h);
    }

    @Override
    public boolean contains(Rectangle2D r) {
        return getPath().contains(r);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at) {
        return getPath().getPathIterator(at);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return getPath().getPathIterator(at, flatness);
    }
}
