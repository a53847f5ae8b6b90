package gov.priretec.tsunami.websift.propdb;

import java.io.File;
import java.io.IOException;

import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;

/**
 * Writes an uncompressed netCDF file containing propagation data.
 */
public class UncompressedPropFileWriter extends PropFileWriterBase {

  private ArrayFloat.D3 outputArr;

  /** 
   * Constructor takes output file and model variable.
   * @param outFile File to be written.
   * @param modelVariable Which variable this propagation file contains.
   */
  public UncompressedPropFileWriter( File outFile, PropagationDatabase.ModelVariable modelVariable) {
    super( outFile, modelVariable );
  }

  /**
   * Given the array of time values (and variable type, now set) creates the
   * proper dimensions and store them in a file.
   * @param time Time array in SECONDS!!!!
   */
  @Override
  public void setDimensions( double[] lon, double[] lat, double[] time ){

    String      mvarname = getModelVarName();
    Dimension   timedim = outNcFile.addUnlimitedDimension( "time" );

    // This creates the latlon dimensions
    super.setDimensions( lon, lat, time );

    outNcFile.addVariable( "time", DataType.DOUBLE, new Dimension[]{ timedim } );
    addVariableAttributes( "time", null, "seconds", null );

    // Create the model variable and associated variables
    Dimension[] tlldims = { timedim, latlondims[0], latlondims[1] };
    outNcFile.addVariable( mvarname, DataType.FLOAT, tlldims );
    addVariableAttributes( mvarname, getVarLongName(), getVarUnits(), null );
    addMissingValueAttributes( mvarname, -1E34F );

    outputArr = new ArrayFloat.D3( time.length, lat.length, lon.length );

  } // setDimensions

  /**
   * Stores the timeseries information in the store location in the
   * data holding array that will be written to file when close is called.
   * @param lon_idx longitude index
   * @param lat_idx latitude index
   * @param timeseries values for each time step, may be null
   */
  @Override
  public void writeTimeseries(int lon_idx, int lat_idx, float[] timeseries) throws IOException {

    // timeseries can be null meaning no surface wave data everything should
    // be set to 0.0 then.
    if (timeseries != null) {
      int tlen = Math.min( timeseries.length, time.length );
      for (int ts = 0; ts < tlen; ++ts) {
        outputArr.set( ts, lat_idx, lon_idx, timeseries[ts] );
      }
      if (tlen < time.length){
        for (int ts = tlen; ts < time.length; ++ts) {
          outputArr.set( ts, lat_idx, lon_idx, 0.0f );
        }
      }
    } else {
      for (int ts = 0; ts < time.length; ++ts) {
        outputArr.set( ts, lat_idx, lon_idx, 0.0f );
      }
    }
    
  } // writeTimeseries


  @Override
  public void close() throws IOException{
    try{
      // HEY: hard coded to the base variable name
      outNcFile.write( getModelVarName() , outputArr );
    } catch(InvalidRangeException ex){
      throw new IOException( ex.getMessage() );
    }
    super.close();
  } // close

} // class UncompressedPropFileWriter
