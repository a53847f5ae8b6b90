// Stands in for the graphics toolkit (not shipped here): a point of two space-or-time values.
package gov.priretec.pmel.util;

public class SoTPoint {
  private final SoTValue x;
  private final SoTValue y;

  public SoTPoint(double x, double y) {
    this(new SoTValue.Double(x), new SoTValue.Double(y));
  }

  public SoTPoint(SoTValue x, SoTValue y) {
    this.x = x;
    this.y = y;
  }

  public SoTValue getX() {
    return x;
  }

  public SoTValue getY() {
    return y;
  }
}
