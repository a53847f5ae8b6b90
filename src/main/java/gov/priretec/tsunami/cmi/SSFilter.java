package gov.priretec.tsunami.cmi;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Tool for correcting 2D bathymetry grids to comply with 
 * Courant-Friedrichs-Lewis (CFL) stability condition and
 * assure that they are "dry" enough to leave room for
 * overland flow.
 */
public class SSFilter {
	

	/**
	 * Sanity limit to number of filtering iterations before giving up.
	 */
	private static final int MAX_ITERATIONS = 10;
	
	/**
	 * Internal implementation of the filter algorithm.
	 * @param grid bathymetry grid
	 * @param ssLimit "reach-defined depth-integrated Courant number"
	 => CFL-limit / (Courant number)^2
	 * @param dryLimit Maximum elevation to consider wet.
	 * @return total number of points modified by the filter.
	 */
	public static int filterBathymetry(BathyGrid grid, double ssLimit, double dryLimit) {
		int pointsModified = 0;
		if (ssLimit <= 1 || ssLimit >= 3) {
			throw new IllegalArgumentException("1 < ssLimit < 3");
		}
		// uncommon, but user could specify positive value, so take negative...
		if (dryLimit > 0) {
			dryLimit = -1 * dryLimit;
		}
		// initialize the main matrix variables
		int num = Integer.MAX_VALUE;
		// do an open-water filter, but only iterate up to MAX_ITERATIONS 
		for (int i=0; (i < MAX_ITERATIONS) && (num > 0); i++) {
			// do an open-water filter pass
			num = openWaterFilter(grid, ssLimit, dryLimit);
			pointsModified += num;
		}					
		// now do a coastline based filter,
		// with similar failsafe to prevent runaway iteration
		int num1 = Integer.MAX_VALUE;
		for (int i=0; (i < MAX_ITERATIONS) && (num1 > 0); i++) {
			// do a coastline pass
			num1 = coastlineFilter(grid, ssLimit, dryLimit);
			pointsModified += num1;
		}					
		return pointsModified;
	}		
	
	/**
	 * Private utility method that does the main work of the original
	 * filtering algorithm.  Applies CFL condition to open water.
	 * @param grid bathymetry grid
	 * @param ssLimit "reach-defined depth-integrated Courant number"
	 => CFL-limit / (Courant number)^2
	 * @param dryLimit Maximum elevation to consider wet.
	 * @return number of points modified by the filter
	 */
	private static int openWaterFilter(BathyGrid grid, double ssLimit, double dryLimit) {
		int na = grid.getXSize();
		int ma = grid.getYSize();
		double[] deps = grid.getZArray();
		double[] s = new double[deps.length];
		boolean[] snan = new boolean[deps.length];
		int changeCount = 0;
		System.arraycopy(deps, 0, s, 0, deps.length);
		// initialize the s matrix and snan logical matrix
		for(int i=ma-1; i >= 0 ; i--) {
			for(int j=0; j < na; j++) {
				if(s[j*ma+i] >= dryLimit) {
					snan[j*ma+i] = true;
				} else {
					s[j*ma+i] = Math.sqrt(-1*s[j*ma+i]);
				}
			}
			for(int j=1; j < na-1; j++) {
				int idx = j*ma+i;
				if(!(snan[idx-ma]) && !(snan[idx]) && !(snan[idx+ma])) {
					double frght = s[idx+ma] / s[idx];
					double fleft = s[idx-ma] / s[idx];
					if(frght > ssLimit || fleft > ssLimit) {
						s[idx] = 0.5 * (s[idx-ma] + s[idx+ma]);
						deps[idx] = -1 * s[idx] * s[idx];
						changeCount++;
					}
				}
			}
		}
		Arrays.fill(snan, false);
		System.arraycopy(deps, 0, s, 0, deps.length);		
		// initialize the s matrix and snan logical matrix again,
		// but swap row/column order
		for(int j=0; j < na; j++) {
			for(int i=ma-1; i >= 0 ; i--) {
				if(s[j*ma+i] >= dryLimit) {
					snan[j*ma+i] = true;
				} else {
					s[j*ma+i] = Math.sqrt(-1*s[j*ma+i]);
				}
			}
			for(int i=ma-2; i >= 1; i--) {
				int idx = j*ma+i;
				if(!(snan[idx-1]) && !(snan[idx]) && !(snan[idx+1])) {
					double frght = s[idx+1] / s[idx];
					double fleft = s[idx-1] / s[idx];
					if(frght > ssLimit || fleft > ssLimit) {
						s[idx] = 0.5 * (s[idx-1] + s[idx+1]);
						deps[idx] = -1 * s[idx] * s[idx];
						changeCount++;
					}
				}
			}
		}
		return changeCount;
	}
	
	/**
	 * Private utility method that does the main work of the original
	 * filtering algorithm.  Applies CFL condition to nearshore area.
	 * @param grid bathymetry grid
	 * @param ssLimit "reach-defined depth-integrated Courant number"
	 => CFL-limit / (Courant number)^2
	 * @param dryLimit Maximum elevation to consider wet.
	 * @return number of points modified by the filter
	 */
	private static int coastlineFilter(BathyGrid grid, double ssLimit, double dryLimit) {
		int na = grid.getXSize();
		int ma = grid.getYSize();
		double[] deps = grid.getZArray();
		double[] s = new double[deps.length];
		boolean[] snan = new boolean[deps.length];
		int changeCount = 0;
		double r = ssLimit * ssLimit;
		System.arraycopy(deps, 0, s, 0, deps.length);
		// initialize the s matrix and snan logical matrix
		for(int i=ma-1; i >= 0; i--) {
			for(int j=0; j < na; j++) {
				if(s[j*ma+i] >= dryLimit) {
					snan[j*ma+i] = true;
				}
			}
			for(int j=1; j < na-1; j++) {
				double a;
				int idx = j*ma+i;
				// only wet points with a dry neighbor on exactly one side
				if(snan[idx-ma] && !(snan[idx]) && !(snan[idx+ma])) {
					a = s[idx+ma]; 
				} else if(snan[idx+ma] && !(snan[idx]) && !(snan[idx-ma])) {
					a = s[idx-ma]; 
				} else {
					continue;
				}
				if(a / s[idx] > r) {
					deps[idx] = 1.001  * a / r;
					changeCount++;
				}										
			}
		}
		Arrays.fill(snan, false);
		System.arraycopy(deps, 0, s, 0, deps.length);		
		for(int j=0; j < na; j++) {
			for(int i=0; i < ma; i++) {
				if (s[j*ma+i] >= dryLimit) {
					snan[j*ma+i] = true;
				}
			}
			for(int i=ma-2; i >= 1; i--) {
				double a;
				int idx = j*ma+i;
				// only wet points with a dry neighbor on exactly one side
				if(snan[idx-1] && !(snan[idx]) && !(snan[idx+1])) {
					a = s[idx+1]; 
				} else if(snan[idx+1] && !(snan[idx]) && !(snan[idx-1])) {
					a = s[idx-1]; 
				} else {
					continue;
				}
				if(a / s[idx] > r) {
					deps[idx] = 1.001  * a / r;
					changeCount++;
				}										
			}
		}	
		return changeCount;
	}
	
	/**
	 * Print help to the command line.
	 */
	private static void commandLineHelp() {
		System.err.println("Usage: ssfilter <limit> <drylimit> <inputfile> <outputfile>");
		System.err.println("\nThis tool filters bathymetry using the \"Support Scientist's Limit\".");		
	}
	
	/**
	 * Command line entry point
	 * @param args limit drylimit inputfile outputfile
	 * @throws IOException if the input file cannot be read
	 * or the output file already exists
	 */
	public static void main(String[] args) throws IOException {
		// get inputs
		double lim = 0;
		double dry = 0;
		File inf = null;
		File outf = null;
		try {
			lim = Double.parseDouble(args[0]);
			dry = Double.parseDouble(args[1]);
			inf = new File(args[2]);
			outf = new File(args[3]);
		} catch (Exception e) {
			commandLineHelp();
			System.exit(2);
		}
		if (!inf.canRead()) {
			throw new IOException(inf.getName() + " cannot be read");
		}
		if (outf.exists()) {
			throw new IOException(outf.getName() + " already exists");
		}
		BathyGrid g = new BathyGrid(inf);
		int numpts = filterBathymetry(g, lim, dry);
		g.saveAsNetCDF(outf, false);
		System.out.println("Total points modified: " + numpts);
		System.out.println("CFL limit (max time step): " + g.getMaxTimeStep());
	}

	
	
}
