package gov.priretec.tsunami.utility.units;

import java.util.Arrays;

/** 
 * A restricted list of length units, relative to the meter.
 * There are both US and metric forms. 
 */
public enum Length implements Unit<Length> {

    meter(1, "m"),
    planck_length(1.616252e-35, "lP"), 
    millimeter(1e-3, "mm"),
    centimeter(1e-2, "cm"), 
    kilometer(1e3, "km"), 
    lightyear(1e3 * 9.4607304725808E12, "ly"), 
    inch(0.0254, "in"), 
    foot(12*inch.factor, "ft"), 
    mile(5280*foot.factor, "mi");
    
    final public double factor;
    final public String symbol;
    static final public Length base = meter;

	@Override
	public Length getBase() {
		return meter;
	}

    Length(final double f, final String s) {
        factor = f;
        symbol = s;
    }
    @Override
    final public String getSymbol() {
        return symbol;
    }


    /**
     * @return the multiplier from our units the base units.
     */
    @Override
    final public double getFactor() {
        return factor;
    }

    /**
     * @param l
     *            Length the units convert to
     * @return the multiplier from our units to l's units.
     */
    @Override
    final public double relationTo(Unit<Length> l) {
        return l == this ? 1 : factor / l.getFactor();
    }

    @Override
    public String toString() {
        return symbol;
    }


    /**
     * @param t a Length
     * @param d the number in this unit
     * @return d in t units
     */
    public double convertTo(final Unit<Length> t, final double d) {
        return t == this ? d : d * relationTo(t);
    }
    /**
     * @param l a Length
     * @param d a vector of numbers in whatever this unit is
     * @return the numbers converted to l's units
     */
    public double[] copyConvertTo(final Unit<Length> l, final double[] d) {
        if (d == null) return null;
        final double ret[] = Arrays.copyOf(d, d.length);
        if (l == this) return ret;
        final double rel = relationTo(l);
        for (int i = 0; i < ret.length; i++) ret[i] *= rel;
        return ret;
    }
    public double[] inPlaceConvertTo(final Unit<Length> t, final double[] d) {
        if (d == null || t == this) return d;
        final double rel = relationTo(t);
        for (int i = 0; i < d.length; i++) d[i] *= rel;
        return d;
    }
    public static Length fromSymbol(String prop) {
		if (prop == null) 
			return null;
		for (Length l : values())
			if (l.symbol.equalsIgnoreCase(prop.trim()) 
					|| l.name().equalsIgnoreCase(prop.trim()))
				return l;
		return null;
	}
}
