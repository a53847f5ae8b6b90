package gov.priretec.tsunami.websift.propdb;

import java.awt.geom.Rectangle2D;

/**
 * A longitude/latitude rectangle: x is the west longitude, y the south latitude,
 * w the longitude extent and h the latitude extent. A zero-size range is a point.
 */
public class Range2D {

    public double x;
    public double y;
    public double w;
    public double h;

    public Range2D(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public Range2D(Rectangle2D r) {
        this(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * @return true if r lies entirely inside this range
     */
    public boolean completelyContains(Range2D r) {
        return x <= r.x && r.x + r.w <= x + w && y <= r.y && r.y + r.h <= y + h;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Range2D)) {
            return false;
        }
        Range2D r = (Range2D) o;
        return x == r.x && y == r.y && w == r.w && h == r.h;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] {x, y, w, h});
    }
}
