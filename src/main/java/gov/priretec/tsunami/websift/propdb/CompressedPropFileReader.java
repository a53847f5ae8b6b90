package gov.priretec.tsunami.websift.propdb;

import gov.priretec.tsunami.tools.decode.NioSDecode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Variable;

/**
 * Extension of PropFileReaderBase to support a compressed file format.
 *
 * <p>The following variables are defined in compressed .nc files:
 * <ul>
 * <li>lon lat time:  coordinate variables (i.e. 1D arrays)
 * <li>ha (or ua, va):  1D array of compressed bytes
 * <li>start:  2D (lon, lat) integer array:  Index in ha where each timeseries begins (-1 if no data)
 * <li>end:  2D (lon, lat) integer array:  Index in ha where each timeseries ends (-1 if no data)
 * <li>start_time: 2D (lon, lat) int array:  The time index start_time[ii,jj] corresponds to ha[0] at grid point (ii,jj)
 * <li>travel_time (optional): 2D short int array:  Travel time at grid point (ii,jj) (-1 if no data)
 * <li>max_height, max_ua, max_va (optional): 2D float array: Maximum value at grid point (i,j)
 * <li>deformation (optional): 2D float array: Deformation at grid point (i,j)
 * </ul>
 *
 */
public class CompressedPropFileReader extends PropFileReaderBase {

    private boolean dynamic = false;
    private Number quant = 0.;

    /**
     * The array of compressed bytes in the source file. First dimension is time.
     */
    private Variable bytevar;
    /**
     * The (i,j) array element points at the offset of the starting value of compressed ha(time) array of
     * the (i,j) grid point.
     */
    private int[][] srcStart;
    /**
     * The (i,j) array element points at the offset of the ending value of compressed ha(time) array of
     * the (i,j) grid point.
     */
    private int[][] srcEnd;
    /**
     * The (i,j) array element points at the offset into the uncompressed ha(time) array
     * that will begin the decoded ha(time) uncompressed timeseries.
     */
    private int[][] srcStartTime;
     // Missing value for the ha/ua/va arrays
    private final static float FLOAT_MISSING_VALUE = -1.e34f;

    /**
     * Create a CompressedPropFileReader.
     * @param infile The underlying wrapped data source
     * @param modelVariable Enumerated ModelVariable value
     * @param subset Describes which subset of data to read
     * @throws PropagationDatabaseException if the header info can't be read
     * @see PropagationDatabase.ModelVariable
     */
    public CompressedPropFileReader(final File infile, final PropagationDatabase.ModelVariable modelVariable,
                                    final Range2D subset) throws PropagationDatabaseException {
        super(infile, modelVariable, subset);

        if (this.containsTimeseries()) {

            // Check that the file contains the required compression-related metadata
            if (ncfile.findGlobalAttribute("Quantization") == null) {
                throw new PropagationDatabaseException("Quantization attribute not found in compressed source file "
                    + ncfile.getLocation());
            }

            final Attribute qatt = ncfile.findGlobalAttribute("Quantization");
            dynamic = qatt.isString();

            // Get the float quantization factor
            quant = 0.;
            if (!dynamic) {
                quant = qatt.getNumericValue();
            }

            try {
                this.srcStart = (int[][]) findNcVariable("start").read(this.origin, this.shape).copyToNDJavaArray();
                this.srcEnd = (int[][]) findNcVariable("end").read(this.origin, this.shape).copyToNDJavaArray();
                if (!dynamic) {
                    this.srcStartTime = (int[][]) findNcVariable("start_time")
                        .read(this.origin, this.shape).copyToNDJavaArray();
                }

            } catch (IOException ex) {
                throw new PropagationDatabaseException(ex);

            } catch (InvalidRangeException ex) {
                throw new PropagationDatabaseException(ex);
            }

            // Fetch the compressed byte data array
            String bytevarName;
            switch (this.modelVariable) {
                case HA:
                    bytevarName = "ha";
                    break;
                case UA:
                    bytevarName = "ua";
                    break;
                case VA:
                    bytevarName = "va";
                    break;
                default:
                    bytevarName = "ha";
            }

            this.bytevar = findNcVariable(bytevarName);

            if (this.bytevar == null || bytevar.getDataType() != DataType.BYTE) {
                throw new PropagationDatabaseException(String.format(
                        "Byte variable %s not found in compressed propagation file %s", bytevarName, ncfile.getLocation()));
            }

            bytevar.getDimension(0).setUnlimited(false);
        }  // else can't build other references.
    }

    public CompressedPropFileReader(final File infile, final PropagationDatabase.ModelVariable modelVar)
        throws PropagationDatabaseException {
        this(infile, modelVar, null);
    }



    /**
     * Return a timeseries at (ii, jj), or null if there is no data at (ii, jj).
     *
     * @param ii X index
     * @param jj Y index
     * @return a timeseries at (ii, jj)
     */
    public float[] getTimeseries(final int ii, final int jj) throws IOException {
        float[] srcResult = getZeroRemovedTimeseries(ii, jj);
        if(srcResult == null){
            return null;
        }       
        float[] result = new float[this.getTimeSize()];
        if(dynamic){
            System.arraycopy(srcResult,0,result,0,srcResult.length); 
        }else{
            System.arraycopy(srcResult,0,result,getTimeseriesOffsetAt(ii,jj), srcResult.length);
        }
        return result;
    }

    public final byte[] getCompressedTimeseries(final int ii, final int jj) throws IOException {
        if (this.srcStart != null && this.srcStart[jj][ii] >= 0) {
            final int[] srcOrigin = new int[] {srcStart[jj][ii]};
            final int[] copyShape = new int[] {srcEnd[jj][ii] - srcOrigin[0] + 1};
            try {
                return (byte[])bytevar.read(srcOrigin, copyShape).copyTo1DJavaArray();
            } catch (InvalidRangeException ex) {
                throw new ArrayIndexOutOfBoundsException(ex.getMessage());
            }
        }
        return null;
    }

    public final float[] getZeroRemovedTimeseries(final int ii, final int jj) throws IOException {
        final byte[] srcBytes = getCompressedTimeseries(ii, jj);
        if (srcBytes == null) {
            return null;
        }

        try {
            if (dynamic) {
                return AltCompression.decode(srcBytes);
            }else {
                return NioSDecode.decode(srcBytes, quant.floatValue());
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // treat undecodable data as missing
            return null;
        }
    }

    public final int getTimeseriesOffsetAt(final int ii, final int jj) {
        return this.srcStartTime[jj][ii];
    }

    /**
     * Get an Array of travel times from a SUBSET of the travel_time file.
     * @return An Array of travel times (shorts), subsetted to correspond to this.subset
     */
    @Override
    public Array getTravelTimeArray() {
        try {
            final Variable ttvar = findNcVariable("travel_time");
            return ttvar.read(origin, shape);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Get the deformation Array, sampled at every 4th point in each dimension.
     * @return The deformation Array, or null if it can't be read
     */
    @Override
    public Array getDeformation() {
        try {
            final Variable defvar = findNcVariable("deformation");
            int[] defshape = defvar.getShape();
            List ranges = new ArrayList();
            for (int i=0; i<defshape.length; i++) {
                ranges.add(new Range(0, defshape[i]-1, 4));
            }
            return defvar.read(ranges);
        } catch (Exception ignore) {
            // Fall through and return null;
        }
        return null;
    }

    /**
     * Get an Array of max values subsetted to correspond to this.subset
     * @return An Array of max values, subsetted to correspond to this.subset, or null if the
     *         max values would otherwise be missing.
     */
    @Override
    public Array getMaxValueArray() {
        String maxVariableName;
        switch (modelVariable) {
            case UA:
                maxVariableName = "max_ua";
                break;
            case VA:
                maxVariableName = "max_va";
                break;
            default:
                maxVariableName = "max_height";
                break;
        }

        try {
            final Variable ttvar = findNcVariable(maxVariableName);
            return ttvar.read(origin, shape);
        } catch (Exception ex) {
            // skip max_val
        }

        return null;
    }
}
