// Stands in for the graphics toolkit (not shipped here): a space-or-time value, here always a double.
package gov.priretec.pmel.util;

public abstract class SoTValue {
  public abstract double getDouble();

  static class Double extends SoTValue {
    private final double value;

    Double(double value) {
      this.value = value;
    }

    @Override
    public double getDouble() {
      return value;
    }

    @Override
    public String toString() {
      return java.lang.Double.toString(value);
    }
  }
}
