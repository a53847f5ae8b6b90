// Stands in for the graphics toolkit (not shipped here): a time value; this program has no time axes.
package gov.priretec.pmel.util;

public class GeoDate {
}
