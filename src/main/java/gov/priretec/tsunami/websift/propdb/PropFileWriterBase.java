package gov.priretec.tsunami.websift.propdb;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

/**
 *
 * Base class for writers of "propagation" files: files that contain a gridded
 * dataset for a single model variable at each time step of a simulation. It is
 * meant to be subclassed by implementation-specific classes.
 *
 * Use:
 * <ul>
 *   <li>Create the writer passing it the file to be written.
 *   <li>Set any global attributes via any of the addGlobalAttribute methods.
 *   <li>Set the grid dimensions with {@link #setDimensions}.
 *   <li>Create the file with {@link #create}; at this time the file is
 *       physically written to disk and dimension variables are added.
 *   <li>Write each lat/lon timeseries using {@link #writeTimeseries}.
 *   <li>When finished writing all data, close the file with {@link #close}.
 * </ul>
 *
 * Todo:
 * <ul>
 *   <li>Currently the grids are hardwired to be 2D, lat/lon. But the option for
 *       them to be 3D - with depth - would be nice.
 * </ul>
 */
public abstract class PropFileWriterBase {
  protected NetcdfFileWriteable outNcFile;
  private String historyAttr;
  
  protected double[] longitude; // map coordinates
  protected double[] latitude;  // map coordinates
  protected double[] time;      // time steps
  
  protected int[] shape;             // dimension shape [ny][nx]
  protected Dimension[] latlondims;  // [lat,lon]
  
  protected PropagationDatabase.ModelVariable modelVariable;  // wave "stage," "u" or "v" (east/north velocity components)

  protected boolean outputTimeseriesVars = true;
  
  protected static final float FLOAT_MISSING_VALUE = -1.e34f;
  protected static final int   INT_MISSING_VALUE   = -1;
  
  
  /**
   * Initialize the base writer.
   * @param outFile output file
   * @param modelVariable tsunami model variable (ha, ua, va)
   */
  public PropFileWriterBase(File outFile, PropagationDatabase.ModelVariable modelVariable) {
    try {
      outNcFile = NetcdfFileWriteable.createNew(outFile.toString());
    } catch (IOException ex) {
      Logger.getLogger(PropFileWriterBase.class.getName()).log(Level.SEVERE, null, ex);
      throw new IllegalStateException("cannot create " + outFile, ex);
    }
    
    this.modelVariable = modelVariable;
  }
  
  
  public void setOutputTimeseriesVariable(boolean doOutputVars) {
    if (time == null && longitude == null) outputTimeseriesVars = doOutputVars;
    else throw new IllegalStateException("setOutputTimeseriesVariable() can only be called before setDimensions()");
  }
  
  /**
   * Add a global attribute.
   * @param attrname
   * @param value
   */
  public void addGlobalAttribute(String attrname, String value) {
    if ("history".equals(attrname)) historyAttr = value;  // remember this for later
    outNcFile.addGlobalAttribute(attrname, value);
  }
  
  public void addGlobalAttribute(Attribute att) { outNcFile.addGlobalAttribute(att); }
  
  public void addGlobalAttribute(String attrname, Number value) {
    outNcFile.addGlobalAttribute(attrname, value);
  }

  public void addGlobalAttribute(String attrname, Object value) {
    Class vclass = value.getClass();
    if (vclass.isArray()) {
      if (vclass.getComponentType().isPrimitive()) {
        outNcFile.addGlobalAttribute(attrname, Array.factory(vclass.getComponentType(),
          new int[] {java.lang.reflect.Array.getLength(value)}, value));
      }
      else {
        // special case here: if the array has no elements we will just throw it out
        if (((Object[])value).length <= 0) return;
        
        if (((Object[])value)[0] instanceof Number) {
          // convert a one or more numbers to a list
          outNcFile.addGlobalAttribute(attrname, primitivizeNumberArray(value));
        }
        else if (((Object[])value)[0] instanceof String) {
          // convert a one or more strings to a list
          StringBuilder sb = new StringBuilder();
          Object[] varr = (Object[])value;
          for (int i = 0; i < varr.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append((String)varr[i]);
          }
          addGlobalAttribute(attrname, sb.toString());
        }
        else throw new IllegalArgumentException("expected array of String, Number, or primitives, not "+
          vclass.getSimpleName());
      }
    }
    else {
      if (value instanceof String) addGlobalAttribute(attrname, (String)value);
      else if (value instanceof Number) addGlobalAttribute(attrname, (Number)value);
      else throw new IllegalArgumentException("expected String, Number, or Number[] value, not "+
        vclass.getSimpleName());
    }
  }
  
  /**
   * Adds a new history entry to the growing netCDF history global attribute. If no history
   * global attribute previously existed, this one will create a new attribute by that
   * name.
   * @param value history entry
   */
  public void addHistoryEntry(String value) {
    if (historyAttr == null) {
      Attribute ha = null;
      try { ha = outNcFile.findGlobalAttribute("history"); } catch (NullPointerException e) {}
      historyAttr = ha == null ? "" : ha.getStringValue() + "\n";
    }
    if (!historyAttr.isEmpty() && !historyAttr.endsWith("\n")) historyAttr += "\n";
    String timestamp = new SimpleDateFormat()
            .format(Calendar.getInstance().getTime());
    addGlobalAttribute("history", String.format("%s%s %s\n", historyAttr, timestamp, value));
  }
  
  /**
   * Write out a time series (all times) at one lat/lon location.
   * @param lonIndex index in longitudes array
   * @param latIndex index in latitudes array
   * @param values time series values (timesteps)
   * @throws IOException
   */
  public abstract void writeTimeseries(int lonIndex, int latIndex, float values[])
          throws IOException;
  
  
  public void close() throws IOException {
    outNcFile.close(); 
  }

  /**
   * Writes a file header and dimension variables. The {@link #setDimensions} method
   * must be called first.
   * @throws IOException
   */
  public void create() throws IOException {
    // make sure our dimension variables are set
    if (longitude == null || latitude == null || time == null && outputTimeseriesVars)
      throw new IllegalStateException("Dimension variables are not defined yet; call setDimensions() before create()");
    
    outNcFile.create();
    
    assert(shape[0] == latitude.length);
    assert(shape[1] == longitude.length); 

    // write out dimension variables
    Array arr = Array.factory(double.class, new int[] {shape[0]}, latitude);
    try {
      outNcFile.write("lat", arr);

      arr = Array.factory(double.class, new int[] {shape[1]}, longitude);
      outNcFile.write("lon", arr);

      if (outputTimeseriesVars) {
        arr = Array.factory(double.class, new int[] {time.length}, time);
        outNcFile.write("time", arr);
      }
    }
    catch (InvalidRangeException ex) {
      throw new IOException(ex.getMessage());
    }
  }
  
  /**
   * Sets the dimension variables from a reader's coordinates.
   * If {@link #outputTimeseriesVars} is false, the time variable is allowed to
   * be null.
   * @param pfr reader supplying the lon, lat and time coordinates
   */
  public void setDimensions(PropFileReaderBase pfr) {
    setDimensions(pfr.getLongitudeCoordinates(),pfr.getLatitudeCoordinates(),pfr.getTimeCoordinates());
  }
  
  /**
   * Sets the dimension variables, calling {@link #computePointSpacing} as necessary.
   * If {@link #outputTimeseriesVars} is set to false, the time array is allowed to
   * be null.
   * @param lon
   * @param lat
   * @param tim
   */
  public void setDimensions(double[] lon, double[] lat, double[] tim) {
    longitude = lon;
    latitude  = lat;
    time      = tim;

    shape = new int[2];
    shape[0] = latitude.length;    // ny
    shape[1] = longitude.length;   // nx

    // dimensions and their "variables" (which are actually arrays of dimension coordinates)
    Dimension latdim = outNcFile.addDimension("lat", shape[0]);
    Dimension londim = outNcFile.addDimension("lon", shape[1]);
    
    outNcFile.addVariable("lat", DataType.DOUBLE, new Dimension[] {latdim});
    addVariableAttributes("lat", "latitude", "degrees_north", computePointSpacing(latitude));
    outNcFile.addVariable("lon", DataType.DOUBLE, new Dimension[] {londim});
    addVariableAttributes("lon", "longitude", "degrees_east", computePointSpacing(longitude));
    
    latlondims = new Dimension[] {latdim,londim};
  }
  
  /**
   * Examines common dimension values to see if the point spacing is regular
   * or irregular: 'even' or 'uneven,' respectively.
   * @param coords dimension coordinates assuming sequential "points"
   * @return 'even' or 'uneven'
   */
  protected static String computePointSpacing(double[] coords) {
    double d = coords[1] - coords[0];
    for (int i = 1; i < coords.length; i++) {
      if (coords[i] - coords[i-1] != d) return "uneven";
    }
    return "even";
  }
  
  /**
   * Adds standard netCDF-CF attributes to a variable.
   * @param varname name of variable the attributes are for
   * @param long_name
   * @param units
   * @param point_spacing 'even' or 'uneven';
   */
  protected void addVariableAttributes(String varname, String long_name, String units, String point_spacing) {
    if (long_name != null)
      outNcFile.addVariableAttribute(varname, "long_name", long_name);
    if (units != null)
      outNcFile.addVariableAttribute(varname, "units", units);
    if (point_spacing != null)
      outNcFile.addVariableAttribute(varname, "point_spacing", point_spacing);
  }
  
  /**
   * Adds variable attributes to mark the variable as having no data.
   * @param varname
   * @param missing_value this value will be used as the missing_value value and _FillValue value
   */
  protected void addMissingValueAttributes(String varname, int missing_value) {
    outNcFile.addVariableAttribute(varname, "missing_value", missing_value);
    outNcFile.addVariableAttribute(varname, "_FillValue"   , missing_value);
  }
  
  /**
   * Adds variable attributes to mark the variable as having no data.
   * @param varname
   * @param missing_value this value will be used as the missing_value value and _FillValue value
   */
  protected void addMissingValueAttributes(String varname, float missing_value) {
    outNcFile.addVariableAttribute(varname, "missing_value", missing_value);
    outNcFile.addVariableAttribute(varname, "_FillValue"   , missing_value);
  }

  /**
   * Get the model variable's (ha, ua, va) units.
   * @return units: "cm" and "cm/s" only
   */
  protected String getVarUnits() {
    return modelVariable == PropagationDatabase.ModelVariable.HA ? "cm" : "cm/s";
  }
  
  protected String getModelVarName() {
    switch (modelVariable) {
      case HA: return "ha";
      case UA: return "ua";
      case VA: return "va";
      default: return "ha";
    }
  }
  
  protected String getVarLongName() {
    switch (modelVariable) {
      case HA: return "Wave Amplitude";
      case UA: return "Eastward Velocity";
      case VA: return "Northward Velocity";
      default: return "Wave Amplitude";
    }
  }
  

  /**
   * Because ucar.ma2.Array.factory(...) doesn't like Double, Integer, etc.
   * but only likes their primitive counterparts, we have to weed out all
   * the wrappers. If this returns null no Array is created! You will get
   * a global attribute with the value set to null!
   * @param vobj array of Number wrappers
   * @return list array incarnating varr
   */
  private static final Array primitivizeNumberArray(Object vobj) {
    Object[] varr = (Object[]) vobj;
    Array arr = null;
    
    if (varr.length <= 0) return null;
    
    int[] shape = new int[1];
    shape[0] = varr.length;
    
    if (varr[0] instanceof Float) {
      float[] elems = new float[varr.length];
      for (int i = 0; i < elems.length; i++) elems[i] = (Float)varr[i];
      arr = Array.factory(DataType.FLOAT, shape, elems);
    }
    if (varr[0] instanceof Integer) {
      int[] elems = new int[varr.length];
      for (int i = 0; i < elems.length; i++) elems[i] = (Integer)varr[i];
      arr = Array.factory(DataType.INT, shape, elems);
    }
    if (varr[0] instanceof Double) {
      double[] elems = new double[varr.length];
      for (int i = 0; i < elems.length; i++) elems[i] = (Double)varr[i];
      arr = Array.factory(DataType.DOUBLE, shape, elems);
    }
    if (varr[0] instanceof Byte) {
      byte[] elems = new byte[varr.length];
      for (int i = 0; i < elems.length; i++) elems[i] = (Byte)varr[i];
      arr = Array.factory(DataType.BYTE, shape, elems);
    }
    if (varr[0] instanceof Long) {
      long[] elems = new long[varr.length];
      for (int i = 0; i < elems.length; i++) elems[i] = (Long)varr[i];
      arr = Array.factory(DataType.LONG, shape, elems);
    }
    
    return arr;
  }
}
