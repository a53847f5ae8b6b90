// Stands in for the graphics toolkit (not shipped here): a list of SGTGeometry items.
package gov.priretec.pmel.sgt.dm;

public class GeometryCollection extends Collection {
  public GeometryCollection() {
  }
}
