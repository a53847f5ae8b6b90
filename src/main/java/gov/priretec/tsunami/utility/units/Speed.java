package gov.priretec.tsunami.utility.units;

import java.util.Arrays;

/**
 * Length / time
 */
public class Speed implements Unit<Speed> {

    private static final long serialVersionUID = 5670545593628307847L;

    /**
     * The unit of length being used
     */
    public final Length numerator;

    /**
     * The unit of time being used as the denominator
     */
    public final Time denominator;

    /**
     * meter per second
     */
    public final static Speed base = new Speed(Length.meter, Time.second);

    /**
     * The symbol generated from the length and time symbols
     */
    public final String symbol;

    /**
     * The factor between this and base
     */
    public final double factor;

    /**
     * Speed in the specified units
     * 
     * @param n
     *            the unit of length
     * @param t
     *            the unit of time
     */
    public Speed(final Length n, final Time t) {
        numerator = n;
        denominator = t;
        factor = n.getFactor() / t.getFactor();
        symbol = numerator.getSymbol() + "/" + denominator.getSymbol();
    }

    @Override
    public double convertTo(final Unit<Speed> t, final double d) {
        return equals(t) ? d : d * relationTo(t);
    }

    @Override
    public double[] copyConvertTo(final Unit<Speed> t, final double[] d) {
        if (d == null) {
            return null;
        }
        final double[] ret = Arrays.copyOf(d, d.length);
        if (!equals(t)) {
            final double rel = relationTo(t);
            for (int i = 0; i < ret.length; i++) {
                ret[i] *= rel;
            }
        }
        return ret;
    }

    @Override
    public Speed getBase() {
        return base;
    }

    @Override
    public double getFactor() {
        return factor;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public double[] inPlaceConvertTo(final Unit<Speed> t, final double[] d) {
        if (d == null || t == this) {
            return d;
        }
        final double rel = relationTo(t);
        for (int i = 0; i < d.length; i++) {
            d[i] *= rel;
        }
        return d;
    }

    @Override
    public String name() {
        return numerator.name() + " per " + denominator.name();
    }

    @Override
    public double relationTo(final Unit<Speed> t) {
        return equals(t) ? 1 : factor / t.getFactor();
    }

    @Override
    public String toString() {
        return symbol;
    }

    @Override
    public boolean equals(final Object o) {
        return o == this || o instanceof Speed && numerator.equals(((Speed) o).numerator)
                && denominator.equals(((Speed) o).denominator);
    }

    @Override
    public int hashCode() {
        return numerator.hashCode() ^ denominator.hashCode();
    }

    /**
     * @param s
     *            a symbol of the form length/time
     * @return the matching speed, or null if the symbol is not recognised
     */
    public static Speed fromSymbol(final String s) {
        if (s == null || s.trim().length() == 0 || s.indexOf("/") == -1) {
            return null;
        }
        final String[] sa = s.trim().split("/");
        if (sa.length != 2) {
            return null;
        }
        final Length l = Length.fromSymbol(sa[0]);
        if (l == null) {
            return null;
        }
        final Time t = Time.fromSymbol(sa[1]);
        if (t == null) {
            return null;
        }
        return new Speed(l, t);
    }
}
