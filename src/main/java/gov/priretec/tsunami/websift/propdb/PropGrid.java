package gov.priretec.tsunami.websift.propdb;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Arrays;

/**
 * This is a useful way to descibe a grid of points. It's simple to represent 
 * long/lat bounds as a rectangular area. It's also great to keep track of 
 * which portion of a grid is to be rendered.
 * 
 */
public class PropGrid extends Rectangle2D.Float implements Serializable {
  
  private int rgb = 0xFFFFFFFF;
  private double[] longitudes = null;
  private double[] latitudes = null;

  private int xmin;
  private int xmax;
  private int ymin;
  private int ymax;
  private int xstride = 1;
  private int ystride = 1;
  private int fHashCode = 0;
  private transient AffineTransform at;


  public PropGrid() {
  }


  /**
 * 
 * @param lon as an array of doubles
 * @param lat as an array of doubles
 */
  public PropGrid(double[] lon, double[] lat) {
    longitudes = lon.clone();
    latitudes = lat.clone();
    if (longitudes[0] < 0) {
      for (int i = 0; i < longitudes.length; i++) {
        longitudes[i] += 360.0;
      }
    }
    xmin = 0;
    xmax = longitudes.length - 1;
    ymin = 0;
    ymax = latitudes.length - 1;
    transformPoints();
  }


  public PropGrid(double minLon, double maxLon, double minLat,
          double maxLat, int numLon, int numLat) {
    longitudes = new double[numLon];
    latitudes = new double[numLat];

    if (minLon < 0) {
      minLon += 360.0;
      maxLon += 360.0;
    }

    double lonstep = (maxLon - minLon) / numLon;
    for (int i = 0; i < numLon; i++) {
      longitudes[i] = (i * lonstep) + minLon;
    }
    double latstep = (maxLat - minLat) / numLat;
    for (int i = 0; i < numLat; i++) {
      latitudes[i] = (i * latstep) + minLat;
    }
    xmin = 0;
    xmax = longitudes.length - 1;
    ymin = 0;
    ymax = latitudes.length - 1;
    transformPoints();
  }


  public double[] getLongitudes() {
    return longitudes;
  }


  public double[] getLatitudes() {
    return latitudes;
  }


  public double getMinLon() {
    return longitudes != null ? longitudes[xmin] : java.lang.Double.MIN_VALUE;
  }


  public double getMaxLon() {
    return longitudes != null ? longitudes[xmax] : java.lang.Double.MAX_VALUE;
  }


  public double getMinLat() {
    return latitudes != null ? latitudes[ymin] : java.lang.Double.MIN_VALUE;
  }


  public double getMaxLat() {
    return latitudes != null ? latitudes[ymax] : java.lang.Double.MAX_VALUE;
  }


  public void setMinLon(double v) {
    xmin = findClosest(v, this.longitudes);
    transformPoints();
  }


  public void setMaxLon(double v) {
    xmax = findClosest(v, this.longitudes);
    transformPoints();
  }


  public void setMinLat(double v) {
    ymin = findClosest(v, this.latitudes);
    transformPoints();
  }


  public void setMaxLat(double v) {
    ymax = findClosest(v, this.latitudes);
    transformPoints();
  }


  /**
   * @return stride along the X grid axis
   */
  public int getXstride() {
    return xstride;
  }


  public void setXstride(int xstride) {
    if (xstride > 0) {
      this.xstride = xstride;
    }
  }


  public int getYstride() {
    return ystride;
  }


  public void setYstride(int ystride) {
    if (ystride > 0) {
      this.ystride = ystride;
    }
  }


  /**
 * @return = number of points along X grid axis
 */
  public int getXSize() {
    return (xmax - xmin) / xstride + 1;
  }


  /**
   * @return number of points along Y grid axis
   */
  public int getYSize() {
    return (ymax - ymin) / ystride + 1;
  }


  /**  
   * @return a Range2D of the grid's lon/lat bounds
   */
  public Range2D getRange() {
    double lon = getMinLon();
    double lat = getMinLat();

    return new Range2D(lon, lat,
            getMaxLon() - lon,
            getMaxLat() - lat);
  }


  /**
   * Find the index of the closest element in an array of doubles.
   */
  private int findClosest(double v, double[] arr) {
    int idx = 0;
    double d = java.lang.Double.MAX_VALUE;

    // check for bad array input
    if (arr == null) {
      return 0;
    }

    for (int i = 0; i < arr.length; i++) {
      if (Math.abs(v - arr[i]) < d) {
        d = Math.abs(v - arr[i]);
        idx = i;
      }
    }

    return idx;
  }


  /**
   * 
   * @param at the affine transform we apply to this grid
   * @see PropGrid#transformPoints()
   */
  public void setTransform(AffineTransform at) {
    this.at = at;
    transformPoints();
  }


  /**
   * if the aFineTransform has been set, transform our member variables
   * points (in lon/lat space) to x,y space
   * @see Rectangle2D
   */
  private void transformPoints() {
    if (at != null) {
      float[] pt = new float[2];
      at.transform(new double[]{ getMinLon(), getMaxLat() },
              0, pt, 0, 1);
      x = pt[0];
      y = pt[1];
      at.transform(new double[]{ getMaxLon(), getMinLat() },
              0, pt, 0, 1);
      width = pt[0] - x;
      height = pt[1] - y;
    }
  }


  public void setRGB(int c) {
    rgb = c;
  }


  public int getRGB() {
    return rgb;
  }


  /**
   * Equals uses latitude and longitude arrays 
   * as opposed to minLat, maxLat, etc. 
   * 
   * @param that
   * @return boolean 
   */
  public boolean equals(Object that) {
    if (this == that) return true;
    if (!(that instanceof PropGrid)) return false;

    PropGrid thatPropGrid = (PropGrid) that;

    return Arrays.equals(this.getLatitudes(), thatPropGrid.getLatitudes()) &&
            Arrays.equals(this.getLongitudes(), thatPropGrid.getLongitudes());
  }


  public int hashCode() {
    if (fHashCode == 0) {
      int result = 23;

      result = 31 * result + Arrays.hashCode(getLatitudes());
      result = 31 * result + Arrays.hashCode(getLongitudes());
      fHashCode = result;
    }
    return fHashCode;
  }


  public String toString() {
    return "numLat = "+(latitudes != null ? latitudes.length : 0)+
            " numLon = "+(longitudes != null ? longitudes.length : 0) +
            " minLat= "+getMinLat()+
            " maxLat = "+getMaxLat()+
            " minLon = "+getMinLon()+
            " getMaxLon() = "+getMaxLon();
  }
}
