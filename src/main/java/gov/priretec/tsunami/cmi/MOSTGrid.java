/*
 * Loads one time slice of a MOST NetCDF variable ("ha" by default) into the flat grid inherited
 * from GeoGrid2D. readData opens the file and reads the variable's shape, its missing value and
 * the lon, lat and time axes, then calls loadTimeStep. loadTimeStep reads a single [1, nLat, nLon]
 * slab, optionally flips it in latitude, and copies it into grid with longitude as the outer
 * index. The NetcdfFile stays open in nc, so later loadTimeStep calls reuse it until close. If
 * reading fails, a 2x2 placeholder of zeros is installed and isDataValid stays false.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.dm.SGTData;
import gov.priretec.pmel.sgt.dm.SGTGrid;
import gov.priretec.pmel.sgt.dm.SGTMetaData;
import gov.priretec.pmel.sgt.dm.SimpleGrid;
import gov.priretec.pmel.util.Range2D;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;

import ucar.ma2.Array;
import ucar.ma2.ArrayFloat;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 *
 * Description: reads in MOST NetCDF files and stores the data of one
 * time step.
 */

public class MOSTGrid
    extends GeoGrid2D
    implements Cloneable {

  // variables (for time info)
  private double[] time;
  /**
   * Only every skipX-th longitude and skipY-th latitude index is kept; 1 means no subsampling.
   * subsampleToMaxSize sets these and loadTimeStep applies them.
   */
  private int skipX = 1;
  private int skipY = 1;

  // netcdf data
  private NetcdfFile nc;
  /**
   * These stay empty until readData has read the variable, and loadTimeStep treats empty arrays as
   * a sign that it must call readData first.
   */
  private int[] origin = new int[0];
  private int[] shape = new int[0];
  private boolean isDataValid;
  /**
   * Values at or below this are stored as NaN; the file's missing_value attribute replaces it when
   * present.
   */
  private double missing_value = -1.0e33;
  private String varName = "ha";

  // constructor and associated methods
  public MOSTGrid(String fileName) {
    this(fileName, "ha");
  }

  public MOSTGrid(String fileName, String varName) {
    this.fileName = fileName;
    this.varName = varName;
  }

  public boolean setVarName(String vn) {
    // Only these three names are accepted; any other name returns false and leaves varName
    // unchanged.
    if (vn.equals("ha") || vn.equals("ua") || vn.equals("va")) {
      varName = vn;
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Read the MOST file and load the given time step.
   * @param timeStep the index of the time step to load
   * @return true if the data were read successfully
   */

  public boolean readData(int timeStep) {
    // Any previously open handle is closed before the file is reopened.
    isDataValid = false;
    close();
    try {
      nc = NetcdfFile.open(fileName);
      // The upper-case name is tried first, then the lower-case one.
      Variable ha = nc.findVariable(varName.toUpperCase(Locale.ENGLISH));
      if(ha == null) {
	ha = nc.findVariable(varName.toLowerCase(Locale.ENGLISH));
      }
      shape = ha.getShape();
      origin = new int[ha.getRank()];
      // The dimension order is assumed to be (time, lat, lon).
      nLon = shape[2];
      nLat = shape[1];
      grid = new double[nLon * nLat];
      Attribute attMissing = ha.findAttribute("missing_value");
      if(attMissing != null) {
	// The attribute is converted through float, so it is rounded to float precision.
	missing_value = attMissing.getNumericValue().floatValue();
      }
      Variable v = nc.findVariable("LON");
      if(v == null) {
        v = nc.findVariable("lon");
      }
      Array arr = v.read();
      lons = (double[])arr.copyTo1DJavaArray();
      v = nc.findVariable("LAT");
      if(v == null) {
        v = nc.findVariable("lat");
      }
      arr = v.read();
      lats = (double[])arr.copyTo1DJavaArray();
      v = nc.findVariable("TIME");
      if(v == null) {
        v = nc.findVariable("time");
      }
      Array tarr = v.read();
      time = new double[(int)tarr.getSize()];
      for(int i=0; i<time.length; i++) {
	time[i] = tarr.getDouble(i);
      }
      // A first longitude or latitude above 1e30 in magnitude is treated as fill and sends the
      // read into the placeholder branch below.
      if(Math.abs(lons[0]) > 1.0e30 ||
	 Math.abs(lats[0]) > 1.0e30) {
	throw new IOException();
      }
      xRange_ = GeoGrid2D.getRange(lons);
      yRange_ = GeoGrid2D.getRange(lats);
      zMetaData_ = new SGTMetaData("Wave Amplitude", "centimeters");
      zRange_ = new Range2D(-100., 100.);
      // Axis adjustment runs before the first slice is loaded, and loadTimeStep consults the
      // flipLat field.
      flipLat();
      normalizeLons();

      // An out-of-range timeStep makes loadTimeStep return early, so the grid stays at its freshly
      // allocated zeros while the method still reports success.
      loadTimeStep(timeStep);
      isDataValid = true;
    }
    catch(IOException ignore) {
      isDataValid = false;
      nLon = 2;
      nLat = 2;
      lons = new double[]{0.0, 1.0};
      lats = new double[]{0.0, 1.0};
      time = new double[]{0.0, 1.0};
      grid = new double[]{0.0, 0.0, 0.0, 0.0};
    }
    SiftShare.log.log(Level.INFO, "Loaded MOST file: {0}\n" +
        "nLon: {1} nLat: {2}\nxrange: {3} yrange:{4}",
        new Object[]{fileName, nLon, nLat, xRange_, yRange_});
    return isDataValid;
  }

  public int getNumberOfTimeSteps() {
    // Returns 0 after a failed read, even though time then holds two placeholder entries.
    return (isDataValid ? time.length : 0);
  }

  public double getTime(int t) {
    double result = -1.0;
    // Returns -1.0 before any read and for an index outside the time axis.
    if (time == null) {
      return result;
    }
    if ( (t >= 0) && (t < time.length)) {
      result = time[t];
    }
    return result;
  }

  /**
   * Intercept calls to clear data and set every grid value to NaN.
   */
  @Override
  public void clearData() {
    for (int k = 0; k < grid.length; k++) {
      grid[k] = Double.NaN;
    }
  }

  public void updateTimeAxis() {
    // If no file has been opened yet, a full read of step 0 happens first and an invalid result
    // stops here.
    if (nc == null) {
      if (!readData(0)) {
        return;
      }
    }
    try {
      nc.close();
      // The file is reopened and only TIME is reread, so the time axis reflects the file as it is
      // now, while the grid keeps its current slice.
      nc = NetcdfFile.open(fileName);
      time = (double[])findVariable("TIME").read().copyTo1DJavaArray();
    }
    catch (IOException ex) {
      time = new double[] {0.0, 1.0};
    }
  }

  /**
   * Tries the name as given, then in lower case using the default locale, unlike readData, which
   * uses English.
   */
  private Variable findVariable(String varname) {
    Variable v = nc.findVariable(varname);
    if (v == null) {
      v = nc.findVariable(varname.toLowerCase());
    }
    return v;
  }

 /**
  * Read in one time step.
  * @param step the index of the time step
  */
  public void loadTimeStep(int step) throws IOException {
    // A step outside the time axis is ignored silently; when time is still null the check is
    // skipped.
    if (time != null && (step < 0 || step >= time.length)) {
      return;
    }
    if (origin.length == 0 || shape.length == 0) {
      // readData loads everything and calls back into this method with the same step.
      readData(step);
      return;
    }
    // Setting the time extent to 1 reads a single step; shape is changed in place, so later calls
    // keep it.
    shape[0] = 1;
    origin[0] = step;
    try {
      Variable v = nc.findVariable(varName.toUpperCase(Locale.ENGLISH));
      if(v == null) {
	v = nc.findVariable(varName.toLowerCase(Locale.ENGLISH));
      }
      // reduce drops the length-1 time dimension, leaving [lat][lon].
      ArrayFloat.D2 a = (ArrayFloat.D2) v.read(origin, shape).reduce();

      if(flipLat) {
        a = (ArrayFloat.D2)a.flip(0);
      }

      // Without subsampling, lon j and lat i land at grid[j*nLat + i], e.g. nLat=3, j=2, i=1 gives
      // grid[7]; with skips, count advances only on kept points.
      int count = 0;
      for (int j = 0; j < nLon; j++) {
        for (int i = 0; i < nLat; i++) {
          if (j % skipX == 0 && i % skipY == 0) {
	    double holder = a.get(i, j);
            // NaN fails this comparison, so NaN input also stays NaN.
            if (holder > missing_value) {
              grid[count] = holder;
            }
            else {
              grid[count] = Double.NaN;
            }
            count++;
          }
        }
      }

      // Listeners are told that the whole grid changed.
      changes_.firePropertyChange("dataModified", 0, grid.length);

    }
    catch (InvalidRangeException ex) {
      throw new IOException(ex.getMessage());
    }
  }

/**
 * Subsample the grid and keep track of the subsampling performed,
 * because the data are pulled in on a slice by slice basis.
 * @param maxDimension int
 */
  public void subsampleToMaxSize(int maxDimension) {
    skipX = 1;
    skipY = 1;
    // Each loop finds the smallest skip with n/skip <= maxDimension. Example: nLon=1000 and
    // maxDimension=300 give 1000/3=333, which is too many, and 1000/4=250, so skipX=4 and
    // numX=(999)/4+1=250.
    while ( (nLon / skipX) > maxDimension) {
      skipX++;
    }
    while ( (nLat / skipY) > maxDimension) {
      skipY++;
    }
    if ( (skipX == 1) && (skipY == 1)) {
      return;
    }
    int numX = (nLon - 1) / skipX + 1;
    int numY = (nLat - 1) / skipY + 1;
    double[] newdeps = new double[numX * numY];
    int count = 0;
    for (int i = 0; i < nLon; i++) {
      for (int j = 0; j < nLat; j++) {
        if ( (i % skipX == 0) && (j % skipY == 0)) {
          // Uses the same longitude-outer layout as loadTimeStep.
          newdeps[count] = grid[nLat * i + j];
          count++;
        }
      }
    }
    double[] newlons = new double[numX];
    count = 0;
    for (int i = 0; i < nLon; i += skipX) {
      newlons[count] = lons[i];
      count++;
    }
    double[] newlats = new double[numY];
    count = 0;
    for (int i = 0; i < nLat; i += skipY) {
      newlats[count] = lats[i];
      count++;
    }
    grid = newdeps;
    lons = newlons;
    lats = newlats;
  }


/**
   * Close the NetCDF file. This should be called any time users are done
   * with this data source.
   */
  public void close() {
    try {
      if (nc != null) {
	nc.close();
      }
    }
    catch (IOException e) {
      return;
    }
    finally {
      // nc is cleared even if closing throws, so the next read always reopens the file.
      nc = null;
    }
  }

  /**
         * Create a copy of this grid.
         */
        @Override
        public SGTData copy() {
            SGTGrid newGrid;
            try {
                newGrid = (SGTGrid) clone();
            }
            catch(CloneNotSupportedException e) {
                // If cloning is refused, an empty SimpleGrid is returned instead of a copy.
                newGrid = new SimpleGrid();
            }
            return newGrid;
        }

}
