// Stands in for the graphics toolkit (not shipped here): p = slope*u + offset.
package gov.priretec.pmel.sgt;

import gov.priretec.pmel.util.Range2D;
import gov.priretec.pmel.util.SoTRange;

public class LinearTransform extends AxisTransform {
  private double p1, p2, u1, u2;
  private double slope, offset;

  public LinearTransform(double p1, double p2, double u1, double u2) {
    this.p1 = p1;
    this.p2 = p2;
    this.u1 = u1;
    this.u2 = u2;
    fit();
  }

  public LinearTransform(Range2D rangeP, SoTRange rangeU) {
    this(rangeP.start, rangeP.end, rangeU.getStart().getDouble(), rangeU.getEnd().getDouble());
  }

  private void fit() {
    slope = (p2 - p1) / (u2 - u1);
    offset = p1 - slope * u1;
  }

  public void setRangeP(double p1, double p2) {
    this.p1 = p1;
    this.p2 = p2;
    fit();
  }

  public void setRangeU(SoTRange rangeU) {
    u1 = rangeU.getStart().getDouble();
    u2 = rangeU.getEnd().getDouble();
    fit();
  }

  public double getSlope() {
    return slope;
  }

  public double getOffset() {
    return offset;
  }

  public boolean isSpace() {
    return true;
  }

  double getTransP(double u) {
    return slope * u + offset;
  }

  double getTransU(double p) {
    return (p - offset) / slope;
  }
}
