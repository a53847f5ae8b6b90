package gov.priretec.tsunami.utility.units;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An immutable class representing a value and the units attached to that value
 * 
 * @param <U>
 *            The unit system represented by this value
 */
public final class Measurement<U extends Unit<U>> extends Number implements Comparable<Measurement<U>> {

    private static final long serialVersionUID = -8079175274381599863L;

    private final BigDecimal number;

    private final Unit<U> unit;

    /**
     * Create a Measurement from an integer
     * 
     * @param n
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     */
    public Measurement(final byte n, final Unit<U> u) {
        number = new BigDecimal(n);
        unit = u;
    }

    /**
     * Create a Measurement from an integer, the same as calling new
     * Measurement(...)
     * 
     * @param b
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     * @return the new & shiny Measurement
     */
    public static <U extends Unit<U>> Measurement<U> of(final byte b, final Unit<U> u) {
        return new Measurement<U>(b, u);
    }

    /**
     * Create a Measurement from an integer
     * 
     * @param n
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     */
    public Measurement(final short n, final Unit<U> u) {
        number = new BigDecimal(n);
        unit = u;
    }

    /**
     * Create a Measurement from an integer, the same as calling new
     * Measurement(...)
     * 
     * @param n
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     * @return the new & shiny Measurement
     */
    public static <U extends Unit<U>> Measurement<U> of(final short n, final Unit<U> u) {
        return new Measurement<U>(n, u);
    }

    /**
     * Create a Measurement from an integer
     * 
     * @param n
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     */
    public Measurement(final int n, final Unit<U> u) {
        number = new BigDecimal(n);
        unit = u;
    }

    /**
     * Create a Measurement from an integer, the same as calling new
     * Measurement(...)
     * 
     * @param n
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     * @return the new & shiny Measurement
     */
    public static <U extends Unit<U>> Measurement<U> of(final int n, final Unit<U> u) {
        return new Measurement<U>(n, u);
    }

    /**
     * Create a Measurement from a long
     * 
     * @param n
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     */
    public Measurement(final long n, final Unit<U> u) {
        number = new BigDecimal(n);
        unit = u;
    }

    /**
     * Create a Measurement from a long, the same as calling new Measurement(...)
     * 
     * @param n
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     * @return the new & shiny Measurement
     */
    public static <U extends Unit<U>> Measurement<U> of(final long n, final Unit<U> u) {
        return new Measurement<U>(n, u);
    }

    /**
     * Create a Measurement from a float
     * 
     * @param n
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     */
    public Measurement(final float n, final Unit<U> u) {
        number = Float.isNaN(n) || Float.isInfinite(n) ? null : new BigDecimal(n);
        unit = u;
    }

    /**
     * Create a Measurement from a float, the same as calling new
     * Measurement(...)
     * 
     * @param f
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     * @return the new & shiny Measurement
     */
    public static <U extends Unit<U>> Measurement<U> of(final float f, final Unit<U> u) {
        return new Measurement<U>(f, u);
    }

    /**
     * Create a Measurement from a double
     * 
     * @param n
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     */
    public Measurement(final double n, final Unit<U> u) {
        number = Double.isNaN(n) || Double.isInfinite(n) ? null : new BigDecimal(n);
        unit = u;
    }

    /**
     * Create a Measurement from a double, the same as calling new
     * Measurement(...)
     * 
     * @param d
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     * @return the new & shiny Measurement
     */
    public static <U extends Unit<U>> Measurement<U> of(final double d, final Unit<U> u) {
        return new Measurement<U>(d, u);
    }

    /**
     * Create a Measurement from a BigDecimal
     * 
     * @param n
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     */
    public Measurement(final BigDecimal n, final Unit<U> u) {
        number = new BigDecimal(n.toString());
        unit = u;
    }

    /**
     * Create a Measurement from a BigDecimal, the same as calling new
     * Measurement(...)
     * 
     * @param n
     *            the number to convert to a Measurement
     * @param u
     *            the unit that this number is expressed in
     * @return the new & shiny Measurement
     */
    public static <U extends Unit<U>> Measurement<U> of(final BigDecimal n, final Unit<U> u) {
        return new Measurement<U>(n, u);
    }

    @Override
    public int intValue() {
        return number == null ? 0 : number.intValue();
    }

    @Override
    public long longValue() {
        return number == null ? 0L : number.longValue();
    }

    @Override
    public int hashCode() {
        return (number == null ? 0 : number.hashCode()) ^ unit.hashCode();
    }

    @Override
    public float floatValue() {
        return number == null ? Float.NaN : number.floatValue();
    }

    @Override
    public double doubleValue() {
        return number == null ? Double.NaN : number.doubleValue();
    }

    @Override
    public byte byteValue() {
        return number == null ? 0 : number.byteValue();
    }

    @Override
    public short shortValue() {
        return number == null ? 0 : number.shortValue();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Measurement<?> && Objects.equals(number, ((Measurement<?>) obj).number)
                && unit.equals(((Measurement<?>) obj).unit);
    }

    /**
     * Convert the measurement to a new unit
     * 
     * @param u
     *            the unit to convert the measurement to
     * @return the new measurement
     */
    public Measurement<U> convertTo(final Unit<U> u) {
        return number == null ? new Measurement<U>(Double.NaN, u) : new Measurement<U>(Conversion.convert(unit, u,
                number), u);
    }

    @Override
    public String toString() {
        return String.valueOf(number == null ? Double.valueOf(Double.NaN) : number + unit.getSymbol());
    }

    /**
     * Get the unit that this number is expressed in
     * 
     * @return the unit that this number is expressed in
     */
    public Unit<U> getUnit() {
        return unit;
    }

    @Override
    public int compareTo(final Measurement<U> o) {
        if (number == null) {
            if (o.number == null) {
                return 0;
            }
            return 1;
        } else if (o.number == null) {
            return -1;
        }
        return unit.equals(o.unit) ? number.compareTo(o.number) : number.compareTo(o.convertTo(unit).number);
    }

    /**
     * @param o
     *            other value to compare this to
     * @return if this Measurement is less than the other measurement
     */
    public boolean lessThan(final Measurement<U> o) {
        return compareTo(o) < 0;
    }

    /**
     * @param o
     *            other value to compare this to
     * @return if this Measurement is greater than the other measurement
     */
    public boolean greaterThan(final Measurement<U> o) {
        return compareTo(o) > 0;
    }

    /**
     * @param o
     *            other value to compare this to
     * @return if this Measurement is less than or equal to the other
     *         measurement
     */
    public boolean lessThanOrEqual(final Measurement<U> o) {
        return compareTo(o) <= 0;
    }

    /**
     * @param o
     *            other value to compare this to
     * @return if this Measurement is greater than or equal to the other
     *         measurement
     */
    public boolean greaterThanOrEquals(final Measurement<U> o) {
        return compareTo(o) >= 0;
    }

    /**
     * Test whether this is a non-number
     * 
     * @return true if this is a non-number (UNKNOWN, NaN, etc.) false otherwise
     */
    public boolean isNaN() {
        return number == null;
    }

    /**
     * Create a new Measurement to represent a non-number, using this unit
     * 
     * @param unit
     *            the unit of the non-number
     * @return the new non-number Measurement
     */
    public static <U extends Unit<U>> Measurement<U> nan(final Unit<U> unit) {
        return new Measurement<U>(Double.NaN, unit);
    }

    /**
     * Convert a string to a Measurement with specified unit
     * 
     * @param s
     *            the string to convert
     * @param u
     *            the unit to use, if unit is One, do not include units in the
     *            string!!
     * @return the new measurement is possible, otherwise null
     */
    public static <U extends Unit<U>> Measurement<U> valueOf(final String s, final Unit<U> u) {
        final Pattern p = Pattern.compile("(.*)([0-9])(" + u.getSymbol() + ")");
        final Matcher m = p.matcher(s);
        if (m.matches()) {
            try {
                return new Measurement<U>(new BigDecimal(m.group(1) + m.group(2)), u);
            } catch (final NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Convert a string that, at the end, contains numbers followed by a unit
     * defined in Units to a Measurement with corresponding unit
     * 
     * @param s
     *            the string to convert
     * @return the new measurement if possible, otherwise null
     */
    public static <U extends Unit<U>> Measurement<U> valueOf(final String s) {
        final Pattern p = Pattern.compile("(.*)([0-9])([a-zA-Z/]+)$");
        final Matcher m = p.matcher(s);
        if (m.matches()) {
            final Unit<U> u = (Unit<U>) Units.fromSymbol(m.group(3));
            try {
                return u == null ? null : new Measurement<U>(new BigDecimal(m.group(1) + m.group(2)), u);
            } catch (final NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Prints how NaN values compare and sort, and checks NaN measurements
     */
    public static void main(final String[] args) {
        System.out.println(Double.compare(Double.NaN, 1D));
        System.out.println(Double.compare(1D, Double.NaN));
        System.out.println(Double.compare(Double.NaN, Double.NaN));
        System.out.println(new Double(Double.NaN).compareTo(Double.valueOf(1)));
        System.out.println((new TreeSet<Double>(Arrays.asList(Double.NaN, 1d, 2d))));
        System.out.println((new TreeSet<Double>(Arrays.asList(Double.NaN, -1d, -2d))));
        System.out.println((new TreeSet<Double>(Arrays.asList(Double.NaN, Double.MAX_VALUE))));
        System.out.println(new Measurement<One>(Double.NaN, One.one).isNaN());
        System.out.println(new Measurement<One>(Float.NaN, One.one).isNaN());
    }

}
