/*
 * Computes tsunami arrival times from a netCDF file holding a three-dimensional float wave-height
 * grid `ha` and one-dimensional double `lon`, `lat` and `time` variables. The whole `ha` array is
 * read into memory. For each lat/lon point, its time series is scanned for the first sample above
 * 5% of that series' peak, and that time is stored in hours in a lat-by-lon grid. The grid, the
 * coordinates and a `crs` grid-mapping variable are then written to a new netCDF-3 file next to
 * the input. `main` shows a file chooser on the Swing event thread and hands the chosen path to
 * `calcTT`, which calls `createOutputFile`.
 */
package gov.priretec.tsunami.cmi;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * TravelTime: takes MOST ha file and produces arrival time file.
 *
 * usage:
 *     java -jar traveltime.jar <MOST_file_ha.nc>
 *
 * produces travel time file <MOST_file_tt.nc> with same lat/lon
 * plus variable travel_time in units of [hours], appropriate for contouring
 *
 * Algorithm simplistic:
 *  find first time that ha(t) > 0.05 * max(ha)
 */
public class tt {
  /**
   * Written unchanged as the global `history` attribute of every output file.
   */
  private static String history = "";
  private static SimpleDateFormat histDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z: ");

  /**
   * Returns true only if the output file was fully written; an IOException or
   * InvalidRangeException is printed and yields false.
   */
  public static boolean calcTT( String filename) {

    boolean success = false;
    try (NetcdfFile ncfile = NetcdfFile.open(filename)) {

      // get dimension information
      Variable lonVar = findVar(ncfile, "lon");
      if( lonVar == null) {
        throw new IOException("Can't find longitude variable");
      }
      // The casts require one-dimensional double coordinate variables; any other type throws
      // ClassCastException, which is not caught here.
      double [] lons = (double [])((ArrayDouble.D1) lonVar.read()).copyTo1DJavaArray();

      Variable latVar = findVar(ncfile, "lat");
      if( latVar == null) {
        throw new IOException("Can't find latitude variable");
      }
      double [] lats = (double [])((ArrayDouble.D1) latVar.read()).copyTo1DJavaArray();

      Variable variable = findVar(ncfile, "time");
      if( variable == null) {
        throw new IOException("Can't find time variable");
      }
      double [] times =(double [])((ArrayDouble.D1) variable.read()).copyTo1DJavaArray();

      // get the ha variable
      variable = findVar(ncfile, "ha");
      if( variable == null) {
        throw new IOException("Can't find wave height variable");
      }
      // Must be a rank-3 float variable; the loops below treat index 0 as time, 1 as latitude and
      // 2 as longitude.
      ArrayFloat.D3 vfd3 = (ArrayFloat.D3) variable.read();

      int [] shape = vfd3.getShape();
      int jsize = shape[1]; // row-major: generally in [time, lat, lon] order
      int isize = shape[2];

      // setup a subset
      shape[1] = 1;
      shape[2] = 1;
      // `origin[0]` stays 0, so every series starts at the first time step.
      int [] origin = new int[vfd3.getRank()];

      // these will contain results
      ArrayFloat.D2 marrayTT = new ArrayFloat.D2(jsize, isize); // no time

      // loop over each grid point
      for ( int j = 0; j < jsize; j++) {
        for ( int i = 0; i < isize; i++) {
          // initialize to unrealistic
          marrayTT.set(j,i,-1e34f);

          // get the timeseries
          origin[1] = j;
          origin[2] = i;
          ArrayFloat.D1 tsarr = (ArrayFloat.D1) vfd3.section( origin, shape);

          // find the first time tsarr[i] > 0.05*max(tsarr[])
          double tsmax = 0.05*MAMath.getMaximum( tsarr);
          // A threshold below 1e-3 means the peak is below 0.02 (1e-3 / 0.05), so near-flat points
          // keep the fill value.
          if ( tsmax < 1.0e-3) {
            continue;
          } else {
            // Uses the length of the `time` coordinate as the series length, so it must equal the
            // first dimension of `ha`.
            for ( int tind = 0; tind < times.length; tind++) {
              if ( tsarr.get(tind) > tsmax) {
                // The comparison is strict, so a sample exactly at the threshold does not count;
                // time is taken as seconds and stored as hours.
                marrayTT.set( j, i, (float) times[tind]/3600f);
                break;
              }
            }
          }
        } // i loop
      } // j loop

      // write the output file
      File ofile = new File( filename.replaceAll( "ha.nc", "tt.nc"));
      if( ofile.getCanonicalPath().equals( new File( filename).getCanonicalPath())) {
        throw new IOException("Output file name would be the same as the input file");
      }
      System.out.println( "Found MOST model output file: " + filename);
      System.out.println( "Creating travel time file: " + ofile.getCanonicalPath());
      // Removes any previous result so that `createNew` starts an empty file; the boolean returned
      // by `delete` is not checked.
      ofile.delete();
      success = createOutputFile( ofile, lons, lats, marrayTT);

      // close the source file
      ncfile.close();
    } catch( IOException | InvalidRangeException ioe) {
      System.err.println( "Can't read file: " + filename);
      ioe.printStackTrace();
    }
    return success;
  }

  /**
   * Create netcdf output file containing the time-of-arrival
   */
  private static boolean createOutputFile( File ofile, double [] lons, double [] lats,  ArrayFloat.D2 ttArray) {
    boolean result = false;
    try {
      NetcdfFileWriter ncout = NetcdfFileWriter.createNew( NetcdfFileWriter.Version.netcdf3, ofile.getPath());

      // add longitudes
      Dimension londim = ncout.addDimension( null, "lon", lons.length);
      Dimension latdim = ncout.addDimension( null, "lat", lats.length);
      Variable lonvar = ncout.addVariable( null, "lon", DataType.DOUBLE, Arrays.asList( londim));
      ncout.addVariableAttribute( lonvar, new Attribute( "long_name", "longitude"));
      ncout.addVariableAttribute( lonvar, new Attribute( "units", "degrees_east"));

      // add latitudes
      Variable latvar = ncout.addVariable( null, "lat", DataType.DOUBLE, Arrays.asList( latdim));
      ncout.addVariableAttribute( latvar, new Attribute( "long_name", "latitude"));
      ncout.addVariableAttribute( latvar, new Attribute( "units", "degrees_north"));

      // add crs
      ArrayList<Dimension> dimList = new ArrayList<>();
      // Scalar variable (empty dimension list) that carries only the geographic grid-mapping
      // attributes; `travel_time` points to it through its `grid_mapping` attribute.
      Variable crVar = ncout.addVariable( null, "crs", DataType.INT, dimList);
      crVar.addAttribute( new Attribute( "grid_mapping_name", "latitude_longitude"));
      crVar.addAttribute( new Attribute( "longitude_of_prime_meridian", 0.0));
      crVar.addAttribute( new Attribute( "semi_major_axis", 6378137.0));
      crVar.addAttribute( new Attribute( "inverse_flattening", 298.257223563));
      crVar.addAttribute( new Attribute( "crs_wkt",
              "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]"));
      crVar.addAttribute( new Attribute( "spatial_ref",
              "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]"));

      // add travel time
      ArrayList<Dimension> dims2 = new ArrayList<>();
      // Lat before lon matches the (j, i) order in which `calcTT` filled the array.
      dims2.add( latdim);
      dims2.add( londim);
      Variable ttimeVar = ncout.addVariable( null, "travel_time", DataType.FLOAT, dims2);
      ncout.addVariableAttribute( ttimeVar, new Attribute( "long_name", "Travel Time"));
      ncout.addVariableAttribute( ttimeVar, new Attribute( "units", "hours"));
      ncout.addVariableAttribute( ttimeVar, new Attribute( "grid_mapping", "crs"));
      ncout.addVariableAttribute( ttimeVar, new Attribute( "_FillValue", -1e+34f));
      ncout.addVariableAttribute( ttimeVar, new Attribute( "missing_value", -1e+34f));

      // add history (global)
      ncout.addGroupAttribute( null, new Attribute( "history", history));

      // end of define mode
      ncout.create();

      // write data
      ncout.write( lonvar, Array.factory( lons));
      // `Array.factory` wraps each Java double array as a one-dimensional netCDF array.
      ncout.write( latvar, Array.factory( lats));
      ncout.write( ttimeVar, ttArray);

      // close it up
      ncout.close();
      // Reached only if every write and the close succeeded.
      result = true;

    } catch( IOException | InvalidRangeException ioe) {
      System.err.println( "Can't create output file: " + ofile.getPath());
      ioe.printStackTrace();
    }
    return result;
  }

  /**
   * Case-insensitive find (by shortname) of variable in file
   */
  private static Variable findVar( NetcdfFile ncfile, String varName) {
    // Tries the exact name first. If that fails, it scans all variables and returns the first one,
    // in file order, whose short name matches ignoring case. Returns null when nothing matches.
    Variable rv = ncfile.findVariable( varName);
    if ( rv != null) {
      return rv;
    } else {
      for( Variable v : ncfile.getVariables()) {
        if ( v.getShortName().equalsIgnoreCase( varName)) {
          return v;
        }
      }
    }
    return rv;
  }

  public static void usage() {
    System.err.println( "traveltime: takes MOST ha file and produces arrival time file.");
    System.err.println( "Usage:");
    System.err.println( "java -jar traveltime.jar <MOST_file_ha.nc>");
    System.err.println( "produces file <MOST_file_tt.nc> with same lat/lon");
    System.err.println( "plus variable travel_time in units of [hours], appropriate for contouring");
    System.err.println( "Note: based on simple/crude threshold algorithm.");
  }

  /**
   * Runs on the event dispatch thread, so `calcTT` also runs there. Cancelling the chooser does
   * nothing, and the success flag is ignored.
   */
  private static void
    createAndShowGUI() {

    //Create a file chooser
    final JFileChooser fc = new JFileChooser();

    // present the file chooser
    int returnVal = fc.showOpenDialog( null);
    if (returnVal == JFileChooser.APPROVE_OPTION) {

      // compute travel times for the selected file
      calcTT( fc.getSelectedFile().getPath());
    }
  }

  /**
   * Command-line arguments are not read; the input file always comes from the chooser.
   */
  public static void main(String[] args) {
     SwingUtilities.invokeLater( new Runnable() {

      @Override public void run() {
          //Turn off metal's use of bold fonts
          UIManager.put( "swing.boldMetal", Boolean.FALSE);
          createAndShowGUI();
      }
    });
  }
}
