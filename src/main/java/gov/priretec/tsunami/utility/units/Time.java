package gov.priretec.tsunami.utility.units;

import java.util.Arrays;

/**
 * Units of time
 */
public enum Time implements Unit<Time> {
    /**
     * second is (currently) the SI base unit for time
     */
    second(1, "s"),
    /**
     * 1/1000 of second
     */
    millisecond(1e-3, "ms"),
    /**
     * 1/1000000000 of second
     */
    nanosecond(1e-9, "ns"),
    /**
     * 60 of our seconds
     */
    minute(60, "min"),
    /**
     * 1/24 of our days
     */
    hour(3600, "hrs"),
    /**
     * mean solar day
     */
    day(86400, "day");

    /**
     * Not 0
     */
    public final double factor;

    /**
     * Symbol
     */
    public final String symbol;

    /**
     * Our one base unit
     */
    public static final Time base = second;

    /**
     * @param factor
     *            the factor relative to seconds
     * @param symbol
     *            the symbol for the unit
     */
    Time(final double factor, final String symbol) {
        this.factor = factor;
        this.symbol = symbol;
    }

    @Override
    public Time getBase() {
        return second;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public double relationTo(final Unit<Time> t) {
        return t == this ? 1 : factor / t.getFactor();
    }

    @Override
    public double convertTo(final Unit<Time> t, final double d) {
        return t == this ? d : d * relationTo(t);
    }

    @Override
    public double[] copyConvertTo(final Unit<Time> t, final double[] d) {
        if (d == null) {
            return null;
        }
        final double[] ret = Arrays.copyOf(d, d.length);
        if (t != this) {
            final double rel = relationTo(t);
            for (int i = 0; i < ret.length; i++) {
                ret[i] *= rel;
            }
        }
        return ret;
    }

    @Override
    public double[] inPlaceConvertTo(final Unit<Time> t, final double[] d) {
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
    public double getFactor() {
        return factor;
    }

    /**
     * @param s
     *            the symbol to look up, case-insensitive
     * @return the matching time unit, or null if none matches
     */
    public static Time fromSymbol(final String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        for (final Time t : Time.values()) {
            if (t.symbol.equalsIgnoreCase(s.trim())) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return symbol;
    }

}
