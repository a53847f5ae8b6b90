/*
 * Holds the six moment-tensor components and derives everything else in the constructor. From the
 * components it computes a scalar moment, two magnitude values, the T, N and P axes, and two nodal
 * planes. The components are placed in a symmetric 3×3 Matrix, whose `jacobi` result is sorted by
 * descending eigenvalue. The two nodal planes come from the sum and difference of T and P.
 * `fromStrikeDipRake` turns fault angles and a scale into the six components, then goes through
 * the same constructor.
 */
package gov.priretec.tsunami.cmt.seismic;

import gov.priretec.tsunami.cmt.view.Matrix;

import java.util.Arrays;
import java.util.Comparator;

public class Tensor {

    public static enum Type {ORIGIN, PHASE_DATA, MOMENT_TENSOR, FOCAL_MECHANISM, FINITE_FAULT, SCITECH_LINK, UNKNOWN}

    /**
     * Negating the comparison sorts in descending order, so the largest eigenvalue comes first.
     */
    private static Comparator<Vector> eigenComparator = (v1, v2) -> -Double.compare(v1.eigenvalue(), v2.eigenvalue());

    // Conversion from degrees to radians and vice-versa
    private static final double _D2R = Math.PI / 180d;
    private static final double _R2D = 180d / Math.PI;

    private double mrr;
    private double mtt;
    private double mpp;
    private double mtp;
    private double mrp;
    private double mrt;

    private final Type type;
    private double moment;
    private double moment_log10;
    private double magnitude;
    private double Mw;

    public double getMrr() {
        return mrr;
    }

    public double getMtt() {
        return mtt;
    }

    public double getMpp() {
        return mpp;
    }

    public double getMtp() {
        return mtp;
    }

    public double getMrp() {
        return mrp;
    }

    public double getMrt() {
        return mrt;
    }

    public double getMw() {
        return Mw;
    }

    public double getMagnitude() {
        return magnitude;
    }

    public void setMagnitude(double magnitude) {
        this.magnitude = magnitude;
    }

    public final Vector T;
    public final Vector N;
    public final Vector P;

    private Vector[] eigen = null;
    private Matrix matrix = null;
    private final Plane NP1;
    private final Plane NP2;

    public Tensor(double mrr, double mtt, double mpp, double mtp, double mrp, double mrt, Type type) {
        this.mrr = mrr;
        this.mtt = mtt;
        this.mpp = mpp;
        this.mtp = mtp;
        this.mrp = mrp;
        this.mrt = mrt;

        this.type = type;

        // Equals the Frobenius norm of the symmetric tensor divided by √2. Example: mrr = 1, mtt =
        // −1, all others 0 gives sqrt(0.5 · 2) = 1.
        this.moment = Math.sqrt(0.5 * ((mrr * mrr) + (mtt * mtt) + (mpp * mpp) + (2.0 * ((mrt * mrt) + (mrp * mrp) + (mtp * mtp)))));
        // Change of base to log10; a zero tensor gives −Infinity here, and that carries into both
        // magnitudes.
        this.moment_log10 = Math.log(moment) / Math.log(10d);
        // Example: moment_log10 = 19.1 gives magnitude (2/3) · 10 ≈ 6.667 and Mw ≈ 12.733 − 10.7 =
        // 2.033. `setMagnitude` can later replace `magnitude`, but it never changes `Mw`.
        this.magnitude = (2d / 3d) * (moment_log10 - 9.1d);
        this.Mw = (2d / 3d) * moment_log10 - 10.7d;

        // tensor in x/y/z components, then its eigenvectors sorted by descending eigenvalue
        this.matrix = new Matrix(new double[]{mtt, -mtp, mrt, -mtp, mpp, -mrp, mrt, -mrp, mrr}, 3, 3);
        this.eigen = matrix.jacobi(100);
        Arrays.sort(eigen, eigenComparator);

        T = eigen[0]; // the tension vector
        N = eigen[1]; // the neutral vector
        P = eigen[2]; // pressure vector

        // nodal plane normals built from the T and P axes
        Vector l = this.T.subtract(this.P).unit();
        Vector n = this.T.add(this.P).unit();

        Plane NP1 = calculatePlane(l, n);
        Plane NP2 = calculatePlane(n, l);

        this.NP1 = NP1;
        this.NP2 = NP2;
    }

    /**
     * Computes a nodal plane (strike, dip, rake in degrees) from a plane normal v1in and a slip vector v2in.
     */
    private static Plane calculatePlane(Vector v1in, Vector v2in) {
        Vector v1 = v1in.unit();
        Vector v2 = v2in.unit();

        // flip signs so v1 points downward (z <= 0)
        if (v1.z() > 0) {
            v1 = v1.multiply(-1);
            v2 = v2.multiply(-1);
        }

        Vector zv = Vector.cross(v2, v1); // perpendicular to both v1 and v2

        // Strike is atan2(−x, y) wrapped into [0, 2π) and turned into degrees. Since z ≤ 0 here,
        // −z lies in [0, 1], so the dip is between 0 and 90. The rake from atan2 lies in (−180,
        // 180].
        return new Plane(range(Math.atan2(-v1.x(), v1.y()), 0, 2 * Math.PI) * _R2D,
                Math.acos(-v1.z()) * _R2D,
                Math.atan2(-v2.z(), zv.z()) * _R2D);
    }

    /**
     * Wraps `value` into [min, max) by whole spans. Example: −π/2 with [0, 2π) becomes 3π/2. NaN
     * fails both tests and is returned as is.
     */
    private static double range(double value, double min, double max) {
        final double span = max - min;

        while (value < min) {
            value += span;
        }

        while (value >= max) {
            value -= span;
        }

        return value;
    }

    /**
     * Creates a Moment Tensor from strike, dip and rake (in degrees) and a scalar moment.
     */
    public static Tensor fromStrikeDipRake(double strike, double dip, double rake, double moment) {
        // All three angles are converted to radians before the trigonometric terms are built.
        double s = strike * _D2R;
        double ss = Math.sin(s);
        double cs = Math.cos(s);
        double s2s = Math.sin(2 * s);
        double c2s = Math.cos(2 * s);

        double d = dip * _D2R;
        double sd = Math.sin(d);
        double cd = Math.cos(d);
        double s2d = Math.sin(2 * d);
        double c2d = Math.cos(2 * d);

        // nudge rake off multiples of 90 degrees
        double r = (rake % 90.0 != 0.0 ? rake : (rake + 1e-15)) * _D2R;
        double sr = Math.sin(r);
        double cr = Math.cos(r);

        // Change slip vector to MT components
        double mxx = -1 * (sd * cr * s2s + s2d * sr * ss * ss);
        double mxy = sd * cr * c2s + s2d * sr * s2s / 2;
        double mxz = -1 * (cd * cr * cs + c2d * sr * ss);
        double myy = sd * cr * s2s - s2d * sr * cs * cs;
        double myz = -1 * (cd * cr * ss - c2d * sr * cs);
        double mzz = s2d * sr;

        // Maps the local components onto this class's order: mrr = mzz, mtt = mxx, mpp = myy, mtp
        // = −mxy, mrp = −myz, mrt = mxz. Each is multiplied by `moment`, and the constructor
        // recomputes the scalar moment from these products.
        return new Tensor(mzz * moment, mxx * moment, myy * moment, -mxy * moment, -myz * moment, mxz * moment, Type.UNKNOWN);
    }

    /**
     * @return The first nodal plane.
     */
    public Plane NP1() {
        return NP1;
    }

    /**
     * @return The second nodal plane.
     */
    public Plane NP2() {
        return NP2;
    }

    /**
     * @return The tensor type.
     */
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Tensor [(mrr=" + mrr + ", mtt=" + mtt + ", mpp=" + mpp + ", mtp=" + mtp + ", mrp=" + mrp + ", mrt="
                        + mrt + ")" + "\ntype=" + type + "\nmoment=" + moment + "\nMw=" + Mw + "\nmagnitude=" + magnitude + "\nT=" + T + "\nN=" + N + "\nP="
                        + P + "\nNP1=" + NP1 + "\nNP2=" + NP2 + "]";
    }
}
