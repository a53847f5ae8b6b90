/*
 * A 3-component vector in the frame Tensor uses: x = north, y = east, z = down. An eigenvector
 * from Matrix.jacobi also carries its eigenvalue. Plane reuses the x, y and z slots for strike,
 * dip and rake.
 */
package gov.priretec.tsunami.cmt.seismic;

public class Vector {

    private final double x;
    private final double y;
    private final double z;
    private final double eigenvalue;

    public Vector(double x, double y, double z) {
        this(x, y, z, 0d);
    }

    public Vector(double x, double y, double z, double eigenvalue) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.eigenvalue = eigenvalue;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public double eigenvalue() {
        return eigenvalue;
    }

    public Vector unit() {
        double length = Math.sqrt(x * x + y * y + z * z);
        return new Vector(x / length, y / length, z / length);
    }

    public Vector add(Vector v) {
        return new Vector(x + v.x, y + v.y, z + v.z);
    }

    public Vector subtract(Vector v) {
        return new Vector(x - v.x, y - v.y, z - v.z);
    }

    public Vector multiply(double factor) {
        return new Vector(x * factor, y * factor, z * factor);
    }

    /**
     * The right-handed cross product a × b.
     */
    public static Vector cross(Vector a, Vector b) {
        return new Vector(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    /**
     * Radians from east toward north, so that π/2 − azimuth is the compass bearing.
     */
    public double azimuth() {
        return Math.atan2(x, y);
    }

    /**
     * Radians below the horizontal (negative when the vector points up).
     */
    public double plunge() {
        return Math.asin(z / Math.sqrt(x * x + y * y + z * z));
    }

    @Override
    public String toString() {
        return "Vector [x=" + x + ", y=" + y + ", z=" + z + ", eigenvalue=" + eigenvalue + "]";
    }
}
