/*
 * Holds the parameters of one MOST propagation input file and the names of the output files that
 * go with it. The constructor derives three NetCDF output names (ha, ua, va) from the input path
 * and then reads the file token by token in a fixed order; writeDotIn writes the fields back in
 * that same order, so the two must change together. numberFaultPlanes picks the source mode: zero
 * means a deformation grid supplies the source, any other value means the fault-plane parameters
 * do, and setDeformGrid switches between the two modes. Fields start with defaults, and parsing
 * replaces them in file order.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;

/**
 * Natural ordering comes from compareTo: zone code, then numeric row, then column, the same three
 * values that getName joins into the model name.
 */
public class PropInfo extends ModelInfo implements Comparable<PropInfo>  {

	// standard file names corresponding to files included with ComMIT default installation  
	public static final String globalFileName = "glb4m_e1ice_SSL21_c4_20140417_corr.nc";
	public static final String pacificFileName = "pacific_4m_nocaribbean2.corr";
	public static final String atlanticFileName = "atlantic_4m_20100601_ssl21_0360.corr";
	public static final String indianFileName = "indian_4m28.corr";
	public static final String caribFileName = "Caribbean_etopo1m_ssl20_corr30.most";
	public static final String medFileName = "Mediterranean_etopo2m_ssl19_corr30.most";
	
	/**
	 * Path of the input file; all output, restart and log file names are built from it with
	 * stripFileExtension.
	 */
	private String mostDotIn = "";
	/**
	 * Set once by the constructor; later setters and writeDotIn do not change it.
	 */
	private boolean mostDotInValid = false;
	/**
	 * Stays -1 unless the input file exists as a regular file when it is parsed.
	 */
	private long lastModified = -1;
	private UnitSource unitSource = null;
	/**
	 * Built by replacing the extension with a suffix that has no separator, e.g. "run/a.in" gives
	 * "run/aha.nc", "run/aua.nc" and "run/ava.nc".
	 */
	private String haFileName, uaFileName, vaFileName;
	private File bathyFile = null;
	

	// parameters in MOST input file
	
	private String gridName = "Pacific";
	private String gridAxesVer = "20060823";
	/**
	 * Default path in the grids directory; the third token of a parsed file replaces it, and
	 * checkBathyAxes opens whatever path it holds.
	 */
	private String bathyFileName = CMIUtil.gridsDirName + File.separator + "pacific_4m_nocaribbean2.corr";
	/**
	 * Non-null only in deformation mode (numberFaultPlanes is 0).
	 */
	private BathyGrid defGrid = null;
	private double minimumDepth = 20.0;
	private double timeStep = 10.0;
	/**
	 * With the defaults of 10 s per step and output every 6th step, 8640 steps give 1441 output
	 * frames (see getNumberOutputTimesteps).
	 */
	private int totalNumberTimeStep = 8640;
	private int numberTimeStepsBetweenOutput = 6;
	private int numberTimeStepsStart = 0;
	private int numberStride = 1;
	private int globalGrid = 0;
	private String filePrefix = "auto";
	private String zoneName = "Aleutiam_Cascadia";
	private String zoneCode = "cu";
	private String col = "a";
	private int row = 1;
	private int sourceVersion = 1;
	private int numberFaultPlanes = 1;
	/**
	 * The fault-plane fields from here to depth are read and written only when numberFaultPlanes
	 * is not 0.
	 */
	private int xInteg = 41;
	private int yInteg = 21;
	private double Vp = 8.11;
	private double Vs = 4.49;
		private int deformX = 10;
		private int deformY = 10; // deform points in x,y
	private double epLon = 179.842;
	private double epLat = 50.85;
	private double len = 100.0;
	private double wid = 50.0;
	private double dip = 15.0;
	private double rake = 90.0;
	private double strike = 271.0;
	private double slip = 1.0;
	private double depth = 5.0;
	
	// end MOST input file parameters
	
	private SimpleDateFormat sdf =
		(SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);


	public PropInfo (String filename) {
		this.mostDotIn = filename;
		SiftShare.log.info("mdi: " + mostDotIn);
		// If the path has no dot after its first character, the base is "", so these become bare
		// names such as "ha.nc".
		haFileName = stripFileExtension(mostDotIn) + "ha.nc";
		uaFileName = stripFileExtension(mostDotIn) + "ua.nc";
		vaFileName = stripFileExtension(mostDotIn) + "va.nc";
		// Parsing runs after the output names are set; a missing or unparsable file leaves
		// mostDotInValid false.
		mostDotInValid = parseDotInFile();
	}


	/**
	 *  gobbleComments reads from buffer <tt>br</tt> until a non-comment
	 *  line is found. The first white space delimited string on the line
	 *  is returned.
	 *
	 * @param br            buffer to read from
	 * @return              the first non-comment string of the buffer
	 * @throws IOException
	 */
	private String gobbleComments(BufferedReader br) throws IOException {

		// Skips only lines whose first character is "#". At end of file line is null, so trim
		// throws NullPointerException, which parseDotInFile reports as a premature end. Only the
		// first whitespace-delimited token is returned, so "10.0\t# Input time step" yields
		// "10.0"; this lets the annotated lines written by writeDotIn read back. An empty line
		// yields "", which fails any numeric parse.
		String line;
		while ((line = br.readLine()) != null && line.startsWith("#"));
			return line.trim().split("\\s+")[0];
	}


	/**
	 *  Reads the MOST input file and sets the propagation parameters from it.
	 *
	 * @return              true if the file was parsed completely
	 */
	private boolean parseDotInFile() {
		BufferedReader br = null;
		// A missing path or a directory skips parsing, returns false and leaves lastModified at
		// -1.
		File mostDotFile = new File(mostDotIn);
		boolean parsed = false;

		if (mostDotFile.isFile()) {
			lastModified = mostDotFile.lastModified();
			try {
				// read most_db.in
				br = new BufferedReader(new FileReader(mostDotIn));

				// Tokens are consumed strictly in order; writeDotIn must emit the values in this
				// same sequence.
				gridName = gobbleComments(br);
				gridAxesVer = gobbleComments(br);

				bathyFileName = gobbleComments(br);
				minimumDepth = Double.parseDouble(gobbleComments(br));
				timeStep = Double.parseDouble(gobbleComments(br));
				totalNumberTimeStep = Integer.parseInt(gobbleComments(br));
				numberTimeStepsBetweenOutput = Integer.parseInt(gobbleComments(br));
				numberTimeStepsStart = Integer.parseInt(gobbleComments(br));
				numberStride = Integer.parseInt(gobbleComments(br));
				globalGrid = Integer.parseInt(gobbleComments(br));

				filePrefix = gobbleComments(br);
				zoneName = gobbleComments(br);
				zoneCode = gobbleComments(br);
				col = gobbleComments(br);

				// keep only the first character
				col = col.substring(0,1);
				
				row = Integer.parseInt(gobbleComments(br));
				sourceVersion = Integer.parseInt(gobbleComments(br));
				numberFaultPlanes = Integer.parseInt(gobbleComments(br));
				
				// A negative count is stored as its magnitude, e.g. -2 becomes 2, and it is
				// written back that way.
				numberFaultPlanes = Math.abs(numberFaultPlanes);
				if (numberFaultPlanes == 0) {
					// get the deformation grid file name and ll of max amplitude
                    defGrid = new BathyGrid(new File(br.readLine()));
                    // Deformation mode places the epicenter at the longitude (ll[0]) and latitude
                    // (ll[1]) that the grid reports for its extreme value.
                    double[] ll = defGrid.getLonLatAtMaxDepth();
                    epLon = ll[0];
                    epLat = ll[1];
				} else {
					xInteg = Integer.parseInt(gobbleComments(br));
					yInteg = Integer.parseInt(gobbleComments(br));
					Vp = Double.parseDouble(gobbleComments(br));
					Vs = Double.parseDouble(gobbleComments(br));
					epLon = Double.parseDouble(gobbleComments(br));
					epLat = Double.parseDouble(gobbleComments(br));
					len = Double.parseDouble(gobbleComments(br));
					wid = Double.parseDouble(gobbleComments(br));
					dip = Double.parseDouble(gobbleComments(br));
					rake = Double.parseDouble(gobbleComments(br));
					strike = Double.parseDouble(gobbleComments(br));
					slip = Double.parseDouble(gobbleComments(br));
					depth = Double.parseDouble(gobbleComments(br));
				}
				// Reached only when every token has been read. On any exception parsed stays
				// false, yet the fields assigned before the failure keep their new values.
				parsed = true;

			} catch (NumberFormatException nfe) {
				SiftShare.log.log(Level.WARNING, "Error parsing most_db.in file: " + mostDotIn, nfe);

			} catch (NullPointerException npe) {
				SiftShare.log.log(Level.WARNING, "Premature end of file reached in MOST parameter file (NPE): " +
					mostDotIn, npe);
			} catch (IOException ioe) {
				SiftShare.log.log(Level.WARNING, "Error parsing most_db.in: " + mostDotIn, ioe);
			} finally {
				// The reader is closed on every path; a failure while closing is ignored.
				try {
					if (br != null)
						br.close();
				} catch (IOException ex) {}
			}
		}

		return parsed;
	}


	/**
	 * Overwrites the input file. Comment lines start with "#" and each value line puts its value
	 * first, so the parser reads the output back. When numberFaultPlanes is 0, defGrid must
	 * already be set (e.g. through setDeformGrid), or the grid path lookup throws. lastModified
	 * and mostDotInValid are not refreshed.
	 */
	public void writeDotIn () {
		PrintWriter pw = null;
		try {
			File mostDotFile = new File(mostDotIn);
            pw = new PrintWriter(mostDotFile);

            pw.println("# Propagation MOST input file");
			pw.println("# created by ComMIT on " + sdf.format(new Date()));
			pw.println(gridName);
			pw.println(gridAxesVer);
			pw.println("# Bathymetry filename:");
			pw.println(bathyFileName);
			pw.println(minimumDepth + "	# Input minimum depth for offshore (m)");
			pw.println(timeStep + "	# Input time step (sec)");
			pw.println(totalNumberTimeStep + "	# Input number of steps");
			pw.println(numberTimeStepsBetweenOutput + "	# Input number of steps between output steps");
			pw.println(numberTimeStepsStart + "	# ...Starting from");
			pw.println(numberStride + "	# Save output every n-th grid point");
			pw.println(globalGrid + "	# Input global BCs (1=global, 0=non-reentrant)");
			pw.println("#       Output File Prefix (<prefix>_ha.nc or auto)");
			pw.println(filePrefix);
			pw.println("#       Source Zone Name (no spaces)");
			pw.println(zoneName);
			pw.println("#       Source Zone Code (two characters)");
			pw.println(zoneCode);
			pw.println("#       Source Column (one character)");
			pw.println(col);
			pw.println(row + "	# Source Row (integer/three character)");
			pw.println(sourceVersion + "	# Source Version (integer/two characters)");
			pw.println(numberFaultPlanes + "	# Number of fault planes ('-#'' looks for deformation files to use)");
			if (numberFaultPlanes != 0) {
				pw.println(xInteg + "	# x-integration");
				pw.println(yInteg + "	# y-integration");
				pw.println(Vp + "	# Vp - P-wave velocity");
				pw.println(Vs + "	# Vs - S-wave velocity");
				pw.println(epLon + "	# Longitude (deg)");
				pw.println(epLat + "	# Latitude (deg)");
				pw.println(len + "	# Length (km)");
				pw.println(wid + "	# Width (km)");
				pw.println(dip + "	# Dip (deg)");
				pw.println(rake + "	# Rake (deg)");
				pw.println(strike + "	# Strike (deg)");
				pw.println(slip + "	# Slip (m)");
				pw.println(depth + "	# Depth (km)");
			} else {
				pw.println(defGrid.getGridFile().getPath());  // deformation grid name
			}
            pw.close();
		} catch (FileNotFoundException ex) {
			// If the file cannot be created, the failure is only logged and nothing is written.
			SiftShare.log.log(Level.SEVERE, null, ex);
		} finally {
			if (pw != null)
				pw.close();
		}
	}


	public boolean hasValidMostDotIn() {
		return mostDotInValid;
	}


	public String getMostDotIn() {
		return mostDotIn;
	}


	/**
	 * Deformation mode gives 0. Otherwise a fresh UnitSource is built from the current fault
	 * parameters and its magnitude is returned.
	 */
	public double getMw() {
		if (numberFaultPlanes == 0) {
			return 0.0;
		}
		UnitSource us = getUnitSource();
		return us == null ? 0.0 : us.getMagnitude();
	}

    /**
     * Set this propagation model to consume <code>def</code> as its 
     * vertical deformation input.
     * @param def the deformation grid. If null, use standard sources
     * @return whether successful the deformation grid is applied
     */
    public boolean setDeformGrid(BathyGrid def) {
        // Clearing the grid returns to single-fault-plane mode but reports false.
        if (def == null) {
            defGrid = null;
			numberFaultPlanes = 1;
            return false;
        } else if (checkBathyAxes(def)) {
            defGrid = def;
			numberFaultPlanes = 0;
            len = 40.0;			
            wid = 40.0;

            return true;
        }
		// A grid whose axes don't match leaves the previous mode and grid in place.
		return false;
    }

    public String getDeformGridFilename() {
        return defGrid != null ? defGrid.getFileName() : "none (using Seismic Info)";
    }

    public boolean isCustomDeformation() {
        return defGrid != null;
    }
    

	/**
	 * Return true if <code>def</code> is the same as the propagation bathy grid.
	 * @param def the deformation grid
	 * @return true if bathy and deformation grids have the same axes values
	 */
	public boolean checkBathyAxes(BathyGrid def) {
		try {
			BathyGrid bg = new BathyGrid(new File(bathyFileName), true);
			double[] blons = bg.getXArray();
			double[] blats = bg.getYArray();
			double[] dlons = def.getXArray();
			double[] dlats = def.getYArray();
			if (Math.abs(blons[0] - dlons[0]) < 0.001 &&
				Math.abs(blons[blons.length-1] - dlons[dlons.length-1]) < 0.001 &&
				Math.abs(blats[0] - dlats[0]) < 0.001 &&
				Math.abs(blats[blats.length-1] - dlats[dlats.length-1]) < 0.001)
				return true;
			return false;
		} catch (IOException ex) {
			SiftShare.log.info("deformation grid not on bathy grid axes");
			return false;
		}
	}

	/**
	 * Checks only that all three output files exist, not what they contain.
	 */
	public boolean hasValidNetCDF () {
		UnitSource us = null;
		if (!new File(haFileName).exists())
			return false;
		if (!new File(uaFileName).exists())
			return false;
		if (!new File(vaFileName).exists())
			return false;
		return true;
	}


	public String getHaFileName () {
		return haFileName;
	}


	/**
	 * Cuts at the last dot anywhere in the path, so "run.d/most" gives "run". No dot, or a dot
	 * only at index 0 as in ".in", gives "".
	 */
	public String stripFileExtension (String s) {
		String result = s;
		int i = result.lastIndexOf(".");
		if (i > 0) {
			result = result.substring(0,i);
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Deletes the outputs derived from the same base name; a missing file makes delete return
	 * false silently. Only the restart file is checked afterwards, and a failure there is only
	 * logged.
	 */
	public void clearResults () {
		(new File(haFileName)).delete();
		(new File(uaFileName)).delete();
		(new File(vaFileName)).delete();
		File reFile = new File(stripFileExtension(mostDotIn) + "restart.nc");
		reFile.delete();
		
		if (reFile.exists())
			SiftShare.log.severe("\n\nCan't delete restart propagation file: " + reFile.getName() + "!!\n\n");
		
		(new File(stripFileExtension(mostDotIn) + ".out")).delete();  // clear existing output
		(new File(stripFileExtension(mostDotIn) + "deform001.dat")).delete();
	}


	public void clearDotIn () {
		(new File(mostDotIn)).delete();
	}

	public String getMostDotOut () {
		return stripFileExtension(mostDotIn) + ".out";
	}

	/**
	 * Builds a new UnitSource from the current field values on each call and keeps the latest one
	 * in the field.
	 */
	public UnitSource getUnitSource () {
		unitSource = new UnitSource(getName(), haFileName, epLon, epLat, slip,
			strike, dip, depth, len, wid, rake);
		return unitSource;
	}


	@Override
	public String getName() {
		// e.g. zone code "cu", row 1 and column "a" give "cu1a".
		return String.format("%s%d%s", zoneCode, row, col);
	}


	public long getLastModified() {
		return lastModified;
	}



	public void setBathyFileName (String bathyFileName) {
		this.bathyFileName = bathyFileName;
	}

	/**
	 *  just returns file name
	 *
	 * @return the bathymetry file name without its directory
	 */
	public String getBathyFileName () {
		// Drops the directory part of the stored path.
		return (new File(bathyFileName)).getName();
	}

	/**
	 *	returns full path
	 *
	 * @return the bathymetry file path
	 */
	public String getBathyFilePath () {
		return bathyFileName;
	}

	public void setGridName (String gridName) {
		this.gridName = gridName;
	}

	public String getGridName () {
		return gridName;
	}

	public void setGridAxesVer (String gridAxesVer) {
		this.gridAxesVer = gridAxesVer;
	}

	public String getGridAxesVer () {
		return gridAxesVer;
	}

	public void setMinimumDepth (double minimumDepth) {
		this.minimumDepth = minimumDepth;
	}

	public double getMinimumDepth () {
		return minimumDepth;
	}

	public void setTimeStep (double timeStep) {
		this.timeStep = timeStep;
	}

	public double getTimeStep () {
		return timeStep;
	}

	public void setTotalNumberTimeStep (int totalNumberTimeStep) {
		this.totalNumberTimeStep = totalNumberTimeStep;
	}

	public int getTotalNumberTimeStep () {
		return totalNumberTimeStep;
	}

	public void setNumberTimeStepsBetweenOutput (int numberTimeStepsBetweenOutput) {
		this.numberTimeStepsBetweenOutput = numberTimeStepsBetweenOutput;
	}

	public int getNumberTimeStepsBetweenOutput () {
		return numberTimeStepsBetweenOutput;
	}

	public void setNumberTimeStepsStart (int numberTimeStepsStart) {
		this.numberTimeStepsStart = numberTimeStepsStart;
	}

	public int getNumberTimeStepsStart () {
		return numberTimeStepsStart;
	}

	public void setNumberGridStride (int numberStride) {
		this.numberStride = numberStride;
	}

	public int getNumberGridStride () {
		return numberStride;
	}

	public void setGlobalGrid (int globalGrid) {
		this.globalGrid = globalGrid;
	}

	public int getGlobalGrid () {
		return globalGrid;
	}

	public void setFilePrefix (String filePrefix) {
		this.filePrefix = filePrefix;
	}

	public String getFilePrefix () {
		return filePrefix;
	}

	public void setZoneName (String zoneName) {
		this.zoneName = zoneName;
	}

	public String getZoneName () {
		return zoneName;
	}

	public void setZoneCode (String zoneCode) {
		this.zoneCode = zoneCode;
	}

	public String getZoneCode () {
		return zoneCode;
	}

	public void setCol (String col) {
		this.col = col;
	}

	public String getCol () {
		return col;
	}

	public void setRow (int row) {
		this.row = row;
	}

	public int getRow () {
		return row;
	}

	public void setSourceVersion (int sourceVersion) {
		this.sourceVersion = sourceVersion;
	}

	public int getSourceVersion () {
		return sourceVersion;
	}

	public void setNumberFaultPlanes (int numberFaultPlanes) {
		this.numberFaultPlanes = numberFaultPlanes;
	}

	public int getNumberFaultPlanes () {
		return numberFaultPlanes;
	}

	public void setXInteg (int xInteg) {
		this.xInteg = xInteg;
	}

	public int getXInteg () {
		return xInteg;
	}

	public void setYInteg (int yInteg) {
		this.yInteg = yInteg;
	}

	public int getYInteg () {
		return yInteg;
	}

	public void setVp (double Vp) {
		this.Vp = Vp;
	}

	public double getVp () {
		return Vp;
	}

	public void setVs (double Vs) {
		this.Vs = Vs;
	}

	public double getVs () {
		return Vs;
	}

	public void setEpLon (double epLon) {
		this.epLon = epLon;
	}

	public double getEpLon () {
		return epLon;
	}

	public void setEpLat (double epLat) {
		this.epLat = epLat;
	}

	public double getEpLat () {
		return epLat;
	}

	public void setLength (double length) {
		this.len = length;
	}

	public double getLength () {
		return len;
	}

	public void setWidth (double width) {
		this.wid = width;
	}

	public double getWidth () {
		return wid;
	}

	public void setDip (double dip) {
		this.dip = dip;
	}

	public double getDip () {
		return dip;
	}

	public void setRake (double rake) {
		this.rake = rake;
	}

	public double getRake () {
		return rake;
	}

	public void setStrike (double strike) {
		this.strike = strike;
	}

	public double getStrike () {
		return strike;
	}

	public void setSlip (double slip) {
		this.slip = slip;
	}

	public double getSlip () {
		return slip;
	}

	public void setDepth (double depth) {
		this.depth = depth;
	}

	public double getDepth () {
		return depth;
	}

	@Override
	public int compareTo(PropInfo o) {
		// Rows compare numerically, so "cu2a" sorts before "cu10a" even though the string "cu10a"
		// is smaller; the column breaks ties only when zone and row are equal.
		int zoneCmp = zoneCode.compareTo(o.getZoneCode());
		int colCmp = col.compareTo(o.getCol());
		int rowCmp = 0;
		if (row == o.getRow()) {
			rowCmp = 0;
		} else if (row > o.getRow())
			rowCmp = 1;
		else
			rowCmp = -1;
		return (zoneCmp != 0) ? zoneCmp :
				(rowCmp != 0) ? rowCmp
				: colCmp;
	}

	@Override
	public int getNumberOutputTimesteps() {
		return getNumberOutputTimesteps(getTotalNumberTimeStep());
	}

	/**
	 * The count starts at 1 and adds each step from 1 to totalNumTS whose distance from the start
	 * step is a multiple of t. With t=6, start 0 and 8640 steps, this gives 1 + 1440 = 1441.
	 */
	public int getNumberOutputTimesteps(int totalNumTS) {
		int t = getNumberTimeStepsBetweenOutput();
		// Returning early avoids dividing by zero for a non-positive output interval.
		if (t <= 0)
			return 0;
		int icnt = 1;
		int nstart = getNumberTimeStepsStart();
		for (int nstep = 1; nstep <= totalNumTS; nstep++)
			if ((nstep - nstart) / t * t == (nstep - nstart))
				icnt++;
		return icnt;
	}

	/**
	 * return time steps available at this moment in the propagation ha file
	 * @return number of timestpes available or 0 if none
     */
	public int getTimestepsAvailable() {
		// Reports the length of the "time" dimension of the ha file. A missing or unreadable file,
		// or a file with no such dimension, gives 0.
		int numTimeSteps = 0;
		NetcdfFile nc;
		try {
			nc = NetcdfFile.open(haFileName);
			Dimension d = nc.findDimension("time");
			if (d != null)
				numTimeSteps = d.getLength();
			nc.close();
		} catch (IOException e) {
		}
		return numTimeSteps;
	}

	@Override
	public String toString() {
		// Touches the disk: it checks three files and opens the ha NetCDF file each time it is
		// called.
		return getName() +
				", has output: " + hasValidNetCDF() +
				", # steps: " + getTimestepsAvailable();
	}

}
