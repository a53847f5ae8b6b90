// Stands in for the graphics toolkit (not shipped here): a per-geometry value mapped linearly.
package gov.priretec.pmel.sgt;

public class GeometryTransform implements GeometryParameterAttribute {
  private final double slope;
  private final double offset;

  public GeometryTransform(double slope, double offset) {
    this.slope = slope;
    this.offset = offset;
  }

  public double getTransP(double value) {
    return slope * value + offset;
  }
}
