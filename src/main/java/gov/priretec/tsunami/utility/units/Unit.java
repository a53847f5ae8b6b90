package gov.priretec.tsunami.utility.units;

import java.io.Serializable;

/**
 * In order for this to work correctly, it must stay immutable, typesafe, and
 * adjustment to be done at the unit level only - NOT the memgetValue level
 * 
 * @param <T>
 *            Is for limiting comparison only
 */
public interface Unit<T extends Unit<T>> extends Serializable {

    /**
     * @return the symbol for the unit
     */
    String getSymbol();

    /**
     * Typesafe base unit for this unit system
     * 
     * @return base unit of this unit system
     */
    Unit<T> getBase();

    /**
     * @return conversion from base unit where number in T equals number in base
     *         unit and so we need to multiple by this to get value in T
     */
    double getFactor();

    /**
     * double rel = t1.relationTo(t2); double m = 17.3; double m2 = rel * m; //
     * m2 would be the memgetValue for the number 17.3 when converting from
     * units t1 --> t2
     * 
     * @param t
     *            unit to which a relation is sought
     * @return relationship between !!!!!!!this and the one used in the
     *         conversion
     */
    double relationTo(Unit<T> t);

    /**
     * @param t
     *            target unit
     * @param d
     *            value
     * @return the memgetValue for d as this unit is converted to unit passed in,
     *         meaning; unitSAC.convertTo(unitODV, memgetValue);
     */
    double convertTo(Unit<T> t, double d);

    /**
     * Convert array, without changing d
     * 
     * @param t
     *            target unit
     * @param d
     *            values
     * @return converted values
     */
    double[] copyConvertTo(Unit<T> t, double[] d);

    /**
     * Convert array, changing d
     * 
     * @param t
     *            target unit
     * @param d
     *            values will be converted in place
     * @return converted values (are same array as d)
     */
    double[] inPlaceConvertTo(Unit<T> t, double[] d);

    /**
     * @return actual name for this unit (javadoc is nice, but this is for when
     *         we care what a unit is called at runtime)
     */
    String name();

}
