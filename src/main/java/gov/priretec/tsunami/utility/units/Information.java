/*
 * Lists byte-based units in decimal (powers of 1000) and binary (powers of 1024) forms, each with
 * a symbol and a size in bytes. Conversions rest on getFactor, the long factor times a double
 * scale. guessFromSymbol maps text to a unit.
 */
package gov.priretec.tsunami.utility.units;

public enum Information implements Unit<Information> {
	BYTE("B",1L), 
	KILOBYTE("KB",1000L), 
	MEGABYTE("MB", 1000000L), 
	GIGABYTE("GB", 1000000000L), 
	TERABYTE("TB", 1000000000000L), 
	PETABYTE("PB", 1000000000000000L), 
	EXABYTE("EB", 1000000000000000000L), 
	ZETABYTE("ZB", 1000000000000000000L, 1000D), // 10^21 exceeds the long range
	YOTTABYTE("YB", 1000000000000000000L, 1000000D), // 10^24 exceeds the long range
	KIBIBYTE("KiB", 1024L),
	MEBIBYTE("MiB", 1048576L),
	GIBIBYTE("GiB", 1073741824L),
	TEBIBYTE("TiB", 1099511627776L),
	PEBIBYTE("PiB", 1125899906842624L),
	EXBIBYTE("EiB", 1152921504606846976L),
	ZEBIBYTE("ZiB", 1152921504606846976L, 1024D), // 2^70 exceeds the long range
	YOBIBYTE("YiB", 1152921504606846976L, 1048576D); // 2^80 exceeds the long range
	private final String symbol;
	private long factor;
	private double scale = 1D;
	Information(String symbol, long factor, double scale) {
		this(symbol, factor);
		this.scale = scale;
	}
	Information(String symbol, long factor) {	
		this.symbol = symbol;
		this.factor = factor;
	}

	@Override
	public String getSymbol() {
		return symbol;
	}

	@Override
	public Information getBase() {
		return BYTE;
	}

	@Override
	public double getFactor() {
		// Multiplying as double avoids long overflow: for ZiB, 2^60 * 1024 = 2^70, about 1.18e21.
		return factor * scale;
	}

	@Override
	public double relationTo(Unit<Information> t) {
		// Ratio of byte sizes: KIBIBYTE to KILOBYTE gives 1024 / 1000 = 1.024.
		return ( t == this ) ? 1D : (getFactor() / t.getFactor());
	}

	@Override
	public double convertTo(Unit<Information> t, double d) {
		return t == this ? d : d * relationTo(t);
	}

	@Override
	public double[] copyConvertTo(Unit<Information> t, double[] d) {
		return Conversion.copyConvert(this, t, d);
	}

	@Override
	public double[] inPlaceConvertTo(Unit<Information> t, double[] d) {
		return Conversion.convertInPlace(this, t, d);
	}
	/**
	 * Tries an exact symbol, then the symbol minus its last character, then its first character.
	 * In each pass the first constant in declaration order wins, so "K" gives KILOBYTE, not
	 * KIBIBYTE. Matching is case-sensitive, so "kb" gives null.
	 */
	public static Information guessFromSymbol(String s) {
		if (s == null || s.trim().length() == 0) return null;
		String sx = s.trim();
		for (Information data : Information.values()) {
			if (sx.equals(data.symbol))
				return data;
		}
		for (Information data : Information.values()) {
			if (sx.equals(data.symbol.substring(0, data.symbol.length() - 1)))
				return data;
		}
		for (Information data : Information.values()) {
			if (sx.equals(data.symbol.substring(0, 1)))
				return data;
		}
		return null;
	}
	/**
	 * Prints each unit's guess from its full symbol and from the symbol with every B removed;
	 * "KiB" becomes "Ki", which maps back to KIBIBYTE.
	 */
	public static void main(String[] args) {
		for (Information data : Information.values()) {
			Information d = guessFromSymbol(data.getSymbol());
			System.out.println(data + " " + d);
			d = guessFromSymbol(data.getSymbol().replaceAll("B", ""));
			System.out.println(data.getSymbol().replaceAll("B", "") + " "+ data  + " " + d);
		}
	}
}
