// Stands in for the graphics toolkit (not shipped here): a y axis labelled in degrees N and S.
package gov.priretec.pmel.sgt;

public class LatitudeAxis extends PlainAxis {
  public LatitudeAxis() {
  }

  @Override
  String format(double v, double step) {
    String s = super.format(Math.abs(v), step);
    return Math.abs(v) < step * 1e-9 ? s : s + (v > 0 ? "N" : "S");
  }
}
