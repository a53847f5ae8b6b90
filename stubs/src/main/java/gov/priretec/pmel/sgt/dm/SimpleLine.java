// Stands in for the graphics toolkit (not shipped here): a polyline held in two arrays.
package gov.priretec.pmel.sgt.dm;

import gov.priretec.pmel.util.GeoDate;
import gov.priretec.pmel.util.GeoDateArray;

public class SimpleLine extends AbstractData implements SGTLine {
  private double[] x_;
  private double[] y_;

  public SimpleLine(double[] x, double[] y, String title) {
    title_ = title;
    id_ = title;
    x_ = x;
    y_ = y;
    xRange_ = rangeOf(x);
    yRange_ = rangeOf(y);
  }

  public void setXArray(double[] x) {
    x_ = x;
    xRange_ = rangeOf(x);
    changes_.firePropertyChange("dataModified", null, x);
  }

  public void setYArray(double[] y) {
    y_ = y;
    yRange_ = rangeOf(y);
    changes_.firePropertyChange("dataModified", null, y);
  }

  public SGTData copy() {
    SimpleLine l = new SimpleLine(x_ == null ? null : x_.clone(), y_ == null ? null : y_.clone(), title_);
    l.dynamic_ = dynamic_;
    return l;
  }

  public double[] getXArray() {
    return x_;
  }

  public double[] getYArray() {
    return y_;
  }

  public GeoDate[] getTimeArray() {
    return null;
  }

  public GeoDateArray getGeoDateArray() {
    return null;
  }

  public double[] getAssociatedData() {
    return null;
  }

  /**
   * Always false here because this stub has no way to attach associated data, which the toolkit's
   * line can be given.
   */
  public boolean hasAssociatedData() {
    return false;
  }
}
