/*
 * Stores a pair of longitude and latitude arrays with a count of filled slots, appended point by
 * point or as whole arrays, and handed out as copies trimmed to that count. The static npoints is
 * shared by every instance: each set, array append or growth step rewrites it, so it sets the
 * starting capacity of instances created later.
 */
package gov.priretec.tsunami.websift.ee;

import java.util.Arrays;

/**
 * class to hold lon/lat arrays of points
 *
 */
public class PolyPoints {
  public static final int EXPAND_COORDS = 500;
  double[] lons;
  double[] lats;
  public static int npoints = 100;
  /**
   * Number of valid entries; slots beyond it are spare capacity.
   */
  private int pcount = 0;

  public PolyPoints() {
    lons = new double[npoints];
    lats = new double[npoints];
  }

  public void setLons(double[] lons) {
    this.lons = lons;
    npoints = lons.length;
    pcount = npoints;
  }

  public void addLonLat(double lon, double lat) {
    // When full, both arrays grow by EXPAND_COORDS, so a default instance holds 100 points and the
    // 101st grows it to 600.
    if (pcount >= lons.length || pcount >= lats.length) { // expand lat/lon arrays
      lons = expandCoords(lons);
      lats = expandCoords(lats);
      System.gc();
    }
    lons[pcount] = lon;
    lats[pcount] = lat;
    pcount++;
  }

  private static double[] expandCoords(double[] oldCoords) {
    npoints = oldCoords.length + EXPAND_COORDS;
    return Arrays.copyOf(oldCoords, npoints);
  }

  /**
   * Drops spare capacity only when both arrays exceed pcount, so the concatenation in addLons
   * leaves no gap of unused slots.
   */
  private void trimToCount() {
    if (lons.length > pcount && lats.length > pcount) {
      lons = Arrays.copyOf(lons, pcount);
      lats = Arrays.copyOf(lats, pcount);
    }
  }

  /**
   * appends some lons to the lons array
   */
  public void addLons(double[] somelons) {
    if (lons == null) {
      setLons(somelons);
      return;
    }
    trimToCount();
    int aLen = lons.length;
    int bLen = somelons.length;
    double[] c = new double[aLen + bLen];
    System.arraycopy(lons, 0, c, 0, aLen);
    System.arraycopy(somelons, 0, c, aLen, bLen);
    lons = c;
    npoints = lons.length;
    // pcount follows the new lons length only, not the length of lats.
    pcount = npoints;
  }

  /**
   * get a copy of the lons
   */
  public double[] getLons() {
    // copyOf limits the result to pcount entries, leaving out spare slots.
    return Arrays.copyOf(lons, pcount);
  }

  public void setLats(double[] lats) {
    this.lats = lats;
    npoints = lats.length;
    pcount = npoints;
  }

  /**
   * appends some lats to the lats array
   */
  public void addLats(double[] somelats) {
    if (lats == null) {
      setLats(somelats);
      return;
    }
    trimToCount();
    int aLen = lats.length;
    int bLen = somelats.length;
    double[] c = new double[aLen + bLen];
    System.arraycopy(lats, 0, c, 0, aLen);
    System.arraycopy(somelats, 0, c, aLen, bLen);
    lats = c;
    npoints = lats.length;
    pcount = npoints;
  }

  /**
   * get a copy of the lats
   */
  public double[] getLats() {
    return Arrays.copyOf(lats, pcount);
  }

  /**
   * get the number of lons/lats stored
   */
  public int getNumberOfPoints() {
    return pcount;
  }
}
