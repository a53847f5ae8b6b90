// Stands in for the graphics toolkit (not shipped here): one marker position; NaN hides it.
package gov.priretec.pmel.sgt.dm;

import gov.priretec.pmel.util.SoTRange;

public class SimplePoint extends AbstractData {
  private double x_ = Double.NaN;
  private double y_ = Double.NaN;

  public SimplePoint() {
  }

  public SimplePoint(double x, double y, String title) {
    x_ = x;
    y_ = y;
    title_ = title;
    id_ = title;
  }

  public double getX() {
    return x_;
  }

  public double getY() {
    return y_;
  }

  public void setX(double x) {
    x_ = x;
    changes_.firePropertyChange("dataModified", null, x);
  }

  public void setY(double y) {
    y_ = y;
    changes_.firePropertyChange("dataModified", null, y);
  }

  @Override
  public SoTRange getXRange() {
    return new SoTRange.Double(x_, x_);
  }

  @Override
  public SoTRange getYRange() {
    return new SoTRange.Double(y_, y_);
  }

  public SGTData copy() {
    return new SimplePoint(x_, y_, title_);
  }
}
