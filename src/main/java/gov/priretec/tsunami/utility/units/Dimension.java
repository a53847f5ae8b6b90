/*
 * An enum with no constants, so it has no values.
 */
package gov.priretec.tsunami.utility.units;

public enum Dimension {
	;
}
