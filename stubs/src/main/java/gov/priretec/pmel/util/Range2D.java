// Stands in for the graphics toolkit (not shipped here): a mutable start, end and step.
package gov.priretec.pmel.util;

public class Range2D {
  public double start;
  public double end;
  public double delta;

  public Range2D() {
    this(Double.NaN, Double.NaN, Double.NaN);
  }

  public Range2D(double start, double end) {
    this(start, end, Double.NaN);
  }

  public Range2D(double start, double end, double delta) {
    this.start = start;
    this.end = end;
    this.delta = delta;
  }

  @Override
  public String toString() {
    return "[" + start + ", " + end + ", " + delta + "]";
  }
}
