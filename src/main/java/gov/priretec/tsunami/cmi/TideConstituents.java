package gov.priretec.tsunami.cmi;

/**
 * Tide constituent frequencies.
 */
public enum TideConstituents {
	O1("O1",0.0387306544),
	K1("K1",0.0417807462),
	M2("M2",0.0805114007),
	S2("S2",0.0833333333),
	M3("M3",0.120767101),
	M4("M4",0.1610228013),
	TwoMK5("2MK5",0.2028035475),
	M6("M6",0.2415342020),
	ThreeMK7("3MK7",0.2833149482),
	M8("M8",0.3220456027);
	
	/**
	 * Tide constiuent short name
	 */
	public final String name;
	
	/**
	 * Frequency of tide constituent
	 */
	public final double freq;
	
	TideConstituents(String name, double freq) {
		this.name = name;
		this.freq = freq;
	}
	
}
