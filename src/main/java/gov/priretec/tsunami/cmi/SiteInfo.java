/*
 * Holds the on-disk state of one model-run site: three bathymetry grids, the model parameters,
 * named earthquake sources and a timeseries location for each grid. The constructor loads the
 * settings. It reads model_info.xml, or converts a README.txt into it, and then reads the
 * fixed-order parameter file most3_facts_nc.in. Nearly every setter rewrites the affected file at
 * once, so the fields and both files stay in step. A change that alters the run usually also
 * deletes the active source's restart file and notifies registered property-change listeners.
 * Output, restart, sift and linCo file names are built from the site name and the active source
 * name, so setSource decides which files the other methods touch.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.util.Point2D;
import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.propdb.Point3D;
import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;

/**
 * Ordering uses the site name through compareTo, while equals and hashCode use the site directory.
 */
public class SiteInfo extends ModelInfo implements Comparable<SiteInfo> {

    private static final Logger log = Logger.getLogger("gov.priretec.tsunami");
    public static final double DEFAULT_MINIMUM_AMPLITUDE = 0.005; // meter
    public static final double DEFAULT_MINIMUM_DEPTH = 5.0; // meter
    public static final double DEFAULT_DRY_LAND_DEPTH = 0.1; // meter
    /**
     * Friction coefficient (n**2)
     */
    public static final double DEFAULT_FRICTION = 0.0009;
    public static final boolean DEFAULT_ALLOW_RUNUP = true;
    /**
     * Used in MOST simulations to set eta values that are too high at certain
     * points to dry land. Can be set high (equivalent to off) for MOST-only
     * simulations.
     */
    public static final double DEFAULT_MAX_ETA = 300;
    public static final int DEFAULT_TIMESTEPS_START = 0;
    public static final int DEFAULT_STRIDE = 1;
    /**
     * Run time and output frequency are in seconds. setDefaultParameters turns them into step
     * counts by dividing by the chosen time step.
     */
    public static final double DEFAULT_RUN_TIME = 8 * 3600; // seconds
    public static final double DEFAULT_OUTPUT_FREQUENCY = 30; // seconds
    /**
     * Listeners added through addPropertyChangeListener receive the events fired here:
     * sourceScenario, bathyGrid, mostParamChanged and numberOutputTimesteps.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private String siteName;
    /**
     * Maps a grid identifier (1, 2 or 3) to a grid file path relative to the site directory. These
     * are the paths the parameter file lists and the paths getBathyGrid resolves.
     */
    private final Map<Integer, String> bathyGridNames = new HashMap<>(8);
    /**
     * Lazily filled cache of loaded grids. An entry is dropped when its file name changes, so the
     * next getBathyGrid loads the new file.
     */
    private final Map<Integer, BathyGrid> bathyGrids = new HashMap<>(8);
    /**
     * Holds the user timeseries point for each grid, stored as x/y and written as
     * longitude/latitude. A null value makes getTimeseriesLocation fall back to a point computed
     * from the grid box.
     */
    private final Map<Integer, Point2D.Double> tsLocs = new HashMap<>(8);

    private File siteDir;
    private Point3D location;
    /**
     * Inversion string of the active source. setSourceNamesAndSlips keeps it equal to the sources
     * entry for activeSourceName.
     */
    private String sourceNamesAndSlips = null;
    /**
     * Cached result of getMaxTimeStep, also saved as maxts in model_info.xml. Any value of zero or
     * less makes getMaxTimeStep() recompute it from the grids.
     */
    private double maxAllowedTimestep = -1; // -1 to trigger calculation
    // for tide gauges
    private TideStationMetadata tsm = null;

    /**
     * Maps each source name to its inversion string, in insertion order. An empty inversion is
     * held as a single space, and setSource and getSourceAndSlip turn that space back into an
     * empty string.
     */
    private LinkedHashMap<String, String> sources = new LinkedHashMap<>();
    /**
     * Selects which source's linCo, output, restart and sift files the file-name methods build.
     */
    private String activeSourceName = "";

    // MOST parameter file
    private double minimumAmplitude = DEFAULT_MINIMUM_AMPLITUDE;
    private double minimumDepth = DEFAULT_MINIMUM_DEPTH;
    private double dryLandDepth = DEFAULT_DRY_LAND_DEPTH;
    private double friction = DEFAULT_FRICTION;
    private boolean allowRunup = DEFAULT_ALLOW_RUNUP;
    private double maxEta = DEFAULT_MAX_ETA;
    /**
     * Holds -1 until the parameter file is read or setDefaultParameters derives a value.
     * getNumberOutputTimesteps returns 0 while the between-output count is still -1.
     */
    private double timeStep = -1;
    private int totalNumberTimeStep = -1;
    private int numberTimeStepsAGrid = -1;
    private int numberTimeStepsBGrid = -1;
    private int numberTimeStepsStart = DEFAULT_TIMESTEPS_START;
    private int numberTimeStepsBetweenOutput = -1;
    private int numberStride = DEFAULT_STRIDE;
    /**
     * Grid-index timeseries entries read from the parameter file and written back by
     * writeInputFile. Null when the file lists none.
     */
    private List<TSindex> tsIndices = null;
    public static final String MOST_PARAMETER_FILENAME = "most3_facts_nc.in";

    private SourceScenario sourceScenario = null; //from earthquake popup
    /**
     * Maps a source name to the scenario found for its event ID, which is written as eventID in
     * model_info.xml. A value may be null when the ID was not found.
     */
    private HashMap<String, SourceScenario> sourceMap = new HashMap<>(); // to handle all scenarios
    /**
     * Set by findGrid when it had to shorten a grid path, so that loadMostParameterFile rewrites
     * the parameter file with the corrected names.
     */
    private boolean writeParam = false;

    public SiteInfo(String sn, File dir) throws IOException {
        siteName = sn;
        this.siteDir = new File(dir, "");
        // Loading runs inside the constructor. For a README.txt conversion or an empty directory
        // it writes model_info.xml, so constructing a SiteInfo can create or change files.
        loadSettings(false);
    }

    /**
     * @param runDir a run2d directory (or symlink), modified to remove the
     * _run2d to give the site name
     */
    public SiteInfo(File runDir) throws IOException {
        // A trailing _run2d is removed only from the site name: directory x_run2d gives site x,
        // while siteDir stays x_run2d.
        this(runDir.getName().replaceFirst("_run2d$", ""), runDir);
    }

    public SiteInfo(Path runDir) throws IOException {
        this(runDir.getFileName().toString().replaceFirst("_run2d$", ""), runDir.toFile());
    }

    /**
     * Builds a fresh site from exactly three grid files. The files are copied into a new run
     * directory under the parent, which defaults to CMIUtil.workingDirName. The site is then
     * constructed, the grids are assigned as 1, 2 and 3, and default parameters are derived from
     * them. The caller's gridNames array is overwritten with the paths of the copies.
     */
    public static SiteInfo createNewSite(String siteName, File parentDirectory, String[] gridNames) throws IOException {

        if (gridNames.length != 3) {
            throw new IllegalArgumentException("gridNames must contain exactly 3 grid "
                    + "names (for now)");
        }
        if (siteName.indexOf(' ') >= 0) {
            throw new IOException("Model run names must not have spaces in them.");
        }
        File pd = (parentDirectory != null) ? parentDirectory : new File(CMIUtil.workingDirName);
        if (!pd.exists() && !pd.mkdir()) {
            throw new IOException("The parent directory could not be created:\n"
                    + pd.getPath());
        }
        File runDirectory = new File(pd, siteName);
        // An existing directory is reused only when it is a writable, empty directory. Anything
        // else with that name aborts the creation.
        if (runDirectory.exists()) {
            if (runDirectory.isDirectory() && runDirectory.canWrite()
                    && runDirectory.list().length <= 0) {
                // go with it
            } else {
                throw new IOException(
                        "The new run directory " + runDirectory.getName() + " already exists.");
            }
        } else {
            if (!runDirectory.mkdir()) {
                throw new IOException("The run directory " + runDirectory.getName()
                        + " could not be created.");
            }
        }
        // copy the bathy files into the run directory
        for (int i = 0; i < gridNames.length; ++i) {
            File gridFile = new File(gridNames[i]);
            File copyGridFile = new File(runDirectory, gridFile.getName());
            CMIUtil.copyFile(gridFile, copyGridFile);
            gridNames[i] = copyGridFile.getPath();
        }

        SiteInfo newSite;
        // The run directory is empty here, so loadSettings finds no model_info.xml or README.txt.
        // It creates source001 as the active source and writes model_info.xml.
        newSite = new SiteInfo(siteName, runDirectory);
        newSite.setGridName(1, gridNames[0]);
        newSite.setGridName(2, gridNames[1]);
        newSite.setGridName(3, gridNames[2]);
        // Must follow the three setGridName calls, because the defaults are computed from the
        // maximum time step of the loaded grids.
        newSite.setDefaultParameters();
        return newSite;
    }

    /**
     * Creates a new site with copies of the original's three grid files, then copies each model
     * parameter and timeseries point through the public setters. Each setter that sees a change
     * rewrites the new site's parameter file.
     */
    public static SiteInfo copySite(SiteInfo origSite, File parentDir, String newSiteName) throws IOException {

        int[] grids = {1, 2, 3};
        File newDir = new File(parentDir, newSiteName);
        String[] gridNames = {origSite.getBathyGrid(1).getGridFile().getPath(),
            origSite.getBathyGrid(2).getGridFile().getPath(),
            origSite.getBathyGrid(3).getGridFile().getPath()};
        SiteInfo newSite = SiteInfo.createNewSite(newSiteName, parentDir, gridNames);

        newSite.setMinimumAmplitude(origSite.getMinimumAmplitude());
        newSite.setMinimumDepth(origSite.getMinimumDepth());
        newSite.setDryLandDepth(origSite.getDryLandDepth());
        newSite.setFriction(origSite.getFriction());
        newSite.setAllowRunup(origSite.isAllowRunup());
        newSite.setMaxEta(origSite.getMaxEta());
        newSite.setTimeStep(origSite.getTimeStep());
        newSite.setTotalNumberTimeStep(origSite.getTotalNumberTimeStep());
        newSite.setNumberTimeStepsAGrid(origSite.getNumberTimeStepsAGrid());
        newSite.setNumberTimeStepsBGrid(origSite.getNumberTimeStepsBGrid());
        newSite.setNumberTimeStepsStart(origSite.getNumberTimeStepsStart());
        newSite.setNumberTimeStepsBetweenOutput(origSite.getNumberTimeStepsBetweenOutput());
        newSite.setNumberStride(origSite.getNumberStride());
        // getTimeseriesLocation on the original fills any missing point from its grid box. The new
        // site starts with no stored points, so setTimeseriesLocation takes each point without a
        // grid-containment check.
        for (int g : grids) {
            Point2D.Double pt = origSite.getTimeseriesLocation(g);
            newSite.setTimeseriesLocation(g, pt.x, pt.y);
        }
        return newSite;
    }

    /**
     * Moves the site directory to CMIUtil.workingDirName/newSiteName. For each source it then
     * renames the model files and the output_<site>_<source>.lis file by replacing the old site
     * name with the new one. Every failure path ends in an IOException; a success returns early.
     */
    public void renameSite(String newSiteName) throws IOException {

        if ((newSiteName == null) || (newSiteName.indexOf(" ") != -1)) {
            throw new IOException("Can't create a Model Site of null or spaces in filename (MOST still cant handle this): " + newSiteName);
        }
        File f = new File(CMIUtil.workingDirName, newSiteName);
        if (f.exists()) {
            throw new IOException("Can't use site name, folder exists with that name: " + newSiteName);
        }
        // mkdir returns true only when it created the folder, so the name err is true on success
        // here and after renameTo.
        boolean err = f.mkdir();
        if (err) {
            String oldName = siteName; // for fixing filenames
            err = siteDir.renameTo(f);
            if (err) {
                siteDir = f;
                siteName = newSiteName;
                // loop over source names
                for (String sname : getSourceNames()) {
                    // Uses the source names as keys, so every source's files are renamed, not only
                    // the active source's.
                    for (File fi : siteDir.listFiles(new CMIUtil.MostFileFilter(sname))) {
                        File frn = new File(siteDir, fi.getName().replaceFirst(Pattern.quote(oldName), Matcher.quoteReplacement(siteName)));
                        fi.renameTo(frn);
                    }
                    File ofile = new File(siteDir, "output_" + oldName + "_" + sname + ".lis");
                    ofile.renameTo(new File(siteDir, "output_" + siteName + "_" + sname + ".lis"));
                }
                return;
            }
            throw new IOException("Can't move folder");
        }
        throw new IOException("Can't make folder with site name: " + newSiteName);
    }

    /**
     * Tide gauge metadata is looked up from the C grid (identifier 3). If that grid cannot be
     * loaded, an empty list is returned after logging.
     */
    public ArrayList<TideStationMetadata> getTideStationMetadata() {
        BathyGrid g = null;
        try {
            g = getBathyGrid(3);
        } catch (IOException ex) {
            SiftShare.log.log(Level.SEVERE, "Error loading tide gauge metadata: SiteInfo has no C-grid", ex);
            return new ArrayList<>();
        }
        return TideGaugeClient.getStationMetadata(g);
    }

    /**
     * Stores the scenario under the active source name and keeps sourceNamesAndSlips in step with
     * it. A null scenario removes the active source's entry. It then notifies listeners with the
     * previous scenario and saves model_info.xml.
     */
    public void setSourceScenario(SourceScenario ss) {
        SourceScenario prev = sourceScenario;
        this.sourceScenario = ss;
        this.sourceNamesAndSlips = (ss == null) ? null
                : ss.getSourceNamesAndSlips();
        if (ss == null) {
            sourceMap.remove(activeSourceName);
        } else {
            sourceMap.put(activeSourceName, ss);
        }
        SiftShare.log.info("firing prop change: sourceScenario");
        firePropertyChange("sourceScenario", prev, this.sourceScenario);
        writeModelInfoFile();
    }

    public SourceScenario getSourceScenario() {
        return sourceScenario;
    }

    public Point3D getLocation() {
        return location;
    }

    /**
     * Returns the A-grid box padded by 10% of its size on every side. For example, a box 2 wide
     * and 1 high starting at (x0, y0) gives origin (x0-0.2, y0-0.1) with size 2.4 by 1.2. As a
     * side effect it sets location to the box centre, so getLocation stays null until this
     * succeeds once.
     */
    public Rectangle2D.Double getAGridRegion() {
        java.awt.geom.Point2D.Double[] aGridBox;
        try {
            aGridBox = getBathyGrid(1).getGridBox();
        } catch (IOException ex) {
            log.log(Level.WARNING, "can't get region", ex);
            return null;
        }

        // The centre is the midpoint of corners 0 and 2. Width comes from corners 0 to 1 and
        // height from corners 0 to 3.
        location = new Point3D((aGridBox[0].x + aGridBox[2].x) / 2,
                (aGridBox[0].y + aGridBox[2].y) / 2, 0);
        double width = aGridBox[1].x - aGridBox[0].x,
                height = aGridBox[3].y - aGridBox[0].y;
        double pc = .1;
        return new Rectangle2D.Double(
                aGridBox[0].x - (pc * width),
                aGridBox[0].y - (pc * height),
                width * (1 + 2 * pc), height * (1 + 2 * pc));
    }

    /**
     * The string is first normalised through SourceScenario.parseSNAS. Only a changed value is
     * stored in the active source's entry and saved, so repeating the same inversion writes
     * nothing.
     */
    public void setSourceNamesAndSlips(String sc) {
        sc = SourceScenario.parseSNAS(sc);
        if (!sc.equals(sourceNamesAndSlips)) { // make sure source has changed
            SiftShare.log.fine("setting snas to: " + sc);
            sourceNamesAndSlips = sc;
            sources.put(activeSourceName, sourceNamesAndSlips);
            writeModelInfoFile();
        }
    }

    public String getSourceNamesAndSlips() {
        // really should reparse string passed in
        // but there's a check in there to make sure it's unique
        // which should have already been done before source was added
        return (sourceNamesAndSlips != null) ? sourceNamesAndSlips : "";
    }

    @Override
    public String getName() {
        return siteName;
    }

    /**
     * Resolves a relative name against the site directory and stores it as a path relative to that
     * directory. Changing the name of an already known grid drops its cached grid. Once all three
     * names exist, the change also rewrites the parameter file, deletes the restart file and
     * notifies listeners.
     */
    public void setGridName(int gridIdent, String name) {

        boolean doRewrite = false;
        // The first assignment for an identifier, as during loading, triggers no rewrite. This
        // keeps loadMostParameterFile from writing the file it is still reading.
        if (bathyGridNames.containsKey(gridIdent)
                && !name.equals(bathyGridNames.get(gridIdent))) {
            // force reload
            bathyGrids.remove(gridIdent);
            doRewrite = true;
        }
        File f = new File(name);
        if (!f.isAbsolute()) {
            f = new File(getSiteDirectory(), name);
        }
        try {
            // If the relative path cannot be made, the failure is only logged and the previous
            // name, if any, stays.
            bathyGridNames.put(gridIdent, CMIUtil.getRelativePath(getSiteDirectory(), f));
        } catch (IOException ex) {
            log.log(Level.SEVERE, f.getPath(), ex);
        }
        if (doRewrite && bathyGridNames.size() >= 3) {
            writeInputFile();
            deleteRestart();
            firePropertyChange("mostParamChanged", 0, 1);
        }
    }

    public String getGridName(int gridIdent) {
        return bathyGridNames.get(gridIdent);
    }

    /**
     * Replaces or removes the cached grid for one identifier. A non-null grid also updates the
     * stored name and fires bathyGrid with the replaced grid as the old value. A null grid removes
     * only the cache entry, so the name stays and getBathyGrid reloads the grid from its file.
     */
    public void setBathyGrid(int gridIdentifier, BathyGrid grd) {

        if (grd != null) {
            // remember what this replaces
            BathyGrid oldValue = bathyGrids.get(gridIdentifier);
            // save grid in the grid array
            bathyGrids.put(gridIdentifier, grd);
            // update the bathy grid name map keyed by gridIdentifier
            try {
                bathyGridNames.put(gridIdentifier, CMIUtil.getRelativePath(siteDir,
                        grd.getGridFile()));
            } catch (IOException ex) {
                SiftShare.log.log(Level.SEVERE, grd.getGridFile().getPath(), ex);
            }
            firePropertyChange("bathyGrid", oldValue, grd);
        } else {
            bathyGrids.remove(gridIdentifier);
        }
        // make sure max timestep is reset
        maxAllowedTimestep = -1;
        writeInputFile();
        deleteRestart();
    }

    /**
     * Returns the cached grid, or loads it from the stored relative name and caches it. It throws
     * IOException when no name is known for the identifier, and BathyGrid may throw while loading.
     */
    public BathyGrid getBathyGrid(int gridIdentifier) throws IOException {
        BathyGrid g = bathyGrids.get(gridIdentifier);
        if (g == null) { // try to get it from the bathy grid name
            String gName = getGridName(gridIdentifier);
            if (gName == null) {
                throw new IOException("can't find gridName");
            }
            File f = new File(siteDir, gName);
            if (f != null) {
                g = new BathyGrid(f, false);
                bathyGrids.put(gridIdentifier, g);
            }
        }
        return g;
    }

    public void clearLoadedBathymetryGrids() {
        bathyGrids.clear();
    }

    public String getDirName() {
        return siteDir.getPath();
    }

    public File getSiteDirectory() {
        return siteDir;
    }

    /**
     * Adds a source under the lowest unused sourceNNN name and returns that name. For example,
     * with source001 and source003 present it picks source002. It also makes inv the current
     * inversion string and clears the current scenario, but leaves activeSourceName unchanged, so
     * callers assign the result when the new source should become active.
     */
    public String addSource(String inv) {
        int i = 1;
        String name = String.format("source%03d", i);
        while (sources.keySet().contains(name)) {
            i++;
            name = String.format("source%03d", i);
        }
        // An empty inversion is stored as a single space so that the name stays in the map with a
        // non-blank XML value.
        if (inv.equals("")) {
            sources.put(name, " ");
        } else {
            sources.put(name, inv);
        }
        sourceNamesAndSlips = inv;
        sourceScenario = null; //reset
        //name should be unique key
        writeModelInfoFile();
        return name;	// returns the name added
    }

    /**
     * Drops the source and its scenario and saves model_info.xml. activeSourceName is not changed
     * here.
     */
    public void removeSource(String sname) {
        SiftShare.log.info("Removing source: " + sname);
        sources.remove(sname);
        sourceMap.remove(sname);
        writeModelInfoFile();
    }

    /**
     * Makes sname the active source. The current inversion becomes its stored string, with a
     * missing entry or a single space giving "", and the current scenario becomes its mapped
     * scenario or null. model_info.xml is then saved, and the inversion string is returned.
     */
    public String setSource(String sname) {
        String snas = sources.get(sname);
        if ((snas == null) || snas.equals(" ")) {
            sourceNamesAndSlips = "";
        } else {
            sourceNamesAndSlips = snas;
        }
        activeSourceName = sname;
        sourceScenario = sourceMap.get(sname);
        writeModelInfoFile();
        return sourceNamesAndSlips;
    }

    public Set<String> getSourceNames() {
        return sources.keySet();
    }

    public String getActiveSourceName() {
        return activeSourceName;
    }

    public SourceScenario getSourceScenario(String sname) {
        return sourceMap.get(sname);
    }

    /**
     * Returns the stored inversion for one source without changing the active one. A missing entry
     * or the single-space placeholder gives "".
     */
    public String getSourceAndSlip(String sname) {
        String snas = sources.get(sname);
        if ((snas == null) || snas.equals(" ")) {
            snas = "";
        }
        return snas;
    }

    /**
     * For example, active source source001 gives <siteDir>/linCo_source001h.nc. This is the naming
     * that loadReadmeFile's linCo renaming produces.
     */
    public String getFullLincoFilename() {
        return getSiteDirectory() + File.separator + "linCo_" + getActiveSourceName() + "h.nc";

    }

    public String getFullLincoMaxFilename() {
        return getSiteDirectory() + File.separator + "linCo_" + getActiveSourceName() + "h_max.nc";

    }

    /**
     * Loads settings in a fixed order: model_info.xml, else a README.txt converted to
     * model_info.xml, else a new empty source. It then recovers the inversion from the output
     * files if none was found, and finally reads the parameter file. With cleanFile set, both
     * files are rewritten from the loaded state. The returned value is always true.
     */
    public final boolean loadSettings(boolean cleanFile) throws IOException {

        boolean parseError = true;
        // if model_info.xml exists
        File fn = new File(getSiteDirectory(), "model_info.xml");
        if (fn.exists()) {
            readModelInfoFile();
        } else { // not there, check if README.txt is there to create new model_info.xml
            fn = new File(getSiteDirectory(), "README.txt");
            if (fn.exists()) {
                loadReadmeFile(fn);
                writeModelInfoFile();
            } else { // creating a new Site, add default for active source
                // An empty directory gets source001 as its active source. addSource also writes
                // the first model_info.xml.
                activeSourceName = addSource("");
            }
        }
        // Runs after the source is chosen, because parseInversion builds its file names from
        // activeSourceName.
        if ((sourceNamesAndSlips == null) || sourceNamesAndSlips.equals("")) {
            parseInversion(); // fill in inversion if empty
        }

        // if most3_facts_nc.in exists
        fn = new File(getSiteDirectory(), MOST_PARAMETER_FILENAME);
        // The directory check comes after the XML step, so a missing directory is reported only
        // here, before the parameter file is read.
        if (!getSiteDirectory().isDirectory() || !getSiteDirectory().canRead()) {
            throw new IOException("Site directory " + getSiteDirectory().getPath() + " does not exist or cannot be read");
        }
        if (fn.exists()) {
            loadMostParameterFile(fn);
        }
        if (cleanFile) {
            writeInputFile();
            writeModelInfoFile(); // set source from README.txt
        }
        return parseError;
    }

    /**
     * Takes the inversion from the linCo file when it matches the one in the
     * sift output file.
     */
    private void parseInversion() {
        // Both the linCo file and the sift output file must exist. Their global inversion
        // attributes must match exactly before the value is adopted through
        // setSourceNamesAndSlips. An IOException from either file leaves the inversion unchanged.
        File linFile = new File(getFullLincoFilename());
        File outFile = getSiftOutputFile();
        if (linFile.exists() && outFile.exists()) {
            try {
                NetcdfFile nc = NetcdfFile.open(linFile.getPath());
                Attribute att = nc.findGlobalAttribute("inversion");
                nc.close();
                if (att != null) {
                    NetcdfFile nco = NetcdfFile.open(outFile.getPath());
                    Attribute atto = nco.findGlobalAttribute("inversion");
                    nco.close();
                    if ((atto != null) && att.getStringValue().equals(atto.getStringValue())) {
                        SiftShare.log.info("linCoh.nc inv: " + att.getStringValue() + "\nsift.nc inv: " + atto.getStringValue());
                        setSourceNamesAndSlips(att.getStringValue());
                    } else {
                        SiftShare.log.info("linCoh.nc inv: " + att.getStringValue() + "\nsift.nc inv: not found");
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Converts a README.txt of "key = value" lines into site state. Timeseries longitude and
     * latitude values go into tsLocs, the initial condition into the inversion string, and the
     * maximum timestep into the cache. A scenario ID is resolved to a scenario. Afterwards the
     * single source becomes source001 and existing model and linCo files are renamed to the
     * per-source naming.
     */
    private void loadReadmeFile(File fn) throws IOException {
        Pattern tsPattern = Pattern.compile("(.+)Grid Timeseries (Longitude|Latitude)");
        FileReader fr = new FileReader(fn);
        BufferedReader br = new BufferedReader(fr);
        String inputLine, sdinv = "", sdusr = "", sdtit = "";
        String sid = "-1";
        boolean isProject = false;
        SiftShare.log.fine("Reading README.txt file for site: " + getName());
        while ((inputLine = br.readLine()) != null) {
            inputLine = inputLine.trim();
            // Blank lines, lines starting with # and lines without '=' are skipped. Splitting with
            // limit 2 keeps any further '=' inside the value.
            if (inputLine.isEmpty() || (inputLine.charAt(0) == '#') || inputLine.indexOf('=') < 0) {
                continue;
            }
            String[] tokens = inputLine.split(" *= *", 2);
            Matcher tsMatches = tsPattern.matcher(tokens[0]);
            // Keys such as "<prefix>Grid Timeseries Longitude" match. The prefix goes to
            // BathyGrid.parseGridIdentifier, and the last word selects x or y of that grid's
            // point, so the two values may come on separate lines in either order.
            if (tsMatches.matches()) {
                int gr = BathyGrid.parseGridIdentifier(tsMatches.group(1));
                Point2D.Double pt = tsLocs.get(gr);
                double v;
                try {
                    v = Double.parseDouble(tokens[1]);
                } catch (NumberFormatException ex) {
                    // A value that is not a number stores null for the grid, which discards a
                    // coordinate read earlier for that grid.
                    tsLocs.put(gr, null); // force exception on null pt
                    continue;
                }
                if (pt == null) {
                    pt = new Point2D.Double();
                }
                if (tsMatches.group(2).equalsIgnoreCase("Longitude")) {
                    pt.x = v;
                } else {
                    pt.y = v;
                }
                tsLocs.put(gr, pt);
                continue;
            }
            if (tokens[0].equalsIgnoreCase("Initial Condition")) {
                sourceNamesAndSlips = tokens[1];
                SiftShare.log.fine("snas:" + sourceNamesAndSlips + ":");
                continue;
            }
            if (tokens[0].equalsIgnoreCase("Maximum Timestep")) {
                try {
                    maxAllowedTimestep = Double.parseDouble(tokens[1]);
                } catch (NumberFormatException nfe) {
                    maxAllowedTimestep = -1;
                }
                continue;
            }
            if (tokens[0].equalsIgnoreCase("Scenario ID")) {
                sid = tokens[1].trim();
                continue;
            }
            if (tokens[0].equalsIgnoreCase("Scenario Type")) {
                isProject = tokens[1].equalsIgnoreCase("project");
                continue;
            }
            if (tokens[0].equalsIgnoreCase("Source")) {
            }
        }
        br.close();
        fr.close();
        // sources is still empty at this point, so this always yields source001, which becomes the
        // active source.
        activeSourceName = addSource(getSourceNamesAndSlips());
        // look up the event's source scenario by its ID
        sourceScenario = findSourceScenario(sid);
        if (sourceScenario != null) {
            sourceMap.put(activeSourceName, sourceScenario);
        }
        // rename the model files to the source001 naming
        for (File f : getSiteDirectory().listFiles(new CMIUtil.MostFileFilter(""))) {
            String fname = f.getName().replaceAll(siteName, siteName + "_source001");
            File f2 = new File(siteDir, fname);
            f.renameTo(f2);
        }
        for (File f : siteDir.listFiles((File d, String s) -> {
            return s.startsWith("linCo");
        })) {
            // For example, linCoh.nc becomes linCo_source001h.nc, the name getFullLincoFilename
            // builds for source001.
            String fname = f.getName().replaceAll("linCo", "linCo_source001");
            File f2 = new File(siteDir, fname);
            f.renameTo(f2);
        }
    }

    /**
     * Looks up a scenario by ID across all parsed events, with "-1" meaning no ID. It waits up to
     * ten one-second sleeps for the event list parsing to finish, then scans every event. Because
     * break leaves only the inner loop, a later event with the same ID replaces an earlier match.
     * A NullPointerException or an interrupt is logged and gives null.
     */
    private SourceScenario findSourceScenario(String sid) {
        SiftShare.log.info("event id: |" + sid + "|");
        SourceScenario ret = null;
        try {
            if (!sid.equals("-1")) {
                int count = 0;
                while ((count < 10) && !OpenEventDialog.doneParsing) {
                    Thread.sleep(1000);
                    count++;
                }
                for (SeismicEvent se : OpenEventDialog.quakeEvents) {
                    for (SourceScenario ss : se.getScenarioList()) {
                        if (ss.getID().equals(sid)) {
                            SiftShare.log.info("Found match: " + ss.getID());
                            ret = ss;
                            break;
                        }
                    }
                }
            }
        } catch (NullPointerException | InterruptedException npe) {
            log.log(Level.WARNING, "Error getting event SourceScenario", npe);
        }
        return ret;
    }

    /**
     * Reads the parameter file in the exact order writeInputFile writes it, one value per line,
     * using the first whitespace-separated token. Thirteen numeric lines come first, then three
     * grid paths, two directory lines, a flag line, a count and that many timeseries index
     * entries. A bad number or an early end of the first sixteen lines becomes an IOException.
     */
    private void loadMostParameterFile(File fn) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(fn));
            minimumAmplitude = Double.parseDouble(br.readLine().split("\\s+")[0]);
            minimumDepth = Double.parseDouble(br.readLine().split("\\s+")[0]);
            dryLandDepth = Double.parseDouble(br.readLine().split("\\s+")[0]);
            friction = Double.parseDouble(br.readLine().split("\\s+")[0]);
            // Runup is on only when the token is exactly "1". Any other value turns it off.
            allowRunup = br.readLine().split("\\s+")[0].equals("1");
            maxEta = Double.parseDouble(br.readLine().split("\\s+")[0]);
            timeStep = Double.parseDouble(br.readLine().split("\\s+")[0]);
            totalNumberTimeStep = Integer.parseInt(br.readLine().split("\\s+")[0]);
            numberTimeStepsAGrid = Integer.parseInt(br.readLine().split("\\s+")[0]);
            numberTimeStepsBGrid = Integer.parseInt(br.readLine().split("\\s+")[0]);
            numberTimeStepsBetweenOutput = Integer.parseInt(br.readLine().split("\\s+")[0]);
            numberTimeStepsStart = Integer.parseInt(br.readLine().split("\\s+")[0]);
            numberStride = Integer.parseInt(br.readLine().split("\\s+")[0]);
            // findGrid may shorten the path and set writeParam. setGridName then stores it
            // relative to the site directory.
            setGridName(1, findGrid(br.readLine()).trim());
            setGridName(2, findGrid(br.readLine()).trim());
            setGridName(3, findGrid(br.readLine()).trim());
        } catch (NumberFormatException e) {
            br.close();
            throw new IOException("Error parsing number in MOST parameter file: "
                    + e.getMessage());
        } catch (NullPointerException e) {
            br.close();
            throw new IOException("Premature end of file reached in MOST parameter file (NPE)");
        } catch (IOException e) {
            if (br != null) {
                br.close();
            }
            throw e;
        }
        // The timeseries section is optional. A missing or malformed part ends reading but keeps
        // the parameters already loaded.
        tsIndices = null;
        String s = "";
        try {
            // there are really two lines here sometimes
            br.readLine();	// line 17
            br.readLine();	// line 17 continued
            br.readLine();	// line 18
            // A count of 0 or less leaves tsIndices null, so writeInputFile writes no timeseries
            // section.
            int tsCount = Integer.parseInt(br.readLine().split("\\s+")[0]); // line 19
            SiftShare.log.log(Level.INFO, "Found index timeseries points in most.in file: " + tsCount);
            if (tsCount > 0) {
                tsIndices = new ArrayList<>(tsCount);
                for (int i = 0; i < tsCount; i++) {  // lines 20+
                    if ((s = br.readLine()) == null) {
                        break;
                    }
                    String[] sarr = s.split("\\s+");
                    String comment = "";
                    if (sarr.length >= 3) {
                        // hack to get comment that might include whitespace
                        int commentidx = s.indexOf(sarr[2]);
                        if (commentidx > 0 && commentidx < s.length()) {
                            comment = s.substring(commentidx + sarr[2].length());
                        }
                        TSindex tsi = new TSindex(sarr[0], sarr[1], sarr[2], comment.trim());
                        SiftShare.log.log(Level.INFO, "ts point: " + tsi);
                        tsIndices.add(tsi);
                        //try to set time series locations from file:
                        tsLocs.put(tsi.getGridID(), new Point2D.Double(0, 0));
                        BathyGrid bg = getBathyGrid(tsi.getGridID());
                        double[] yarr = bg.getYArray();
                        // The x index is 1-based into the grid's x array, and the y index counts
                        // from the end of the y array. For example, a y index of 1 selects the
                        // last y value.
                        setTimeseriesLocation(tsi.getGridID(), bg.getXArray()[tsi.getXIndex() - 1],
                                yarr[yarr.length - tsi.getYIndex()]);
                    }
                }
            }
        } catch (IllegalArgumentException iae) {
            SiftShare.log.log(Level.WARNING, "couldn't parse timeseries index from line: " + s);
        } catch (NullPointerException e) {
        } finally {
            if (br != null) {
                br.close();
            }
        }
        // writeParam is set only by findGrid, when a grid path had to be shortened to be found.
        if (writeParam) {
            writeInputFile(); // rewrite the input file to keep in sync
        }
    }

    /**
     * Returns the grid path unchanged if it exists relative to the site directory. Otherwise it
     * keeps only the file part of a one- or two-part slash path, prefixed with "./"; for example,
     * x_run2d/a.grd gives ./a.grd. If that file also does not exist, it throws.
     */
    private String findGrid(String g) throws IOException {
        File gridFile = new File(getSiteDirectory(), g.trim());
        if (!gridFile.exists()) {
            // bathy grids listed as <site>_run2d, remove folder name
            SiftShare.log.fine("found bathy grids listed as <site>_run2d, changing most3_facts_nc.in file");
            String[] junk = g.split("/");
            if (junk.length == 1) {
                g = "./" + junk[0];
            } else if (junk.length == 2) {
                g = "./" + junk[1];
            }
            gridFile = new File(getSiteDirectory(), g);
            if (!gridFile.exists()) {
                throw new IOException(String.format("Grid file %s missing for model run %s.", gridFile.getPath(), getName()));
            }
            writeParam = true;
        }
        return g;
    }

    private void deleteRestart() {
        File rf = getRestartFile();
        if (rf != null) {
            rf.delete();
        }
    }

    /**
     * Overwrites the parameter file in the line order loadMostParameterFile expects, then writes
     * the timeseries section only when tsIndices has entries. It does nothing when the site
     * directory does not exist. Write errors are logged, not thrown.
     */
    private void writeInputFile() {
        if (!getSiteDirectory().isDirectory()) {
            return;
        }
        FileWriter fw = null;
        try {
            fw = new FileWriter(new File(getSiteDirectory(), MOST_PARAMETER_FILENAME),
                    false);	// overwrite file
            fw.write(getMinimumAmplitude() + "\tMinimum amp. of input offshore wave (m)\n");
            fw.write(getMinimumDepth() + "\tMinimum depth of offshore (m)\n");
            fw.write(getDryLandDepth() + "\tDry land depth of inundation (m)\n");
            // Friction is fixed to five decimals. For example, 0.0009 is written as 0.00090.
            fw.write(String.format("%.5f\tFriction coefficient (n**2)\n", getFriction()));
            fw.write((isAllowRunup() ? "1" : "0") + "\tLet A-Grid and B-Grid run up\n");
            fw.write(getMaxEta() + "\tMax eta before blow-up (m)\n");
            fw.write(getTimeStep() + "\tTime step (sec)\n");
            fw.write(getTotalNumberTimeStep() + "\tTotal number of time steps in run\n");
            fw.write(getNumberTimeStepsAGrid() + "\tTime steps between A-Grid computations\n");
            fw.write(getNumberTimeStepsBGrid() + "\tTime steps between B-Grid computations\n");
            fw.write(getNumberTimeStepsBetweenOutput() + "\tTime steps between output steps\n");
            fw.write(getNumberTimeStepsStart() + "\tTime steps before saving first output step\n");
            fw.write(getNumberStride() + "\tSave output every n-th grid point\n");
            fw.write(getGridName(1) + "\n");
            fw.write(getGridName(2) + "\n");
            fw.write(getGridName(3) + "\n");
            // The two "./" lines and the flag line fill the positions loadMostParameterFile skips
            // before the timeseries count.
            fw.write("./\n");
            fw.write("./\n");
            fw.write("1 1 1 1\n");
            int numberTimeseriesLocations = (tsIndices != null) ? tsIndices.size() : 0;
            if (numberTimeseriesLocations > 0) {
                fw.write(numberTimeseriesLocations + "               Timeseries locations:\n");
                for (TSindex ts : tsIndices) {
                    fw.write(ts.toString());
                }
            }
        } catch (IOException ex) {
            SiftShare.log.log(Level.WARNING, "error", ex);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads an xml version of model_info as used by NCTR
     *
     */
    private void readModelInfoFile() {
        // The three points are reset to null first, so a grid missing from the XML falls back to
        // its grid-box point. sources is cleared so that the file alone defines the sources.
        tsLocs.put(1, null);
        tsLocs.put(2, null);
        tsLocs.put(3, null);
        sources.clear();
        maxAllowedTimestep = -1;
        String sid = "-1";

        // Parsing the XML file
        try {
            SAXParserFactory fac = SAXParserFactory.newInstance();
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = fac.newSAXParser();
            // Text is collected per element and applied when the element closes. Within a source,
            // name must come before inv and eventID, because those store under the last name seen.
            // Within a grid block, longitude must precede latitude, since closing latitude stores
            // the point.
            DefaultHandler handler = new DefaultHandler() {
                String character_buf;
                Double lat = null;
                Double lon = null;
                int grid = -1;
                String sname = "";

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attrs)
                        throws SAXException {
                    // Opening agridts, bgridts or cgridts selects grid 1, 2 or 3 for the following
                    // longitude and latitude.
                    character_buf = "";
                    if (qName.equals("agridts")) {
                        lon = null;
                        lat = null;
                        grid = 1;
                    }
                    if (qName.equals("bgridts")) {
                        lon = null;
                        lat = null;
                        grid = 2;
                    }
                    if (qName.equals("cgridts")) {
                        lon = null;
                        lat = null;
                        grid = 3;
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    //Get/Set values
                    if (qName.equals("longitude")) {
                        if (character_buf.length() > 0) {
                            lon = new Double(character_buf);
                        }
                    }
                    if (qName.equals("latitude")) {
                        if (character_buf.length() > 0) {
                            lat = new Double(character_buf);
                            // The point is stored only when latitude has text. An empty latitude
                            // keeps the null set before parsing.
                            tsLocs.put(grid, new Point2D.Double(lon, lat));

                        }
                    }
                    if (qName.equals("maxts")) {
                        if (character_buf.length() > 0) {
                            maxAllowedTimestep = new Double(character_buf);
                        }
                    }
                    if (qName.equals("name")) {
                        if (character_buf.length() > 0) {
                            // needed for 7 vs 8 digit source names
                            sname = character_buf;
                            // Names with fewer than three digits are widened. For example,
                            // source01 has two digits, so it becomes "source0" + "01" = source001.
                            if (sname.chars().filter(Character::isDigit).count() < 3) {
                                sname = "source0" + sname.substring(6, 8);
                            }
                        }
                    }
                    if (qName.equals("inv")) {
                        if (character_buf.length() > 0) {
                            sources.put(sname, character_buf);
                        } else {
                            sources.put(sname, " ");
                        }
                    }
                    // The eventID is resolved through findSourceScenario. A failed lookup is
                    // logged and still stored as null under the source name.
                    if (qName.equals("eventID")) {
                        if (character_buf.length() > 0) {
                            SourceScenario ss = findSourceScenario(character_buf);
                            if (ss == null) {
                                SiftShare.log.warning("Can't find event ID: " + character_buf + " for this source: " + sname);
                            }
                            sourceMap.put(sname, ss);
                        }
                    }
                    if (qName.equals("active")) {
                        if (character_buf.length() > 0) {
                            // needed for 7 vs 8 digit source names
                            activeSourceName = character_buf;
                            if (activeSourceName.chars().filter(Character::isDigit).count() < 3) {
                                activeSourceName = "source0" + activeSourceName.substring(6, 8);
                            }
                        }
                    }
                    character_buf = "";
                }

                @Override
                public void characters(char[] chars, int start, int length)
                        throws SAXException {
                    // SAX may deliver one element's text in several pieces, so they are appended
                    // together.
                    character_buf += String.copyValueOf(chars, start, length);
                }
            };

            // setSource then loads the active source's inversion and scenario into the fields and
            // writes model_info.xml back in the current format.
            parser.parse(new File(getSiteDirectory(), "model_info.xml"), handler);
            // rewrites the xml file
            setSource(activeSourceName);

        } catch (SAXException | ParserConfigurationException | IOException e) {
            SiftShare.log.log(Level.SEVERE, "Error parsing model_info.xml", e);
        }
    }

    /**
     * Writes model_info.xml: the active source, every named source sorted by name, the A, B and C
     * timeseries points and the cached maximum timestep. Empty or unset values are written as
     * empty elements, which readModelInfoFile reads back as unset.
     */
    private void writeModelInfoFile() {
        SiftShare.log.info("Writing model_info.xml file for site: " + getName());
        // setSource ends by calling this method again. The map is no longer empty by then, so the
        // nested call writes the file once and returns. The entry with the empty name is skipped
        // when the sources are written.
        if (sources.isEmpty()) {	// pad entry with empty source
            sources.put("", " ");
            setSource("");
        }
        try (FileWriter fw = new FileWriter(new File(getSiteDirectory(), "model_info.xml"))) {
            fw.write("<?xml version=\"1.0\"?>\n");
            fw.write("<model>\n");

            fw.write("  <sources>\n");
            // An empty active name is written as source001.
            if (activeSourceName.equals("")) {
                fw.write("    <active>source001</active>\n");
            } else {
                fw.write("    <active>" + activeSourceName + "</active>\n");
            }

            // A TreeMap copy orders the sources by name for the file without changing the
            // insertion order kept in sources.
            TreeMap sorted = new TreeMap(sources);
            Set set = sorted.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (!((String) pair.getKey()).equals("")) {
                    fw.write("    <source>\n");
                    fw.write("      <name>" + (String) pair.getKey() + "</name>\n");
                    fw.write("      <inv>" + (String) pair.getValue() + "</inv>\n");
                    SourceScenario ss = sourceMap.get((String) pair.getKey());
                    if (ss != null) {
                        fw.write("      <eventID>" + ss.getID() + "</eventID>\n");
                    }
                    fw.write("    </source>\n");
                }
            }
            fw.write("  </sources>\n");

            fw.write("  <agridts>\n");
            Point2D.Double pt = tsLocs.get(1);
            String lon = "", lat = "";
            if (pt != null) {
                lon = String.format("%2.8f", pt.x);
                lat = String.format("%2.8f", pt.y);
            }
            fw.write("    <longitude>" + lon + "</longitude>\n");
            fw.write("    <latitude>" + lat + "</latitude>\n");
            fw.write("  </agridts>\n");

            fw.write("  <bgridts>\n");
            pt = tsLocs.get(2);
            lon = "";
            lat = "";
            if (pt != null) {
                lon = String.format("%2.8f", pt.x);
                lat = String.format("%2.8f", pt.y);
            }
            fw.write("    <longitude>" + lon + "</longitude>\n");
            fw.write("    <latitude>" + lat + "</latitude>\n");
            fw.write("  </bgridts>\n");

            fw.write("  <cgridts>\n");
            pt = tsLocs.get(3);
            lon = "";
            lat = "";
            if (pt != null) {
                lon = String.format("%2.8f", pt.x);
                lat = String.format("%2.8f", pt.y);
            }
            fw.write("    <longitude>" + lon + "</longitude>\n");
            fw.write("    <latitude>" + lat + "</latitude>\n");
            fw.write("  </cgridts>\n");

            lon = "";
            // Only a positive cached value is written, with three decimals. The -1 "unknown" state
            // becomes an empty element.
            if (maxAllowedTimestep > 0) {
                lon = String.format("%2.3f", maxAllowedTimestep);
            }
            fw.write("  <maxts>" + lon + "</maxts>\n");

            fw.write("</model>\n");
        } catch (IOException ioe) {
            SiftShare.log.log(Level.SEVERE, "Can't write model_info.xml file", ioe);
        }
    }

    /**
     * Writes the same source blocks as model_info.xml to f, without the model element or the grid
     * and timestep data. Errors are logged, not thrown.
     */
    public void exportSourcesXMLFile(File f) {
        SiftShare.log.info("Writing export xml file of Sources for site: " + getName());
        // setSource ends in writeModelInfoFile, which pads the map with an entry under the empty
        // name. That entry is skipped below, so the export then holds an empty sources element.
        if (sources.isEmpty()) {	// pad entry with empty source
            setSource("");
        }
        try (FileWriter fw = new FileWriter(f)) {
            fw.write("<?xml version=\"1.0\"?>\n");

            fw.write("  <sources>\n");
            TreeMap sorted = new TreeMap(sources);
            Set set = sorted.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (!((String) pair.getKey()).equals("")) {
                    fw.write("    <source>\n");
                    fw.write("      <name>" + (String) pair.getKey() + "</name>\n");
                    fw.write("      <inv>" + (String) pair.getValue() + "</inv>\n");
                    SourceScenario ss = sourceMap.get((String) pair.getKey());
                    if (ss != null) {
                        fw.write("      <eventID>" + ss.getID() + "</eventID>\n");
                    }
                    fw.write("    </source>\n");
                }
            }
            fw.write("  </sources>\n");

        } catch (IOException ioe) {
            SiftShare.log.log(Level.SEVERE, "Can't write Sources xml export file", ioe);
        }
    }

    /**
     * Adds each inversion found in f as a new source through addSource, so imported sources get
     * new sourceNNN names instead of their names in the file. Each addition saves model_info.xml.
     * Parse and IO errors are logged and then rethrown.
     */
    public void importSourcesXMLFile(File f) throws Exception {
        SiftShare.log.info("Importing XML file of Sources to add to this Site: " + getName());
        // Parsing the XML file
        try {
            SAXParserFactory fac = SAXParserFactory.newInstance();
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = fac.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                String character_buf;
                String sname = "";

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attrs)
                        throws SAXException {
                    character_buf = "";
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    //Get/Set values
                    if (qName.equals("name")) {
                        if (character_buf.length() > 0) {
                            sname = character_buf;
                        }
                    }
                    if (qName.equals("inv")) {
                        if (character_buf.length() > 0) {
                            // sname now holds the generated name, so a following eventID is
                            // attached to the newly added source. An empty inv adds nothing, and a
                            // later eventID is then stored under the name read from the file.
                            sname = addSource(character_buf);
                        }
                    }
                    if (qName.equals("eventID")) {
                        if (character_buf.length() > 0) {
                            SourceScenario ss = findSourceScenario(character_buf);
                            if (ss == null) {
                                SiftShare.log.warning("Can't find event ID: " + character_buf + " for this source: " + sname);
                            }
                            sourceMap.put(sname, ss);
                        }
                    }

                }

                @Override
                public void characters(char[] chars, int start, int length)
                        throws SAXException {
                    character_buf += String.copyValueOf(chars, start, length);
                }
            };

            parser.parse(f, handler);

        } catch (SAXException | ParserConfigurationException | IOException e) {
            SiftShare.log.log(Level.WARNING, "Error parsing source import xml file", e);
            throw e;
        }
    }

    /**
     * Returns the cached value when one is set, and otherwise computes it.
     */
    public double getMaxTimeStep() {
        return getMaxTimeStep(null);
    }

    /**
     * Computed from deltaX, deltaY and depth as follows: deltaT = min
     * (deltaT_C, deltaT_B, deltaT_A) (in seconds) where deltaT_C = 0.96 *
     * deltaX_C / maxvalue (eps= 0.0001, Sqrt(-g*depth_C)); deltaT_B = 0.96 *
     * deltaX_B / maxvalue (eps= 0.0001, Sqrt(-g*depth_B)); deltaT_A = 0.96 *
     * deltaX_A / maxvalue (eps= 0.0001, Sqrt(-g*depth_A));
     *
     * @param sb
     * @return the max timestep, rounded down to hundredths of a second
     */
    public double getMaxTimeStep(StringBuffer sb) {
        // Computes the smallest per-grid maximum time step over all named grids and rounds it down
        // to hundredths. The result is cached and written to model_info.xml. Passing a buffer
        // always recomputes and appends a per-grid trace; null uses the cache when it is positive.
        double maxDT = Double.MAX_VALUE;
        if (sb == null) {   // no logging
            if (maxAllowedTimestep > 0) {
                return maxAllowedTimestep;
            }
            sb = new StringBuffer("");
        }
        // Grids are visited in identifier order, so the trace lists A, B, C. A grid that fails to
        // load is noted in the trace and left out of the minimum.
        ArrayList<Integer> ga = new ArrayList(bathyGridNames.keySet());
        Collections.sort(ga);
        for (int gridIdent : ga) {
            sb.append(String.format(" %s-Grid\n", BathyGrid.getGridLetter(gridIdent)));
            try {
                double deltaT = getBathyGrid(gridIdent).getMaxTimeStep(sb);
                maxDT = (deltaT < maxDT) ? deltaT : maxDT;
            } catch (IOException e) {
                sb.append(String.format("IO error loading %s\n", bathyGridNames.get(gridIdent)));
            }
        }
        // round down and save
        maxAllowedTimestep = (int) (maxDT * 100) / 100.;
        writeModelInfoFile();
        return maxAllowedTimestep;
    }

    /**
     * @return the maximum time extent of the model run in hours
     */
    public double getModelTimeExtent() {
        // For example, 1016 outputs × 24 steps × 1.18 s is 28773.12 s, which is about 7.99 hours.
        return getNumberOutputTimesteps() * getNumberTimeStepsBetweenOutput() * getTimeStep() / 3600.0;
    }

    public boolean isOutputAvailable() {
        // Output counts as available when the C-grid "ha" file exists for the active source.
        return getOutputFile(3).exists();
    }

    public File getSiftOutputFile() {
        return new File(siteDir, siteName + "_" + activeSourceName + "_sift.nc");
    }

    public File getOutputFile(int gridIdentifier) {
        return getOutputFile(gridIdentifier, "ha");
    }

    /**
     * Builds <site>_<activeSource>_runup<letter>_<var>.nc. A grid whose letter is C gets no
     * letter. For example, if the letter is A the name is s_source001_runupA_ha.nc, and for C it
     * is s_source001_runup_ha.nc.
     */
    public File getOutputFile(int gridIdentifier, String modelvar) {
        String g = BathyGrid.getGridLetter(gridIdentifier).toUpperCase();
        if (g.equals("C")) {
            g = "";
        }
        return new File(siteDir, siteName + "_" + activeSourceName + "_runup" + g + "_" + modelvar + ".nc");
    }

    public File getRestartFile() {
        File rf = new File(siteDir, siteName + "_" + activeSourceName + "_restart.nc");
        // Returns null unless the file is a readable regular file, which deleteRestart relies on
        // to skip missing files.
        return (rf.isFile() && rf.canRead()) ? rf : null;
    }

    @Override
    public boolean equals(Object that) {

        if (this == that) {
            return true;
        }
        if (!(that instanceof SiteInfo)) {
            return false;
        }
        return getSiteDirectory().equals(((SiteInfo) that).getSiteDirectory());
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + (this.siteDir != null ? this.siteDir.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return getName();
    }

    public double getMinimumAmplitude() {
        return minimumAmplitude;
    }

    public void setMinimumAmplitude(double minimumAmplitude) {
        // Like most setters below, this acts only on a real change. It rewrites the parameter
        // file, deletes the active source's restart file and fires mostParamChanged.
        if (minimumAmplitude != this.minimumAmplitude) {
            this.minimumAmplitude = minimumAmplitude;
            writeInputFile();
            deleteRestart();
            // The constant 0 and 1 differ, so PropertyChangeSupport always delivers the event. An
            // equal old and new value would be dropped.
            firePropertyChange("mostParamChanged", 0, 1);
        }
    }

    public double getMinimumDepth() {
        return minimumDepth;
    }

    public void setMinimumDepth(double minimumDepth) {
        if (minimumDepth != this.minimumDepth) {
            this.minimumDepth = minimumDepth;
            writeInputFile();
            deleteRestart();
            firePropertyChange("mostParamChanged", 0, 1);
        }
    }

    public double getDryLandDepth() {
        return dryLandDepth;
    }

    public void setDryLandDepth(double dryLandDepth) {
        if (dryLandDepth != this.dryLandDepth) {
            this.dryLandDepth = dryLandDepth;
            writeInputFile();
            deleteRestart();
            firePropertyChange("mostParamChanged", 0, 1);
        }
    }

    public double getFriction() {
        return friction;
    }

    public void setFriction(double friction) {
        if (friction != this.friction) {
            this.friction = friction;
            writeInputFile();
            deleteRestart();
            firePropertyChange("mostParamChanged", 0, 1);
        }
    }

    public boolean isAllowRunup() {
        return allowRunup;
    }

    public void setAllowRunup(boolean allowRunup) {
        // A change rewrites the file and deletes the restart file, but fires no event.
        if (allowRunup != this.allowRunup) {
            this.allowRunup = allowRunup;
            writeInputFile();
            deleteRestart();
        }
    }

    public double getMaxEta() {
        return maxEta;
    }

    /**
     * A change rewrites the file and fires mostParamChanged, but keeps the restart file.
     */
    public void setMaxEta(double maxEta) {
        if (maxEta != this.maxEta) {
            this.maxEta = maxEta;
            writeInputFile();
            firePropertyChange("mostParamChanged", 0, 1);
        }
    }

    public double getTimeStep() {
        return timeStep;
    }

    public void setTimeStep(double timeStep) {
        if (timeStep != this.timeStep) {
            this.timeStep = timeStep;
            writeInputFile();
            deleteRestart();
            firePropertyChange("mostParamChanged", 0, 1);
        }
    }

    public int getTotalNumberTimeStep() {
        return totalNumberTimeStep;
    }

    /**
     * Fires numberOutputTimesteps with the output counts before and after the change, so no event
     * is delivered when the count stays the same. The restart file is kept.
     */
    public void setTotalNumberTimeStep(int totalNumberTimeStep) {
        if (totalNumberTimeStep != this.totalNumberTimeStep) {
            int v = getNumberOutputTimesteps();
            this.totalNumberTimeStep = totalNumberTimeStep;
            writeInputFile();
            firePropertyChange("numberOutputTimesteps", v, getNumberOutputTimesteps());
        }
    }

    public int getNumberTimeStepsAGrid() {
        return numberTimeStepsAGrid;
    }

    public void setNumberTimeStepsAGrid(int numberTimeStepsAGrid) {
        if (numberTimeStepsAGrid != this.numberTimeStepsAGrid) {
            this.numberTimeStepsAGrid = numberTimeStepsAGrid;
            writeInputFile();
            deleteRestart();
            firePropertyChange("mostParamChanged", 0, 1);
        }
    }

    public int getNumberTimeStepsBGrid() {
        return numberTimeStepsBGrid;
    }

    public void setNumberTimeStepsBGrid(int numberTimeStepsBGrid) {
        if (numberTimeStepsBGrid != this.numberTimeStepsBGrid) {
            this.numberTimeStepsBGrid = numberTimeStepsBGrid;
            writeInputFile();
            deleteRestart();
            firePropertyChange("mostParamChanged", 0, 1);
        }
    }

    public int getNumberTimeStepsStart() {
        return numberTimeStepsStart;
    }

    public void setNumberTimeStepsStart(int numberTimeStepsStart) {
        if (numberTimeStepsStart != this.numberTimeStepsStart) {
            this.numberTimeStepsStart = numberTimeStepsStart;
            writeInputFile();
            deleteRestart();
            firePropertyChange("mostParamChanged", 0, 1);
        }
    }

    /**
     * Counts steps 1 to total whose offset from the start step is an exact multiple of the output
     * interval. Integer division makes a/t*t equal a only when t divides a, and this holds for
     * negative offsets too. For example, total 24400, interval 24 and start 0 give 1016. An
     * interval of 0 or less gives 0.
     */
    @Override
    public int getNumberOutputTimesteps() {
        int t = getNumberTimeStepsBetweenOutput();
        if (t <= 0) {
            return 0;
        }
        int icnt = 0;
        int nstep, nstart;
        nstart = getNumberTimeStepsStart();
        for (nstep = 1; nstep <= getTotalNumberTimeStep(); nstep++) {
            if ((nstep - nstart) / t * t == (nstep - nstart)) {
                ++icnt;
            }
        }
        return icnt;
    }

    /**
     * This is the output interval in seconds: the time step multiplied by the number of steps
     * between outputs.
     */
    public double getOutputTimestep() {
        return timeStep * numberTimeStepsBetweenOutput;
    }

    public int getNumberTimeStepsBetweenOutput() {
        return numberTimeStepsBetweenOutput;
    }

    /**
     * The output count is taken before the change so listeners receive both values. This setter
     * also deletes the restart file.
     */
    public void setNumberTimeStepsBetweenOutput(int numberTimeStepsBetweenOutput) {
        if (numberTimeStepsBetweenOutput != this.numberTimeStepsBetweenOutput) {
            int v = getNumberOutputTimesteps();
            this.numberTimeStepsBetweenOutput = numberTimeStepsBetweenOutput;
            writeInputFile();
            deleteRestart();
            firePropertyChange("numberOutputTimesteps", v, getNumberOutputTimesteps());
        }
    }

    public int getNumberStride() {
        return numberStride;
    }

    public void setNumberStride(int numberStride) {
        if (numberStride != this.numberStride) {
            this.numberStride = numberStride;
            writeInputFile();
            deleteRestart();
            firePropertyChange("mostParamChanged", 0, 1);
        }
    }

    /**
     * The first point for a grid is stored without any check. A later, different point is stored
     * only if the grid contains it. It returns false when the point is outside or the grid cannot
     * be loaded. An unchanged point returns true and writes nothing.
     */
    public boolean setTimeseriesLocation(int gridIdentifier, double x, double y) {
        boolean inside = true;
        Point2D.Double ptorig = tsLocs.get(gridIdentifier);
        Point2D.Double pt = new Point2D.Double(x, y);
        if (ptorig == null) {
            tsLocs.put(gridIdentifier, pt);
            writeModelInfoFile();
            return true;
        }
        if (!pt.equals(ptorig)) {
            // see if pt is inside CSites for this grid
            // to make sure MOST will be happy with it
            try {
                BathyGrid bg = getBathyGrid(gridIdentifier);
                if (bg.contains(pt.x, pt.y)) {
                    tsLocs.put(gridIdentifier, new Point2D.Double(x, y));
                    writeModelInfoFile();
                } else {
                    inside = false;
                }
            } catch (IOException ignore) {
                return false;
            }
        }
        return inside;
    }

    /**
     * Each grid has a lon,lat for the user-specified Timeseries location. This
     * is the user specified location of the tsIndices in the
     * bathyGridIdentifiers array, that either show up in the output data file
     * or in the graph. Do not confuse with the MOST mandatory "Timeseries
     * locations" entries in the input data file.
     *
     * @param gridIdentifier grid ID (1=A, 2=B, 3=C)
     */
    public Point2D.Double getTimeseriesLocation(int gridIdentifier) {
        // A missing point is filled from the grid box and cached in memory only; it is not written
        // to model_info.xml here. If the grid cannot be loaded, (0,0) is returned and nothing is
        // cached.
        Point2D.Double p = tsLocs.get(gridIdentifier);
        if (p == null) {// if null, set to midpoint of the grid
            SiftShare.log.fine("null ts location, setting to center of grid");
            try {
                java.awt.geom.Point2D.Double[] gridBox = getBathyGrid(gridIdentifier).getGridBox();
                tsLocs.put(gridIdentifier, new Point2D.Double(
                        (gridBox[0].x + gridBox[1].x) / 2,
                        (gridBox[1].y + gridBox[2].y) / 2));
                p = tsLocs.get(gridIdentifier);
            } catch (IOException ex) {
                return new Point2D.Double(0, 0);
            }
        }
        return p;
    }

    /**
     * Reads the length of the TIME dimension of the active source's C-grid "ha" output file. It
     * returns 0 when the file cannot be opened or has no such dimension.
     */
    public int getTimestepsAvailable() {
        String ncpath = getOutputFile(3).getPath();
        int numTimeSteps = 0;
        try {
            NetcdfFile nc = NetcdfFile.open(ncpath);
            // Dimension names are matched as written, so only a dimension named exactly TIME
            // counts.
            Dimension d = nc.findDimension("TIME");
            if (d != null) {
                numTimeSteps = d.getLength();
            }
            nc.close();
        } catch (IOException e) {
        }
        return numTimeSteps;
    }

    /**
     * Resets the parameters to the defaults and derives the step counts from the grids. For
     * example, a maximum step of 1.23 s gives a time step of floor(0.96 × 1.23 × 100)/100 = 1.18.
     * With a B-grid maximum of 3.0 the B count is floor(0.96 × 3 / 1.18) = 2. With an A-grid
     * maximum of 10 the A count is 2 × floor(0.96 × 10 / 1.18 / 2) = 8. The total becomes 100 ×
     * round(28800 / 1.18 / 100) = 24400, and the output interval 8 × round(30 / 1.18 / 8) = 24.
     */
    public void setDefaultParameters() {
        int v = getNumberOutputTimesteps();
        minimumAmplitude = DEFAULT_MINIMUM_AMPLITUDE;
        minimumDepth = DEFAULT_MINIMUM_DEPTH;
        dryLandDepth = DEFAULT_DRY_LAND_DEPTH;
        friction = DEFAULT_FRICTION;
        allowRunup = DEFAULT_ALLOW_RUNUP;
        maxEta = DEFAULT_MAX_ETA;
        numberTimeStepsStart = DEFAULT_TIMESTEPS_START;
        numberStride = DEFAULT_STRIDE;
        // Clearing the cache here makes getMaxTimeStep() recompute from the current grids instead
        // of returning a value saved in model_info.xml.
        maxAllowedTimestep = -1;

        /*
         * DeltaT = 0.96*deltaX / max(eps, sqrt(-g*mostD)), eps = 0.0001,
         * d = altitude of bathymetry. The DeltaT for each grid is okay, but
         * the DeltaT for the full model is too small, so the criterion for
         * the full model is scaled down.
         */
        timeStep = Math.floor(.96 * this.getMaxTimeStep() * 100) / 100.;

        /*
         * Default number of steps for the B Grid is from its max step * .96
         * and for the A Grid from its max step * .96.
         */
        double bts, ats;
        // If a grid cannot be loaded, the method returns with the new time step already set but
        // the other counts, the event and the file left as they were.
        try {
            bts = getBathyGrid(2).getMaxTimeStep();
            ats = getBathyGrid(1).getMaxTimeStep();
        } catch (IOException ex) {
            Logger.getLogger(SiteInfo.class.getName()).log(Level.SEVERE, null, ex);
            return; // bad
        }
        // The B count is at least 1.
        numberTimeStepsBGrid = Math.max((int) Math.floor(.96 * bts / timeStep), 1);
        // The A count is a multiple of the B count, or 1 when that product would be 0.
        numberTimeStepsAGrid = Math.max(numberTimeStepsBGrid * (int) Math.floor(.96 * ats / timeStep / numberTimeStepsBGrid), 1);

        /*
         * total number of time steps should correspond to around 8 hours
         */
        totalNumberTimeStep = 100 * (int) Math.round(DEFAULT_RUN_TIME / timeStep / 100);

        /*
         * output frequency should be every 30 seconds
         */
        int m = Math.max(numberTimeStepsAGrid, numberTimeStepsBGrid);
        // The output interval is a multiple of the larger grid count, so outputs fall on steps
        // where both coarse grids have been computed. If rounding gives 0,
        // getNumberOutputTimesteps reports 0.
        numberTimeStepsBetweenOutput = m * (int) Math.round(DEFAULT_OUTPUT_FREQUENCY / timeStep / m);
        // The event is fired before the parameter file is rewritten.
        firePropertyChange("numberOutputTimesteps", v, getNumberOutputTimesteps());
        writeInputFile();
        deleteRestart();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    private void firePropertyChange(String propertyName,
            Object oldValue, Object newValue) {
        // PropertyChangeSupport drops the event when the old and new values are equal and
        // non-null.
        pcs.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * natural ordering is by site name
     *
     * @param o
     * @return
     */
    @Override
    public int compareTo(SiteInfo o) {
        // Site names are compared with String.compareTo, so the order is case-sensitive.
        return siteName.compareTo(o.siteName);
    }

    /**
     * Constructs a site from a fixed run directory to exercise the loading and parsing path. Any
     * IOException is printed.
     */
    public static void main(String[] args) {
        try {
            // test the parser:
            new SiteInfo(new File("/Users/modeler/ComMIT/scratch/hanalei_haz"));
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

}
