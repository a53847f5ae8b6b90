// Stands in for the graphics toolkit (not shipped here): a space-or-time range, here always doubles.
package gov.priretec.pmel.util;

public abstract class SoTRange {
  public abstract SoTValue getStart();

  public abstract SoTValue getEnd();

  public abstract SoTValue getDelta();

  public abstract void flipStartAndEnd();

  public abstract SoTRange copy();

  public static class Double extends SoTRange {
    public double start;
    public double end;
    public double delta;

    public Double(double start, double end) {
      this(start, end, java.lang.Double.NaN);
    }

    public Double(double start, double end, double delta) {
      this.start = start;
      this.end = end;
      this.delta = delta;
    }

    @Override
    public SoTValue getStart() {
      return new SoTValue.Double(start);
    }

    @Override
    public SoTValue getEnd() {
      return new SoTValue.Double(end);
    }

    @Override
    public SoTValue getDelta() {
      return new SoTValue.Double(delta);
    }

    @Override
    public void flipStartAndEnd() {
      double s = start;
      start = end;
      end = s;
    }

    @Override
    public SoTRange copy() {
      return new Double(start, end, delta);
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Double)) {
        return false;
      }
      Double r = (Double) o;
      return java.lang.Double.compare(start, r.start) == 0 && java.lang.Double.compare(end, r.end) == 0
          && java.lang.Double.compare(delta, r.delta) == 0;
    }

    @Override
    public int hashCode() {
      return java.util.Objects.hash(start, end, delta);
    }

    @Override
    public String toString() {
      return "[" + start + ", " + end + ", " + delta + "]";
    }
  }
}
