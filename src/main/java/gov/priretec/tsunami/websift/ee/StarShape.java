package gov.priretec.tsunami.websift.ee;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Star marker: a closed polygon of 2*nPoints vertices around (cx, cy), alternating between the
 * outer and the inner radius and starting with an outer vertex at angle (radians, turning from
 * the +x axis towards -y). x offsets are multiplied by aspectRatio (lonRange/latRange) so the
 * star looks round on a map drawn in lon/lat.
 */
public class StarShape extends Path2D.Double {

    private final double cx, cy, angle, aspectRatio;
    private final int nPoints;
    private double outerR, innerR;

    public StarShape(double cx, double cy, double outerR, double innerR, int nPoints) {
        this(cx, cy, outerR, innerR, nPoints, 0d);
    }

    public StarShape(double cx, double cy, double outerR, double innerR, int nPoints, double angle) {
        this(cx, cy, outerR, innerR, nPoints, angle, 1d);
    }

    public StarShape(double cx, double cy, double outerR, double innerR, int nPoints, double angle,
            double aspectRatio) {
        this.cx = cx;
        this.cy = cy;
        this.outerR = outerR;
        this.innerR = innerR;
        this.nPoints = nPoints;
        this.angle = angle;
        this.aspectRatio = aspectRatio;
        build();
    }

    /** sets the outer radius to r, keeping the ratio of inner to outer radius */
    public void setRaDius(double r) {
        innerR = outerR == 0 ? r : innerR * r / outerR;
        outerR = r;
        build();
    }

    public Point2D getCenter() {
        return new Point2D.Double(cx, cy);
    }

    private void build() {
        reset();
        for (int k = 0; k < 2 * nPoints; k++) {
            double r = (k % 2 == 0) ? outerR : innerR;
            double a = angle + k * Math.PI / nPoints;
            double x = cx + r * Math.cos(a) * aspectRatio;
            double y = cy - r * Math.sin(a);
            if (k == 0) {
                moveTo(x, y);
            } else {
                lineTo(x, y);
            }
        }
        closePath();
    }
}
