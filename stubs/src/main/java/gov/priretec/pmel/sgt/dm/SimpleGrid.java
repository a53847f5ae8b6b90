// Stands in for the graphics toolkit (not shipped here): a grid held in arrays, z with y varying fastest.
package gov.priretec.pmel.sgt.dm;

import gov.priretec.pmel.util.GeoDate;
import gov.priretec.pmel.util.GeoDateArray;
import gov.priretec.pmel.util.Range2D;
import gov.priretec.pmel.util.SoTRange;

public class SimpleGrid extends AbstractData implements SGTGrid {
  private double[] z_;
  private double[] x_;
  private double[] y_;
  private SGTMetaData zMetaData_;

  public SimpleGrid() {
    this(new double[0], new double[0], new double[0], "");
  }

  public SimpleGrid(double[] z, double[] x, double[] y, String title) {
    z_ = z;
    x_ = x;
    y_ = y;
    title_ = title;
    id_ = title;
    xRange_ = rangeOf(x);
    yRange_ = rangeOf(y);
  }

  public void setXMetaData(SGTMetaData md) {
    xMetaData_ = md;
  }

  public void setYMetaData(SGTMetaData md) {
    yMetaData_ = md;
  }

  public SGTData copy() {
    SimpleGrid g = new SimpleGrid(z_.clone(), x_.clone(), y_.clone(), title_);
    g.xMetaData_ = xMetaData_;
    g.yMetaData_ = yMetaData_;
    return g;
  }

  public double[] getXArray() {
    return x_;
  }

  public int getXSize() {
    return x_.length;
  }

  public double[] getYArray() {
    return y_;
  }

  public int getYSize() {
    return y_.length;
  }

  public double[] getZArray() {
    return z_;
  }

  public Range2D getZRange() {
    SoTRange.Double r = rangeOf(z_);
    return new Range2D(r.start, r.end);
  }

  public GeoDate[] getTimeArray() {
    return null;
  }

  public GeoDateArray getGeoDateArray() {
    return null;
  }

  public int getTSize() {
    return 0;
  }

  /**
   * Always null here because nothing sets this field, whereas the toolkit's grid has a setter for
   * z metadata.
   */
  public SGTMetaData getZMetaData() {
    return zMetaData_;
  }

  public SGTGrid getAssociatedData() {
    return null;
  }

  public boolean hasAssociatedData() {
    return false;
  }

  /**
   * Always false in this stub, which holds no edges, while the toolkit's grid reports true once
   * edges have been set.
   */
  public boolean hasXEdges() {
    return false;
  }

  public double[] getXEdges() {
    return null;
  }

  public SoTRange getXEdgesRange() {
    return null;
  }

  public boolean hasYEdges() {
    return false;
  }

  public double[] getYEdges() {
    return null;
  }

  public SoTRange getYEdgesRange() {
    return null;
  }

  public GeoDate[] getTimeEdges() {
    return null;
  }

  public GeoDateArray getGeoDateArrayEdges() {
    return null;
  }
}
