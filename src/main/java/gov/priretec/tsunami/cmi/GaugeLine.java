/*
 * Holds one gauge time series as two parallel arrays, times in hours and heights in cm, and
 * exposes them through SGTLine so an SGT plot can draw the line. setData keeps the caller's arrays
 * and derives the x-range from the first and last time and the y-range from the smallest and
 * largest height. It then fires a property change so listeners know the data moved. Every
 * constructor first passes through setEmptyData, which leaves a one-point zero series with fixed
 * ranges. getMin, getMax and the range getters read only the ranges set by these two methods.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.sgt.dm.AbstractData;
import gov.priretec.pmel.sgt.dm.SGTData;
import gov.priretec.pmel.sgt.dm.SGTLine;
import gov.priretec.pmel.sgt.dm.SGTMetaData;
import gov.priretec.pmel.util.GeoDate;
import gov.priretec.pmel.util.GeoDateArray;
import gov.priretec.pmel.util.SoTRange;

import java.io.File;
import java.util.Arrays;

/**
 * Gauge data stored as an SGTLine
 */
public class GaugeLine extends AbstractData implements SGTLine {

	private final SGTMetaData xMeta_ = new SGTMetaData("Time since event", "hours");
	private final SGTMetaData yMeta_ = new SGTMetaData("Gauge amplitude", "cm");
	private SoTRange.Double xRange_;
	private SoTRange.Double yRange_;

	/**
	 * Parallel to heights; setData does not check that both arrays have the same length.
	 */
	double[] times;
	double[] heights;
	private final String title_;
	private final String id_;
	private File dataFile;

	/**
	 * Basic constructor to set id and title
	 */
	public GaugeLine() {
		this("gauge", "Timeseries");
	}

	/**
	 * Create a new gauge data item
	 * 
	 * @param id    - unique id to associate with the data
	 * @param title - title of the line
	 */
	public GaugeLine(String id, String title) {
		super();
		title_ = title;
		id_ = id;
		xTime_ = false;
		yTime_ = false;
		dynamic_ = false;
		// Gives the getters and getEndTime an element to read before any setData call.
		setEmptyData();
	}

	/**
	 * Copy data from another GaugeLine
	 * 
	 * @param inLine GaugeLine
	 */
	public GaugeLine(GaugeLine inLine) {
		this("gauge", "Timeseries");
		if (inLine != null) {
			// Copies both arrays, so later writes to the source line's arrays do not reach this
			// one; the File reference is shared.
			setData(Arrays.copyOf(inLine.getXArray(), inLine.getXArray().length),
					Arrays.copyOf(inLine.getYArray(), inLine.getYArray().length));
			this.setFile(inLine.getFile());
		}
	}

	/**
	 * Reset the object's data to a single zero point
	 */
	public final void setEmptyData() {
		// Fixed non-empty ranges, x 0 to 1 and y -1 to 1, keep the axes from collapsing to zero
		// width around the single zero point.
		xRange_ = new SoTRange.Double(0, 1);
		yRange_ = new SoTRange.Double(-1, 1);
		times = new double[] { 0 };
		heights = new double[] { 0 };
		// Passes 1 because the reset leaves exactly one point.
		fireChange(1);
	}

	public boolean hasData() {
		// Still true after setEmptyData, since the reset leaves one point.
		return (heights.length > 0);
	}

	/**
	 * Set the arrays for the line data and update the ranges attributes, which are
	 * needed for plotting
	 * 
	 * @param heights array of height values to be plotted
	 * @param times   array of time values
	 */
	public void setData(double[] times, double[] heights) {
		// A null for either array, or an empty times array, discards the current data and reverts
		// to the one-point zero state.
		if (times == null || heights == null || times.length == 0) {
			setEmptyData();
			return;
		}
		// Kept by reference, not copied, so later writes by the caller change the plotted data.
		this.times = times;
		this.heights = heights;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		// NaN heights fail both comparisons and are skipped; example: heights {3, -2, 5} give min
		// -2 and max 5.
		for (int i = 0; i < heights.length; i++) {
			if (heights[i] < min)
				min = heights[i];
			if (heights[i] > max)
				max = heights[i];
		}
		// Uses only the first and last times, so the range matches the data span only when times
		// are in order.
		xRange_ = new SoTRange.Double(times[0], times[times.length - 1]);
		yRange_ = new SoTRange.Double(min, max);
		SiftShare.log.fine("Tide gauge time range: " + getXRange() + ". height range: " + getYRange());
		// Passes the point count as the event's new value.
		fireChange(times.length);
	}

	public double getMax() {
		// Largest height from the last setData, or 1 after an empty reset.
		return yRange_.end;
	}

	public double getMin() {
		return yRange_.start;
	}

	/**
	 * Fire a value-change property change event
	 * 
	 * @param newValue (non-logic)
	 */
	private void fireChange(int newValue) {
		String property;
		// The event name listeners receive depends on isDynamic; the constructor sets dynamic_ to
		// false.
		if (isDynamic()) {
			property = "dynamicDataModified";
		} else {
			property = "dataModified";
		}
		changes_.firePropertyChange(property, new Integer(0), new Integer(newValue));
	}

	/**
	 * Retain the file containing the data.
	 * 
	 * @param f
	 */
	public void setFile(File f) {
		dataFile = f;
	}

	/**
	 * Return the source file.
	 * 
	 * @return File or null
	 */
	public File getFile() {
		return dataFile;
	}

	public double getEndTime() {
		// Last element of times, which is 0 in the empty state.
		return times[times.length - 1];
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
		// Returns a copy rather than the stored field, so callers cannot change the kept range.
		return xRange_.copy();
	}

	@Override
	public SoTRange getYRange() {
		return yRange_.copy();
	}
}
