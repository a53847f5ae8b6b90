// Stands in for the graphics toolkit (not shipped here): an x axis labelled in degrees E and W.
package gov.priretec.pmel.sgt;

public class LongitudeAxis extends PlainAxis {
  public LongitudeAxis() {
  }

  @Override
  String format(double v, double step) {
    double lon = ((v % 360) + 540) % 360 - 180;
    String s = super.format(Math.abs(lon), step);
    return Math.abs(lon) < step * 1e-9 || Math.abs(lon) == 180 ? s : s + (lon > 0 ? "E" : "W");
  }
}
