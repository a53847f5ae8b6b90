package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.sgt.dm.AbstractData;
import gov.priretec.pmel.sgt.dm.SGTData;
import gov.priretec.pmel.sgt.dm.SGTLine;
import gov.priretec.pmel.sgt.dm.SGTMetaData;
import gov.priretec.pmel.util.GeoDate;
import gov.priretec.pmel.util.GeoDateArray;
import gov.priretec.pmel.util.Point2D;
import gov.priretec.pmel.util.SoTRange;

import java.io.File;
import java.io.IOException;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Timeseries line data read from a netCDF model output file.
 *
 */
public class MOSTLine extends AbstractData implements SGTLine {

    private final SGTMetaData xMeta_;   // meta-data for abscissa
    private final SGTMetaData yMeta_;   // meta-data for ordinate
    private SoTRange.Double xRange_;    // minima & maxima data for the coordinate plane
    private SoTRange.Double yRange_;
    double[] times;                      // time of measurements
    double[] heights;                   // measured tsunami heights

    private final String title_;    // may use for legend label, if one is displayed
    private final String id_;       // unique identifier
    
    private File ncFile;            // data file name, set outside of class
    private Point2D.Double tsLocation;  // timeseries location, set outside of class
    private int[] tsIndices = null;   // indices of desired timeseries data, zero-referenced
    private int timeOffset = 0;       // number of one-minute shifts applied to the times

    public MOSTLine() {
        this("ts", "Timeseries");
    }
    
    public MOSTLine(String id, String title) {
        xMeta_ = new SGTMetaData("Time since event", "hours");
        yMeta_ = new SGTMetaData("Wave amplitude", "cm");
        title_ = title;
        id_ = id;
        xTime_ = false;
        yTime_ = false;
        dynamic_ = false;
        setEmptyData();     // initialize so no null pointers for plotters
    }

    // what timeseries data is desired
    public void setTimeseriesLocation(Point2D.Double tspoint) {
        tsLocation = tspoint;
        tsIndices = null;   // force new read from file
    }
    
    // data file
    public void setDataFilename(File ncFile) {
        if (ncFile == null || !ncFile.equals(this.ncFile)) {
            this.ncFile = ncFile;
            tsIndices = null;   // force new read from file
        }
    }
    
    public static LonLatIdx findTimeseriesIndices(NetcdfFile nc, Point2D.Double tspt)
    throws IOException {
        LonLatIdx lli = new LonLatIdx();
        if (nc != null && tspt != null) {
            // find closest index for longitude & latitude, store result
            Variable v = nc.findVariable("LON");    // longitude as 1-D variable
            if (v == null) { v = nc.findVariable("lon"); }
            double[] lons = (double[]) v.read().copyTo1DJavaArray();
            v = nc.findVariable("LAT");             // latitude as 1-D variable
            if (v == null) { v = nc.findVariable("lat"); }
            double[] lats = (double[]) v.read().copyTo1DJavaArray();
            // find closest matches & save indices
            lli.idx[2] = getClosestIndex(lons, tspt.x);
            lli.idx[1] = getClosestIndex(lats, tspt.y);
            // save corresponding lon/lat values for display
            lli.lon = lons[lli.idx[2]];
            lli.lat = lats[lli.idx[1]];
            SiftShare.log.fine("getting timeseries location from file: " + 
                    nc.getLocation() + " lon: " + tspt.x + ", zero-referenced-i: " + lli.idx[1] +
                    "\n" + " lat: " + tspt.y + ", zero-referenced-j: " + lli.idx[2]);
        }
        return lli;
    }

    public static class LonLatIdx {
        
        //idx[1] is the zero-referenced latitude index,
        //idx[2] is the zero-referenced longitude index.
        
        public int[] idx = {0, 0, 0};   // indices (unused [0]) for closest lon & lat
        
        // geographic location of closest in-view model output value
        public double lon = 0.0, lat = 0.0;
        
        @Override
        public String toString() {
            return "Lon: " + lon + " idx: " + idx[2] + " Lat: " + lat + " jdx: " + idx[1];
        }
    }

    
    // Set Minima & maxima of the coordinate plane.  Used for initialization,
    // so zero is more reasonable than +/-Double.MAX_VALUE.
    public final void setEmptyData() {
        xRange_ = new SoTRange.Double(0, 1);
        yRange_ = new SoTRange.Double(-1, 1);
        times = new double[] {0};
        heights = new double[] {0}; 
        fireChange(1);
    }
 
    public boolean hasData() {
        return heights.length > 0;
    }
    
    // shift times one minute earlier
    public void shiftLeft() {
        for (int i = 0; i < times.length; i++) {
            times[i] -= 1.0 / 60;
        }
        timeOffset -= 1;
        fireChange(times.length);
    }
    
    // shift times one minute later
    public void shiftRight() {
        for (int i = 0; i < times.length; i++) {
            times[i] += 1.0 / 60;
        }
        timeOffset += 1;
        fireChange(times.length);
    }
    
    // undo all shifts
    public void shiftCenter() {
        for (int i = 0; i < times.length; i++) {
            times[i] -= timeOffset * (1.0 / 60);
        }
        timeOffset = 0;
        fireChange(times.length);
    }
    

    public void updateData() {
        // Read time and heights (amplitudes) at the timeseries location,
        // update x and y ranges and notify listeners.
        NetcdfFile nc = null;
        if (ncFile == null || tsLocation == null) {
            setEmptyData();
            return;
        }
        try {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            nc = NetcdfFile.open(ncFile.getPath());
            // check if closest indices have not been set
            if (tsIndices == null) {
                LonLatIdx lli = findTimeseriesIndices(nc, tsLocation);
                tsIndices = lli.idx;    // save results for next use
            }
            Variable v = nc.findVariable("TIME");    // time as 1-D variable
            if (v == null) { v = nc.findVariable("time"); }
            Array tarr = v.read();
            times = new double[(int) tarr.getSize()];
            timeOffset = 0;
            for (int i = 0; i < times.length; i++) {
                times[i] = tarr.getDouble(i);
            }
            Variable ha = nc.findVariable("HA");
            if (ha == null) { ha = nc.findVariable("ha"); }
            int[] ha_shape = ha.getShape();
            ha_shape[2] = 1;
            ha_shape[1] = 1;
            float[] htmp = (float[]) ha.read(tsIndices, ha_shape).copyTo1DJavaArray();
            if (times.length ==0 && htmp.length == 0) {
                heights = new double[] {};
                return;
            }
            // times in seconds after start of run converted to hours
            for (int i = 0; i < times.length; i++) {
                times[i] /= 3600;
            }
            xRange_ = new SoTRange.Double(times[0], times[times.length - 1]);
            // final data array, fixing NaNs
            heights = new double[htmp.length];
            for (int i = 0; i < heights.length; i++) {
                heights[i] = (htmp[i] < -1.0E30f) ? Double.NaN : htmp[i];
                // find extent of height values for positioning plot frame
                if (heights[i] < min) {
                    min = heights[i];
                }
                if (heights[i] > max) {
                    max = heights[i];
                }
            }
            yRange_ = new SoTRange.Double(min, max);
            fireChange(times.length);
        } catch (InvalidRangeException ex) {
            // thrown by read when a dimensional index is out of range
            SiftShare.log.warning(ex.getMessage());
            setEmptyData();
        } catch (IOException ex) {
            // thrown by NetcdfFile when file location not found
            SiftShare.log.warning("IO error reading timeseries: " + ex.getMessage());
            setEmptyData();
        } finally {
            try {
                if (nc != null) {
                    nc.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public int getIndexClosestInTime(double t) {
        return getClosestIndex(times, t);
    }

    /**
     * Find an index of the closest match in value to the input item in an array.
     * @param vec values to search
     * @param t value to match
     * @return (int) the index of the value closest to the input 
     */
    private static int getClosestIndex(double[] vec, double t) {
        double del = Double.MAX_VALUE;
        int idx = 0;
        for (int i = 0; i < vec.length; i++) {
            if (Math.abs(vec[i] - t) < del) {
                del = Math.abs(vec[i] - t);
                idx = i;
            }
        }
        return idx;
    }

    private void fireChange(int length) {
        String property;
        if (isDynamic()) {
            property = "dynamicDataModified";
        } else {
            property = "dataModified";
        }
        changes_.firePropertyChange(property,
                new Integer(0),
                new Integer(length));
    }
    
    @Override
    public double[] getXArray() {
        return times;
    }
    
    @Override
    public double[] getYArray() {
        return heights;
    }
    

    @Override
    public GeoDate[] getTimeArray() {
        return null;
    }

    @Override
    public GeoDateArray getGeoDateArray() {
        return null;
    }

    @Override
    public double[] getAssociatedData() {
        return null;
    }

    @Override
    public boolean hasAssociatedData() {
        return false;
    }


    @Override
    public String getTitle() {
        return title_;
    }

    @Override
    public SGLabel getKeyTitle() {
        return null;
    }

    @Override
    public String getId() {
        return id_;
    }

    @Override
    public SGTData copy() {
        return null;
    }

    @Override
    public boolean isXTime() {
        return false;
    }

    @Override
    public boolean isYTime() {
        return false;
    }

    @Override
    public SGTMetaData getXMetaData() {
        return xMeta_;
    }

    @Override
    public SGTMetaData getYMetaData() {
        return yMeta_;
    }

    @Override
    public SoTRange getXRange() {
        return xRange_.copy();
    }

    @Override
    public SoTRange getYRange() {
        return yRange_.copy();
    }
    
}
