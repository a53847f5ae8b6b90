package gov.priretec.tsunami.websift.propdb;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import ucar.ma2.Array;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath;
import ucar.nc2.Dimension;

/**
 * Class for writing a compressed propagation file.
 */
public class CompressedPropFileWriter extends PropFileWriterBase {
  /**
   * quantization value
   */
  private float quantization;

  /**
   * starting byte index of each timeseries; written on close()
   */
  private ArrayInt startArr;
  /**
   * ending byte index of each timeseries; written on close()
   */
  private ArrayInt endArr;
  /**
   * starting time offset of each timeseries; written on close()
   */
  private ArrayInt startTimeArr;
  private Index startIdx;
  private Index endIdx;
  private Index startTimeIdx;
  /**
   * maximum array; used to speed up summary file creation
   */
  private ArrayFloat maxValueArr = null;
  /**
   * travel time array; used to speed up summary file creation
   */
  private ArrayFloat travelTimeArr = null;
  private ArrayFloat.D2 deformation = null;
  private Index maxValueIdx = null;
  private Index travelTimeIdx = null;
  /**
   * Current location in the output file. Used to work out the start and end
   * values.
   */
  private int outputIndex = 0;

  /**
   * How many bytes written so far. Note we cannot get this number directly from
   * outputIndex because that may not be written yet if using a write cache.
   */
  private int outputIndexWritten = 0;

  /**
   * Encoder that byte-packs timeseries values before they are written.
   */
  private Encode encoder;
  /**
   * Cache of data before writing.
   */
  private ByteBuffer writeBuffer;

  private boolean outputSummaryVars = true;

  private float Tquant;
  private float eps = 3.0F;
  private float beta = 7.0F;
  private float Tmax = 30.0F;
  private float defmax = 0.0F;

  /**
   * Class default constructor.
   *
   * @param outFile       output file.
   * @param modelVariable model variable name (height, ua, va)
   */
  public CompressedPropFileWriter(File outFile,
                                  PropagationDatabase.ModelVariable modelVariable) {
    super(outFile, modelVariable);
    setQuantization(0.001F);
  }

  /**
   * Set to flag to indicate that summary variables (i.e. travel time, maximum
   * height, maximum ua, maximum va) should be output to this file.
   * <p/>
   * Must be called before setDimensions().
   *
   * @param doOutputVars whether a summary variables need to be output this file.
   */
  public void setOutputSummaryVariable(boolean doOutputVars) {
    if (time != null || longitude != null) {
      throw new IllegalStateException(
              "setOutputSummaryVariable() can only be called " +
                      "before setDimensions()");
    }
    this.outputSummaryVars = doOutputVars;
  }

  /**
   * Create the output file. The file is defined to include the time dimension,
   * index dimension, start and end variables, and one byte-packed variable for
   * timeseries data with an "index" dimension.
   *
   * @throws IOException common I/O errors
   */
  @Override
  public void create() throws IOException {
    assert (!outputTimeseriesVars || writeBuffer != null) :
            "writeBuffer should have been allocated by setDimensions() " +
                    "if outputTimeseriesVars is set";
    if (outputTimeseriesVars) {
      addGlobalAttribute("Quantization", getQuantization());
    }
    super.create();
  }

  /**
   * Write a timeseries at the specified indices. This variant allows
   * <code>PropFileWriter</code> to do the compression for you. Note that for
   * performance reasons this function does <em>not</em> perform grid bounds
   * checking. It is up to the calling program to make sure ii and jj are within
   * the proscribed grid boundaries.
   *
   * @param ii     <code>PropFileWriter</code> grid longitude index
   * @param jj     <code>PropFileWriter</code> grid latitude index
   * @param series timeseries to write
   * @throws IOException common I/O errors
   */
  @Override
  public void writeTimeseries(int ii, int jj, float[] series) throws IOException {
    if (outputTimeseriesVars) {
      /* Encode takes a <code>float</code> array and byte-packs it into a
      <code>byte</code> array. This array can be obtained by using the
      Encode.getInternalStore() method.  */
      int size = encoder.encode(series, series.length);
      byte[] ts_arr = encoder.getInternalStore();
      if (ts_arr == null) return;
      writeCompressedTimeseries(ii, jj, encoder.getStartZeros(), ts_arr, size);
    }
    if (outputSummaryVars) {
      float tsmax = computeMaximum(series);
      maxValueArr.set(maxValueIdx.set(jj, ii), tsmax);
      if (travelTimeArr != null) {
        travelTimeArr.set(travelTimeIdx.set(jj, ii),
                computeTravelTime(series,
                        deformation.get(jj, ii),
                        tsmax));
      }
    }

  }

  /**
   * record a pre-compressed timeseries. Use the start time offsets produced
   * by Encode.getStartZeros().
   *
   * @param ii              <code>PropFileWriter</code> grid longitude index
   * @param jj              <code>PropFileWriter</code> grid latitude index
   * @param startTimeOffset starting time offset into original timeseries
   *                        array
   * @param tsBytes         byte-packed array of compressed data.
   * @throws IOException common I/O errors
   */
  public final void writeCompressedTimeseries(int ii, int jj,
                                              int startTimeOffset, byte[] tsBytes) throws IOException {
    writeCompressedTimeseries(ii, jj, startTimeOffset, tsBytes, tsBytes.length);
  }

  /**
   * record a pre-compressed timeseries. Use the start time offsets produced
   * by Encode.getStartZeros().
   *
   * @param ii              <code>PropFileWriter</code> grid longitude index
   * @param jj              <code>PropFileWriter</code> grid latitude index
   * @param startTimeOffset starting time offset into original timeseries
   *                        array
   * @param tsBytes         byte-packed array of compressed data.
   * @param byteCount       limit on the number of bytes to use from the byte
   *                        array.
   * @throws IOException common I/O errors
   */
  public final void writeCompressedTimeseries(int ii, int jj,
                                              int startTimeOffset, byte[] tsBytes, int byteCount) throws IOException {
    assert (byteCount <= tsBytes.length);
    if (!outputTimeseriesVars)
      throw new IllegalStateException("writeCompressedTimeseries() cannot " +
              "be called after setOutputTimeseriesVariable(false)");
    // populate arrays
    startArr.set(startIdx.set(jj, ii), outputIndex);
    outputIndex += byteCount;
    endArr.set(endIdx.set(jj, ii), outputIndex - 1);
    startTimeArr.set(startTimeIdx.set(jj, ii), startTimeOffset);
    // Check if we can fit in current cache
    boolean cache = true;
    if (cache && byteCount > writeBuffer.remaining()) {
      flushWriteCache();
      if (byteCount > writeBuffer.remaining()) {
        // even the empty cache couldn't hold the timeseries, so write directly
        writeTimeseriesBytes(tsBytes, byteCount);
        return;
      }
    }
    // At this point we should have enough room
    writeBuffer.put(tsBytes, 0, byteCount);
  }

  /**
   * Close the output file, flushing the write cache.
   *
   * @throws IOException common I/O errors
   */
  @Override
  public void close() throws IOException {
    if (outputTimeseriesVars) {
      // write arrays
      try {
        outNcFile.write("start", startArr);
        outNcFile.write("end", endArr);
        outNcFile.write("start_time", startTimeArr);
      } catch (InvalidRangeException ex) {
        throw new IOException(ex.getMessage());
      }
    }

    if (outputSummaryVars) {
      try {
        if (travelTimeArr != null)
          outNcFile.write("travel_time", travelTimeArr);
        outNcFile.write(getMaximumVarName(), maxValueArr);
      } catch (InvalidRangeException ex) {
        throw new IOException(ex.getMessage());
      }
    }

    flushWriteCache();
    super.close();
  }

  /**
   * return the value of the quantization property
   *
   * @return quantization value
   */
  public float getQuantization() {
    return quantization;
  }

  /**
   * set the value of of the quantization property
   *
   * @param quantization new value
   */
  public void setQuantization(float quantization) {
    this.quantization = quantization;
    encoder = new Encode(this.quantization, -1E34F);
  }

  /**
   * set the travel time array. Note that the supplied array is not saved;
   * rather, it is copied to to this objects private structures. Therefore calls
   * to this function must occur before travel_time is ever referenced through
   * <code>close()</code> etc.
   *
   * @param ttArr travel time array
   */
  void setTravelTimeArray(Array ttArr) {
    if (travelTimeArr == null || ttArr == null) return;
    Array.arraycopy(ttArr, 0, travelTimeArr, 0,
            (int) Math.min(ttArr.getSize(), travelTimeArr.getSize()));
  }

  /**
   * set the maximum array. Note that the supplied array is not saved; rather,
   * it is copied to to this objects private structures. Therefore calls to this
   * function must occur before the maximum is ever referenced through
   * <code>close()</code> etc.
   *
   * @param mxArr maximum array
   */
  void setMaxValueArray(Array mxArr) {
    if (maxValueArr == null || mxArr == null) return;
    Array.arraycopy(mxArr, 0, maxValueArr, 0,
            (int) Math.min(mxArr.getSize(), maxValueArr.getSize()));
  }

  private float computeTravelTime(float[] timeseries, float deform,
                                  float maxValue) {
    float Thmax = 0.05F * maxValue;
    float TD = 0.0F;
    float threshold = 0.0F;
    if (Math.abs(deform / defmax) < 0.02) {
      TD = eps * Math.abs(deform);
    } else {
      TD = Math.min(eps * Math.abs(deform), maxValue / beta);
    }
    threshold = Math.min(Tmax, Math.max(TD, Math.max(Thmax, Tquant)));
    for (int k = 0; k < timeseries.length; k++) {
      if (timeseries[k] >= threshold) return (float) time[k] / 3600.0F;
    }
    return -1E34F;
  }

  /**
   * find the maximum value of a series.
   *
   * @param timeseries timeseries.
   * @return maximum value of the supplied timeseries.
   */
  private float computeMaximum(float[] timeseries) {
    float maxf = Float.NEGATIVE_INFINITY;
    for (float f : timeseries) {
      if (f > maxf) maxf = f;
    }
    return maxf;
  }

  /**
   * write the timeseries cache to file. Calling this function while
   * <code>outputTimeseriesVars</code> is set to false results in undefined
   * behavior.
   *
   * @throws IOException common I/O errors
   */
  private final void flushWriteCache() throws IOException {
    if (outputTimeseriesVars) {
      if (writeBuffer.position() > 0) {
        writeTimeseriesBytes(writeBuffer.array(), writeBuffer.position());
        // clear will reset the position to 0
        writeBuffer.clear();
      }
    }
    assert (outputIndexWritten <= outputIndex);
  }

  private final void writeTimeseriesBytes(byte[] bytes, int byteCount)
          throws IOException {
    Array arr = Array.factory(byte.class, new int[]{byteCount}, bytes);
    try {
      outNcFile.write(getModelVarName(), new int[]{outputIndexWritten}, arr);
    } catch (InvalidRangeException ex) {
      throw new IOException(ex.getMessage());
    }
    // update the amount written
    outputIndexWritten += byteCount;
  }

  /**
   * sets the quantization level for travel time computations
   *
   * @param tquant travel time quantization level
   */
  public void setTquant(float tquant) {
    this.Tquant = tquant;
    defmax = (float) MAMath.getMaximum(deformation);
  }

  /**
   * adds a deformation (slip) to the cumulative deformation
   *
   * @param def  deformation array
   * @param slip slip factor applied to the deformation
   */
  public void addDeformation(Array def, float slip) {
    ArrayFloat.D2 def2 = (ArrayFloat.D2) def;
    for (int i = 0; i < shape[0]; i++) {
      for (int j = 0; j < shape[1]; j++) {
        deformation.set(i, j, deformation.get(i, j) + slip * def2.get(i, j));
      }
    }
  }

  @Override
  public void setDimensions(double[] lon, double[] lat, double[] tim) {
    Dimension timedim = null;
    Dimension idxdim = null;
    if (outputTimeseriesVars) {
      timedim = outNcFile.addDimension("time", tim.length);
      // need an unlimited index dimension for the tiled variable
      idxdim = outNcFile.addUnlimitedDimension("index");
    }

    super.setDimensions(lon, lat, tim);

    if (outputTimeseriesVars) {
      outNcFile.addVariable("time", DataType.DOUBLE, new Dimension[]{timedim});
      addVariableAttributes("time", null, "seconds", null);

      outNcFile.addVariable("start", DataType.INT, latlondims);
      addVariableAttributes("start", "Starting Index", null, null);
      addMissingValueAttributes("start", -1);

      outNcFile.addVariable("end", DataType.INT, latlondims);
      addVariableAttributes("end", "Ending Index", null, null);
      addMissingValueAttributes("end", -1);

      outNcFile.addVariable("start_time", DataType.INT, latlondims);
      addVariableAttributes("start_time", "Time of Starting Index", null, null);
      addMissingValueAttributes("start_time", -1);

      // create temporay caches
      startArr = new ArrayInt(shape);
      endArr = new ArrayInt(shape);
      startTimeArr = new ArrayInt(shape);

      // reference indices
      startIdx = startArr.getIndex();
      endIdx = endArr.getIndex();
      startTimeIdx = startTimeArr.getIndex();

      // initialize all start/end locations to -1
      arrayInitialize(startArr, startIdx, shape);
      arrayInitialize(endArr, endIdx, shape);
      arrayInitialize(startTimeArr, startTimeIdx, shape);

    }

    if (outputSummaryVars) {
      String maxVarName = getMaximumVarName();
      outNcFile.addVariable(maxVarName, DataType.FLOAT, latlondims);
      addVariableAttributes(maxVarName, "Maximum " + getVarLongName(),
              getVarUnits(), null);
      addMissingValueAttributes(maxVarName, -1E34F);

      maxValueArr = new ArrayFloat(shape);
      deformation = new ArrayFloat.D2(shape[0], shape[1]);

      maxValueIdx = maxValueArr.getIndex();
      arrayInitialize(maxValueArr, maxValueIdx, shape);

      if (modelVariable == PropagationDatabase.ModelVariable.HA) {
        outNcFile.addVariable("travel_time", DataType.FLOAT, latlondims);
        addVariableAttributes("travel_time", "Travel Time", "hours", null);
        addMissingValueAttributes("travel_time", -1E34F);

        travelTimeArr = new ArrayFloat(shape);
        travelTimeIdx = travelTimeArr.getIndex();

        arrayInitialize(travelTimeArr, travelTimeIdx, shape);

      }
    }

    if (outputTimeseriesVars) {
      String mvarname = getModelVarName();
      outNcFile.addVariable(mvarname, DataType.BYTE, new Dimension[]{idxdim});
      addVariableAttributes(mvarname, getVarLongName(), getVarUnits(), null);

      int bufcapacity = (int) Math.min((long) time.length * latitude.length * longitude.length, 512 * 1024);
      if (bufcapacity > 512 * 1024) bufcapacity = 512 * 1024;
      writeBuffer = ByteBuffer.allocate(bufcapacity);
    }

  }

  /**
   * initialize a <code>float</code> array to the missing value
   *
   * @param arr   Array to initialize
   * @param idx   Index object for Array arr.
   * @param shape shape of Array arr.
   */
  private void arrayInitialize(ArrayFloat arr, Index idx, int shape[]) {
    for (int i = 0; i < shape[0]; ++i) {
      for (int j = 0; j < shape[1]; ++j) {
        arr.set(idx.set(i, j), -1E34F);
      }
    }
  }

  /**
   * initialize a <code>int</code> array to -1
   *
   * @param arr   Array to initialize
   * @param idx   Index object for Array arr.
   * @param shape shape of Array arr.
   */
  private void arrayInitialize(ArrayInt arr, Index idx, int shape[]) {
    for (int i = 0; i < shape[0]; ++i) {
      for (int j = 0; j < shape[1]; ++j) {
        arr.set(idx.set(i, j), -1);
      }
    }
  }

  protected String getMaximumVarName() {
    switch (modelVariable) {
      case UA:
        return "max_ua";
      case VA:
        return "max_va";
      default:
        return "max_height";
    }
  }

}
