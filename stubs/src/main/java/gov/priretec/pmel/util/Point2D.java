// Stands in for the graphics toolkit (not shipped here): a point in physical or user units.
package gov.priretec.pmel.util;

public abstract class Point2D {
  public static class Double extends Point2D {
    public double x;
    public double y;

    public Double() {
    }

    public Double(double x, double y) {
      this.x = x;
      this.y = y;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Double && java.lang.Double.compare(x, ((Double) o).x) == 0
          && java.lang.Double.compare(y, ((Double) o).y) == 0;
    }

    @Override
    public int hashCode() {
      return java.lang.Double.hashCode(x) * 31 + java.lang.Double.hashCode(y);
    }

    @Override
    public String toString() {
      return "(" + x + ", " + y + ")";
    }
  }
}
