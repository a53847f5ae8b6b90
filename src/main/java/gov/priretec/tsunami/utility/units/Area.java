package gov.priretec.tsunami.utility.units;

import java.util.Objects;

/**
 * Represents an area type, with some basis (foot, meter, inch, mile, km, ...).
 * Factor is in terms of square meters.
 */

public class Area implements Unit<Area> {
	private static final long serialVersionUID = 6540989292085587903L;
	/**
     * The base unit everything is relative to. All other Dimension multiply or
     * devide to it.
     */
    static final private Area baseUnit = new Area(Length.meter);
    private final Unit<Length> basis;
    private final double factor;
    private static final String suffix = "^2";

    private final String symbol;

    private Area(final Unit<Length> unit) {
        basis = unit;
        factor = basis.getFactor() * basis.getFactor();
        symbol = basis.getSymbol() + suffix;
    }
    public static Area of(final Unit<Length> unit) {
        return new Area(unit);
    }
    public String getSymbol() {
        return symbol;
    }

    public Area getBase() {
        return baseUnit;
    }

    /**
     * @return the multiplier from our units the base units.
     */
    final public double getFactor() {
        return factor;
    }

    /**
     * @param t
     *            Area the units convert to
     * @return the multiplier from our units to t's units.
     */
    final public double relationTo(final Unit<Area> t) {
        return t == this ? 1d : (factor / t.getFactor());
    }

    /**
     * @param t an Area
     * @param d the number in this unit
     * @return d in t units
     */
    final public double convertTo(final Unit<Area> t, final double d) {
        return Conversion.convert(this, t, d);
    }
    /**
     * @param t an Area
     * @param d a vector of numbers in whatever this unit is
     * @return the numbers converted to t's units
     */
    final public double[] copyConvertTo(final Unit<Area> t, final double[] d) {
        return Conversion.copyConvert(this, t, d);
    }
    
    final public double[] inPlaceConvertTo(final Unit<Area> t, final double[] d) {
        return Conversion.convertInPlace(this, t, d);
    }

    public String name() {
        return ("square " + basis.name());
    }
    
	public static Area fromSymbol(String prop) {
		if (prop == null) return null;
		if (!prop.endsWith(suffix)) return null;
		Unit<Length> l = Length.fromSymbol(prop.replace(suffix, ""));
		return (l == null) ? null: Area.of(l);
	}
	@Override
    public int hashCode() {
        return symbol.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o == this  
            || (	o instanceof Unit<?>
            		&& (Objects.equals(symbol, ((Unit<?>) o).getSymbol())));
    }

    @Override
    public String toString() {
        return symbol;
    }

}
