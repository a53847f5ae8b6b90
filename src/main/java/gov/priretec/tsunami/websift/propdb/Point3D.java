/*
 * Holds a mutable, serializable x, y, z triple of doubles, built from explicit values or from a
 * Point2D.Double, with z set to 0 unless given.
 */
package gov.priretec.tsunami.websift.propdb;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * Simple 3-D point storage
 */
public class Point3D implements Serializable { 

    public double x;
    public double y;
    public double z;

    public Point3D() {
        x = 0;
        y = 0;
        z = 0;
    }

    public Point3D(double xs, double ys, double zs) {
       x = xs;
       y = ys;
       z = zs;
    }

    public Point3D(Point2D.Double pt) {
       x = pt.getX();
       y = pt.getY();
       z = 0;
    }

    public Point3D(Point2D.Double pt, double zs) {
       x = pt.getX();
       y = pt.getY();
       z = zs;
    }
    
}
