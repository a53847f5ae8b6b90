/*
 * Stores a nodal plane's strike, dip and rake in the x, y and z slots of Vector and reads them
 * back under those names.
 */
package gov.priretec.tsunami.cmt.seismic;

public class Plane extends Vector {

    public Plane(double strike, double dip, double rake) {
        super(strike, dip, rake);
    }

    public double strike() {
        return this.x();
    }

    public double dip() {
        return this.y();
    }

    public double rake() {
        return this.z();
    }

    @Override
    public String toString() {
        return "Plane [strike()=" + strike() + ", dip()=" + dip() + ", rake()=" + rake() + "]";
    }

}
