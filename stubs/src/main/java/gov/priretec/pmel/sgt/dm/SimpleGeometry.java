// Stands in for the graphics toolkit (not shipped here): a JTS geometry with a label and no value.
package gov.priretec.pmel.sgt.dm;

import com.vividsolutions.jts.geom.Geometry;

public class SimpleGeometry implements SGTGeometry {
  private final Geometry geometry;
  private final String label;

  public SimpleGeometry(Geometry geometry, String title) {
    this.geometry = geometry;
    this.label = title;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public boolean hasValue() {
    return false;
  }

  public double getValue() {
    return Double.NaN;
  }

  public double getValue(int index) {
    return Double.NaN;
  }

  public String getLabel() {
    return label;
  }
}
