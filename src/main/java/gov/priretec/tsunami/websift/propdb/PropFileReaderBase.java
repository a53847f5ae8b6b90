package gov.priretec.tsunami.websift.propdb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import gov.priretec.tsunami.websift.propdb.PropagationDatabase.ModelVariable;
import ucar.ma2.Array;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Base class for propagation netcdf file readers with provisions for
 * specifying an output subset range.
 * 
 * The specified netcdf file should provide the following variables:
 * one of ha/max_height, ua/max_ua or va/max_va
 * lon (1-D array)
 * lat (1-D array)
 * time (1-D array) [optional]
 */
public class PropFileReaderBase { 
    
    protected final NetcdfFile ncfile;
    protected final int[] origin = new int[2]; // extent origin (y,x)
    protected final int[] shape = new int[2]; // extent size (y,x)
    private int timeLength;
    private double[] sourceLons;
    private double[] sourceLats;
    protected ModelVariable modelVariable;

     
    /**
     * Constructs a new reader for the given source file.
     * @param ncfile the data source
     * @param subset the extent of the region to read
     *  (in source coordinates). If null, reads entire
     *  source file.
     * @throws PropagationDatabaseException 
     */
    public PropFileReaderBase(NetcdfFile ncfile, Range2D subset) throws PropagationDatabaseException { 
	this.ncfile = ncfile;
        this.modelVariable = findModelVariable(ncfile);
        configureDimensions(subset);
    }

    public PropFileReaderBase(NetcdfFile ncfile) throws PropagationDatabaseException {
        this(ncfile, null);
    }

    /**
     * Provides a constructor using a File as the source data and
     * having a specific model variable to read.
     */
    public PropFileReaderBase(File infile, ModelVariable modelVariable, Range2D subset) throws PropagationDatabaseException {
        try {
            if (modelVariable != null) {
                // Construct the filename for this variable type and open it
                this.ncfile = NetcdfFile.open(getCorrectFileName(infile.getPath(), modelVariable));
                this.modelVariable = modelVariable;
            } else {
                // Open and examine source to determine if/what model variable it contains
                this.ncfile = NetcdfFile.open(infile.getPath());
                this.modelVariable = findModelVariable(this.ncfile);
            }

            configureDimensions(subset);
        } catch (IOException ex) {
            throw new PropagationDatabaseException(ex);
        } catch (PropagationDatabaseException ex) {
            close();
            throw ex;
        }
    }

    /**
     * Provides a constructor using a File as the source data and
     * having a specific model variable to read.
     *
     * This sets up the reader to read/copy the entire source file.
     */
    public PropFileReaderBase(File infile, ModelVariable modelVariable) throws PropagationDatabaseException {
        this(infile, modelVariable, null);
    }

    /**
     * Reads/configures the input file context without having to open
     * a variable for reading.
     */
    public PropFileReaderBase(File infile) throws PropagationDatabaseException {
        this(infile, null, null);
    }

    private void configureDimensions(Range2D subset) throws PropagationDatabaseException {    
        try {
            Dimension timedim = findNcDimension("time");
            this.timeLength = timedim.getLength();
        } catch (PropagationDatabaseException ex) {
            this.timeLength = 0;
        }

        Variable latvarsrc = findNcVariable("lat");
        Variable lonvarsrc = findNcVariable("lon");
        try {
            this.sourceLons = (double[]) lonvarsrc.read().copyTo1DJavaArray();
            this.sourceLats = (double[]) latvarsrc.read().copyTo1DJavaArray();
        } catch (IOException ex) {
            throw new PropagationDatabaseException(ex);
        }

        if (subset == null) {
            // Set extents to cover the entire export area of the grid
            this.origin[0] = 0;
            this.origin[1] = 0;
            this.shape[0] = (int) latvarsrc.getSize();
            this.shape[1] = (int) lonvarsrc.getSize();
        } else {
            // We don't know in advance if the user is passing in coordinates in
            // +/- longitude format so we have to infer this based on the
            // requested coordinates and the min/max range of the data.
            double sx;
            if (sourceLons[0] < 0 && subset.x > 180) {
                // -lon data but positive selection coords
                sx = subset.x - 360;
            } else if (sourceLons[sourceLons.length-1] > 180 && subset.x < 0) {
                // +lon data but negative selection coords
                sx = subset.x + 360;
            } else {
                sx = subset.x;
            }
            
            double[] rangeCoords = new double[]{sx, sx + subset.w};
            int[] xidx = findCoordinateIndices(this.sourceLons, rangeCoords);
            if (xidx[0] == 0 && xidx[1] == 0 || xidx[0] == this.sourceLons.length - 1 && xidx[1] == this.sourceLons.length - 1) {
                // Fatal.  At least one coordinate is outside of the grid x-dimension.
                throw new PropagationDatabaseException("Requested longitude extent is outside of propagation grid " + ncfile.getLocation());
            }
            rangeCoords[0] = subset.y;
            rangeCoords[1] = subset.y + subset.h;
            int[] yidx = findCoordinateIndices(this.sourceLats, rangeCoords);
            if (yidx[0] == 0 && yidx[1] == 0 || yidx[0] == this.sourceLats.length - 1 && yidx[1] == this.sourceLats.length - 1) {
                // Fatal.  At least one coordinate is outside of the grid y-dimension.
                throw new PropagationDatabaseException("Requested latitude extent is outside of propagation grid " + ncfile.getLocation());
            }

            this.origin[0] = yidx[0];
            this.origin[1] = xidx[0];
            this.shape[0] = yidx[1] - yidx[0] + 1;
            this.shape[1] = xidx[1] - xidx[0] + 1;

            // Update the sourceLons and sourceLats to match the selected coord subset
            double[] tmp = new double[this.shape[0]];
            System.arraycopy(this.sourceLats, this.origin[0], tmp, 0, this.shape[0]);
            this.sourceLats = tmp;
            tmp = new double[this.shape[1]];
            System.arraycopy(this.sourceLons, this.origin[1], tmp, 0, this.shape[1]);
            this.sourceLons = tmp;
        }
    }

    /**
     * Inspect the input file and determine which model variable
     * (HA, UA or VA) it contains.
     */
    private static ModelVariable findModelVariable(NetcdfFile ncf) throws PropagationDatabaseException {
        try {
            // There shouldn't be duplicate variables but if there are, 
            // it's easy to pick the first one
            for (Variable v : ncf.getVariables()) {
                if (v.getName().equalsIgnoreCase("ha") || v.getName().equalsIgnoreCase("max_height")) {
                    return ModelVariable.HA;
                } else if (v.getName().equalsIgnoreCase("ua") || v.getName().equalsIgnoreCase("max_ua")) {
                    return ModelVariable.UA;
                } else if (v.getName().equalsIgnoreCase("va") || v.getName().equalsIgnoreCase("max_va")) {
                    return ModelVariable.VA;
                }
            }
        } catch (Exception ex) {
            throw new PropagationDatabaseException("Expected to find one of HA, UA, or VA variable in input file " + ncf.getLocation());
        }

        throw new PropagationDatabaseException("Expected to find one of HA, UA, or VA variable in input file " + ncf.getLocation());
    }

    /**
     * Returns the longitude coordinates for this propagation file.
     */
    public double[] getLongitudeCoordinates() { 
        return this.sourceLons;
    }

    /**
     * Returns the latitude coordinates for this propagation file.
     */
    public double[] getLatitudeCoordinates() { 
        return this.sourceLats;
    }

    /**
     * Returns the time values for this propagation file or null
     * if no time variable exists.
     */
    public double[] getTimeCoordinates() {
        try {
            return (double[]) findNcVariable("time").read().copyTo1DJavaArray();
        } catch (Exception ex) {
            return null; // assume this file doesn't contain time
        }
    }
    
    /**
     * Returns the X (longitude) coordinate count.
     */
    public int getLongitudeSize() { 
	return this.sourceLons.length;
    }

    /**
     * Returns the Y (latitude) coordinate count.
     */
    public int getLatitudeSize() { 
	return this.sourceLats.length;
    }

    /**
     * Returns the T (time) coordinate count.
     * @return 0 if file does not contain time variable, otherwise a positive number
     */
    public int getTimeSize() { 
	return this.timeLength;
    }

    /**
     * Returns whether this file contains time series data.
     * @return true if contains time, false otherwise
     */
    public boolean containsTimeseries() { 
	return getTimeSize() > 0;
    }

    /**
     * Finds the specified variable in our netcdf reader.
     * Tries the name as given, then the all-lowercase variant,
     * then all-uppercase if not found.
     * @param varName the name of the desired variable
     * @return the Variable
     * @throws PropagationDatabaseException if the variable is not found
     */
    protected Variable findNcVariable(String varName) throws PropagationDatabaseException { 
        Variable rv = ncfile.findVariable(varName);
        if (rv != null) {
            // Clear the "unlimited"/"record" flag on the first dimension so that
            // reading the variable returns plain values rather than a Structure.
            rv.getDimension(0).setUnlimited(false);
            return rv; 
        }
        
        rv = ncfile.findVariable(varName.toLowerCase());
	if (rv != null) { 
            rv.getDimension(0).setUnlimited(false);
            return rv;
        }

	rv = ncfile.findVariable(varName.toUpperCase());
	if (rv != null) { 
            rv.getDimension(0).setUnlimited(false);
            return rv;
        }

        throw new PropagationDatabaseException("Required variable " + varName + " not found in source file");
    }

    /**
     * Finds the specified dimension in our netcdf reader.
     */
    protected Dimension findNcDimension(String dimName) throws PropagationDatabaseException {
        Dimension rv;

        rv = ncfile.findDimension(dimName);
        if (rv != null) {
            return rv;
        }

        rv = ncfile.findDimension(dimName.toLowerCase());
        if (rv != null) {
            return rv;
        }

        rv = ncfile.findDimension(dimName.toUpperCase());
        if (rv != null) {
            return rv;
        }

        throw new PropagationDatabaseException("Required dimension " + dimName + " not found in source file");
    }

    /**
     * Returns an array of source coordinate indices that contain coordinates
     * nearest to the specified coordinates.
     * @return one source index per requested coordinate
     */
    protected static int[] findCoordinateIndices(double[] sourceCoords, double[] findCoords) {
        int[] indices = new int[findCoords.length];

        for (int i = 0; i < findCoords.length; i++) {
            // search the coordinate set for the nearest coordinate
            double delta = Double.MAX_VALUE;
            for (int ci = 0; ci < sourceCoords.length; ci++) {
                double d = Math.abs(sourceCoords[ci] - findCoords[i]);
                if (d < delta) {
                    indices[i] = ci;
                    delta = d;
                }
            }
        }

        return indices;
    }

    /**
     * Returns the rectangular geographic range of this propagation file.
     */
    public Range2D getLatitudeLongitudeRange() {
        double x = sourceLons[0];
        double y = sourceLats[0];
        
        return new Range2D(
                x, y,
                sourceLons[sourceLons.length-1] - x,
                sourceLats[sourceLats.length-1] - y
        );
    }

    /**
     * Returns the model variable associated with this reader.
     */
    public ModelVariable getModelVariable() {
        return this.modelVariable;
    }

    /**
     * Returns the travel times over the subset, or null if the file has none.
     */
    public Array getTravelTimeArray() {
        return readSubset("travel_time");
    }

    /**
     * Returns the maximum values of the model variable over the subset, or null if the file has none.
     */
    public Array getMaxValueArray() {
        return readSubset(modelVariable == ModelVariable.UA ? "max_ua"
                : modelVariable == ModelVariable.VA ? "max_va" : "max_height");
    }

    /**
     * Returns the deformation sampled at every 4th point in each dimension, or null if the file has none.
     */
    public Array getDeformation() {
        try {
            Variable defvar = findNcVariable("deformation");
            List<Range> ranges = new ArrayList<Range>();
            for (int len : defvar.getShape()) {
                ranges.add(new Range(0, len - 1, 4));
            }
            return defvar.read(ranges);
        } catch (Exception ex) {
            return null;
        }
    }

    private Array readSubset(String varName) {
        try {
            return findNcVariable(varName).read(origin, shape);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the filename path for the specified model variable.  The variable prefix 
     * of the filename is changed to the specified variable.  This only works if the 
     * received filename has a variable prefix that matches one of: u,v or h, followed
     * by an optional 'a', followed by the .nc suffix.
     */
    private String getCorrectFileName(String fn, ModelVariable var) {
        String s;
        switch (var) {
            case UA:
                s = "u";
                break;
            case VA:
                s = "v";
                break;
            default:
                s = "h";
                break;
        }
        return fn.replaceFirst("[huv](a?\\.nc)", s + "$1");
    }

    List<Attribute> getGlobalAttributes() {
        return this.ncfile.getGlobalAttributes();
    }
    
    /**
     * Closes the reader's ncfile (and any random access channel that might be associated with it)
     */
    public void close() {
        try {
            ncfile.close();
        } catch (IOException e) {
        }
    }
}
