package gov.priretec.tsunami.utility.units;

import java.util.Arrays;

/**
 * Representing no units whatsoever - simplest unit ever, since unit is one only
 * identity operation is getBase()
 * 
 * All computations using this are going to be rather silly...
 */
public enum One implements Unit<One> {
    /**
     * The only unit ever needed
     */
    one;

    @Override
    public double convertTo(final Unit<One> t, final double d) {
        return d;
    }

    @Override
    public double[] copyConvertTo(final Unit<One> t, final double[] d) {
        return d == null ? null : Arrays.copyOf(d, d.length);
    }

    @Override
    public One getBase() {
        return one;
    }

    @Override
    public double getFactor() {
        return 1;
    }

    @Override
    public String getSymbol() {
        return "";
    }

    @Override
    public double[] inPlaceConvertTo(final Unit<One> t, final double[] d) {
        return d;
    }

    @Override
    public double relationTo(final Unit<One> t) {
        return 1;
    }

    @Override
    public String toString() {
        return "";
    }

}
