// Stands in for the graphics toolkit (not shipped here): an array of times; this program has no time axes.
package gov.priretec.pmel.util;

public class GeoDateArray {
}
