/*
 * Base for two-dimensional longitude/latitude grids that SGT can draw. Subclasses fill lons, lats,
 * the flat value array grid and the counts nLon and nLat, and this class adds coordinate handling
 * and lookups on top. Values are read with latitude varying fastest, so node (i, j) sits at
 * nLat*i+j. The coordinate fix-ups flipLat, normalizeLons, forceLons0360 and
 * forceLonsMinus180to180 rewrite lons or lats in place, and of these only the two force methods
 * rebuild xRange_. Spacing is measured once and cached in lonRes and latRes for later regularity
 * and resolution calls, and point lookup returns the nearest node without interpolating.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.dm.AbstractData;
import gov.priretec.pmel.sgt.dm.SGTGrid;
import gov.priretec.pmel.sgt.dm.SGTMetaData;
import gov.priretec.pmel.util.GeoDate;
import gov.priretec.pmel.util.GeoDateArray;
import gov.priretec.pmel.util.Range2D;
import gov.priretec.pmel.util.SoTRange;
import gov.priretec.pmel.util.SoTValue;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.logging.Level;

/**
 *
 * <p>Title: Gridded data</p>
 *
 * <p>Description: This abstract class for 2-dimensional gridded data is modeled
 * after SGTGrid, with only the grid-file/model results in mind. This means that
 * no time-dependent data, no x- or y-edges, no associated data, etc.
 * Geographic constraints are also built-in.</p>
 */

public abstract class GeoGrid2D extends AbstractData implements SGTGrid {

	protected double[] lons = null;
	protected double[] lats = null;
	/**
	 * Single NaN until a subclass loads values; with both counts at 0 its length of 1 fails the
	 * size check in getValueAt.
	 */
	protected double[] grid = {Double.NaN};
	protected int nLon = 0;
	protected int nLat = 0;
	protected String fileName = null;
	protected boolean xTime_ = false;
	protected boolean yTime_ = false;
	protected Range2D zRange_ = null;
	/**
	 * Filled on the first getLonResolution or getLatResolution call and never cleared here, so
	 * they keep describing the coordinates as they were at that call.
	 */
	protected Range2D lonRes = null;
	protected Range2D latRes = null;
	/**
	 * Relative tolerance for isLonRegular and isLatRegular: the spread of spacings must stay under
	 * this fraction of the mean spacing.
	 */
	protected double cutoffRes = 0.01;
	protected SGTMetaData xMetaData_ = new SGTMetaData("Longitude", "degrees");
	protected SGTMetaData yMetaData_ = new SGTMetaData("Latitude", "degrees");
	protected SGTMetaData zMetaData_ = null;
	/**
	 * Set once flipLat reverses lats; nothing here resets it.
	 */
	protected boolean flipLat = false;
	private static DecimalFormat dfxx = new DecimalFormat("0.00");

	public void clearData() {
		// Keeps the array size, so the grid still passes the size check in getValueAt and lookups
		// return NaN.
		Arrays.fill(grid, Double.NaN);
	}

	/**
	 * Detect a latitude array stored top-down and reverse it so that it ascends,
	 * also making sure the y-range runs from low to high.
	 */
	public void flipLat() {
		// Compares only the first two entries, so at least two latitudes are needed and the order
		// is taken to be monotonic.
		if (lats[1] < lats[0]) {
			SiftShare.log.warning("MOST Grid latitude in image format (top-down), flipping");
			flipLat = true;
			// Reverses by swapping from both ends inward; example: {40, 39, 38} becomes {38, 39,
			// 40}.
			for (int left = 0, right = lats.length-1; left < right; left++, right--) {
				double temp = lats[left];
				lats[left] = lats[right];
				lats[right] = temp;
			}
		}
		if (yRange_ == null) {
			return;
		}
		// yRange_ is checked on its own, whether or not the array was reversed.
		if (yRange_.getStart().getDouble() > yRange_.getEnd().getDouble()) {
			yRange_.flipStartAndEnd();
		}
	}

	public void forceLons0360() {
		// Only the first longitude is tested; example: {-170, -165, -160} becomes {190, 195, 200},
		// while a grid already in 0..360 is left alone.
		if (lons[0] < 0) {
			for (int i = 0; i < lons.length; i++) {
				lons[i] = lons[i] + 360;
			}		
		}
		// Rebuilt even when nothing was shifted.
		xRange_ = getRange(lons);
	}

	public void forceLonsMinus180to180() {
		// Tests only the last longitude through nLon, so nLon must already equal lons.length.
		if (lons[nLon - 1] > 180) {
			for (int i = 0; i < lons.length; i++) {
				lons[i] = lons[i] - 360;
			}		
		}
		xRange_ = getRange(lons);
	}

	/**
	 * A grid could be in the coordinate system 0<=lon<=360 or -180<=lon<=180. This
	 * matters when calculating grid indexes and displaying these grids in an image,
	 * for instance. Normalize to have no discontinuities in the lon coords.
	 */
	public void normalizeLons() {
		int jumps = 0;
		int jumpIndx = 0;
		// Counts places where a longitude is smaller than the one before; a single such drop marks
		// a seam where the coordinates wrap.
		for (int i = 1; i < nLon; i++) {
			if ((lons[i] < lons[i-1])) {
				jumps = jumps +1;
				jumpIndx = i;
			}
		}
		if (jumps == 1) { // only one jump in the lons
			// Example: {178, 179, 180, -179, -178} drops once at index 3 and ends negative, so
			// indices 3 and 4 become 181 and 182.
			if (lons[nLon - 1] < 0) { // last lon negative: shift the part after the seam up by 360
				SiftShare.log.log(Level.INFO, "Detected dateline seam, changing to 0<lon<360, file: " + fileName);
				for (int i = jumpIndx; i < nLon; i++) {
					lons[i] = lons[i] + 360;
				}
			} else {
				// Example: {358, 359, 0, 1} drops once at index 2 and ends non-negative, so
				// indices 0 and 1 become -2 and -1. Zero or several drops leave lons as they are,
				// and neither branch updates xRange_ or the lonRes cache.
				SiftShare.log.log(Level.INFO, "Detected Greenwich seam, changing to -180<lon<180, file: " + fileName);
				for (int i = 0; i < jumpIndx; i++) {
					lons[i] = lons[i] - 360;
				}
			}
		}
	}

	/**
	 * For purposes of plotting axes, determine appropriate min,max, and delta for axis
	 *
	 * @param coords double[]
	 * @return new SoTRange.Double(coords[0], coords[coords.length - 1], xdelta);
	 */
	public static SoTRange getRange(double[] coords) {
		// Candidate tick spacings, tried from finest to coarsest.
		double[] spacings = {.001, .002, .005, .01, .02, .05, 0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 50};
		double xdelta = Double.NaN;
		for (double d : spacings) {
			double numticks = Math.abs(coords[coords.length - 1] - coords[0]) / d;
			// Takes the first spacing giving more than 4 and at most 9 intervals; example: span 0
			// to 3 skips 0.2 (15 intervals) and picks 0.5 (6). For a span of 0.004 or less, or
			// above 450, nothing qualifies and the delta stays NaN.
			if ((4 < numticks) && (numticks <= 9)) {
				xdelta = d;
				break;
			}
		}
		return new SoTRange.Double(coords[0], coords[coords.length - 1], xdelta);
	}

	/**
	 * Find the closest index in the list of coords corresponding to the given value, val.
	 *
	 * @param coords double[]
	 * @param val    double
	 * @return int
	 */
	public static int getClosestIndex(double[] coords, double val) {
		// Linear scan, so coords need not be sorted; the strict comparison keeps the first index
		// on ties, and an empty array or NaN val yields 0.
		int idx = 0;
		double didx = Double.MAX_VALUE;
		for (int i = 0; i < coords.length; i++) {
			double d = Math.abs(coords[i] - val);
			if (d < didx) {
				idx = i;
				didx = d;
			}
		}
		return idx;
	}

	/**
	 * Compare lon and lat resolutions to cutoffRes.
	 */
	public boolean isRegular() {
		return isLonRegular() && isLatRegular();
	}

	public boolean isLonRegular() {
		getLonResolution();
		// delta is max spacing minus min spacing; example: spacings 1.0 and 1.005 give 0.005,
		// below 0.01 × 1.0025, so the axis counts as regular.
		return lonRes.delta < (cutoffRes * (lonRes.end + lonRes.start) / 2.);
	}

	public Range2D getLonResolution() {
		if (lonRes == null) {
			// Computed on first use only.
			lonRes = getResolution(lons);
		}
		return lonRes;
	}

	public boolean isLatRegular() {
		getLatResolution();
		return latRes.delta < (cutoffRes * (latRes.end + latRes.start) / 2.);
	}

	public Range2D getLatResolution() {
		if (latRes == null) {
			latRes = getResolution(lats);
		}
		return latRes;
	}

	public double getMeanResolution() {
		getLatResolution();
		getLonResolution();
		// Mean of the min and max spacings of both axes, in degrees.
		return (latRes.start + latRes.end + lonRes.start + lonRes.end) / 4;
	}
	/**
	 * Find the smallest and largest spacing between neighboring coords; the
	 * difference between the two is returned as the delta of the range.
	 *
	 * @param coords double[]
	 * @return Range2D or null
	 */
	public static Range2D getResolution(double[] coords) {
		if (coords == null) {
			return null;
		}
		double dx, dxmin, dxmax;
		dxmin = Double.MAX_VALUE;
		// Double.MIN_VALUE is the smallest positive double; with fewer than two coords the loop
		// never runs and the range stays at MAX_VALUE to MIN_VALUE.
		dxmax = Double.MIN_VALUE;
		for (int i = 1; i < coords.length; i++) {
			dx = Math.abs(coords[i] - coords[i - 1]);
			dxmin = (dx < dxmin)? dx: dxmin;
			dxmax = (dx > dxmax)? dx: dxmax;
		}
		// The delta slot carries max minus min spacing, the figure the regularity tests compare.
		return new Range2D(dxmin, dxmax, dxmax-dxmin);
	}
	public static String getResLabel(double res) {
		String reslabel = "";
		reslabel = dfxx.format(res) + " deg";
		// Rescales by 60 while the value is below 1; example: 0.25 gives "15.00 arcmin", 0.0025
		// gives 0.15 arcmin and so "9.00 arcsec".
		if (res < 1) {
			res = res * 60;
			reslabel = dfxx.format(res) + " arcmin";
		}
		if (res < 1) {
			res = res * 60;
			reslabel = dfxx.format(res) + " arcsec";
		}
		return reslabel;
	}

	/**
	 * Approximate, report min and max resolution.
	 *
	 * @return Range2D
	 */
	public Range2D getLatResolutionMeters() {
		double d;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int j = 0; j < lats.length - 1; j++) {
			// Approximates 111320 meters per degree of latitude; with fewer than two latitudes the
			// result stays +infinity to -infinity.
			d = Math.abs(lats[j+1] - lats[j]) * 111320d;
			if (d < min) min = d;
			if (d > max) max = d;
		}
		return new Range2D(min, max);
	}
	/**
	 * Approximate, report min and max resolution.
	 *
	 * @return Range2D
	 */
	public Range2D getLonResolutionMeters() {
		double d;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int j = 0; j < lats.length; j++) {
			for (int i = 0; i < lons.length - 1; i++) {
				// East-west spacing shrinks with cos(latitude); every longitude gap is scaled at
				// every latitude row, so min and max cover the whole grid.
				d = Math.abs(lons[i+1] - lons[i]) * Math.cos(Math.PI / 180 * lats[j]) * 111320d;
				if (d < min) min = d;
				if (d > max) max = d;
			}
		}
		return new Range2D(min, max);
	}

	/**
	 * Return coordinates of a box that is made up of the min and max lats and lons
	 * of the grid.
	 *
	 * @return Point2D.Double[]
	 */
	public Point2D.Double[] getGridBox() {
		Point2D.Double[] Pt = new Point2D.Double[4];
		// Corners run from first lon and first lat around to first lon and last lat.
		Pt[0] = new Point2D.Double(lons[0], lats[0]);
		Pt[1] = new Point2D.Double(lons[lons.length-1], lats[0]);
		Pt[2] = new Point2D.Double(lons[lons.length-1], lats[lats.length-1]);
		Pt[3] = new Point2D.Double(lons[0], lats[lats.length-1]);
		return Pt;
	}

	/**
	 * Indicate whether a point is within the boundaries of the grid.
	 *
	 * @param x double longitude
	 * @param y double latitude
	 * @return true if within the limits of the grid
	 */
	public boolean contains(double x, double y) {
		// Bounds are inclusive and assume both arrays ascend.
		return (lons[0] <= x) && (lons[lons.length - 1] >= x)
				&& (lats[0] <= y) && (lats[lats.length - 1] >= y);
	}

	/**
	 * Indicate whether one grid box contains another by simply comparing extremes.
	 *
	 * @param innerGrid GeoGrid2D
	 * @return boolean
	 */
	public boolean contains(GeoGrid2D innerGrid) {
		// Strict comparisons: a grid sharing an edge with this one does not count as contained.
		// Extremes come from the end values, so either array order works.
		return (getMinLat() < innerGrid.getMinLat()) && (getMaxLat() > innerGrid.getMaxLat())
				&& (getMinLon() < innerGrid.getMinLon()) && (getMaxLon() > innerGrid.getMaxLon());
	}

	public double getMinLat() {
		return Math.min(lats[0], lats[lats.length-1]);
	}

	public double getMaxLat() {
		return Math.max(lats[0], lats[lats.length-1]);
	}

	public double getMinLon() {
		return Math.min(lons[0], lons[lons.length - 1]);
	}

	public double getMaxLon() {
		return Math.max(lons[0], lons[lons.length - 1]);
	}

	public String getId() {
		// Side effect: overwrites id_ with fileName on every call.
		this.id_ = this.fileName;
		return this.fileName;
	}

	public double[]  getXArray() {
		return this.lons;
	}

	public int getXSize() {
		return this.nLon;
	}

	public double[]  getYArray() {
		return this.lats;
	}

	public int getYSize() {
		return this.nLat;
	}

	public double[]  getZArray() {
		return this.grid;
	}

	public Range2D getZRange() {
		return this.zRange_;
	}

	public GeoDate[] getTimeArray() {
		return null;
	}

	public GeoDateArray getGeoDateArray() {
		return null;
	}

	public int getTSize() {
		return 0;
	}

	public SGTMetaData getZMetaData() {
		return zMetaData_;
	}

	public SGTGrid getAssociatedData() {
		return null;
	}

	public boolean hasAssociatedData() {
		return false;
	}

	public boolean hasXEdges() {
		return false;
	}

	/**
	 * Not implemented
	 *
	 * @return null
	 */
	public double[] getXEdges() {
		return null;
	}

	/**
	 * Not implemented
	 *
	 * @return null
	 */
	public SoTRange getXEdgesRange() {
		return null;
	}

	public boolean hasYEdges() {
		return false;
	}

	/**
	 * Not implemented
	 *
	 * @return null
	 */
	public double[] getYEdges() {
		return null;
	}

	/**
	 * Not implemented
	 *
	 * @return null
	 */
	public SoTRange getYEdgesRange() {
		return null;
	}

	public GeoDate[] getTimeEdges() {
		return null;
	}

	public GeoDateArray getGeoDateArrayEdges() {
		return null;
	}

	public double getValueAt(SoTValue x, SoTValue y) {
		return getValueAt(x.getDouble(), y.getDouble());
	}
	
	public double getValueAt(double lon, double lat) {
		if (lons == null) {
			return Double.NaN;
		}
		// The return value is discarded; the call has an effect only through a subclass override.
		getZArray();
		// An unloaded or wrongly sized grid gives NaN instead of reading a wrong index.
		if (grid.length != nLon*nLat) {
			return Double.NaN;
		}
		return getValueAtIndex(getClosestIndex(lons, lon), getClosestIndex(lats, lat));
	}

	private double getValueAtIndex(int i, int j) {
		// Example: nLat 3, i 2, j 1 reads grid[7].
		return grid[nLat*i+j];
	}

}
