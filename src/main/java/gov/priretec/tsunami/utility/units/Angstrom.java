/*
 * Describes the angstrom as a length unit whose only working member is getFactor. Its factor is
 * 1e-10, the multiplier to meters.
 */
package gov.priretec.tsunami.utility.units;

public class Angstrom implements Unit<Length>{

	/**
     * The angstrom is a unit of length equal to 10^-10 m.
     */
	@Override
    public String getSymbol() { return "\u212b";}

	@Override
	public Length getBase() {
		return null;
	}

	@Override
	public String name() {
		return null;
	}

	@Override
	public double getFactor() {
		// Uses the same reference unit as the Length factors, so 3 Å gives 3 * 1e-10 = 3e-10 m.
		return 1e-10;
	}

	@Override
	public double relationTo(Unit<Length> t) {
		return 0;
	}

	@Override
	public double convertTo(Unit<Length> t, double d) {
		return 0;
	}

	@Override
	public double[] copyConvertTo(Unit<Length> t, double[] d) {
		return null;
	}

	@Override
	public double[] inPlaceConvertTo(Unit<Length> t, double[] d) {
		return null;
	}
	


}
