/*
 * Reads a tsunami model output grid from a NetCDF file and serves its maximum-amplitude and
 * travel-time fields. The constructor calls readHeader, which loads the lon/lat axes and the
 * global attributes for fault planes, epicenter, magnitude and event identity, then allocates
 * zero-filled data arrays; no field values are read at this stage. setMagnitude derives a scale
 * factor from the requested magnitude and calls readData, which fills maxAmp and travelTime. It
 * then runs either regrid, which may replace the axes and both arrays, or createRects, depending
 * on the regrid flag. The query methods read the shared lons, lats, maxAmp and travelTime fields,
 * so their results depend on whether setMagnitude has run and which branch it took.
 */
package gov.priretec.tsunami.websift.ee;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayShort;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Each setMagnitude call rebuilds the mutable state, and the array getters return the live field
 * references rather than copies.
 */
public class MOSTGrid {

    /**
     * Static, so setLogger swaps the logger for every instance, not only the one it is called on.
     */
    public static Logger log = Logger.getLogger("gov.priretec.tsunami");

    /**
     * readHeader picks RIFT when the title attribute contains "RIFT"; setMagnitude uses the model
     * to choose the constant in its moment formula.
     */
    public enum Model {

        MOST,
        RIFT
    }

    private Model model = Model.MOST; // default is MOST
    private String fileName; // netcdf file name
    /**
     * The constructor sets this from readHeader, and each setMagnitude call overwrites it from
     * readData; hasData reports it.
     */
    private boolean dataValid = false;
    /**
     * Decides in setMagnitude whether the data are resampled by regrid or kept as read, with
     * createRects building per-cell rectangles.
     */
    private boolean regrid = true;
    /**
     * Track lons.length and lats.length; regrid changes both, so they must be refreshed whenever
     * the axes are replaced.
     */
    private int nLons, nLats; // size of arrays
    private double lons[];   // longitude values (in degrees)
    private double lats[];   // latitude values (in degrees)
    /**
     * Indexed [lat][lon], matching the variable shape checked in readShort2D and readFloat2D.
     */
    private double maxAmp[][];
    private double travelTime[][];
    // attributes which describe the model runup and source geometry
    private int numFaults = 1;
    /**
     * Placeholder geometry; readHeader replaces each of these arrays with one of length numFaults.
     */
    private double[] faultLen = {100.0};
    private double faultWid[] = {50.0};
    private double faultSlip[] = {1.0};
    private double faultStrike[], faultDip[], faultDepth[], faultRake[],
            faultLon[], faultLat[];
    private ArrayList<String> faultName = new ArrayList<String>();
    /**
     * getExtents pads each side by half of these; only regrid2 assigns them, so otherwise they
     * stay 0.
     */
    private double delx = 0, dely = 0;
    /**
     * getMinDX and getMaxDX floor spacings to multiples of 1/roundTo, so 0.016666666666667 becomes
     * 0.0166666666 and float noise in the axes does not look like uneven spacing.
     */
    public static final double roundTo = 1.0e10;
    /**
     * Tolerance in degrees that regrid uses to decide that two spacings are equal.
     */
    public static final double epsilon = 0.0001; // small number for floating point test
    private String solution = "none";  // i.e., inversions
    private String bathyFilename = "";
    private Point2D.Float epicenter = new Point2D.Float();
    /**
     * Passed as magScale when max_height is read, so every amplitude is multiplied by it; travel
     * times are read with 1.0.
     */
    private double scaleFactor = 1.0;
    private double Mw;
    /**
     * Constant in setMagnitude's slip calculation; getMagnitudeAR declares its own local u and
     * does not use this field.
     */
    private static double u = 4.0e11D;
    /**
     * True when the file has Event_Date or Expert_Source_Name, or after setRealEvent(true);
     * setMagnitude keeps scaleFactor at 1 for a real event.
     */
    private boolean realEvent = false;
    private boolean hasTravelTime = false;
    private String eventID = "";
    private String eventDate = "";
    private String expertSourceName = "";
    /**
     * Keyed by i + nLons * j; only createRects fills it, so it stays null when setMagnitude takes
     * the regrid branch.
     */
    private HashMap<Integer, Rectangle2D> rects = null;
    /**
     * Recomputed over the whole grid in readData, before any regrid.
     */
    private double maxAmpMin = Double.MAX_VALUE; // min over the grid
    private double maxAmpMax = Double.MIN_VALUE; // max over the grid

    /**
     * Regridding is on by default.
     */
    public MOSTGrid(String fileName) {
        this(fileName, true);
    }

    /**
     * Only metadata is read here; the field values stay zero until setMagnitude runs.
     */
    public MOSTGrid(String fileName, boolean regrid) {
        /* get location and time, and attributes */
        this.fileName = fileName;
        this.regrid = regrid;
        try {
            // An IOException skips this assignment, leaving dataValid false.
            dataValid = readHeader();
            log.fine(this.toString());
        } catch (IOException ioe) {
            log.log(Level.WARNING, "Error reading source metadata.", ioe);
        }
    }

    /**
     * Replaces the static logger, so the change affects all instances.
     */
    public void setLogger(Logger l) {
        log = l;
    }

    /**
     * Returns false when a required variable or attribute is missing: getAttribute returns null, a
     * chained call such as getStringValue throws NullPointerException, and the RuntimeException
     * handler below turns that into false.
     */
    private boolean readHeader() throws IOException {
        // read the header info from the data file
        scaleFactor = 1.0;
        log.info("Reading metadata from netcdf file: " + fileName);
        // Try-with-resources closes the file on every exit, including the RuntimeException path.
        try ( NetcdfFile nc = NetcdfFile.open(fileName)) {
            // get the lat / lon coordinates
            lons = (double[]) nc.findVariable("lon").read().copyTo1DJavaArray();
            lats = (double[]) nc.findVariable("lat").read().copyTo1DJavaArray();
            nLons = lons.length;
            // The counts are set before the longitude shift, which loops up to nLons.
            nLats = lats.length;
            // check to see that longitudes are [0..360]
            fixLons();
            // get the topography / bathymetry file name
            bathyFilename = getAttribute(nc, "Grid_Filename").getStringValue();
            // check if this is RIFT, not MOST
            Attribute att = getAttribute(nc, "title");
            // The title check is the only thing that selects RIFT; a file without a title stays
            // MOST.
            if (att != null && att.getStringValue().contains("RIFT")) {
                model = Model.RIFT;
            }
            /*
             * Attributes common to all gridfiles
             */
            // get number of faults
            att = getAttribute(nc, "Number_Of_Fault_Planes");
            if (att == null) {
                numFaults = 1; // default for gridfile without this attr
            } else {
                // The first numeric value of the attribute is taken as the plane count.
                numFaults = att.getNumericValue().intValue();
            }
            /*
             * Collect the fault plane attributes. If the number of fault
             * planes doesn't match the metadata, only one fault is kept.
             */
            ArrayList<Attribute> atts = new ArrayList<Attribute>();
            atts.add(getAttribute(nc, "Source_Length")); //0
            // The number of Source_Length values gives how many planes actually have geometry;
            // Number_Of_Fault_Planes = 3 with a single Source_Length value keeps one plane.
            int numFaultsWithMetadata = atts.get(0).getLength(); // used to override numFaults if metadata is wrong
            if (numFaults != numFaultsWithMetadata) {
                log.warning("Fault plane info missing for multi-fault run, consider using 'inversion' metadata and get geometry from PropDB");
                numFaults = 1;
            }
            // Attributes are added in a fixed order, and the fill loop below reads them by
            // positions 0 to 8, so inserting or reordering entries breaks that mapping.
            atts.add(getAttribute(nc, "Source_Width"));  //1
            atts.add(getAttribute(nc, "Slip"));  //2
            // fall back to the combined longitude
            att = getAttribute(nc, "Source_Longitude");
            // Source_Longitude wins; the combined value is used only when it is absent, and
            // latitude follows the same rule.
            if (att == null) {
                att = getAttribute(nc, "Source_Longitude_Combined");
            }
            atts.add(att);  //3
            // same for latitude
            att = getAttribute(nc, "Source_Latitude");
            if (att == null) {
                att = getAttribute(nc, "Source_Latitude_Combined");
            }
            atts.add(att);  //4
            atts.add(getAttribute(nc, "Strike"));  //5
            atts.add(getAttribute(nc, "Dip"));  //6
            atts.add(getAttribute(nc, "Depth"));  //7
            atts.add(getAttribute(nc, "Rake"));  //8
            // source names, separated by whitespace
            att = getAttribute(nc, "Source_Code_Name");

            String[] names = null;
            if (att != null) {
                atts.add(att);  // 9
                // Names are split on runs of whitespace; a plane with no matching name gets
                // "ev000q" in the loop below.
                names = atts.get(9).getStringValue().split("\\s+");
            } else {
                // default source name
                names = new String[]{"ev000q"};
            }
            /*
             * Fill the fault geometry arrays from the metadata.
             */
            faultLen = new double[numFaults];
            // The arrays are sized to numFaults, so every geometry attribute needs at least
            // numFaults values; otherwise the read below fails with a runtime exception and
            // readHeader returns false.
            faultWid = new double[numFaults];
            faultSlip = new double[numFaults];
            faultLon = new double[numFaults];
            faultLat = new double[numFaults];
            faultStrike = new double[numFaults];
            faultDip = new double[numFaults];
            faultDepth = new double[numFaults];
            faultRake = new double[numFaults];// metadata length may be wrong
            // Entry i of each attribute becomes plane i, and faultName is appended in step, so it
            // has one name per plane.
            for (int i = 0; i < numFaults; i++) {
                faultLen[i] = atts.get(0).getNumericValue(i).doubleValue();
                faultWid[i] = atts.get(1).getNumericValue(i).doubleValue();
                faultSlip[i] = atts.get(2).getNumericValue(i).doubleValue();
                faultLon[i] = atts.get(3).getNumericValue(i).doubleValue();
                faultLat[i] = atts.get(4).getNumericValue(i).doubleValue();
                faultStrike[i] = atts.get(5).getNumericValue(i).doubleValue();
                faultDip[i] = atts.get(6).getNumericValue(i).doubleValue();
                faultDepth[i] = atts.get(7).getNumericValue(i).doubleValue();
                faultRake[i] = atts.get(8).getNumericValue(i).doubleValue();
                faultName.add((i < names.length) ? names[i] : "ev000q");
            }
// get longitude of epicenter
            float eplon = 0, eplat = 0;
            // The combined source position is preferred for the epicenter, then
            // EventLongitude/EventLatitude; with neither, the epicenter stays at (0, 0).
            att = nc.findGlobalAttribute("Source_Longitude_Combined");
            if (att == null) {
                att = nc.findGlobalAttribute("EventLongitude");
                if (att != null) {
                    eplon = att.getNumericValue().floatValue();
                    eplat = getAttribute(nc, "EventLatitude").getNumericValue().floatValue();
                }
            } else {
                eplon = getAttribute(nc, "Source_Longitude_Combined").getNumericValue().floatValue();
                eplat = getAttribute(nc, "Source_Latitude_Combined").getNumericValue().floatValue();
            }
            // Puts the epicenter in the same [0, 360) convention as the shifted axes, so -155
            // becomes 205.
            eplon = (eplon < 0.0) ? eplon + 360f : eplon; // force eplon [0..360]
            epicenter = new Point2D.Float(eplon, eplat);
// get magnitude
            att = nc.findGlobalAttribute("magnitude");
            // Magnitude comes from the "magnitude" string, else the numeric EventMagnitude, else
            // getMagnitudeAR on the plane geometry; one 100 x 50 plane with slip 1 gives about
            // 7.47.
            if (att != null) {
                this.Mw = Double.parseDouble(att.getStringValue());
            } else {
                att = getAttribute(nc, "EventMagnitude");
                if (att != null) {
                    this.Mw = att.getNumericValue().doubleValue();
                } else {
                    this.Mw = getMagnitudeAR(faultSlip, faultLen, faultWid);
                }
            }

// get solution name
            att = nc.findGlobalAttribute("inversion");
            // solution stays "none" when the file has no inversion attribute.
            if (att != null) {
                solution = getAttribute(nc, "inversion").getStringValue();
            }

            /*
            Event attributes are "Event_Date", "EventID", "Expert_Source_Name"
             */
            att = nc.findGlobalAttribute("Event_Date");
            // A date marks a recorded event; without one the grid counts as a forecast unless
            // Expert_Source_Name sets realEvent below.
            if (att != null) {
                realEvent = true;
                this.eventDate = att.getStringValue();
            } else {
                realEvent = false; // forecast grid
            }
            // get the event name, if any
            att = nc.findGlobalAttribute("EventID");
            if (att != null) {
                this.eventID = att.getStringValue();
            }
            att = nc.findGlobalAttribute("Expert_Source_Name");
            if (att != null) {
                expertSourceName = att.getStringValue();
                realEvent = true;
            }
            // initialize the data
            
            maxAmp = new double[nLats][nLons]; // meters
            // Sized from the file's axes; the getters return these zero arrays until setMagnitude
            // reads the data.
            travelTime = new double[nLats][nLons]; // seconds
        } catch (RuntimeException ex) {
            // Any runtime failure during parsing, such as a missing attribute, ends here and
            // leaves the grid invalid.
            log.log(Level.WARNING, "Error reading metadata.", ex);
            dataValid = false;
            return false;
        }
        return true;

    } // end of read header info

    /**
     * Affects the scale factor only if called before setMagnitude.
     */
    public void setRealEvent(boolean b) {
        realEvent = b;
    }

    /**
     * After construction this reflects only the header read; after setMagnitude it reflects
     * readData.
     */
    public boolean hasData() {
        return dataValid;
    }

    /**
     * Logs a warning when the attribute is absent but still returns null, so callers either check
     * for null or rely on readHeader's runtime handler.
     */
    private Attribute getAttribute(NetcdfFile nc, String attName) {
        Attribute att = nc.findGlobalAttribute(attName);
        if (att == null) {
            log.warning("Can't find attribute: " + attName + " in file: " + nc.getLocation());
        }
        return att;
    }

    public String getExpertSourceName() {
        return expertSourceName;
    }

    /**
     * Shifts the whole axis instead of wrapping single values, so the axis stays increasing: [-10,
     * 0, 10] becomes [350, 360, 370].
     */
    private void fixLons() {
        // convert from [-180,180] to [0,360]
        // algorithm: if any lon value < 0 then shift all longitudes +360.
        boolean lonneg = false;
        for (int i = 0; i < nLons; i++) {
            if (lons[i] < 0) {
                lonneg = true;
                break;
            }
        }
        // An axis with no negative value is left as it is.
        if (lonneg) {
            for (int i = 0; i < nLons; i++) {
                lons[i] += 360.0d;
            }
        }

    }

    public boolean hasTravelTime() {
        return hasTravelTime;
    }

    public String getEventID() {
        return this.eventID;
    }

    public String getEventDate() {
        return this.eventDate;
    }

    public double getMag() {
        return this.Mw;
    }

    /**
     * setMagnitude is the only caller, and it sets scaleFactor first because amplitudes are scaled
     * while they are read.
     */
    private boolean readData() throws IOException {
        log.info("Reading data from netcdf file: " + fileName);
        try ( NetcdfFile nc = NetcdfFile.open(fileName)) {
            // restore the file's own axes, which a previous regrid may have replaced
            lons = (double[]) nc.findVariable("lon").read().copyTo1DJavaArray();
            // The axes must be reread before the shape checks in readShort2D and readFloat2D,
            // which compare against nLats and nLons; after an earlier regrid those would no longer
            // match the file.
            lats = (double[]) nc.findVariable("lat").read().copyTo1DJavaArray();
            nLons = lons.length;
            nLats = lats.length;
            fixLons();
            // Reset so that a file without travel_time ends with zeros rather than the previous
            // call's values.
            travelTime = new double[nLats][nLons]; // seconds
            /* find the variable "max_height" */
            Variable var = nc.findVariable("max_height");
            // Thrown as IOException so that setMagnitude's handler logs it and sets dataValid
            // false.
            if (var == null) {
                throw new IOException("Can't find variable 'max_height' in source file: " + fileName);
            }
            // check variable type (short or float) and read data
            if (var.getDataType().equals(DataType.SHORT)) {
                // Missing amplitudes become 0 because useNaN is false, and all values are
                // multiplied by scaleFactor.
                maxAmp = readShort2D(var, scaleFactor, false);
            } else {
                maxAmp = readFloat2D(var, scaleFactor, false);
            }
            // get min/max over the grid
            maxAmpMin = Double.MAX_VALUE;
            // The statistics restart so they describe only this read.
            maxAmpMax = Double.MIN_VALUE;
            for (int j = 0; j < nLats; j++) {
                for (int i = 0; i < nLons; i++) {
                    maxAmpMin = (maxAmp[j][i] < maxAmpMin) ? maxAmp[j][i] : maxAmpMin;
                    maxAmpMax = (maxAmp[j][i] > maxAmpMax) ? maxAmp[j][i] : maxAmpMax;
                }
            }
            log.fine("Stats for maxAmp, min: " + maxAmpMin + " max: " + maxAmpMax);
            var = nc.findVariable("travel_time");
            if (var != null) {
                if (var.getDataType().equals(DataType.SHORT)) {
                    // Travel times are not scaled, and missing ones become NaN so they can be told
                    // apart from zero.
                    travelTime = readShort2D(var, 1.0, true);
                } else {
                    travelTime = readFloat2D(var, 1.0, true);
                }
                // check for at least one non-NaN value
                torten :
                for (int j = 0; j < nLats; j++) {
                    for (int i = 0; i < nLons; i++) {
                        // A single cell that is not NaN marks travel times as present; the
                        // labelled break leaves both loops at once.
                        if (!Double.isNaN(travelTime[j][i])) {
                            hasTravelTime = true;
                            break torten;
                        }
                    }
                }
            } else {
                log.warning("Can't find travel_time variable in file: " + nc.getLocation());
            }
        }
        return true;
    }

    public double[][] readShort2D(Variable var, double magScale, boolean useNaN) throws IOException {
        /* methods to read Short and Float from NetCDF files */
        int shape[] = var.getShape();
        // Default missing marker, replaced by the variable's missing_value attribute when that is
        // present.
        short miss = -9999;
        short holder = 0;
        // Rejects a variable whose shape differs from the current axes, so the axes must be read
        // from the same file first.
        if (shape[0] != nLats || shape[1] != nLons) {
            throw new IOException("variable shape doesn't match axes");
        }
        // Decoding follows the NetCDF scale_factor/add_offset convention: stored value times
        // scale, plus offset.
        double scale = 1.0f;
        double offset = 0.0f;
        double[][] result = new double[nLats][nLons];
        // useNaN decides whether missing cells become NaN or 0.
        double missD = (useNaN) ? Double.NaN : 0;
        // The cast requires a two-dimensional short variable.
        ArrayShort.D2 arr = (ArrayShort.D2) var.read();
        Attribute att = var.findAttribute("scale_factor");
        if (att != null) {
            scale = (float) att.getNumericValue().doubleValue();
        }
        att = var.findAttribute("add_offset");
        if (att != null) {
            offset = (float) var.findAttribute("add_offset").getNumericValue().doubleValue();
        }
        att = var.findAttribute("missing_value");
        if (att != null) {
            miss = att.getNumericValue().shortValue();
        }
        for (int j = 0; j < nLats; j++) {
            for (int i = 0; i < nLons; i++) {
                holder = arr.get(j, i);
                // Stored 1234 with scale_factor 0.001, no offset and magScale 2 gives 2 * (1.234 +
                // 0) = 2.468; a stored value equal to miss gives missD instead.
                result[j][i] = (holder != miss) ? magScale * ((scale * holder) + offset) : missD;
            }
        }
        return result;
    }

    public double[][] readFloat2D(Variable var, double magScale, boolean useNaN) throws IOException {
        // Same decoding as readShort2D, applied to float variables, with an extra sign flip for
        // positive="down".
        int shape[] = var.getShape();
        float miss = -9999.0f;
        float holder = 0;
        if (shape[0] != nLats || shape[1] != nLons) {
            throw new IOException("variable shape doesn't match axes");
        }
        double scale = 1.0;
        double offset = 0.0;
        double[][] result = new double[nLats][nLons];
        double missD = (useNaN) ? Double.NaN : 0;
        // The cast requires a two-dimensional float variable.
        ArrayFloat.D2 arr = (ArrayFloat.D2) var.read();
        // check for scale/offset/missing
        Attribute att = var.findAttribute("scale_factor");
        if (att != null) {
            scale = (float) att.getNumericValue().doubleValue();
        }
        att = var.findAttribute("add_offset");
        if (att != null) {
            offset = (float) var.findAttribute("add_offset").getNumericValue().doubleValue();
        }
        att = var.findAttribute("missing_value");
        if (att != null) {
            miss = att.getNumericValue().floatValue();
        }
        // values marked positive "down" are negated
        att = var.findAttribute("positive");
        if (att != null) {
            // Only the scale is negated, so a stored 12.5 with no offset reads as -12.5, while
            // add_offset keeps its sign.
            if ("down".equals(att.getStringValue())) {
                scale *= -1.0d;
            }
        }
        for (int j = 0; j < nLats; j++) {
            for (int i = 0; i < nLons; i++) {
                holder = arr.get(j, i);
                // The missing test compares the raw float exactly with miss, before any scaling.
                result[j][i] = (holder != miss) ? magScale * ((scale * holder) + offset) : missD;
            }
        }
        return result;
    }

    public String getSolution() {
        return solution;
    }

    public Point2D.Float getEpicenter() {
        return epicenter;
    }

    public double getMagnitude() {
        return this.Mw;
    }

    public Model getModel() {
        return this.model;
    }

    public String getBathyFilename() {
        return bathyFilename;
    }

    public String getFilename() {
        return fileName;
    }

    /**
     * Sums the seismic moment over the planes; len and wid need at least slip.length entries.
     */
    public static double getMagnitudeAR(double[] slip, double[] len, double[] wid) {
        double u = 40.0;
        double mu = u * 1.0e+9;
        double Mo = 0.0;
        double area = 0;
        for (int i = 0; i < slip.length; i++) {
            // If lengths and widths are in km, the 1.0e6 turns the area into m^2, and the 1.0e7
            // below turns the moment from N·m into dyne·cm for the magnitude formula.
            area = len[i] * wid[i] * 1.0e+6;
            Mo += mu * Math.abs(slip[i] * area) * 1.0e7;
        }
        // One plane 100 x 50 with slip 1: area 5.0e9, Mo = 4.0e10 * 5.0e9 * 1.0e7 = 2.0e27, log10
        // 27.30, Mw = 18.20 - 10.73 = 7.47; empty arrays give Mo = 0 and Mw = -Infinity.
        double Mw = 2.0 / 3.0 * Math.log10(Mo) - 10.7333;
        return Mw;
    }

    /**
     * Scales the field toward the requested magnitude, reads and prepares the data, and returns
     * the scale factor; Mw itself is left unchanged.
     */
    public double setMagnitude(double magnitude) {
        double Mo = 0;
        // MOST and RIFT differ only in the constant added to the magnitude before it is converted
        // to moment.
        if (getModel().equals(Model.MOST)) {
            Mo = Math.pow(10.0, 1.5 * (magnitude + 10.7));
        } else {
            Mo = Math.pow(10.0, 1.5 * (magnitude + 10.7333));
        }
        // Get the scale factor needed to get to the new magnitude
        double area = 0.0;
        // A real event is read unscaled, whatever magnitude is requested.
        if (realEvent) {
            this.scaleFactor = 1.0d;
        } else {
            this.scaleFactor = 0;
            for (int i = 0; i < (numFaults); i++) {
                area = faultLen[i] * faultWid[i] * 1.0e10;
                // Each plane adds the slip Mo would need over that plane's area, divided by its
                // stored slip; the per-plane terms are summed. The 1.0e10 turns km^2 into cm^2 and
                // 0.01 turns cm into m. For MOST at Mw 7.5 with one 100 x 50 plane and slip 1: Mo
                // = 10^27.3 = 2.0e27, u * area = 4.0e11 * 5.0e13 = 2.0e25, factor = 99.8 * 0.01 /
                // 1 = 0.998.
                this.scaleFactor += (Mo / (u * area)) * 0.01d / faultSlip[i];
            }
        }

        log.fine("file Mw: " + Mw + " requested Mw: " + magnitude + " numFaults: " + faultSlip.length + " scale: " + scaleFactor + " realEvent: " + realEvent);
        try {
            // The file is reread on every call, so repeated calls start from the raw data and do
            // not compound earlier scaling or regridding.
            dataValid = readData();
            if (dataValid) {
                if (regrid) {
                    // data in file may not be on a regular grid
                    long tic = System.currentTimeMillis();
                    // regrid returns without changes when the grid is already uniform and square;
                    // createRects is not called on this branch.
                    regrid();
                    log.fine("time for regrid: " + ((System.currentTimeMillis() - tic) / 1000.0));
                } else {
                    // files are regular so no need to regrid so do _not_ waste memory/time
                    createRects();
                }
            }
        } catch (IOException ioe) {
            // Catches a missing max_height and shape mismatches reported by the read helpers.
            log.log(Level.WARNING, "Error reading source file data.", ioe);
            dataValid = false;
        }
        // Returned even when the read failed, so callers need hasData to know whether the data
        // loaded.
        return this.scaleFactor;
    }

    /**
     * Returns the minimum in x and the maximum in y over points strictly inside rec whose
     * amplitude exceeds 0.09; with no such point the result stays (Double.MAX_VALUE,
     * Double.MIN_VALUE).
     */
    public Point2D.Double getMinMaxAmp(Rectangle2D.Double rec) {
        // Get min and max amps ignoring values not above the 0.09 m threshold.
        double minLon = rec.x;
        double maxLon = rec.x + rec.width;
        double minLat = rec.y;
        double maxLat = rec.y + rec.height;
        double val = 0;
        Point2D.Double minmax = new Point2D.Double();
        minmax.x = Double.MAX_VALUE;
        minmax.y = Double.MIN_VALUE;
        for (int j = 0; j < nLats; j++) {
            for (int i = 0; i < nLons; i++) {
                // The strict comparisons exclude points lying exactly on the rectangle's edges.
                if (minLon < lons[i] && lons[i] < maxLon && minLat < lats[j] && lats[j] < maxLat) {
                    val = maxAmp[j][i];
                    if (val > 0.09d) { // TODO: instead of hard coding, push this onto layer object with set/getThreshold
                        minmax.x = (maxAmp[j][i] < minmax.x) ? maxAmp[j][i] : minmax.x;
                        minmax.y = (maxAmp[j][i] > minmax.y) ? maxAmp[j][i] : minmax.y;
                    }
                }
            }
        }
        return minmax;

    }

    public ArrayList<Fault> getFaults() {
        // Create a Fault object for every fault plane.
        ArrayList<Fault> faults = new ArrayList<Fault>();
        // faultSlip.length equals numFaults after readHeader, and faultName has one entry per
        // plane from the same loop.
        for (int i = 0; i < faultSlip.length; i++) {
            faults.add(new Fault(faultName.get(i), "", faultLon[i], faultLat[i], faultSlip[i], faultStrike[i],
                    faultDip[i], faultDepth[i], faultLen[i], faultWid[i], faultRake[i]));
        }
        return faults;
    }

    /**
     * Same scan as getMinMaxAmp, but any travel time above 0 counts; NaN cells fail the test and
     * are skipped.
     */
    public Point2D.Double getMinMaxTravelTime(Rectangle2D.Double rec) {
        double minLon = rec.x;
        double maxLon = rec.x + rec.width;
        double minLat = rec.y;
        double maxLat = rec.y + rec.height;
        double val = 0;
        Point2D.Double minmax = new Point2D.Double();
        minmax.x = Double.MAX_VALUE;
        minmax.y = Double.MIN_VALUE;
        for (int j = 0; j < nLats; j++) {
            for (int i = 0; i < nLons; i++) {
                if (minLon < lons[i] && lons[i] < maxLon && minLat < lats[j] && lats[j] < maxLat) {
                /* note, these tests can be sped up else where by finding
                 * the indicies in the lons,lats of the bounding recangle */
                    val = travelTime[j][i];
                    if (val > 0.0) {
                        minmax.x = (travelTime[j][i] < minmax.x) ? travelTime[j][i] : minmax.x;
                        minmax.y = (travelTime[j][i] > minmax.y) ? travelTime[j][i] : minmax.y;
                    }
                }
            }
        }
        return minmax;

    }

    /**
     * Find the minimum spacing between neighbouring values
     */
    public static double getMinDX(double lonslats[]) {
        double dx = 0.0d;
        // With fewer than two values the loop never runs and 100000 is returned.
        double mindx = (double) 100000;
        for (int i = 1; i < lonslats.length; i++) {
            dx = Math.abs(lonslats[i] - lonslats[i - 1]);
            mindx = (dx < mindx) ? dx : mindx;
        }
        // Flooring to 1e-10 degrees absorbs rounding noise before regrid compares spacings.
        return Math.floor(mindx * roundTo) / roundTo;
    }

    /**
     * Find the maximum spacing between neighbouring values
     */
    public static double getMaxDX(double lonslats[]) {
        double dx = 0.0d;
        // With fewer than two values this returns 0.
        double maxdx = (double) 0.0;
        for (int i = 1; i < lonslats.length; i++) {
            dx = Math.abs(lonslats[i] - lonslats[i - 1]);
            maxdx = (dx > maxdx) ? dx : maxdx;
        }
        return Math.floor(maxdx * roundTo) / roundTo;
    }

    /**
     * create a list of equally spaced numbers in the range [start,end]
     */
    public static ArrayList<Double> equiSpace(double start, double end, int size) {
        ArrayList<Double> al = new ArrayList<Double>();
        // Both endpoints are included, so equiSpace(0, 1, 5) gives 0, 0.25, 0.5, 0.75, 1; size 1
        // divides by zero and yields a single NaN element.
        double dx = (end - start) / (size - 1);
        for (int i = 0; i < size; i++) {
            al.add(start + i * dx);
        }
        return al;
    }

    /**
     * create numbers from start with constant spacing dx until end is reached
     */
    public static double[] constantDX(double start, double end, double dx) {
        ArrayList<Double> al = new ArrayList<Double>();
        double x = start;
        al.add(x);
        // Steps until x reaches or passes end, so the last value can overshoot end by up to dx:
        // start 0, end 1, dx 0.3 gives about 0, 0.3, 0.6, 0.9, 1.2. dx must be positive when start
        // < end, and start >= end returns just start.
        while (x < end) {
            x += dx;
            al.add(x);
        }
        double[] result = new double[al.size()];
        for (int i = 0; i < al.size(); i++) {
            result[i] = (double) al.get(i);
        }
        return result;
    }

    /**
     * Resamples maxAmp and travelTime onto a uniform square grid, unless the spacing is already
     * uniform and equal in both directions.
     */
    private void regrid() {
        // take x,y from "max_amp" and regrid to new x,y both maximum dx, dy of the old grid
        double maxdx = getMaxDX(lons);
        double mindx = getMinDX(lons);
        double maxdy = getMaxDX(lats);
        double mindy = getMinDX(lats);
        // Steps of 1/60 on both axes leave the grid untouched; a mix of 1/60 and 2/60 steps forces
        // regridding.
        if (maxdx - mindx < epsilon && maxdy - mindy < epsilon && Math.abs(maxdx - maxdy) < epsilon) {
            log.info(String.format("not regridding: dx = dy = %2.2f [arcmin]", maxdx * 60.0d));
            return;
        }
        // make a new grid with equal spacing based on the max dx
        double dx = Math.max(maxdx, maxdy);
        // Both axes use the coarser spacing and start at the first source point; constantDX can
        // overshoot, so a last target point may lie past the source axis, and bilinearRegrid then
        // leaves it at 0.
        double[] x = MOSTGrid.constantDX(lons[0], lons[nLons - 1], dx);
        double[] y = MOSTGrid.constantDX(lats[0], lats[nLats - 1], dx);
        // The new arrays start at zero, and bilinearRegrid does not touch the cells it skips, so
        // those cells read 0.
        double[][] z = new double[y.length][x.length];
        double[][] z2 = new double[y.length][x.length];
        log.info(String.format("regridding to dx of %2.2f [arcmin], nLons: %d nLats: %d", dx * 60.0d, x.length, y.length));

        // regrid "maxAmp" and "travelTime" to new grid
        MOSTGrid.bilinearRegrid(lons, lats, maxAmp, x, y, z);
        // Both fields are resampled from the old axes, which must not be replaced until this is
        // done.
        MOSTGrid.bilinearRegrid(lons, lats, travelTime, x, y, z2);
        // replace ...
        maxAmp = z;
        travelTime = z2;

        // The counts are refreshed so later loops and shape checks use the new grid size.
        lons = x;
        lats = y;
        nLons = lons.length;
        nLats = lats.length;
    }

    /**
     * Builds axes with the same point counts and a constant step of span / n, so the last new
     * point ends one step short of the old end: lons from 0 to 10 in 11 points give a step of
     * 10/11 and a last point near 9.09. It also sets delx and dely, which getExtents uses.
     */
    private void regrid2() {
        /* regrid the grid based on the max values of
         * nLons and nLats
         */
        double dx[] = new double[nLons];
        double dy[] = new double[nLats];
        double dz[][] = new double[nLats][nLons];
        double dz2[][] = new double[nLats][nLons];

        delx = (lons[nLons - 1] - lons[0]) / (nLons);
        dx[0] = lons[0];
        for (int i = 1; i < nLons; i++) {
            dx[i] = dx[i - 1] + delx;
        }

        dely = (lats[nLats - 1] - lats[0]) / (nLats);
        dy[0] = lats[0];
        for (int j = 1; j < nLats; j++) {
            dy[j] = dy[j - 1] + dely;
        }

        log.fine("lons[0]:" + lons[0] + "/" + dx[0] + ", " + lons[nLons - 1] + "/" + dx[nLons - 1] + "\n"
                + "lats[0]:" + lats[0] + "/" + dy[0] + ", " + lats[nLats - 1] + "/" + dy[nLats - 1]);
        // Both fields are resampled from the old axes before those axes are swapped out below.
        MOSTGrid.bilinearRegrid(lons, lats, maxAmp, dx, dy, dz);
        maxAmp = dz;
        MOSTGrid.bilinearRegrid(lons, lats, travelTime, dx, dy, dz2);
        travelTime = dz2;
        lons = dx;
        lats = dy;
    }

    /**
     * Expects x to be increasing. Returns Integer.MIN_VALUE outside [x[0], x[last]]; otherwise
     * returns the first index from 1 up with x[i] >= sx, so i - 1 and i bracket sx. For x = [0, 1,
     * 2]: sx 0 gives 1, sx 1.5 gives 2, sx 2 gives 2, sx 3 gives MIN_VALUE.
     */
    private static int findIndex(double[] x, double sx) {
        // find index of the first value in x not below sx
        if (sx < x[0] || sx > x[x.length - 1]) {
            return Integer.MIN_VALUE;
        }
        int i = 1;
        while (i < x.length && (x[i] < sx)) {
            i++;
        }
        return i;
    }

    /**
     * Fills dz at each target point (dx[di], dy[dj]) by bilinear interpolation in sz, which is
     * indexed [y][x]; target points outside the source axes are skipped and keep whatever dz
     * already held.
     */
    public static void bilinearRegrid(double[] sx, double[] sy, double[][] sz,
            double[] dx, double[] dy, double[][] dz) {
        int si, sj;
        double t, u;

        int sylen = sy.length;

        for (int dj = 0; dj < dy.length; dj++) {
            sj = findIndex(sy, dy[dj]);
            // The negative test catches MIN_VALUE for out-of-range rows; equal neighbouring values
            // would make the fraction below divide by zero.
            if (sj < 0 || sy[sj] == sy[sj - 1]) {
                continue;
            }
            // Fraction of the way from row sj - 1 to row sj: 0 at the lower row, 1 at the upper.
            // This local u hides the static field of the same name.
            u = (dy[dj] - sy[sj - 1]) / (sy[sj] - sy[sj - 1]);
            for (int di = 0; di < dx.length; di++) {
                si = findIndex(sx, dx[di]);
                if (si < 0 || sx[si] == sx[si - 1]) {
                    continue;
                }
                // The same fraction along x, between columns si - 1 and si.
                t = (dx[di] - sx[si - 1]) / (sx[si] - sx[si - 1]);
                // Each corner is weighted by the area opposite it. For t = 0.25 and u = 0.5 the
                // weights are 0.125 for upper right, 0.375 for upper left, 0.375 for lower left
                // and 0.125 for lower right, summing to 1.
                dz[dj][di] = (t * u * sz[sj][si])
                        + ((1 - t) * u * sz[sj][si - 1])
                        + ((1 - t) * (1 - u) * sz[sj - 1][si - 1])
                        + (t * (1 - u) * sz[sj - 1][si]);
            }
        }

    }

    /**
     * Returns the live array, so after a regrid this is the new axis.
     */
    public double[] getLons() {
        return lons;
    }

    public double[] getLats() {
        return lats;
    }

    /**
     * Equals nLons as long as the axes and counts are kept in step.
     */
    public int getNumLons() {
        return lons.length;
    }

    public int getNumLats() {
        return lats.length;
    }

    /**
     * Builds one rectangle centred on each grid point, sized by the step to the next point, or to
     * the previous point on the last row or column. It needs at least two lons and two lats. For
     * lons[i] = 10 with the next lon at 10.5, the rectangle has x 9.75 and width 0.5.
     */
    private void createRects() {
        // store the rectangles for each grid cell; may be slow but it speeds up rendering 
        rects = new HashMap<Integer, Rectangle2D>();
        // loop over all grid cells
        for (int i = 0; i < nLons; i++) {
            for (int j = 0; j < nLats; j++) {
                // assumes regular grid (for now)
                double dx = 0d;
                if (i == lons.length - 1) {
                    dx = lons[i] - lons[i - 1];
                } else {
                    dx = lons[i + 1] - lons[i];
                }

                double dy = 0d;
                if (j == lats.length - 1) {
                    dy = lats[j] - lats[j - 1];
                } else {
                    dy = lats[j + 1] - lats[j];
                }
                dx = Math.abs(dx);
                dy = Math.abs(dy);
                // The key i + nLons * j is unique per cell and matches the key used by getRect.
                rects.put(i + nLons * j, new Rectangle2D.Float((float) (lons[i] - dx / 2.0d),
                        (float) (lats[j] - dy / 2d), (float) dx, (float) dy));
            }
        }
    }

    /**
     * rects is filled only on the regrid == false path of setMagnitude; on the other path it is
     * null and this call throws NullPointerException. An unknown key returns null.
     */
    public Rectangle2D getRect(int i, int j) {
        // get the rectangle at grid element (i,j)
        return rects.get(i + nLons * j);
    }

    private int[] getRowCol(Point2D.Double pt) {
        return getRowCol(pt.getX(), pt.getY());
    }

    /**
     * Walks to the first axis value above the point, clamps to the last index, then compares
     * signed differences with the previous value. Because lons[col - 1] - lon is at most 0 while d
     * is usually positive, it normally steps back: lons [0, 1, 2] with lon 1.9 give col 1. Rows
     * are found the same way, and the result is {col, row}.
     */
    private int[] getRowCol(double lon, double lat) {
        // find closest point to lon,lat
        int col = 0, row = 0;
        double d;
        while (col < (lons.length) && !(lon < lons[col])) {
            col++;
        }
        col = (col == lons.length) ? lons.length - 1 : col;
        d = lons[col] - lon;
        if (col != 0 && (lons[col - 1] - lon) < d) {
            col--;
        }
        while (row < (lats.length) && !(lat < lats[row])) {
            row++;
        }
        row = (row == lats.length) ? lats.length - 1 : row;
        d = lats[row] - lat;
        if (row != 0 && (lats[row - 1] - lat) < d) {
            row--;
        }
        return new int[]{col, row};
    }

    /**
     * Uses delx and dely as a half-cell margin on each side; they are 0 unless regrid2 has run, so
     * the extents normally run exactly from the first point to the last.
     */
    public Rectangle2D.Double getExtents() {
        return new Rectangle2D.Double(lons[0] - delx / 2.0d, lats[0] - dely / 2.0d,
                lons[lons.length - 1] - lons[0] + delx, lats[lats.length - 1] - lats[0] + dely);
    }

    public double[][] getMaxAmp() {
        return this.maxAmp;
    }

    public double[][] getTravelTime() {
        return this.travelTime;
    }

    /**
     * readFloat2D compares the bathymetry shape with the current nLats and nLons, so this expects
     * the axes to match the file's grid, and the variable must be float.
     */
    public double[][] getBathymetry() throws IOException {
        double[][] bath = new double[nLats][nLons];
        try ( NetcdfFile nc = NetcdfFile.open(fileName)) {
            /* find the variable "bathymetry" */
            Variable var = nc.findVariable("bathymetry");
            bath = this.readFloat2D(var, 1.0, false);
            nc.close();
        }
        return bath;

    }

    /**
     * Stores the caller's array itself; the other methods index it [lat][lon].
     */
    public void setTravelTime(double[][] tt) {
        this.travelTime = tt;
    }

    /**
     * Row first, then column, matching the [lat][lon] layout.
     */
    private double getTravelTime(int r, int c) {
        return this.travelTime[r][c];
    }

    public double getMaxAmp(int r, int c) {
        return this.maxAmp[r][c];
    }

    // Get values at location lon, lat.  Note we don't interpolate,
    // we take the first grid point at or beyond the location.
    public double getMaxAmp(double lon, double lat) {
        // findIndex never returns 0, so a point exactly on the first axis value reads index 1:
        // lons [0, 1, 2] with lon 0 give column 1.
        int i = findIndex(lons, lon);
        int j = findIndex(lats, lat);
        // Points outside either axis return NaN.
        if (i != Integer.MIN_VALUE && j != Integer.MIN_VALUE) {
            return maxAmp[j][i];
        } else {
            return Double.NaN;
        }
    }

    /**
     * Same lookup as getMaxAmp(double, double), applied to travelTime.
     */
    public double getTravelTime(double lon, double lat) {
        int i = findIndex(lons, lon);
        int j = findIndex(lats, lat);
        if (i != Integer.MIN_VALUE && j != Integer.MIN_VALUE) {
            return travelTime[j][i];
        } else {
            return Double.NaN;
        }
    }

    @Override
    public String toString() {
        return "MOSTGrid, fn: " + fileName + " size: " + nLons + "x" + nLats + " soln: " + solution + " Mw: " + Mw + " model: " + model;
    }
}
