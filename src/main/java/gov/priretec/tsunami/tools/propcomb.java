/*
 * Builds weighted sums of tsunami propagation source files stored as NetCDF and writes them out as
 * a new NetCDF grid or as a text time series. An inversion string such as "4.66*ki24b+12.23*ki25b"
 * is parsed into a source-to-alpha map, and each source name is resolved to a file prefix in the
 * propagation directory. createLinComb then reads each source's ha, ua or va grid, decoding
 * compressed ones, scales it by alpha and sums it into one 3-D array. It writes that array with
 * coordinate, deformation, bathymetry, maximum-amplitude and travel-time variables. getTimeSeries
 * instead sums the series at the nearest grid point. All settings and intermediate results live in
 * static fields, so setters and the inversion must be set before the calc or time-series methods
 * run, and the shared writer allows one combination at a time.
 */
package gov.priretec.tsunami.tools;

import gov.priretec.tsunami.analysis.TravelTime;
import gov.priretec.tsunami.tools.decode.NioSDecode;
import gov.priretec.tsunami.utility.nc.NCUtil;
import gov.priretec.tsunami.utility.units.Length;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.write.Nc4Chunking;
import ucar.nc2.write.Nc4ChunkingStrategy;

/**
 * This tool performs various functions such as decompressing the (compressed)
 * Propagation Database source files and combining multiple sources using a given
 * unit source file inversion... or finding time series. It can be
 * used to extract just the amplitude, or velocity variables, and to limit the
 * grid extents, etc... it can also limit the time axis of the resultant
 * file(s)...
 *
 * For command-line usage, execute propcomb by itself. See usage for details.
 *
 */
public class propcomb {

    /**
     * logger
     */
    public static final Logger log = Logger.getLogger("gov.priretec.tsunami.tools");
    /**
     * When true, createLinComb and getTimeSeries print axis indices and compression details to
     * standard output.
     */
    public static boolean debug = false;

    /**
     * Stays true until -x, -g, setExtents or readExtents narrows the region; while true,
     * createLinComb copies the whole propagation grid of the first source.
     */
    private static boolean fullGridExtents = true;
    /**
     * The inverted start values (minimum above any longitude, maximum below any) mean "no extents
     * given"; main tests minLon != 540 to detect that -x came before -g.
     */
    private static double minLon = 540;
    private static double maxLon = -540;
    private static double minLat = 90;
    private static double maxLat = -90;

    /**
     * While true the whole time axis is copied and minTime/maxTime are ignored; -i clears it and
     * stores its bounds in seconds, so "-i 0.25 0.75" gives 900 and 2700.
     */
    private static boolean fullTimeInterval = true;
    private static double minTime = 100;
    private static double maxTime = -100;

    /**
     * Point for getTimeSeries, in the same longitude convention as the source file's lon variable,
     * because no 360-degree shift is applied there.
     */
    private static double tsLon, tsLat;
    private static boolean timeSeries = false;

    /**
     * Grid file read by the private readExtents, either as NetCDF with lon/lat variables or as a
     * plain text list.
     */
    private static File gridFile = null;

    /**
     * Set by -h; main then builds only the ha combination and skips ua and va.
     */
    private static boolean honly = false;

    /**
     * An empty pattern makes createNetcdf use "linCo" and makes getTimeSeries print to standard
     * output instead of writing a file.
     */
    private static String outFilePattern = "";
    private static File outDir = new File(".");
    /**
     * When still null at findPropFiles, the directory comes from the PROPDBDIR environment
     * variable or a built-in default.
     */
    private static File propDir = null;

    /**
     * Bathymetry is copied from the first source only and written into bathVar, which createNetcdf
     * defines.
     */
    private static boolean copyBathymetry = false;
    private static Variable bathVar = null;

    // Deformation variable is included by default, suppressed via '-f' switch:
    private static boolean includeDef = true;
    // With '-f', deformation is not read at all...
    // unless '-t' switch is set, since travel time needs deformation var.
    private static boolean readDef = true;
    /**
     * Output deformation variable; defined only when includeDef is set, while readDef controls
     * whether deformation is accumulated at all.
     */
    private static Variable defVar = null;

    /**
     * When set, neither the time variable nor the ha/ua/va variable is defined or written, leaving
     * only the 2-D results.
     */
    private static boolean noTimeVars = false;
    /**
     * netCDF4 is the default; with -3 netCDF3 is still replaced by netCDF4 when the data would
     * exceed the netCDF3 size limit tested in createNetcdf.
     */
    private static boolean forceNetcdf4 = true;
    /**
     * Step between grid_lon/grid_lat points and propagation-grid points, read from the first
     * source's Output_Grid_Interval attribute (1 when absent); an output index i maps to grid
     * index i * decimator.
     */
    private static int decimator = 0;

    // Add travel time variable if specified via '-t' switch:
    private static boolean includeTTime = false;
    /**
     * Output travel_time variable, defined by createNetcdf and filled by addTTime.
     */
    private static Variable ttimeVar = null;

    // Add Max Amplitude variable if specified via '-m' switch:
    private static boolean includeMaxAmp = false;
    /**
     * Output max_height variable, defined by createNetcdf and filled by addMax.
     */
    private static Variable maxVar = null;

    /**
     * Built in main as a local time stamp followed by the full command line, then stored as the
     * global "history" attribute.
     */
    private static String history = "";
    /**
     * Event time from -e; when set, the time units become "seconds since" that instant and an
     * Event_Date attribute is written.
     */
    private static GregorianCalendar eventTime = null;
    /**
     * Parses -e values and formats Event_Date; the trailing 'Z' is a quoted literal, so the GMT
     * zone set in the static block is what makes the text read as UTC.
     */
    private static SimpleDateFormat sdf
            = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    /**
     * Formats the event time inside the time units string, with the XXX offset field written for
     * GMT.
     */
    private static SimpleDateFormat sdfo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss XXX", Locale.US);
    /**
     * Stamps the history attribute; it has no zone set, so it uses the default time zone and
     * prints it through the z field.
     */
    private static SimpleDateFormat histDF
            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z: ");
    /**
     * Two-decimal format for magnitudes, resolution labels and elapsed time.
     */
    private static DecimalFormat dfxx = new DecimalFormat("0.00");

    static {
        // Without these calls both formatters would use the default zone and shift event times by
        // the local offset.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        sdfo.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Raw inversion text; parseInversion splits it and createNetcdf copies it to the "inversion"
     * attribute.
     */
    private static boolean verbose = false;
    private static String inversion = "";
    /**
     * Magnitude set by findPropFiles through getMagnitude; 0 means unknown, and createNetcdf then
     * leaves out the magnitude attribute.
     */
    private static double Mw = 0;

    /**
     * Source name to alpha and source name to file prefix; insertion order follows the inversion,
     * so the first term's file defines the grid, axes and metadata of the output.
     */
    private static Map<String, Double> sourceMap = new LinkedHashMap<>();
    private static Map<String, String> fileMap = new LinkedHashMap<>();

    // these ArrayLists should be synced, store each source location
    private static ArrayList<Float> epiLat = new ArrayList<>();
    private static ArrayList<Float> epiLon = new ArrayList<>();

    /**
     * Shared writer opened by createNetcdf, written and closed by createLinComb; it is
     * error-closed when later sources do not match the grid.
     */
    private static NetcdfFileWriter ncout = null;

    /**
     * Parses the inversion string into the source/alpha map.
     *
     * @return the number of sources parsed, or 0 on a parse error
     */
    private static int parseInversion() {
        // Both maps are cleared so repeated setInversion calls never mix old and new sources.
        sourceMap.clear();
        fileMap.clear();

        int num = 0;
        double alpha;
        String source;
        // zero or more spaces, count(0 or 1) ^ or spaces, count(0 or 1)+, zero 
        // or more spaces, count(1 or more) . or digit, count(zero or more):

        // not a '*', followed by a '+', OR, not a '*', with the next char '-'
        // use in conjunction with split to break the string into a source with
        // alpha, without removing the '+' or '-' so 1*+2*-3*+4* parses just
        // like 1*source1+2*source2-3*source3+4*source4:
        String[] sa = inversion.split("(?<!\\*)\\+|(?<!\\*)(?=-)");
        // Example: "1.5*ki24b-0.5*ki25a+ki26b*2" splits into "1.5*ki24b", "-0.5*ki25a" and
        // "ki26b*2"; the minus stays with its alpha, and "ki26b*-2" is not split because its '-'
        // follows a '*'.
        for (int i = 0; i < sa.length; i++) {
            // Blank pieces, such as the empty one left by a leading '+' or by " + ", are skipped
            // instead of failing.
            if (sa[i].trim().equals("")) {
                continue;
            }
            String[] alphaAndSource = sa[i].split("\\*");

            // Each term needs exactly one '*': a bare "ki24b" or "2*3*ki24b" makes the whole
            // inversion invalid.
            if (alphaAndSource.length != 2) {
                return 0;
            }
            source = "";
            alpha = 0.0;
            try {
                // The number may sit on either side of '*'; when both sides look numeric, the left
                // one is the alpha. Text like "1.2.3" passes the pattern but fails parseDouble and
                // is caught below.
                if (alphaAndSource[0].matches("\\s*[-+]?[0-9.]+\\s*")) {
                    alpha = Double.parseDouble(alphaAndSource[0].trim());
                    source = alphaAndSource[1].trim();
                } else if (alphaAndSource[1].matches("\\s*[-+]?[0-9.]+\\s*")) {
                    alpha = Double.parseDouble(alphaAndSource[1].trim());
                    source = alphaAndSource[0].trim();
                } else {
                    return 0;
                }
            } catch (NumberFormatException nfe) {
                return 0;
            }

            // A source repeated in the inversion keeps only its last alpha in the map, though num
            // still counts every term.
            sourceMap.put(source, alpha);
            num++;
        }

        // A return of 0 means an empty or invalid inversion; setInversion and main treat anything
        // below 1 as failure.
        return num;
    }

    private static boolean findPropFiles() {
        // The directory is looked up only if neither -l nor setPropDir has set it, so those must
        // come before this call.
        if (propDir == null) {
            String val;
            val = System.getenv("PROPDBDIR");
            if (val != null) {
                propDir = new File(val);
            } else {
                propDir = new File("/home/nctr_data/propdb/compressed");
            }
            if (!propDir.exists()) {
                System.err.println("Can't find PropDB directory at: "
                        + propDir.getPath());
                return false;
            }
        }
        String fn = "";
        // Each name is tried in order as an exact file name, as a file prefix, and as a standard
        // zone_row_col name; the first form that exists on disk sets the fileMap prefix.
        for (String name : sourceMap.keySet()) {
            if (new File(propDir, name).exists()) {
                // An exact file name such as "ki_024_b_ha.nc" yields the prefix "ki_024_b_", to
                // which createLinComb appends "ha.nc", "ua.nc" or "va.nc".
                if (name.endsWith("ha.nc")) {
                    fn = name.replaceAll("ha.nc", "");
                    if (verbose) {
                        System.out.println("Found prop file: " + name);
                    }
                    fileMap.put(name, fn);
                }
                continue;
            }
            // we just have a prefix:
            if (new File(propDir, name + "ha.nc").exists()) {
                fn = name;
                if (verbose) {
                    System.out.println("Found prop file prefix: " + name);
                }
                fileMap.put(name, fn);
                continue;
            }
            // Try to translate source name to standard form:
            String stname = getStandardName(name);
            if (stname.equals("")) {
                return false;
            }
            String zone, col;
            int row;
            try {
                // For "ki24b": zone "ki", col "b", and removing both leaves "24", so row is 24;
                // leftovers that are not digits throw and end the search with false.
                zone = stname.substring(0, 2);
                col = stname.substring(stname.length() - 1);
                row = Integer.parseInt(
                        stname.replaceAll(zone, "").replaceAll(col, ""));
            } catch (NumberFormatException | IndexOutOfBoundsException ex) {
                return false;
            }
            // Standard format file names are like: <zone>_<row>_<col>_ha.nc
            // where zone is like: 'ki', row is 3 digits wide: %03d 
            // and col is a letter: a or b
            fn = String.format("%s_%03d_%s_", zone, row, col);
            if (fn.equals("")) {
                return false;
            }
            if (new File(propDir, fn + "ha.nc").exists()) {
                if (verbose) {
                    System.out.println(
                            "Found prop file in standard name format: "
                            + fn + "ha.nc");
                }
                fileMap.put(name, fn);
                continue;
            }
            // if we get to this point, can't find a name that works:
            return false;
        }
        // The magnitude needs every fileMap entry, so it is computed only after all names resolve.
        Mw = getMagnitude();
        return true;
    }

    /**
     * Approximates the moment magnitude from the summed seismic moments of
     * the sources, each weighted by the absolute value of its alpha.
     *
     * @return the magnitude, or 0 if a source file can't be read
     */
    private static double getMagnitude() {
        double mag = 0.0;
        double totalMom = 0.0;
        try {
            for (Map.Entry<String, Double> e : sourceMap.entrySet()) {
                // Each source's ha file supplies slip, source_length and source_width as global
                // attributes found case-insensitively; a missing attribute or unreadable file
                // throws, and the catch returns 0.
                NetcdfFile nc = NetcdfFile.open(propDir.getPath()
                        + File.separator + fileMap.get(e.getKey()) + "ha.nc");
                try {
                    double slip = nc.findGlobalAttributeIgnoreCase("slip").
                            getNumericValue().doubleValue();
                    double length = nc.findGlobalAttributeIgnoreCase(
                            "source_length").
                            getNumericValue().doubleValue();
                    double width = nc.findGlobalAttributeIgnoreCase(
                            "source_width").
                            getNumericValue().doubleValue();
                    // Negative alphas add moment just like positive ones because the absolute
                    // value is taken.
                    totalMom += Math.abs(e.getValue())
                            * getSeismicMoment(slip, length, width);
                } finally {
                    nc.close();
                }
            }
        } catch (Exception ignore) {
            return 0.0;
        }
        // Moment-magnitude conversion from the summed moment: for a total of 2e27, log10 gives
        // 27.30, times 2/3 is 18.20, minus 10.7 gives 7.50. If every alpha is zero the total is 0
        // and the log is negative infinity.
        return (2.0d / 3.0d * (Math.log(totalMom) / Math.log(10.d)) - 10.7d);
    }

    /**
     * Moment grows linearly with |slip|, length and width: slip 1, length 100, width 50 gives (1 /
     * 0.01) × 4e11 × 5000 × 1e10 = 2e27.
     */
    private static double getSeismicMoment(double slip, double length,
            double width) {
        double u = 4e11d;
        return (Math.abs(slip) / 0.01) * (u * length * width * 1.0e10);
    }

    // These patterns parse the <zone><row><col>, <zone><col><row> and
    // <zone>_<row><col> source name codes:
    private static final Pattern[] namePatterns = new Pattern[]{
        // This is things like: ki24b, ki103b, kisz24b, etc...
        // ([a-z]{2}) grabs/captures the two-letter zone
        // (?:sz)? matches optional 'sz'
        // ([0-9]+) grabs/captures the row number
        // ([a-z]) grabs/captures the column letter
        Pattern.compile("([a-z]{2})(?:sz)?([0-9]+)([a-z])"),
        // This is things like; kib103, kib24
        // ([a-z]{2}) grabs/captures the two-letter zone
        // (?:sz)? matches optional 'sz'
        // ([a-z]) grabs/captures the column letter
        // ([0-9]+) grabs/captures the row number
        Pattern.compile("([a-z]{2})(?:sz)?([a-z])([0-9]+)"),
        // This is things like; ki_24b, ki_103b
        // ([a-z]{2}) grabs/captures the two-letter zone
        // ([0-9]+) grabs/captures the row number
        // ([a-z]) grabs/captures the column letter
        Pattern.compile("([a-z]{2})_([0-9]+)([a-z])")
    };
    // This table allows casting the results of the group regex matches into
    // normal xx yyy z order. This is how user enters names on the CLI 
    // inversion string. 1,2,3 is zone row column
    private static final int[][] namePatternIndexes = {
        new int[]{1, 2, 3},
        new int[]{1, 3, 2},
        new int[]{1, 2, 3},
    };

    /**
     * Translates a source name to the order zone, row, column (for example
     * "kib24" or "ki_24b" become "ki24b"). The name is trimmed and lower-cased;
     * if it matches none of the known forms it is returned as is.
     *
     * @param name sourceName to be converted
     * @return the source name in zone, row, column order.
     */
    public static String getStandardName(String name) {
        // Trimming and lower-casing first lets "KISZ24B" match; matches() requires the whole name,
        // so "kisz24b" gives groups ki, 24, b and returns "ki24b".
        name = name.trim().toLowerCase();
        StringBuilder sb = new StringBuilder(name.length());
        // The first matching pattern wins; "kib103" fails the first pattern because it ends in a
        // digit, then the second gives ki, b, 103, reordered by {1, 3, 2} to "ki103b".
        for (int i = 0; i < namePatterns.length; i++) {
            Matcher m = namePatterns[i].matcher(name);
            if (m.matches()) {
                for (int gidx : namePatternIndexes[i]) {
                    sb.append(m.group(gidx));
                }
                return sb.toString();
            }
        }
        return name;
    }

    /**
     * Sets the directory containing the Tsunami Propagation Database files for
     * input to the inversion.
     *
     * @param pdir
     * @return
     */
    static public boolean setPropDir(String pdir) {
        // Only records the directory; setInversion later resolves source files against it, so this
        // must be called first.
        propDir = new File(pdir);
        return propDir.exists();
    } // setPropDir

    /**
     * Accepts the inversion string and stores it.
     *
     * @param inv
     * @return
     */
    static public boolean setInversion(String inv) {
        // Parses the text, resolves every source to a file and computes Mw; false means no terms
        // parsed or a source could not be found.
        inversion = inv;
        if (parseInversion() < 1) {
            return false;
        }
        return findPropFiles();
    }

    /**
     * Sets the name of the output file.
     *
     * @param outputFileNamePattern the output file name pattern
     */
    static public void setOutputFileNamePattern(String outputFileNamePattern) {
        outFilePattern = outputFileNamePattern;
    }

    /**
     * Sets the directory containing the output file.
     *
     * @param oDir the output file directory
     */
    static public void setOutputDirectory(String oDir) {
        outDir = new File(oDir);
    } // setOutputDirectory

    /**
     * Includes the bathymetry (grid depth) in the output file.
     */
    static public void includeBathymetry() {
        copyBathymetry = true;
    } // includeBathymetry

    /**
     * Sets the 'includeDef' flag to false.
     */
    static public void setNoDeform() {
        // Only stops writing deformation; readDef stays true, so deformation is still accumulated
        // for travel time. The -f switch clears both flags.
        includeDef = false;
    } // setNoDeform

    /**
     * Sets the 'includeTTime' flag to true.
     */
    static public void includeTravelTime() {
        // Travel time thresholds use the accumulated deformation grid, so reading deformation is
        // forced on.
        includeTTime = true;
        readDef = true;
    } // includeTravelTime

    /**
     * Sets the 'includeMaxAmp' flag to true.
     */
    static public void includeMaxAmp() {
        includeMaxAmp = true;
    } // includeMaxAmp

    /**
     * Sets the 'verbose' flag to true.
     */
    static public void setVerbose() {
        verbose = true;
    } // setVerbose

    /**
     * Sets the 'noTimeVars' flag to true.
     */
    static public void setNoTimeVars() {
        noTimeVars = true;
    } // setNoTimeVars

    /**
     * Sets the 'forceNetcdf4' flag to false.
     */
    static public void setNetcdf3() {
        // Only a request: createNetcdf still chooses netCDF4 when the data exceed the netCDF3 size
        // limit.
        forceNetcdf4 = false;
    } // setNetcdf3

    /**
     * Creates time series information for a point on the output grid.
     *
     * @param lon the longitude for the time series
     * @param lat the latitude for the time series
     * @return A boolean specifying whether the method runs without errors.
     */
    static public boolean getTimeSeries(double lon, double lat) {
        // Needs setInversion first, since it walks fileMap; the result goes to the file named by
        // the output pattern, or to standard output when the pattern is empty.
        timeSeries = true;
        tsLon = lon;
        tsLat = lat;
        return getTimeSeries();
    } // getTimeSeries

    /**
     * Creates the output grid, calculates linear combinations of the data for
     * time variable ha, and writes everything to an output file.
     *
     * @return A boolean specifying whether the method runs without errors.
     */
    static public boolean calcHA() {
        // Needs setInversion first; writes one complete file (pattern plus "h.nc") and prints the
        // stack trace on failure instead of throwing.
        try {
            createLinComb("ha");
        } catch (IOException ex) {
            System.err.println("Error creating linear combo file:");
            ex.printStackTrace();
            return false;
        }
        return true;
    } // calcHA

    /**
     * Creates the output grid, calculates linear combinations of the data for
     * time variable ua, and writes everything to an output file.
     *
     * @return A boolean specifying whether the method runs without errors.
     */
    static public boolean calcUA() {
        // Same as calcHA but for ua into the "u.nc" file; deformation, bathymetry, max amplitude
        // and travel time are only produced for ha.
        try {
            createLinComb("ua");
        } catch (IOException ex) {
            System.err.println("Error creating linear combo file:");
            ex.printStackTrace();
            return false;
        }
        return true;
    } // calcUA

    /**
     * Creates the output grid, calculates linear combinations of the data for
     * time variable va, and writes everything to an output file.
     *
     * @return A boolean specifying whether the method runs without errors.
     */
    static public boolean calcVA() {
        // Same as calcHA but for va into the "v.nc" file.
        try {
            createLinComb("va");
        } catch (IOException ex) {
            System.err.println("Error creating linear combo file:");
            ex.printStackTrace();
            return false;
        }
        return true;
    } // calcVA

    /**
     * Sets the lat/lon extents of the output region.
     *
     * @param minLongitude the initial Longitude of a region
     * @param maxLongitude the final Longitude of a region
     * @param minLatitude the initial Latitude of a region
     * @param maxLatitude the final Latitude of a region
     */
    static public void setExtents(double minLongitude, double maxLongitude,
            double minLatitude, double maxLatitude) {
        // Stored as given, unlike -x in main, which adds 360 to negative longitudes; createLinComb
        // compares them to source longitudes already shifted to 0–360.
        fullGridExtents = false;
        minLon = minLongitude;
        maxLon = maxLongitude;
        minLat = minLatitude;
        maxLat = maxLatitude;
    } // setExtents

    /**
     * Takes the initial Longitude, final Longitude, initial Latitude, and final
     * Latitude from a grid file.
     *
     * @param gridFileName the name of a grid file
     * @return A boolean specifying whether the method runs without errors.
     */
    static public boolean readExtents(String gridFileName) {
        // Sets the grid file used by the private readExtents and reports the resulting extents
        // when verbose.
        gridFile = new File(gridFileName);
        if (!gridFile.exists()) {
            System.err.println("Can't file grid file for extents: " + gridFileName);
            return false;
        }
        boolean result = readExtents();
        if (verbose) {
            System.out.println("Extents from file: " + gridFileName);
            System.out.println("minLon: " + minLon + " maxLon: " + maxLon);
            System.out.println("minLat: " + minLat + " maxLat: " + maxLat);
        }
        return result;
    } // readExtents

    // Get the extents from the grid file
    // finds minLon, maxLon, minLat, and maxLat
    private static boolean readExtents() {
        // The NetCDF attempt expects double lon and lat variables; only an IOException from
        // opening or reading sends control to the plain-text format below.
        fullGridExtents = false;
        double[] lons, lats;
        try (NetcdfFile nc = NetcdfFile.open(gridFile.getPath())) {
            lons = (double[]) nc.findVariable("lon").read().copyTo1DJavaArray();
            lats = (double[]) nc.findVariable("lat").read().copyTo1DJavaArray();
        } catch (IOException ignore) {
            // Maybe we just have a grid file (without ncheader):
            try (FileReader fr = new FileReader(gridFile);
                    BufferedReader br = new BufferedReader(fr)) {
                // try a different file format:
                String inputLine;
                try {
                    // Text format: a first line "nLon nLat", then nLon longitude lines, then nLat
                    // latitude lines; an empty file gives false.
                    if ((inputLine = br.readLine()) == null) {
                        return false;
                    }
                    String[] inputArray = inputLine.trim().split("\\s+");
                    int nLon = Integer.parseInt(inputArray[0]);
                    int nLat = Integer.parseInt(inputArray[1]);
                    lons = new double[nLon];
                    lats = new double[nLat];
                    for (int i = 0; i < nLon; i++) {
                        lons[i] = Double.parseDouble(br.readLine());
                    }
                    for (int i = 0; i < nLat; i++) {
                        lats[i] = Double.parseDouble(br.readLine());
                    }
                } catch (NumberFormatException | IOException nfe) {
                    return false;
                }
            } catch (IOException ignore2) {
                return false;
            }
        }
        // Only the first and last coordinates matter; if either longitude is negative both are
        // shifted, so -170 and -150 become 190 and 210.
        minLon = lons[0];
        maxLon = lons[lons.length - 1];
        if ((minLon < 0) || (maxLon < 0)) {
            minLon += 360.0;
            maxLon += 360.0;
        }
        // Taking min and max of the ends accepts latitudes stored in either ascending or
        // descending order.
        minLat = Math.min(lats[0], lats[lats.length - 1]);
        maxLat = Math.max(lats[0], lats[lats.length - 1]);
        return true;
    } // private readExtents

    /**
     * do all the work, calculate output files.
     *
     * @param varName
     * @throws IOException
     */
    private static void createLinComb(String varName) throws IOException {
        boolean firstSource = true;
        double[] gridlons = null;
        double[] gridlats = null;
        double[] times = null;
        double[] otimes = null;
        double[] lons = null;
        double[] lats = null;
        NetcdfFile nc = null;
        Variable var = null;
        ArrayFloat.D3 vfd3 = null;
        ArrayFloat.D2 marrayDef = null;
        ArrayFloat.D2 marrayBath = null;
        ArrayFloat.D2 marrayTT = null;
        ArrayFloat.D2 marrayMax = null;
        int nTime = 0, nLat = 0, nLon = 0;
        int tsize = 0, tend = 0, tstart = 0;
        int jsize = 0, jend = 0, jstart = 0;
        int isize = 0, iend = 0, istart = 0;
        int gjsize = 0, gjend = 0, gjstart = 0;
        int gisize = 0, giend = 0, gistart = 0;
        String fn, msg;

        // Source locations are collected before the output file is created because createNetcdf
        // averages them into the combined attributes; clearing avoids counting twice across calls.
        if (varName.equals("ha")) {
            epiLat.clear();
            epiLon.clear();
            for (Map.Entry<String, String> e : fileMap.entrySet()) {
                fn = propDir.getPath() + File.separator + e.getValue() + varName + ".nc";
                nc = NetcdfFile.open(fn);
                Attribute att = nc.findGlobalAttribute("Source_Latitude");
                if (att != null) {
                    epiLat.add(att.getNumericValue().floatValue());
                }
                att = nc.findGlobalAttribute("Source_Longitude");
                if (att != null) {
                    epiLon.add(att.getNumericValue().floatValue());
                }
                nc.close();
            }
        }

        // Sources are visited in inversion order; the first one fixes axes, extents, output file
        // and accumulators, and later ones only need matching dimension lengths.
        for (Map.Entry<String, String> e : fileMap.entrySet()) {
            double alpha = sourceMap.get(e.getKey());
            fn = propDir.getPath() + File.separator + e.getValue() + varName + ".nc";
            nc = NetcdfFile.open(fn);
            if (firstSource) {  // first, use dimensions to find arrays
                firstSource = false;
                // LON and LAT must be 1-D double variables, as the cast to ArrayDouble.D1
                // requires.
                Variable lonVar = NCUtil.findNcVariable(nc, "LON");
                double[] sourceLons = (double[]) ((ArrayDouble.D1) lonVar.read()).
                        copyTo1DJavaArray();
                Variable latVar = NCUtil.findNcVariable(nc, "LAT");
                double[] sourceLats = (double[]) ((ArrayDouble.D1) latVar.read()).
                        copyTo1DJavaArray();
                // Convert -180--180 model to 0-360 for DART type requests:
                if (sourceLons[0] < 0) {
                    for (int i = 0; i < sourceLons.length; i++) {
                        sourceLons[i] += 360;
                    }
                }

                Variable timeVar = NCUtil.findNcVariable(nc, "TIME");
                times = (double[]) timeVar.read().copyTo1DJavaArray();

                msg = "finding Latitude/Longitude indices...";
                nLon = sourceLons.length;
                nLat = sourceLats.length;
                nTime = times.length;

                Attribute att = nc.findGlobalAttribute("Output_Grid_Interval");
                // Reset to 1 for every call, so a file without Output_Grid_Interval maps grid and
                // output indices one to one.
                decimator = 1;
                if (att != null) {
                    decimator = att.getNumericValue().intValue();
                }

                // Find grid extents
                if (fullGridExtents) {
                    // With full extents all start indices stay 0, the output covers every source
                    // point, and grid_lon/grid_lat are copied whole.
                    minLon = sourceLons[0];
                    maxLon = sourceLons[sourceLons.length - 1];
                    minLat = sourceLats[0];
                    maxLat = sourceLats[sourceLats.length - 1];
                    iend = nLon - 1;
                    isize = nLon;
                    jend = nLat - 1;
                    jsize = nLat;
                    // grid coordinates are only needed for deformation or bathymetry
                    if (varName.equals("ha") && (readDef || copyBathymetry)) {
                        gridlons = (double[]) (NCUtil.findNcVariable(nc, "grid_lon").read()).
                                get1DJavaArray(double.class);
                        gridlats = (double[]) (NCUtil.findNcVariable(nc, "grid_lat").read()).
                                get1DJavaArray(double.class);
                        gisize = gridlons.length;
                        gjsize = gridlats.length;
                        giend = gisize - 1;
                        gjend = gjsize - 1;
                    }
                } else {
                    // The region must lie inside the second and second-to-last coordinates, which
                    // keeps one point of margin and guarantees the index scans below stop inside
                    // the arrays; ncout is not open yet, so only the source file is closed.
                    if ((sourceLats.length <= 2) || (sourceLons.length <= 2)
                            || (minLat < sourceLats[1])
                            || (maxLat > sourceLats[sourceLats.length - 2])
                            || (minLon < sourceLons[1])
                            || (maxLon > sourceLons[sourceLons.length - 2])) {
                        String errmsg = "Error: Requesting a region outside"
                                + " the propagation grid for source "
                                + e.getKey() + ", minLon: " + sourceLons[0]
                                + ", maxLon: "
                                + sourceLons[sourceLons.length - 1]
                                + ", minLat: " + sourceLats[0]
                                + ", maxLat: "
                                + sourceLats[sourceLats.length - 1];
                        System.out.println(errmsg);
                        nc.close();
                        throw new IOException(errmsg);
                    }
                    // istart is the first longitude not below minLon, moved back two points; iend
                    // is the first not below maxLon, moved out one point. With longitudes 100..110
                    // at one-degree steps, minLon 103.5 and maxLon 106.2 give istart 2, iend 8,
                    // isize 7.
                    while (sourceLons[istart] < minLon) {
                        istart++;
                    }
                    istart = istart >= 2 ? istart - 2 : 0;
                    iend = istart;
                    while (sourceLons[iend] < maxLon) {
                        iend++;
                    }
                    iend = iend < sourceLons.length - 2
                            ? iend + 1 : sourceLons.length - 1;
                    // The latitude window uses the same two-back, one-forward margins as
                    // longitude.
                    while (sourceLats[jstart] < minLat) {
                        jstart++;
                    }
                    jstart = jstart > 2 ? jstart - 2 : 0;
                    jend = jstart;
                    while (sourceLats[jend] < maxLat) {
                        jend++;
                    }
                    jend = jend < sourceLats.length - 2
                            ? jend + 1 : sourceLats.length - 1;
                    isize = iend - istart + 1;
                    jsize = jend - jstart + 1;

                    // grid coordinates are only needed for deformation or bathymetry
                    if (varName.equals("ha") && (readDef || copyBathymetry)) {
                        double[] gsourceLons = (double[]) (NCUtil.findNcVariable(
                                nc, "grid_lon").read()).get1DJavaArray(
                                double.class);
                        double[] gsourceLats = (double[]) (NCUtil.findNcVariable(
                                nc, "grid_lat").read()).get1DJavaArray(
                                double.class);
                        // Convert -180--180 model to 0-360 for DART type requests:
                        if (gsourceLons[0] < 0) {
                            for (int i = 0; i < gsourceLons.length; i++) {
                                gsourceLons[i] += 360;
                            }
                        }

                        // Grid indices are found by scaling propagation indices by the decimator:
                        // the grid start ends at (istart - 1) × decimator (0 when istart ≤ 1) and
                        // the end at iend × decimator. With decimator 1, istart 2 and iend 8 this
                        // gives grid start 1, end 8, size 7.
                        gjsize = 0;
                        gjend = 0;
                        gjstart = 0;
                        gisize = 0;
                        giend = 0;
                        gistart = 0;
                        // Need to decimate grid coordinate arrays to fit the decimated grid:
                        while ((gistart + decimator) < istart * decimator) {
                            gistart += decimator;
                        }
                        while (giend < iend * decimator) {
                            giend += decimator;
                        }
                        while ((gjstart + decimator) < jstart * decimator) {
                            gjstart += decimator;
                        }
                        while (gjend < jend * decimator) {
                            gjend += decimator;
                        }
                        gisize = giend - gistart;
                        gjsize = gjend - gjstart;
                        // Now allocate and fill the coordinates:
                        gridlons = new double[gisize];
                        for (int i = 0; i < gisize; i++) {
                            gridlons[i] = gsourceLons[gistart + i];

                        }
                        gridlats = new double[gjsize];
                        for (int j = 0; j < gjsize; j++) {
                            gridlats[j] = gsourceLats[gjstart + j];
                        }
                    }
                }

                // tstart is one step before the first time at or after minTime; tend stops one
                // step past the first time above maxTime. Times 0, 600, ..., 6000 with -i 0.25
                // 0.75 (900–2700 s) give tstart 1, tend 6, tsize 5, covering 600–3000 s.
                if (!fullTimeInterval) {
                    tstart = 1;
                    while (tstart < times.length) {
                        if (times[tstart] >= minTime) {
                            tstart -= 1;
                            break;
                        }
                        tstart += 1;
                    }
                    tend = 1;
                    while (tend < times.length - 1) {
                        if (times[tend - 1] > maxTime) {
                            break;
                        }
                        tend += 1;
                    }
                    tsize = tend - tstart;
                    otimes = new double[tsize];
                    for (int i = 0; i < tsize; i++) {
                        otimes[i] = times[i + tstart];
                    }
                } else {
                    // The full axis keeps the source time array itself as the output axis.
                    tsize = nTime;
                    tend = nTime;
                    otimes = times;
                }

                if (debug) {
                    System.out.println("axis indices: ");
                    System.out.println("istart: " + istart + " iend: " + iend
                            + " isize: " + isize + " nLon: " + nLon);
                    System.out.println("jstart: " + jstart + " jend: " + jend
                            + " jsize: " + jsize + " nLat: " + nLat);
                    System.out.println("tstart: " + tstart + " tend: " + tend
                            + " tsize: " + tsize + " nTime: " + nTime);

                    System.out.println(
                            "lat(jstart): " + sourceLats[jstart]
                            + "  lat(jend): " + sourceLats[jend]);
                    System.out.println(
                            "lon(istart): " + sourceLons[istart]
                            + "  lons(iend): " + sourceLons[iend]);
                    System.out.println(
                            "time(tstart): " + times[tstart]
                            + " time(tend): " + times[tend]);
                }

                // Output coordinates are the windowed copies of the source axes, so index 0 of
                // lons is source index istart.
                lons = new double[isize];
                for (int i = 0; i < isize; i++) {
                    lons[i] = sourceLons[i + istart];
                }
                lats = new double[jsize];
                for (int j = 0; j < jsize; j++) {
                    lats[j] = sourceLats[j + jstart];
                }

                // The accumulator is one Java array indexed by int, so the cell count must stay
                // below Integer.MAX_VALUE; the long cast stops the product overflowing, e.g. 2000
                // × 1000 × 1100 = 2.2e9 is refused.
                if (((long) tsize) * jsize * isize > Integer.MAX_VALUE - 5L) {
                    throw new IOException("File size too big: the ability to create decompressed files larger than 2GB does not yet exist.\nConsider requesting smaller extents, either in lat/lon, or in time.");
                }
                if (verbose) {
                    System.out.println("Creating output file for: " + varName);
                }
                // createNetcdf opens ncout and writes the coordinates; vfd3 is the zero-filled
                // accumulator that every source adds its scaled values into.
                var = createNetcdf(nc, varName, lons, lats, gridlons, gridlats, otimes);
                vfd3 = new ArrayFloat.D3(tsize, jsize, isize);
                if (varName.equals("ha")) {
                    // Bathymetry comes from the first source only, cut to the grid window; if the
                    // variable is absent or the range fails, the newly allocated array is written
                    // as is.
                    if (copyBathymetry) {
                        marrayBath = new ArrayFloat.D2(gjsize, gisize);
                        Variable varBathIn = NCUtil.findNcVariable(nc,
                                "bathymetry");
                        if (varBathIn != null) {
                            int[] origin = new int[]{gjstart, gistart};
                            int[] shape = new int[]{gjsize, gisize};
                            try {
                                marrayBath = (ArrayFloat.D2) varBathIn.read(
                                        origin, shape);
                            } catch (InvalidRangeException ex) {
                                System.err.println(
                                        "Error reading bathymetry: no bathymetry will be added to output.");
                            }
                        }
                    }
                    // The deformation accumulator is zeroed because addDeform adds alpha-scaled
                    // values from each source into it.
                    if (readDef) {
                        marrayDef = new ArrayFloat.D2(gjsize, gisize);
                        MAMath.setDouble(marrayDef, 0);
                    }
                    // Max amplitude and travel time are on the output lat/lon grid, not the
                    // deformation grid.
                    if (includeMaxAmp) {
                        marrayMax = new ArrayFloat.D2((int) jsize, (int) isize);
                        MAMath.setDouble(marrayMax, 0);
                    }
                    if (includeTTime) {
                        marrayTT = new ArrayFloat.D2((int) jsize, (int) isize);
                        MAMath.setDouble(marrayTT, 0);
                    }
                }
            } else {
                // Only dimension lengths are compared, not coordinate values; a mismatch closes
                // the source and the half-built output file before throwing.
                if (NCUtil.findNcDimension(nc, "LON").getLength() != nLon
                        || NCUtil.findNcDimension(nc, "LAT").getLength() != nLat) {
                    nc.close();
                    ncout.close();
                    throw new IOException("The source files are not all on the"
                            + " same propagation grid");
                }
                if (NCUtil.findNcDimension(nc, "TIME").getLength() != nTime) {
                    nc.close();
                    ncout.close();
                    throw new IOException("The source files are not all on the"
                            + " same propagation grid (time axis mismatch)");
                }
            }
            if (verbose) {
                System.out.print("Reading source file: " + fn);
            }
            // A Quantization attribute marks packed bytes that must be decoded; other files hold
            // float grids read directly.
            if (isCompressed(nc)) {
                decompressSource(varName, nc, vfd3, alpha, istart, isize, jstart, jsize,
                        tstart, tsize);
            } else {
                // Source is NOT compressed, just add the scaled values:
                addSource(varName, nc, vfd3, alpha, istart, isize, jstart, jsize,
                        tstart, tsize);
            }

            // Every source adds its deformation, using grid indices taken from the first source.
            if (varName.equals("ha") && readDef) {
                addDeform(nc, marrayDef, alpha, gistart, gisize, gjstart, gjsize);
            }
            nc.close();
        }

        try {
            if (verbose) {
                System.out.println("Writing output...");
            }
            // Data are written only after all sources are summed; the output file was defined and
            // created earlier by createNetcdf.
            if (!noTimeVars) {
                ncout.write(var, vfd3);
            }

            if (varName.equals("ha")) {
                if (copyBathymetry) {
                    ncout.write(bathVar, marrayBath);
                }
                // Deformation is written only when includeDef is set, even if readDef made it
                // accumulate for travel time.
                if (includeDef) {
                    ncout.write(defVar, marrayDef);
                }

                // Max amplitude runs before travel time; both read the finished sum in vfd3.
                if (includeMaxAmp) {
                    addMax(ncout, vfd3, marrayMax);
                }
                if (includeTTime) {
                    addTTime(ncout, vfd3, marrayDef, marrayTT, otimes, lats, lons);
                }
            }
            // Closing here completes this variable's file, so the next call to createLinComb
            // starts a new writer.
            ncout.close();

            if (verbose) {
                System.out.println("...done writing output for: " + varName);
            }
        } catch (InvalidRangeException ex) {
            throw new IOException(ex);
        }
    } // private createLinComb

    /**
     * Adds alpha times the source deformation, cut to the grid window, into the accumulator: alpha
     * 4.66 and a cell value of 0.3 add 1.398. The variable must be float for the D2 cast.
     */
    private static void addDeform(NetcdfFile nc, ArrayFloat.D2 vfd2, double alpha, int gistart, int gisize, int gjstart, int gjsize) throws IOException {
        Variable def = NCUtil.findNcVariable(nc, "deformation");  // read float
        int[] origin = new int[]{gjstart, gistart};
        int[] shape = new int[]{gjsize, gisize};
        float holder = 0f;
        try {
            ArrayFloat.D2 afd2 = ((ArrayFloat.D2) def.read(origin, shape));
            for (int j = 0; j < gjsize; j++) {
                for (int i = 0; i < gisize; i++) {
                    holder = afd2.get(j, i);
                    vfd2.set(j, i, vfd2.get(j, i) + (float) alpha * holder);
                }
            }
        } catch (InvalidRangeException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Maxima per output cell over time, seeded from marrayMax, which holds zeros, so a series of
     * -2 and -1 gives 0 while -3, 5, 2 gives 5.
     */
    private static void addMax(NetcdfFileWriter ncout, ArrayFloat.D3 vfd3, ArrayFloat.D2 marrayMax) throws IOException, InvalidRangeException {

        float holder = 0f, mholder = 0f;
        int[] shape = vfd3.getShape();
        for (int j = 0; j < shape[1]; j++) {
            for (int i = 0; i < shape[2]; i++) {
                mholder = marrayMax.get(j, i);
                for (int t = 0; t < shape[0]; t++) {
                    holder = vfd3.get(t, j, i);
                    // A missing-value step marks the whole column as missing and stops the scan
                    // for that cell.
                    if (holder == -1E34F) {
                        mholder = holder;
                        break;
                    }
                    mholder = mholder > holder ? mholder : holder;
                }
                marrayMax.set(j, i, mholder);
            }

        }
        if (verbose) {
            System.out.println("Maximum wave amplitude: " 
                    + MAMath.getMaximum(vfd3) + " [cm]."); 
        }
        ncout.write(maxVar, marrayMax);  // write it to the output file.
    }

    private static void addTTime(NetcdfFileWriter ncout, ArrayFloat.D3 vfd3,
            ArrayFloat.D2 marrayDef, ArrayFloat.D2 marrayTT, double[] times,
            double[] lats, double[] lons) throws IOException, InvalidRangeException {

        // The most negative deformation, negated, becomes the positive maximum used to scale
        // thresholds.
        double maxDeformation = -1.0 * MAMath.getMinimum(marrayDef);
        float holder = 0f;
        float localDef = 0f;
        int[] shape = vfd3.getShape();
        // Grid sizes are saved before shape is overwritten with [time, 1, 1] so section returns
        // one cell's full series.
        int jsize = shape[1];
        int isize = shape[2];

        shape[1] = 1; // we only want a single time series.
        shape[2] = 1; // single time series.

        // Origin starts at zeros, so every series begins at output time index 0; only its lat and
        // lon entries change in the loop.
        int[] origin = new int[vfd3.getRank()];
        if (verbose) {
            System.out.println("Maximum deformation: " 
                    + maxDeformation + " [m]."); 
        }

        // The quantization threshold depends on the summed absolute alphas, so negative weights
        // still count.
        double sumAlpha = 0.0;
        for (Double alpha : sourceMap.values()) {
            sumAlpha += Math.abs(alpha);
        }
        double quantThreshold =
                TravelTime.getDefaultQuantizationThreshold(sumAlpha);

        double maxTimeSeries, maxAmpThreshold, defThreshold;
        int ttIndex;
        for (int j = 0; j < jsize; j++) {
            for (int i = 0; i < isize; i++) {
                // getting local deformation from grid (not propfile)
                localDef = -1.0f * marrayDef.get(j * decimator, i * decimator);
                // Doing the z-slicing:
                origin[1] = j;
                origin[2] = i;
                // Sectioning with two extents of 1 drops those dimensions, giving the 1-D series
                // the cast expects.
                ArrayFloat.D1 tsarr = (ArrayFloat.D1) vfd3.section(origin, shape);
                maxTimeSeries = MAMath.getMaximum(tsarr);
                maxAmpThreshold = TravelTime.
                        getMaxAmplitudeThreshold(maxTimeSeries, Length.centimeter);
                defThreshold = TravelTime.
                        getDeformationThreshold(maxDeformation, new Double(localDef),
                                Length.meter, maxTimeSeries, Length.centimeter);
                ttIndex = TravelTime.getTravelTimeIndice((float[]) tsarr.
                        copyTo1DJavaArray(), Length.centimeter, quantThreshold,
                        maxAmpThreshold, defThreshold);
                // TravelTime returns -1 when no index passes the thresholds; that cell gets the
                // missing value.
                if (ttIndex == -1) {  // didn't find a travel time:
                    marrayTT.set(j, i, -1E34F);
                } else {
                    // The index refers to the windowed output time axis; 5400 seconds is stored as
                    // 1.5 hours.
                    marrayTT.set(j, i, (float) times[ttIndex] / 3600f);
                }
            }
        }
        ncout.write(ttimeVar, marrayTT);  // Write it to the output file.
    }

    /**
     * Looks for the quantization attribute of a compressed file.
     *
     * @param nc netCDF file
     * @return A boolean specifying whether the file has a global
     * "Quantization" attribute.
     */
    public static boolean isCompressed(NetcdfFile nc) {
        // A file counts as compressed only by the presence of this attribute; its value is not
        // checked here.
        Attribute att = nc.findGlobalAttribute("Quantization");
        return (att != null);
    } // isCompressed

    /**
     * Checks whether the file uses dynamic compression.
     *
     * @param networkCommonDataFormat netCDF file
     * @return true if the "Quantization" attribute is a string or an integer.
     */
    public static boolean isDynamic(NetcdfFile networkCommonDataFormat) {
        // Call only after isCompressed: a missing attribute would throw here. A string or integer
        // value selects the dynamic decoder; a floating value is the quantization factor for the
        // standard decoder.
        Attribute att = networkCommonDataFormat.findGlobalAttribute("Quantization");
        if (att.isString()) {
            return true;
        } else {
            Number quant = att.getNumericValue();
            return quant instanceof Integer;
        }
    }

    /**
     * Reads the windowed block of a plain float source and adds alpha times each value into vfd3;
     * missing values become 0 first, so they add nothing. Alpha 2.5 and value 4 add 10.
     */
    public static void addSource(String varName, NetcdfFile nc, ArrayFloat.D3 vfd3,
            double alpha, int istart, int isize, int jstart, int jsize, int tstart, int tsize)
            throws IOException {
        Variable var = NCUtil.findNcVariable(nc, varName);  // read float
        int[] origin = new int[]{tstart, jstart, istart};
        int[] shape = new int[]{tsize, jsize, isize};
        float holder = 0f;
        try {
            ArrayFloat.D3 afd3 = ((ArrayFloat.D3) var.read(origin, shape));
            for (int t = 0; t < tsize; t++) {
                for (int j = 0; j < jsize; j++) {
                    for (int i = 0; i < isize; i++) {
                        holder = afd3.get(t, j, i);
                        if (holder == -1E34F) {
                            holder = 0;
                        }
                        vfd3.set(t, j, i,
                                vfd3.get(t, j, i) + (float) alpha * holder);
                    }
                }
            }
        } catch (InvalidRangeException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Unpack the variable into a float array...
     *
     * @param nc the NetcdfDataset that came from the database
     */
    private static void decompressSource(String varName, NetcdfFile nc,
            ArrayFloat.D3 vfd3, double alpha, int istart, int isize, int jstart, int jsize,
            int tstart, int tsize) throws IOException {
        byte[] store;
        int stime, endidx;
        float[] data;
        Attribute att;
        Number quant_n;
        boolean dynamic;

        // Get the source variable: (ha, ua, or va)
        Variable var = NCUtil.findNcVariable(nc, varName);
        var.getDimension(0).setUnlimited(false);

        // the start indices are stored in start:
        int[][] start = (int[][]) (nc.findVariable("start").read().copyToNDJavaArray());
        int[][] end = (int[][]) (nc.findVariable("end").read().copyToNDJavaArray());
        int[][] start_time = null;

        int[] origin = new int[1];
        int[] shape = new int[1];

        att = nc.findGlobalAttribute("Quantization");
        quant_n = att.getNumericValue();

        dynamic = isDynamic(nc);
        if (dynamic) { // Dynamic compression:
            if (verbose) {
                System.out.println(" (dynamic quantization)");
            }
        } else {
            // Standard compression stores, per point, the time index where the decoded series
            // begins; dynamic series always begin at index 0.
            start_time = (int[][]) nc.findVariable("start_time").read().copyToNDJavaArray();
            if (verbose) {
                System.out.println(" (standard, quant: " + quant_n.floatValue() + ")");
            }
        }

        stime = 0;
        endidx = 0;

        try {
            for (int j = 0; j < jsize; j++) {
                for (int i = 0; i < isize; i++) {
                    origin[0] = start[j + jstart][i + istart];
                    shape[0] = end[j + jstart][i + istart] - origin[0] + 1;
                    // A start of -1 marks a point with no data, and its whole output column is set
                    // to zero.
                    if (origin[0] == -1) { // missing value
                        for (int t = 0; t < tsize; t++) {
                            vfd3.set(t, j, i, 0f);
                        }
                        continue;
                    }
                    store = (byte[]) var.read(origin, shape).copyTo1DJavaArray();
                    if (store.length > 0) {
                        if (dynamic) {
                            data = AltCompression.decode(store);
                            stime = 0;
                        } else {
                            data = NioSDecode.decode(store, quant_n.floatValue());
                            stime = start_time[j + jstart][i + istart];
                        }
                        // The decoded series is clipped to the time window: stime 10, 100 values,
                        // tstart 5, tsize 50 give endidx 55, so data[0..44] go to output steps
                        // 5..49. Steps before stime keep their current sums.
                        endidx = stime + data.length;
                        if (endidx > tstart + tsize) {
                            // clip to the requested time window
                            endidx = tstart + tsize;
                        }
                        if (origin[0] >= 0) {
                            for (int t = Math.max(stime, tstart); t < endidx; t++) {
                                vfd3.set(t - tstart, j, i, (float) alpha * data[t - stime] + vfd3.get(t - tstart, j, i));
                            }
                        } else {
                            for (int t = 0; t < tsize; t++) {
                                vfd3.set(t, j, i, 0f);
                            }
                        }
                    } else {
                        for (int t = 0; t < tsize; t++) {
                            vfd3.set(t, j, i, 0f);
                        }
                    }
                }
            }
            // Any decoding failure, including index errors from bad offsets, is logged and
            // reported as one generic IOException.
            return;
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Exception decoding compressed file ", ex);
            throw new IOException("NetCDF file is not a valid compressed source file");
        }
    } // private decompress

    /**
     * Calculate smallest dx from an array of floats, longitdues or latitudes
     *
     * @param lonslats - an array of floating-point decimal numbers
     */
    public static double getMinDX(double[] lonslats) {
        // Smallest gap between neighbours; [10, 10.5, 11.25] gives 0.5, and fewer than two values
        // return the 100000 start value.
        double dx = 0;
        double mindx = 100000;

        for (int i = 1; i < lonslats.length; i++) {
            dx = Math.abs(lonslats[i] - lonslats[i - 1]);
            mindx = dx < mindx ? dx : mindx;
        }
        return mindx;
    }

    /**
     * Calculate the max dx from an array of floats, longitude or latitudes
     *
     * @param lonslats - an array of floating-point decimal numbers
     */
    public static double getMaxDX(double[] lonslats) {
        // Largest gap between neighbours; [10, 10.5, 11.25] gives 0.75, and fewer than two values
        // give 0. createNetcdf calls an axis uneven when this exceeds the minimum by more than
        // 1e-3.
        double dx = 0;
        double maxdx = 0;

        for (int i = 1; i < lonslats.length; i++) {
            dx = Math.abs(lonslats[i] - lonslats[i - 1]);
            maxdx = dx > maxdx ? dx : maxdx;
        }
        return maxdx;
    }

    /**
     * Build a resolution string in degrees, arcminutes, or arcseconds, from a
     * decimal degrees grid spacing
     *
     * @param res - a floating-point decimal resolution spacing in degrees.
     */
    public static String getResLabel(double res) {
        // Each step below 1 multiplies by 60: 2 gives "2.00 deg", 1/30 gives "2.00 arcmin", and
        // 1/1200 becomes 0.05 arcmin and then "3.00 arcsec".
        String reslabel = "";
        reslabel = dfxx.format(res) + " deg";
        if (res < 1.0) {
            res *= 60;
            reslabel = dfxx.format(res) + " arcmin";
        }
        if (res < 1.0) {
            res *= 60;
            reslabel = dfxx.format(res) + " arcsec";
        }
        return reslabel;
    }

    /**
     * Creates either the netCFD3 or netCDF4 file with the variable names we
     * will use.
     *
     * @param ncfile the source datafile
     * @param varName the name to use for the current variable
     * @param lons longitudes of the grid
     * @param lats latitudes of the grid
     * @param times time points of the data
     * @return Returns method specific variable
     */
    private static Variable createNetcdf(NetcdfFile ncfile, String varName, double[] lons,
            double[] lats, double[] glons, double[] glats, double[] times) throws IOException {
        // These defaults describe va; ha and ua override the parts that differ.
        String units = "centimeters/second";
        String longname = "Velocity Component along Latitude";
        String outSuffix = "v.nc";
        {
            if ("ha".equals(varName)) {
                units = "centimeters";
                longname = "Wave Amplitude";
                outSuffix = "h.nc";
            } else if ("ua".equals(varName)) {
                longname = "Velocity Component along Longitude";
                outSuffix = "u.nc";
            }
        }

        // The default is stored back into the field, so later calls for ua and va use the same
        // "linCo" prefix.
        if (outFilePattern.equals("")) {
            outFilePattern = "linCo";
        }
        String outfn = outDir.getPath() + File.separator
                + outFilePattern + outSuffix;
        // Any earlier file with the same name is removed before the writer creates a new one.
        new File(outfn).delete(); // just in case we accidentally overwrite one.

        // Four bytes per float cell: 1500 × 1200 × 3000 cells is 21.6e9 bytes, above
        // 4,294,967,296, so netCDF4 is chosen even with -3.
        double size = (double) lons.length * lats.length * times.length * 4;
        if (forceNetcdf4 || (size > 4.294967296E09)) { //netcdf3 limits
            Nc4ChunkingStrategy.factory(Nc4Chunking.Strategy.standard, 1, true);
            ncout = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf4, outfn);
        } else {
            ncout = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, outfn);
        }

        // Define the dimensions.
        Dimension londim = ncout.addDimension(null, "lon", lons.length);
        Dimension latdim = ncout.addDimension(null, "lat", lats.length);
        Dimension glondim = null;
        Dimension glatdim = null;
        // grid_lon and grid_lat dimensions exist only for ha and only when deformation or
        // bathymetry will be written.
        if (varName.equals("ha")) {
            if (includeDef || copyBathymetry) {
                glondim = ncout.addDimension(null, "grid_lon", glons.length);
                glatdim = ncout.addDimension(null, "grid_lat", glats.length);
            }
        }
        Dimension timedim = ncout.addDimension(null, "time", times.length);
        Dimension[] dim3 = new Dimension[3];
        dim3[0] = timedim;
        dim3[1] = latdim;
        dim3[2] = londim;

        // Define lat/lon attributes of a variable
        // Report even spacing, or find resolution is lon/lat axes
        String spcx = "even";
        double mindx = getMinDX(lons);
        double maxdx = getMaxDX(lons);
        if (maxdx - mindx > 1e-3) {
            spcx = "uneven";
        }
        String spcy = "even";
        double mindy = getMinDX(lats);
        double maxdy = getMaxDX(lats);
        if (maxdy - mindy > 1e-3) {
            spcy = "uneven";
        }

        Variable lonvar = ncout.addVariable(null, "lon",
                DataType.DOUBLE, Arrays.asList(londim));
        ncout.addVariableAttribute(lonvar, new Attribute("long_name", "longitude"));
        ncout.addVariableAttribute(lonvar, new Attribute("units", "degrees_east"));
        ncout.addVariableAttribute(lonvar, new Attribute("point_spacing", spcx));
        if ("even".equals(spcx)) {
            ncout.addVariableAttribute(lonvar, new Attribute("resolution", getResLabel(mindx)));
        } else {
            ncout.addVariableAttribute(lonvar, new Attribute("resolution_min", getResLabel(mindx)));
            ncout.addVariableAttribute(lonvar, new Attribute("resolution_max", getResLabel(maxdx)));
        }
        Variable latvar = ncout.addVariable(null, "lat",
                DataType.DOUBLE, Arrays.asList(latdim));
        ncout.addVariableAttribute(latvar, new Attribute("long_name", "latitude"));
        ncout.addVariableAttribute(latvar, new Attribute("units", "degrees_north"));
        ncout.addVariableAttribute(latvar, new Attribute("point_spacing", spcy));
        if ("even".equals(spcy)) {
            ncout.addVariableAttribute(latvar, new Attribute("resolution", getResLabel(mindy)));
        } else {
            ncout.addVariableAttribute(latvar, new Attribute("resolution_min", getResLabel(mindy)));
            ncout.addVariableAttribute(latvar, new Attribute("resolution_max", getResLabel(maxdy)));
        }
        // Add the extra lat/lon/crs stuff:
        ArrayList<Dimension> dimList = new ArrayList<>();
        // Scalar integer variable holding the WGS 84 grid mapping; each 2-D and 3-D variable
        // points to it through grid_mapping "crs".
        Variable crVar = ncout.addVariable(null, "crs", DataType.INT, dimList);
        crVar.addAttribute(new Attribute("grid_mapping_name", "latitude_longitude"));
        crVar.addAttribute(new Attribute("longitude_of_prime_meridian", 0.0));
        crVar.addAttribute(new Attribute("semi_major_axis", 6378137.0));
        crVar.addAttribute(new Attribute("inverse_flattening", 298.257223563));
        crVar.addAttribute(new Attribute("crs_wkt", "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]"));
        crVar.addAttribute(new Attribute("spatial_ref", "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]"));

        // And grid_lon, ... even spacing, or find resolution is lon/lat axes
        Variable glonvar = null;
        Variable glatvar = null;
        if (varName.equals("ha")) {
            if (includeDef || copyBathymetry) {
                spcx = "even";
                mindx = getMinDX(glons);
                maxdx = getMaxDX(glons);
                if (maxdx - mindx > 1e-3) {
                    spcx = "uneven";
                }
                glonvar = ncout.addVariable(null, "grid_lon",
                        DataType.DOUBLE, Arrays.asList(glondim));
                ncout.addVariableAttribute(glonvar, new Attribute("long_name", "Grid Longitude"));
                ncout.addVariableAttribute(glonvar, new Attribute("units", "degrees_east"));
                ncout.addVariableAttribute(glonvar, new Attribute("point_spacing", spcx));
                if ("even".equals(spcx)) {
                    ncout.addVariableAttribute(glonvar, new Attribute("resolution", getResLabel(mindx)));
                } else {
                    ncout.addVariableAttribute(glonvar, new Attribute("resolution_min", getResLabel(mindx)));
                    ncout.addVariableAttribute(glonvar, new Attribute("resolution_max", getResLabel(maxdx)));
                }
                spcy = "even";
                mindy = getMinDX(glats);
                maxdy = getMaxDX(glats);
                if (maxdy - mindy > 1e-3) {
                    spcy = "uneven";
                }
                glatvar = ncout.addVariable(null, "grid_lat",
                        DataType.DOUBLE, Arrays.asList(glatdim));
                ncout.addVariableAttribute(glatvar, new Attribute("long_name", "Grid Latitude"));
                ncout.addVariableAttribute(glatvar, new Attribute("units", "degrees_north"));
                ncout.addVariableAttribute(glatvar, new Attribute("point_spacing", spcy));
                if ("even".equals(spcy)) {
                    ncout.addVariableAttribute(glatvar, new Attribute("resolution", getResLabel(mindy)));
                } else {
                    ncout.addVariableAttribute(glatvar, new Attribute("resolution_min", getResLabel(mindy)));
                    ncout.addVariableAttribute(glatvar, new Attribute("resolution_max", getResLabel(maxdy)));
                }
            }
            // Bathymetry and deformation use the grid_lat and grid_lon dimensions, not the output
            // lat and lon.
            ArrayList<Dimension> gdims2 = new ArrayList<>();
            gdims2.add(glatdim);
            gdims2.add(glondim);
            if (copyBathymetry) {
                bathVar = ncout.addVariable(null, "bathymetry",
                        DataType.FLOAT, gdims2);
                ncout.addVariableAttribute(bathVar, new Attribute(
                        "long_name", "Grid Bathymetry"));
                ncout.addVariableAttribute(bathVar, new Attribute(
                        "units", "meters"));
                ncout.addVariableAttribute(bathVar, new Attribute(
                        "grid_mapping", "crs"));
                ncout.addVariableAttribute(bathVar, new Attribute(
                        "missing_value", -1E34F));
                ncout.addVariableAttribute(bathVar, new Attribute(
                        "_FillValue", -1E34F));
            }
            if (includeDef) {
                defVar = ncout.addVariable(null, "deformation",
                        DataType.FLOAT, gdims2);
                ncout.addVariableAttribute(defVar, new Attribute(
                        "long_name", "Grid Deformation"));
                ncout.addVariableAttribute(defVar, new Attribute(
                        "units", "meters"));
                ncout.addVariableAttribute(defVar, new Attribute(
                        "grid_mapping", "crs"));
                ncout.addVariableAttribute(defVar, new Attribute(
                        "missing_value", -1E34F));
                ncout.addVariableAttribute(defVar, new Attribute(
                        "_FillValue", -1E34F));
            }
        }

        // Max amplitude and travel time share the output lat/lon grid with ha.
        if (includeMaxAmp && varName.equals("ha")) {
            ArrayList<Dimension> dims2 = new ArrayList<>();
            dims2.add(latdim);
            dims2.add(londim);
            maxVar = ncout.addVariable(null, "max_height",
                    DataType.FLOAT, dims2);
            ncout.addVariableAttribute(maxVar, new Attribute(
                    "long_name", "Maximum Wave Amplitude"));
            ncout.addVariableAttribute(maxVar, new Attribute(
                    "units", "cm"));
            ncout.addVariableAttribute(maxVar, new Attribute(
                    "grid_mapping", "crs"));
            ncout.addVariableAttribute(maxVar, new Attribute(
                    "_FillValue", -1E34F));
            ncout.addVariableAttribute(maxVar, new Attribute(
                    "missing_value", -1E34F));

        }
        if (includeTTime && varName.equals("ha")) {
            ArrayList<Dimension> dims2 = new ArrayList<>();
            dims2.add(latdim);
            dims2.add(londim);
            ttimeVar = ncout.addVariable(null, "travel_time",
                    DataType.FLOAT, dims2);
            ncout.addVariableAttribute(ttimeVar, new Attribute(
                    "long_name", "Travel Time"));
            ncout.addVariableAttribute(ttimeVar, new Attribute(
                    "units", "hours"));
            ncout.addVariableAttribute(ttimeVar, new Attribute(
                    "grid_mapping", "crs"));
            ncout.addVariableAttribute(ttimeVar, new Attribute(
                    "_FillValue", -1E34F));
            ncout.addVariableAttribute(ttimeVar, new Attribute(
                    "missing_value", -1E34F));
        }

        Variable var = null;
        Variable timevar = null;

        // With noTimeVars neither variable is defined and null is returned, which is why
        // createLinComb writes var only when noTimeVars is false.
        if (!noTimeVars) {
            // Define the time variable
            timevar = ncout.addVariable(null, "time",
                    DataType.DOUBLE, Arrays.asList(timedim));
            ncout.addVariableAttribute(timevar, new Attribute("long_name", "time"));
            ncout.addVariableAttribute(timevar, new Attribute("Calendar", "standard"));
            // Without -e the time values are plain seconds; with it they become seconds since the
            // event instant, e.g. "seconds since <event> +00:00"-style text from sdfo.
            if (eventTime == null) {
                ncout.addVariableAttribute(timevar, new Attribute("units", "seconds"));
            } else { // use event date to set zero seconds time
                ncout.addVariableAttribute(timevar, new Attribute("units", "seconds since " + sdfo.format(eventTime.getTime())));
            }

            // Define the ha, ua, or va variable
            var = ncout.addVariable(null, varName, DataType.FLOAT,
                    Arrays.asList(dim3));
            ncout.addVariableAttribute(var, new Attribute("long_name", longname));
            ncout.addVariableAttribute(var, new Attribute("units", units));
            ncout.addVariableAttribute(var, new Attribute("grid_mapping", "crs"));
            ncout.addVariableAttribute(var, new Attribute("missing_value", -1E34F));
            ncout.addVariableAttribute(var, new Attribute("_FillValue", -1E34F));
        }

        // Add global metadata from the input file, and include history
        List<Attribute> attlist = ncfile.getGlobalAttributes();
        for (Attribute att : attlist) {
            if (att.getName().equals("Quantization")) {
                continue;
            }
            ncout.addGroupAttribute(null, att);
        }
        ncout.addGroupAttribute(null, new Attribute("history", history));
        ncout.addGroupAttribute(null, new Attribute("inversion", inversion));
        if (eventTime != null) {
            ncout.addGroupAttribute(null, new Attribute("Event_Date",
                    sdf.format(eventTime.getTime())));
        }
        // A zero magnitude means getMagnitude failed or was not run, so no magnitude attribute is
        // written.
        if (Mw != 0) {
            ncout.addGroupAttribute(null, new Attribute("magnitude",
                    dfxx.format(Mw)));
        }
        if (varName.equals("ha")) {
            // Source_Latitude and source_Longitude should be copied forward into new output
            // but we need to recompute so as to have composite ones that match our linear
            // combination:
            Float ave = 0f;
            for (Float lo : epiLon) {
                ave += lo;
            }
            ncout.addGroupAttribute(null, new Attribute("Source_Longitude_Combined",
                    ave / epiLon.size()));
            ave = 0f;
            for (Float la : epiLat) {
                ave += la;
            }
            ncout.addGroupAttribute(null, new Attribute("Source_Latitude_Combined",
                    ave / epiLat.size()));
        }

        try {
            // Any failure to create the file, typically a missing netCDF4 native library, is
            // reported with hints and rethrown as IOException.
            ncout.create();
        } catch (Exception uoe) {
            System.err.println("\n\nNetCDF4 library not found!");
            System.err.println("Try using '-3' or requesting smaller extents (using -x), or small time interval (-i).");
            System.err.println("Or export LD_LIBRARY_PATH=/path/to/netcdf4libs");
            System.err.println("Hint: on Macs with Matlab installed, try:");
            System.err.println("export DYLD_LIBRARY_PATH=/Applications/MATLAB_R2015b.app/bin/maci64");
            System.err.println("or, on linux, try:");
            System.err.println("export LD_LIBRARY_PATH=/usr/local/netcdf/lib\n\n");
            throw new IOException(uoe);
        }
        try {
            // write out the non-record variables
            ncout.write(lonvar, Array.factory(lons));
            ncout.write(latvar, Array.factory(lats));
            if ((includeDef || copyBathymetry) && varName.equals("ha")) {
                ncout.write(glonvar, Array.factory(glons));
                ncout.write(glatvar, Array.factory(glats));
            }
            if (!noTimeVars) {
                ncout.write(timevar, Array.factory(times));
            }
            ncout.flush();
        } catch (InvalidRangeException ex) {
            log.log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }

        return var;
    } // private createNetcdf

    private static boolean getTimeSeries() {
        boolean firstSource = true;
        NetcdfFile nc = null;
        String fn;
        double alpha = 0;
        int nTime = 0, nLat = 0, nLon = 0, jndx = 0, indx = 0;
        byte[] store;
        float[] data = null, eta = null, etain;
        double[] lons, lats, times = null;
        int[] start, end;

        try {
            // Same source loop as createLinComb, but only ha is read, and only at the one grid
            // point closest to tsLon/tsLat.
            for (Map.Entry<String, String> e : fileMap.entrySet()) {
                alpha = sourceMap.get(e.getKey());
                fn = propDir.getPath() + File.separator + e.getValue() + "ha.nc";
                nc = NetcdfFile.open(fn);
                if (firstSource) {  // first, use dimensions to find arrays
                    firstSource = false;

                    lons = (double[]) (NCUtil.findNcVariable(nc, "lon").read()).
                            get1DJavaArray(double.class);

                    lats = (double[]) (NCUtil.findNcVariable(nc, "lat").read()).
                            get1DJavaArray(double.class);

                    // A point outside the first source's coordinate range ends the run with false.
                    if ((tsLon < lons[0]) || (tsLat < lats[0])
                            || (tsLon > lons[lons.length - 1])
                            || (tsLat > lats[lats.length - 1])) {
                        System.err.println("Requested point, lon: " + tsLon
                                + " lat: " + tsLat + "is");
                        System.err.println("outside PropDB extents:");
                        System.err.println("minLon: " + lons[0] + " maxLon: "
                                + lons[lons.length - 1]);
                        System.err.println("minLat: "
                                + lats[0] + " maxLat: "
                                + lats[lats.length - 1]);
                        return false;
                    }
                    nLon = lons.length;
                    nLat = lats.length;

                    times = (double[]) (NCUtil.findNcVariable(nc, "TIME").read()).copyTo1DJavaArray();
                    nTime = times.length;
                    eta = new float[nTime];

                    // indx is the first longitude not below tsLon (at least 1), then the lower
                    // neighbour is taken if closer: longitudes 164.9, 165.0, 165.1 with tsLon
                    // 165.002 give index 1. Ties go to the higher index.
                    while (lons[indx] < tsLon) {
                        indx++;
                    }
                    indx = indx < 1 ? 1 : indx;
                    indx = (lons[indx] - tsLon) > (tsLon - lons[indx - 1])
                            ? indx - 1 : indx;
                    while (lats[jndx] < tsLat) {
                        jndx++;
                    }
                    jndx = jndx < 1 ? 1 : jndx;
                    jndx = (lats[jndx] - tsLat) > (tsLat - lats[jndx - 1])
                            ? jndx - 1 : jndx;
                    if (verbose) {
                        System.out.println("axis indices (zero-based): ");
                        System.out.println("lon-index: " + indx + " closest lon: " + lons[indx]);
                        System.out.println("lat-index: " + jndx + " closest lat: " + lats[jndx]);
                        System.out.println("Mw: " + dfxx.format(Mw));
                    }
                } else { // We have a second (or third, etc) source file...
                    // Later sources must have the same dimension lengths, since the first file's
                    // indices are reused for them.
                    if ((NCUtil.findNcDimension(nc, "LON").getLength() != nLon)
                            || (NCUtil.findNcDimension(nc, "LAT").getLength() != nLat)
                            || (NCUtil.findNcDimension(nc, "TIME").getLength() != nTime)) {
                        System.err.println("The source files are not all on the"
                                + " same propagation grid");
                        return false;
                    }
                }
                // A fresh zeroed series per source, so time steps a decoded series does not cover
                // add nothing.
                etain = new float[nTime];
                if (isCompressed(nc)) {
                    int[] origin = new int[]{jndx, indx};
                    int[] shape = new int[]{1, 1};  // Just need a single value!

                    // Get the start (space) from the netcdf file:
                    start = (int[]) nc.findVariable("start").
                            read(origin, shape).copyTo1DJavaArray();
                    end = (int[]) nc.findVariable("end").read(origin, shape).copyTo1DJavaArray();
                    end[0] = end[0] - start[0] + 1; // get back size of array...

                    // A start of -1 means the point has no data, so the whole time series fails
                    // rather than returning zeros.
                    if (start[0] == -1) {
                        System.err.println("No data at this point (missing value)... try nearby points.");
                        return false;
                    }
                    // Read the source variable: (ha)
                    store = (byte[]) ((byte[]) NCUtil.findNcVariable(nc, "ha").
                            read(start, end).copyTo1DJavaArray());
                    // The dynamic decoder returns the series from time index 0 and replaces etain
                    // outright.
                    if (isDynamic(nc)) { // Dynamic compression:
                        if (debug) {
                            System.out.println("Dynamic compression");
                        }
                        etain = AltCompression.decode(store);
                    } else {
                        // the start time (time) from the netcdf file:
                        int stime = nc.findVariable("start_time").read(origin, shape).
                                getInt(0);
                        // the quantization factor:
                        float quant = nc.findGlobalAttribute("Quantization").
                                getNumericValue().floatValue();
                        // Get the 1-dimensional array:
                        data = NioSDecode.decode(store, quant);
                        if (debug) {
                            System.out.println("Standard compression. quant: " + quant);
                            System.out.println("start: " + start[0] + " end: " + end[0]);
                            System.out.println("stime: " + stime + " data.length: " + data.length);
                            System.out.println("stime+data.length: " + (stime + data.length) + " nTime:" + nTime);
                        }
                        // Standard decoded values are placed from their stored start time on;
                        // earlier steps stay 0.
                        for (int i = stime; i < stime + data.length; i++) {
                            etain[i] = data[i - stime];
                        }
                    }
                } else {
                    if (debug) {
                        System.out.println("Uncompressed source");
                    }
                    // Need to make shape array for netcdf read item:
                    int[] origin = new int[]{0, jndx, indx};
                    int[] shape = new int[]{nTime, 1, 1};

                    etain = (float[]) (NCUtil.findNcVariable(nc, "ha").
                            read(origin, shape))
                            .get1DJavaArray(float.class);
                }

                // Each source adds alpha times its series, so eta ends as the weighted sum in the
                // same units as ha.
                for (int i = 0; i < nTime; i++) {
                    eta[i] += (float) alpha * etain[i];
                }
                nc.close();
                // Clearing the reference stops the finally block from closing this file a second
                // time.
                nc = null;
            }
            DecimalFormat dfxxxxx = new DecimalFormat("0.00000");  // Time
            DecimalFormat dfxxxxxx = new DecimalFormat("0.000000"); // wave height

            // Header lines start with '#'; each data line gives time in hours to five decimals and
            // height to six, so 5400 seconds prints as 1.50000. With a pattern the file is
            // outDir/pattern with no suffix.
            if (outFilePattern.equals("")) {
                System.out.println("# Timeseries from source: " + inversion);
                System.out.println("# Mw: " + dfxx.format(Mw));
                System.out.println("# Lat: " + dfxxxxx.format(tsLat)
                        + " Lon: " + dfxxxxx.format(tsLon)
                        + " i-index: " + indx
                        + " j-index: " + jndx);
                System.out.println("# time (hrs from event) height (cm)");
                for (int i = 0; i < nTime; i++) {
                    System.out.println(dfxxxxx.format(times[i] / 3600)
                            + " " + dfxxxxxx.format(eta[i]));
                }
            } else {
                PrintWriter pw = new PrintWriter(new File(outDir, outFilePattern));
                pw.println("# Timeseries from source: " + inversion);
                pw.println("# Mw: "
                        + dfxx.format(Mw));
                pw.println("# Lat: " + dfxxxxx.format(tsLat)
                        + " Lon: " + dfxxxxx.format(tsLon)
                        + " i-index: " + indx
                        + " j-index: " + jndx);
                pw.println("# time (hrs from event) height (cm)");
                for (int i = 0; i < nTime; i++) {
                    pw.println(dfxxxxx.format(times[i] / 3600)
                            + " " + dfxxxxxx.format(eta[i]));
                }
                pw.close();
            }
            return true;
        } catch (InvalidRangeException | IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (nc != null) {
                try {
                    nc.close();
                } catch (IOException ignore) {
                }
            }
        }
    } // private getTimeSeries

    /**
     * Prints the option summary and examples; most lines go to standard error and a few example
     * headings to standard output.
     */
    public static void usage() {
        System.err.println("propcomb: decompresses and creates linear combinations of PropDB files.");
        System.err.println("Usage:");
        System.err.println("propcomb [options] alpha1*source1+alpha2*source2+...");
        System.err.println("where [options] can be:");
        System.err.println("-x [minLon maxLon minLat maxLat] lat/lon extents defaults to full grid)");
        System.err.println("-i [startTime endTime] time interval, in hours (defaults to full time axis)");
        System.err.println("-g [bathymetry grid file name (for extents)]");
        System.err.println("-o [output directory (defaults to \".\")]");
        System.err.println("-p [output filename pattern (eg, \"WestPac\") defaults to \"linCo\"]\n" +
            "    use this to set output filename for time series output ('-s' switch)");
        System.err.println("-h produce \"h\" file only (defaults to h, u, and v files)");
        System.err.println("-l [propagation files directory] (if switch not set, looks for env var \"PROPDBDIR\")");
        System.err.println("-d deformation: produce linearly-combined deformation variable (this is now the default! see -f)");
        System.err.println("-f no deformation: suppress the linearly-combined deformation variable");
        System.err.println("-t travel time: add computed travel time variable (defaults to no travel_time variable)");
        System.err.println("-m max amp: add maximum amplitude variable (defaults to no max_height variable)");
        System.err.println("-n no ha: suppress the output of time-dependant variables (useful for producing max-amp figures)");
        System.err.println("-b bathymetry: copy bathymetry to output file (uses first source file)");
        System.err.println("-s [lon lat] produce time series at the specified longitude and latitude (closest grid "
                + " point).\n    If filename pattern is set ('-o' and '-p' switches), it outputs to a file, otherwise uses stdout.");
        System.err.println(
                "-e event: date/time for event-relative time axis "
                + "units = seconds since 'YYYY-MM-DDThh:mm:ssZ' (default copied from file)");
        System.err.println("-3 netcdf3: attempt to create classic netcdf3 version files. Note file size must be < 4Gb");
        System.err.println("-v produce verbose text output\n");
        System.err.println("Examples:\n");
        System.out.println("  for only HA, with travel time, max amp, for NW Pacific, try: ");
        System.err.println("propcomb -v -t -m -h -x 121 200 0 60 -e '2011-03-11T05:46:24Z' 4.66*ki24b+12.23*ki25b+26.31*ki26a+21.27*ki26b+22.75*ki27a+4.98*ki27b");
        System.out.println("  for getting extents for a file, with deformation, try: ");
        System.out.println("propcomb -v -d -g FA_HI_2min_20120418.ssl 3.720*cs66a+3.720*cs66b+3.720*cs67a+3.720*cs67z+3.720*cs68a+3.720*cs68z");
        System.err.println("  for using a custom MOST prop file (must be on same grid as other files):");
        System.err.println("propcomb -v -x 200 240 30 50 -l /path/to/files 1.0*<filenameprefix>");
        System.err.println("(where <filenameprefix> is the filename minus the 'ha.nc', 'ua.nc' and 'va.nc'");
        System.err.println("  for getting a time series at a location (e.g. DART 52406 location for Tohoku event):");
        System.err.println("propcomb -s 165.002 -5.293 4.66*ki24b+12.23*ki25b+26.31*ki26a+21.27*ki26b+22.75*ki27a+4.98*ki27b");
    }

    /**
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        int offset;
        String arg;
        // With no arguments only the usage text is printed.
        if (args.length < 1) {
            usage();
            return;
        }

        long sTime = System.currentTimeMillis();

        // Setup history global attribute with time and date prepended to
        // the command line:
        offset = 0;
        // History is the formatted local time, "propcomb" and every argument separated by spaces,
        // written later as a global attribute.
        StringBuffer sb = new StringBuffer();
        Date d = new Date();
        sb.append(histDF.format(d));
        sb.append("propcomb");
        for (String s : args) {
            sb.append(" ");
            sb.append(s);
        } // for
        history = sb.toString();

        // HEALTH WARNING: this blocks stderr messages from SLF4J.
        // This is to prevent logging warnings from netcdf-java which is very
        // verbose.
        PrintStream filterOut = new PrintStream(System.err) {
            @Override
            public void println(String l) {
                if (!(l.startsWith("SLF4J"))) {
                    super.println(l);
                }
            }
        };
        System.setErr(filterOut);

        if (verbose) {
        }
        // parse options out of the command line:
        while (offset < args.length) {
            if (args[offset].startsWith("-")) {
                arg = args[offset++];
            } else { // no more options, they're processed already
                break;
            }
            if ("-x".equals(arg)) {
                if (gridFile != null) {
                    System.err.println("Specify either -x and extents, or -g "
                            + "and grid frile to get extents, not both.");
                    System.exit(-7);
                }
                // The four values are read only when at least one more argument, the inversion,
                // follows them; negative longitudes shift both by 360, so -170 -150 become 190
                // 210.
                if (offset + 4 < args.length) {
                    try {
                        minLon = Double.parseDouble(args[offset++]);
                        maxLon = Double.parseDouble(args[offset++]);
                        minLat = Double.parseDouble(args[offset++]);
                        maxLat = Double.parseDouble(args[offset++]);
                        if ((minLon < 0) || (maxLon < 0)) {
                            minLon += 360.0;
                            maxLon += 360.0;
                        }
                    } catch (NumberFormatException nfe) {
                        System.err.println("Arguments with the -x switch "
                                + "must be 4 numbers: minLon maxLon minLat maxLat");
                        System.exit(-1);
                    }
                }
                fullGridExtents = false;
                continue;
            } // -x switch
            if ("-i".equals(arg)) {
                try {
                    // Hours are stored as seconds to match the source time axis: "-i 1 2" gives
                    // 3600 and 7200.
                    minTime = 3600 * Double.parseDouble(args[offset++]);
                    maxTime = 3600 * Double.parseDouble(args[offset++]);
                } catch (NumberFormatException nfe) {
                    System.err.println("Arguments with the -i switch "
                            + "must be 2 numbers: startTime endTime (in hours).");
                    System.exit(19);
                }
                fullTimeInterval = false;
                continue;
            } // -i switch
            if ("-g".equals(arg)) {
                // -x has changed minLon from its 540 start value, so giving -g after -x is
                // refused.
                if (minLon != 540) { // switch has already been set...
                    System.err.println("Specify either -x and extents, or -g "
                            + "and grid file to get extents, not both.");
                    System.exit(-7);
                }
                gridFile = new File(args[offset++]);
                if (!gridFile.exists()) {
                    System.err.println("Bathymetry grid file for extents: "
                            + gridFile.getPath() + " does not exist.");
                    System.exit(-2);
                }
                fullGridExtents = false;
                continue;
            } // -g switch
            if ("-p".equals(arg)) {
                outFilePattern = args[offset++];
                continue;
            } // -p switch
            if ("-o".equals(arg)) {
                outDir = new File(args[offset++]);
                if (!outDir.exists()) {
                    System.err.println("Output directory: "
                            + outDir.getPath() + " does not exist.");
                    System.exit(-3);
                }
                continue;
            } // -o switch 
            if ("-s".equals(arg)) {
                timeSeries = true;
                tsLon = Double.parseDouble(args[offset++]);
                tsLat = Double.parseDouble(args[offset++]);
                continue;
            }
            if ("-e".equals(arg)) {
                try {
                    // The text must match the ISO pattern with a trailing literal Z and is read as
                    // GMT through sdf.
                    d = sdf.parse(args[offset++]);
                    // set the event date (zero time);
                    eventTime = new GregorianCalendar(
                            TimeZone.getTimeZone("GMT"));
                    eventTime.setTime(d);
                } catch (ParseException ex) {
                    log.log(Level.SEVERE, "Error parsing event date.", ex);
                    System.err.println("Error parsing event date: "
                            + args[offset - 1] + ".  Please use ISO format: "
                            + "'YYYY-MM-DDThh:mm:ssZ'");
                    System.exit(-5);
                }
                continue;
            }
            if ("-l".equals(arg)) { // arg is the custom propDir
                propDir = new File(args[offset++]);
                continue;
            } // -l switch 
            if ("-h".equals(arg)) {
                honly = true;
                continue;
            }

            // readDef is set by whichever of -d, -f and -t appears last, while includeDef and
            // includeTTime are set independently.
            if ("-d".equals(arg)) {
                includeDef = true;
                readDef = true;
                continue;
            }
            if ("-f".equals(arg)) {
                includeDef = false;
                readDef = false;
                continue;
            }
            if ("-t".equals(arg)) {
                includeTTime = true;
                readDef = true;
                continue;
            }
            if ("-m".equals(arg)) {
                includeMaxAmp = true;
                continue;
            }
            if ("-n".equals(arg)) {
                noTimeVars = true;
                continue;
            }
            if ("-v".equals(arg)) {
                verbose = true;
                continue;
            }
            if ("-b".equals(arg)) {
                copyBathymetry = true;
                continue;
            }
            if ("-3".equals(arg)) {
                forceNetcdf4 = false;
                continue;
            }
        }

        // When every argument was consumed as an option, the last argument is reused as the
        // inversion text.
        if (offset == args.length) {
            offset -= 1;
        }
        inversion = "";
        String m = "";
        // Remaining arguments are joined with alternating '*' and '+', so "4.66 ki24b 12.23 ki25b"
        // becomes "4.66*ki24b+12.23*ki25b"; a single argument is used unchanged.
        while (offset < args.length) {
            inversion += m + args[offset++];
            m = m.equals("*") ? "+" : "*";
        }
        if (parseInversion() < 1) {
            System.err.println("Unable to parse inversion string: " + inversion);
            System.exit(-8);
        }

        if (verbose) {
            System.out.println("Parsed inversion: ");
            for (Map.Entry<String, Double> e : sourceMap.entrySet()) {
                System.out.println(e.getKey() + ": " + e.getValue());
            }
        }

        // Resolving files also computes Mw, which the verbose output and time series header print.
        if (!findPropFiles()) {
            System.err.println("Can't find sources specified in inversion in the "
                    + "Propagation Database: " + propDir.getPath());
            System.exit(-9);
        }

        // Time series mode exits here, before any extents or grid file are read, so -x and -g do
        // not affect it.
        if (timeSeries) {
            if (getTimeSeries()) {
                System.exit(0);
            } else {
                System.err.println("Can't find requested time series");
                System.exit(-11);
            }
        }

        // A grid file given with -g sets the extents and marks them as not full before any source
        // is read.
        if (gridFile != null) {
            readExtents();
        } else {
            // don't define full grid here, must be done min max for
            // each propagation grid...
            if (minLon != 540) { // user setExtents
            } else { // no -g, no -x: use the grid itself
            }
        }

        if (verbose) {
            System.out.println("Options:");
            System.out.println("Output directory: " + outDir.getPath());
            if (outFilePattern.equals("")) {
                System.out.println("Output file pattern: linCo{h,u,v}.nc");
            } else {
                System.out.println("Output file pattern: " + outFilePattern);
            }
            System.out.println("Propagation Database directory: " + propDir.getPath());
            System.out.println("Solution/Inversion: " + inversion);
            System.out.println("Mw: " + dfxx.format(Mw));
            if (includeMaxAmp) {
                System.out.println("Max amp included");
            }
            if (includeTTime) {
                System.out.println("Travel time included");
            }
            if (noTimeVars) {
                System.out.println("No time-dependent variables (ha/ua/va)");
            }
            if (!forceNetcdf4) {
                System.out.println("netCDF 3 file requested.");
            }
        }

        // ha is always built first, then ua and va unless -h; each call writes and closes its own
        // file, and any failure exits with -10, printing details only when verbose.
        try {
            createLinComb("ha");
            if (!honly) {
                createLinComb("ua");
                createLinComb("va");
            }
        } catch (IOException ioe) {
            if (verbose) {
                log.log(Level.SEVERE, "Error combining files", ioe);
                ioe.printStackTrace();
            }
            System.exit(-10);
        }

        if (verbose) {
            long elapsedTime = System.currentTimeMillis() - sTime;
            System.out.println("Done.  Elapsed time: "
                    + dfxx.format(elapsedTime / 1000.) + " [sec].");
        }

        // The explicit exit ends the program even if netCDF library threads are still running.
        System.exit(0);
    }

}
