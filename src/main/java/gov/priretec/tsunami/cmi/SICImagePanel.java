/*
 * Shows a map of a site's initial-condition maximum amplitudes as a colored grid, with land
 * polygons and travel-time contours drawn over it. The constructor builds the layers and color bar
 * and loads the land polygons once from a bundled GSHHS file. downloadMaxAmpFile decides where the
 * max file comes from: it reuses a file whose recorded source combination matches the site, builds
 * one locally from custom prop files, or starts a background download whose callback reads the
 * grid back on the dispatch thread. readGrid loads the max_height grid through a worker and then
 * fills the amplitude, contour and land layers, title, zoom and color bar. Property, tab and model
 * events drive these calls, and they share the fileDownloading, snas, dlworker, mixedSource and
 * cachedOnly state.
 */
package gov.priretec.tsunami.cmi;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import gov.priretec.pmel.sgt.CartesianGraph;
import gov.priretec.pmel.sgt.ContourLevels;
import gov.priretec.pmel.sgt.DefaultContourLineAttribute;
import gov.priretec.pmel.sgt.GeometryAttribute;
import gov.priretec.pmel.sgt.GridAttribute;
import gov.priretec.pmel.sgt.Layer;
import gov.priretec.pmel.sgt.LineAttribute;
import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.sgt.dm.GeometryCollection;
import gov.priretec.pmel.sgt.dm.SGTData;
import gov.priretec.pmel.sgt.dm.SimpleGeometry;
import gov.priretec.pmel.util.Point2D;
import gov.priretec.pmel.util.Range2D;
import gov.priretec.tsunami.websift.ee.GSHHSReader;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.PropagationDatabaseException;
import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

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

/**
 * A panel that displays the sea surface initial condition maximum amplitudes
 * from the simulation.  The land masses and the travel time contours are
 * drawn over the maximums.
 */
@SuppressWarnings("serial")
public final class SICImagePanel extends ResultGraphicsPanel implements TaskCompletionCallback {

    //... Data members
    private final SGLabel boxLabel;
    
    /**
     * Holds the max_height grid read in readGrid; it is drawn on the "amp" layer, and its z range
     * sets the color bar scale in setColorbarValues.
     */
    private final MOSTMaxGrid sg = new MOSTMaxGrid();
    
    /**
     * Holds the travel_time grid that readGrid contours on the "arrtime" layer.
     */
    private final MOSTMaxGrid ag = new MOSTMaxGrid();
    
    /**
     * One map is shared by the amplitude GridAttribute and the color bar, and setColorbarValues
     * rewrites its enumerated values in place, so both show the same scale.
     */
    private final EnumeratedColorMap cmap = ColorMaps.createRachelMapLarge();

    /**
     * Status last seen by modelUpdate; modelStarted resets it to Integer.MIN_VALUE so that only a
     * 100 to 101 step within the current run triggers a refresh.
     */
    private int lastUpdateStatus;
    
    /**
     * True from just before the download thread starts until the completion or error callback; it
     * blocks a second download and tells readGrid and propertyChange that there is a download to
     * cancel.
     */
    private boolean fileDownloading = false;
    
    /**
     * The source-names-and-slips string the running download was started for; readGrid compares it
     * with the site's current selection to decide whether to cancel.
     */
    private String snas = "";
    
    /**
     * Set by downloadMaxAmpFile when the unit sources mix local and remote prop files, so that
     * readGrid keeps showing the "can't calculate" title instead of the start prompt.
     */
    private boolean mixedSource = false;

    /**
     * Set when no unit source names an original file; readGrid then shows the "will be downloaded"
     * message instead of the start prompt.
     */
    private boolean cachedOnly = false;

    private BathyGrid bg = null;
    
    /**
     * Land polygons, built once by loadLandMass in the constructor and drawn on the "topo" layer;
     * if the land file can't be read, the collection is left empty.
     */
    GeometryCollection gc = null;

    /**
     * Current download worker; its stop interrupts the download thread, which downloadFile checks
     * after each buffer.
     */
    FileDownloadWorker dlworker = null;

    /**
     * The last site passed to isMaxFileUpToDate; onTaskError reads it to name the failed source
     * combination in the log.
     */
    SiteInfo siteInfo = null;

    //<editor-fold defaultstate="collapsed" desc="ctor and initializer">
    //... Constructor
    /**
     * Construct a <code>SICImagePanel</code> object.
     */
    public SICImagePanel() {

        super();

        // The same three names are used later with getCartesianGraph for the amplitude image, the
        // land polygons and the travel-time contours.
        getLayer("amp");
        getLayer("topo");
        getLayer("arrtime");

        setTitle("");

        boxLabel = new SGLabel("", "", 0.1, new Point2D.Double(0., 0.), 2, 0);
        boxLabel.setColor(Color.GREEN);
        addLabel(boxLabel);

        // The color bar uses cmap, so the rescaling done in setColorbarValues shows up here once
        // setColorMap is called again.
        colorBar = new ColorBar(0);
        colorBar.setBackground(Color.WHITE);
        colorBar.setStringYOffset(3);

        colorBar.setColorMap(cmap);
        add(colorBar, BorderLayout.EAST);
        
        // Runs synchronously in the constructor, so gc is filled before any readGrid or
        // addBathymetryLayer call can use it.
        loadLandMass();

    }
    //</editor-fold>

    private void loadLandMass() {

        ArrayList<Area> masses = null;
        try {
            // Extracts the bundled land file into the etc directory; on an IOException the warning
            // is logged and masses stays null.
            File lmf = CMIUtil.unpackFile(this, "maplayers/gshhs_c.nc", new File(CMIUtil.etcDirName), "gshhs_c.nc");
            masses = GSHHSReader.getTileAreas(lmf);

        } catch (IOException ioe) {
            SiftShare.log.log(Level.WARNING, "Can't load gshhs landmass file", ioe);
        }

        // gc is created before the null check, so addBathymetryLayer always gets a collection,
        // empty when the file failed to load.
        gc = new GeometryCollection();
        GeometryFactory fact = new GeometryFactory();

        if (masses == null) {
            return;
        }

        for (Area lm : masses) {

            Vector<Coordinate> coords = new Vector<Coordinate>();
            Vector<LinearRing> rings = new Vector<LinearRing>();
            PathIterator pi = lm.getPathIterator(null);
            double[] pts = new double[2];

            // all gshhs areas consist of a single loop, except where the
            // boundary touches an edge where it may have multiple loops.
            // Loops are "in general" oriented CCW, but due to the vagaries
            // of the way the data files were generated from the original
            // definitions, some segments that should be CW are reversed and
            // come out like holes in the then polygon.  To fix this problem,
            // we just cycle through all the segments, and any closed loops
            // we find, we just add them to the mask.
            while (!pi.isDone()) {

                int type = pi.currentSegment(pts);
                // A move starts a new loop. A pending loop of three or more points is first turned
                // into a polygon, and makePoly empties coords, so the size check below then starts
                // the next loop at the move point. For example, A,B,C followed by a move to D
                // yields polygon A,B,C,A, and coords becomes [D]. A pending loop of one or two
                // points is kept, and the move point is dropped.
                if (type == PathIterator.SEG_MOVETO) {
                    if (coords.size() > 2) {
                        gc.add(makePoly(fact, coords));
                    }
                    if (coords.size() == 0) {
                        Coordinate coord = new Coordinate(pts[0], pts[1]);
                        coords.add(coord);
                    }
                } else if (type == PathIterator.SEG_LINETO) {
                    Coordinate coord = new Coordinate(pts[0], pts[1]);
                    coords.add(coord);
                }
                pi.next();
            }

            // Flushes the last loop of the area, which no later move segment would trigger.
            if (coords.size() > 2) {
                gc.add(makePoly(fact, coords));
            }
        }

    }

    private static SimpleGeometry makePoly(GeometryFactory fact, Vector<Coordinate> coords) {
        // Closes the ring by appending the first point when the last point differs; for example,
        // (0,0),(1,0),(1,1) becomes four points ending at (0,0).
        if (coords.get(0).x != coords.get(coords.size() - 1).x
                || coords.get(0).y != coords.get(coords.size() - 1).y) {
            Coordinate coord = new Coordinate(coords.get(0).x, coords.get(0).y);
            coords.add(coord);
        }

        Coordinate[] coordArray = new Coordinate[coords.size()];
        coordArray = coords.toArray(coordArray);
        Geometry lString = fact.createLineString(coordArray);
        // A JTS self-union nodes the line at any self-crossings, and the noded coordinates are
        // then used as the ring, which becomes a polygon without holes.
        lString = lString.union(lString);
        LinearRing ring = fact.createLinearRing(lString.getCoordinates());
        Polygon poly = fact.createPolygon(ring, null);
        // Empties the caller's vector; loadLandMass relies on this to start its next loop empty.
        coords.removeAllElements();
        SimpleGeometry sg = new SimpleGeometry(poly, "one");
        return sg;
    }

    /**
     * Figures out if the max amp file downloaded is current or not by comparing
     * the source combo inventories.
     * 
     * @return <code>true</code> if the max amp file is the most recent,
     *   <code>false</code> otherwise.
     */
    public boolean isMaxFileUpToDate(SiteInfo site) {

        // Side effect: remembers the site so that onTaskError can later log which source
        // combination failed.
        siteInfo = site;
        NetcdfFile ncf = null;

        try {
            // A missing or unreadable file raises IOException, which is reported below as "not up
            // to date".
            ncf = NetcdfFile.open(site.getFullLincoMaxFilename());

            List<Attribute> attlist = ncf.getGlobalAttributes();
            for (Attribute att : attlist) {
                // The file's Source_Combination global attribute and the site's selection are both
                // parsed into SourceCombo objects and compared with equals, not as raw strings. A
                // return of true still closes the file through the finally block, and a file
                // without the attribute falls through to false.
                if (att.getShortName().equals("Source_Combination")) {
                    SourceCombo msc = new SourceCombo(att.getStringValue(), PropagationDatabase.getInstance());
                    SourceCombo sc = new SourceCombo(site.getSourceNamesAndSlips(), PropagationDatabase.getInstance());
                    SiftShare.log.fine("site inv:" + sc + "\n      file inv:" + msc);
                    if (msc.equals(sc)) {
                        return true;
                    }
                }
            }

            ncf.close();

        } catch (IOException ignore) {
            // that's okay, file doesn't exist
            return false;

        } catch (PropagationDatabaseException ex) {
            SiftShare.log.log(Level.SEVERE, "error getting SourceCombo for: " + site.getSourceNamesAndSlips(), ex);
            return false;

        } finally {
            if (ncf != null) {
                try {
                    ncf.close();
                } catch (IOException ignore) {
                }
            }
        }

        return false;

    }

    public void setColorbarValues() {
        if (sg == null || sg.getZRange() == null) {
            return;
        }

        // The top of the amplitude grid's z range selects the color scale below.
        double maxwave = sg.getZRange().end;

        // round the colorbar maximums to make them prettier
        double maxLimit = 10;
        // Rounds the scale up to the next step of 10, 20, 50, 100, 200, 500 or 1000; for example,
        // a maximum of 37 passes the >10 and >20 tests and gets 50, and anything above 500 is
        // capped at 1000.
        if (maxwave > 10) {
            maxLimit = 20;
        }
        if (maxwave > 20) {
            maxLimit = 50;
        }
        if (maxwave > 50) {
            maxLimit = 100;
        }
        if (maxwave > 100) {
            maxLimit = 200;
        }
        if (maxwave > 200) {
            maxLimit = 500;
        }
        if (maxwave > 500) {
            maxLimit = 1000;
        }

        // Builds 320 evenly spaced levels starting at 0; with maxLimit 50 the step is 50/320 =
        // 0.15625, so the last value is 319 × 0.15625 = 49.84375.
        final int NUM_COLORS = 320;
        double[] vals = new double[NUM_COLORS];
        vals[0] = 0;
        for (int i = 1; i < vals.length; i++) {
            vals[i] = vals[i - 1] + maxLimit / NUM_COLORS;
        }
        cmap.setEnumeratedValues(vals);

        // This must be called to get the new color map to take effect.
        colorBar.setColorMap(cmap);
    }

    public void downloadMaxAmpFile(SiteInfo site) {

        SiftShare.log.info("Requested max amp file download.");

        // Only one download runs at a time; callers that switch sources clear this flag and stop
        // the worker before calling here.
        if (fileDownloading) {
            SiftShare.log.fine("Already downloading max amp file, not downloading.");
            return;
        }

        // A file that matches the current selection is just redrawn, with no delete and no
        // download.
        if (isMaxFileUpToDate(site)) {
            SiftShare.log.fine("Max amp file up to date... calling readGrid().");
            readGrid();
            setColorbarValues();
            return;
        }

        // no source, no file to download
        if (site.getSourceNamesAndSlips().equals("")) {
            SiftShare.log.fine("Not downloading max amp file: no sources selected");
            clearData();
            setTitle("No Source Selected");
            return;
        }

        // Clears the old image and deletes the stale file before the new one is built or fetched,
        // so readGrid can't show outdated maxima meanwhile; a failed delete is only logged.
        clearData();

        final File outFile = new File(site.getFullLincoMaxFilename());
        if (outFile.exists()) {
            try {
                SiftShare.log.fine("deleting file: " + outFile.getPath());
                Files.delete(outFile.toPath());
            } catch (IOException ex) {
                SiftShare.log.log(Level.SEVERE, "Error: can't remove linCo_<source>h_max.nc file.", ex);
            }
        }
        
        SourceCombo sc = null;
        try {
            sc = new SourceCombo(site.getSourceNamesAndSlips(), PropagationDatabase.getInstance());
        } catch (PropagationDatabaseException ex) {
            SiftShare.log.log(Level.SEVERE, "Error getting SourceCombo from PropagationDatabase", ex);
            return;
        }
        Vector<UnitSource> sources = sc.getSources();

        // scan through the sources' prop file names: http names are remote,
        // other non-null names are local.  A mix of local and remote props
        // can't be combined; only local props are combined here, otherwise
        // the file is downloaded from the server.
        boolean hasLocal = false;
        // A unit source's original file name marks where its prop data lives: names starting with
        // "http" are remote, other non-null names are local, and null names count as neither.
        boolean hasRemote = false;
        mixedSource = false;
        cachedOnly = false;
        for (UnitSource u : sources) {
            String fn = u.getOriginalFileName();
            if (fn != null) {
                if (fn.startsWith("http")) {
                    hasRemote = true;
                } else {
                    hasLocal = true;
                }
            }
        }

        // With no named files at all, the combination takes the download branch below, and
        // readGrid later shows the offline message instead of the start prompt.
        cachedOnly = !(hasLocal || hasRemote);

        if (hasLocal && hasRemote) {
            mixedSource = true;
            setTitle("Mixed Local/Remote source, can't calculate max amplitude.");
            return;
        } else if (hasLocal && !hasRemote) {
            setTitle("Calculating Initial Condition maximums from Custom Prop file");
            // Builds the max file synchronously on the calling thread from local prop files, then
            // refreshes the display right away.
            getMaxFromCustomSource(sc, site);
            updateResults();
            setColorbarValues();
            return;
        } else {
            setTitle("Dowloading Initial Condition file from server...");
        }

        // Records which selection this download belongs to, so readGrid can cancel it if the
        // site's selection changes.
        snas = site.getSourceNamesAndSlips();
        SiftShare.log.fine("Downloading Propagation max amp file from server...");

        System.gc();

        dlworker = new FileDownloadWorker(outFile, site, this);
        // The flag is set before the thread starts, so a fast completion callback can't clear it
        // before it has been set.
        fileDownloading = true;
        dlworker.start();

    }

    private void getMaxFromCustomSource(SourceCombo sc, SiteInfo site) {

        SiftShare.log.fine("Creating linCoh_max.nc from local files.");

        NetcdfFile ncin = null;
        NetcdfFileWriter ncout = null;
        String outfilename = site.getFullLincoMaxFilename();
        String infilename = "";
        boolean firstSource = true;
        ArrayFloat.D2 maxarr = null;
        Variable maxvar = null;
        Variable travar = null;

        try {
            // The output file is created in define mode: dimensions, variables and attributes must
            // all be added before create(), and data can only be written after it.
            ncout = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, outfilename);

        } catch (IOException ex) {
            SiftShare.log.log(Level.SEVERE, "Can't open output file: linCoh_max.nc", ex);
            return;
        }

        double[] lons = null;
        double[] lats = null;

        // for each source in the source set
        for (UnitSource us : sc.getSources()) {

            // open the source ha.nc
            // read the data from the max_height variable into a 2d array

            infilename = String.format("%s_%03d_%s_ha.nc", us.getZone(), us.getNameNumber(), us.getNameLetter());
            infilename = CMIUtil.propDirName + File.separator + infilename;
            // A missing prop file aborts the whole combination, and the partly defined output is
            // closed and deleted so that no incomplete max file is left behind.
            if (!new File(infilename).exists()) {
                SiftShare.log.warning("Error creating linCoh_max.nc: custom prop file does not exist: " + infilename);
                try {
                    ncout.close();
                } catch (IOException ignore) {
                }
                new File(outfilename).delete();
                return;
            }

            try {
                ncin = NetcdfFile.open(infilename);

                // the first time we encounter a source, create the
                // output file, add the variables for max_height and travel_time
                if (firstSource) {
                    firstSource = false;
                    // read the data from the grid_lon, grid_lat variables in
                    // the source files

                    lons = (double[]) ((ArrayDouble.D1) ncin.findVariable("grid_lon").read()).copyTo1DJavaArray();
                    lats = (double[]) ((ArrayDouble.D1) ncin.findVariable("grid_lat").read()).copyTo1DJavaArray();

                    // add dimensions lon[lons.length] and lat[lats.length]
                    Dimension londim = ncout.addDimension(null, "lon", lons.length);
                    Dimension latdim = ncout.addDimension(null, "lat", lats.length);

                    // add variables lon[lon], lat[lat]
                    // write the lons, lats arrays
                    List<Dimension> dims = new ArrayList<Dimension>();
                    dims.add(londim);
                    Variable lonvar = ncout.addVariable(null, "lon", DataType.DOUBLE, dims);

                    dims.clear();
                    dims.add(latdim);
                    Variable latvar = ncout.addVariable(null, "lat", DataType.DOUBLE, dims);

                    // add variable max_height
                    dims.clear();
                    dims.add(latdim);
                    dims.add(londim);
                    maxvar = ncout.addVariable(null, "max_height", DataType.FLOAT, dims);
                    maxvar.addAttribute(new Attribute("missing_value", -1e34f));

                    // add variable travel_time
                    travar = ncout.addVariable(null, "travel_time", DataType.FLOAT, dims);

                    // Records the combination so that isMaxFileUpToDate can later recognize this
                    // file as current.
                    ncout.addGroupAttribute(null, new Attribute("Source_Combination", site.getSourceNamesAndSlips()));

                    // create file
                    ncout.create();
                    ncout.write(lonvar, Array.factory(lons));
                    ncout.write(latvar, Array.factory(lats));

                    maxarr = new ArrayFloat.D2(lats.length, lons.length);
                    // The running sum starts at zero, so each source adds its scaled contribution
                    // to it.
                    MAMath.setDouble(maxarr, 0);
                }

                ArrayFloat.D2 maxarrin = (ArrayFloat.D2) ncin.findVariable("max_height").read();

                float alpha = (float) us.getAlpha();
                float holder = 0.0f;

                // for each element in the newly read amplitude array, multiply
                // by the alpha factor of the unitsource and add the result
                // to the corresponding element in the output file max array
                // if the holder value is -1e34, just copy that to the outarr
                for (int j = 0; j < lats.length; j++) {
                    for (int i = 0; i < lons.length; i++) {
                        holder = maxarrin.get(j, i);
                        // -1e34f is the value this file declares as missing_value. Once a cell
                        // holds it, later additions of a few hundred leave it unchanged in float
                        // precision, so a cell missing in any source stays missing.
                        if (holder == -1e34f) {
                            maxarr.set(j, i, -1e34f);
                        } else {
                            maxarr.set(j, i, maxarr.get(j, i) + alpha * holder);
                        }
                    }
                }

                //close source file
                ncin.close();

            } catch (IOException | InvalidRangeException | ClassCastException ex) {
                SiftShare.log.log(Level.SEVERE, null, ex);
                try {
                    ncout.close();
                } catch (IOException ignore) {
                }
                new File(outfilename).delete();
                return;
            } finally {
                if (ncin != null) {
                    try {
                        ncin.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        try {
            // max_height is written only after all sources have been summed, and closing the
            // writer finishes the file.
            ncout.write(maxvar, maxarr);
            ncout.close();
        } catch (IOException | InvalidRangeException ex) {
            SiftShare.log.log(Level.SEVERE, "Can't create linCoh_max file", ex);
        }

        SiftShare.log.fine("Done creating linCoh_max file.  Exists: " + new File(outfilename).exists());
    }

    @Override
    public void onTaskComplete(String result) {
        // The download thread calls this method, so the flag change and the grid read are handed
        // to the dispatch thread.
        CMIUtil.runOnDispatchThread(new Runnable() {

            @Override
            public void run() {
                fileDownloading = false;
                readGrid();
                setColorbarValues();
            }
        });
    }

    @Override
    public void onTaskError(Exception e) {
        // Runs on the download thread and only clears the flag; the panel keeps whatever title and
        // data it already had.
        fileDownloading = false;
        SiftShare.log.log(Level.WARNING, "Error downloading max amp file: " + siteInfo.getSourceNamesAndSlips(), e);
    }

    private class FileDownloadWorker implements Runnable {

        private final File outFile;
        private SiteInfo site;
        private TaskCompletionCallback callback;
        private Thread dfThread;

        public FileDownloadWorker(File outFile, SiteInfo site, TaskCompletionCallback callback) {
            this.outFile = outFile;
            this.site = site;
            this.callback = callback;
        }

        public Thread start() {
            // The thread name includes the target file name, which makes each download thread
            // identifiable.
            dfThread = new Thread(this, getClass().getSimpleName() + ": " + outFile.getName());
            dfThread.start();
            return dfThread;
        }

        /**
         * Interrupting the thread makes downloadFile stop at its next buffer check and throw,
         * which reaches onTaskError.
         */
        public void stop() {
            dfThread.interrupt();
        }

        public boolean isRunning() {
            return (dfThread != null && dfThread.isAlive());
        }

        @Override
        public void run() {
            try {
                downloadFile(outFile, site);
                // Only IOException is routed to the error callback; on success the callback gets
                // the output file's name.
                callback.onTaskComplete(outFile.getName());
            } catch (IOException ex) {
                SiftShare.log.warning("Error downloading max amp file: " + site.getSourceNamesAndSlips());
                callback.onTaskError(ex);
            }
        }
    }

    private void downloadFile(File outFile, SiteInfo site) throws IOException {

        FileOutputStream fout = null;
        File tmpFile = null;
        URL url = null;
        InputStream fis = null;

        try {
            // The server URL carries the raw source-names-and-slips string as its ts parameter.
            String urlStr = CMIUtil.commitServerAddress + "/compressed/max?ts=" + site.getSourceNamesAndSlips();
            url = new URL(urlStr);

            // Only https connections get the 7-second connect timeout and the status check; for a
            // status of 400 or above with an error body, the body's first line becomes the
            // IOException message.
            if ("https".equals(url.getProtocol())) {
                HttpURLConnection httpc = (HttpURLConnection) url.openConnection();
                httpc.setConnectTimeout(7000);
                if (httpc.getResponseCode() >= 400) {
                    InputStream errstream = httpc.getErrorStream();
                    if (errstream != null) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(httpc.getErrorStream()));
                        String errstr = br.readLine();
                        SiftShare.log.severe("\n\nError downloading linCoh_max.nc file, can't connect to server!\n\n");
                        throw new IOException(errstr);
                    }
                }

                fis = httpc.getInputStream();
            } else {
                fis = url.openStream();
            }

            SiftShare.log.log(Level.INFO, "Downloading max amp file {0} to local file {1}", new Object[]{url, outFile});

            // Data goes to a temporary file in the site directory and is renamed to the real name
            // only after the whole stream has been copied, so readers never see a half-written max
            // file.
            tmpFile = File.createTempFile(outFile.getName(), "tmp", site.getSiteDirectory());
            fout = new FileOutputStream(tmpFile);

            byte[] buf = new byte[4096];
            int read;
            while ((read = fis.read(buf)) != -1) {
                fout.write(buf, 0, read);
                // Thread.interrupted both tests and clears the flag, and it is checked after every
                // 4096-byte chunk, so a cancel takes effect within one read.
                if (Thread.interrupted()) {
                    SiftShare.log.severe("\n\nError downloading linCoh_max.nc file: interuppted while downloading!\n\n");
                    throw new IOException("Download interrupted, cancelling");
                }
            }

            fis.close();
            fout.close();
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }

        if (tmpFile != null && tmpFile.canRead()) {
            tmpFile.renameTo(outFile);
        }
    }

    /* (non-Javadoc)
     * @see gov.priretec.tsunami.cmi.ResultGraphicsPanel#readGrid()
     */
    @Override
    public void readGrid() {

        SiftShare.log.entering("SICImagePanel", "readGrid");

        final SiteInfo site = getCurrentSite();
        // With no current site there is nothing to show, so the plot is cleared.
        if (site == null) {
            SiftShare.log.fine("Not reading max amp file, SiteInfo null");
            clearData();
            return;
        }

        final File maxFile = new File(getCurrentSite().getFullLincoMaxFilename());
        // A file left from a different source selection is removed here, so the missing-file
        // branch below handles it.
        if (!isMaxFileUpToDate(getCurrentSite())) {
            SiftShare.log.fine("Max amp file not up to date: deleting.");
            maxFile.delete();
        }

        if (!maxFile.exists()) {
            if (fileDownloading) {
                // The running download belongs to a different selection, so it is stopped; its
                // IOException then reaches onTaskError, which clears fileDownloading.
                if (!getCurrentSite().getSourceNamesAndSlips().equals(snas)) {
                    SiftShare.log.info("Canceling file download for inv: " + snas);
                    if (dlworker != null) {
                        dlworker.stop();
                    }
                }
            } else if (!CMIUtil.workOffline && !cachedOnly) {
                if (mixedSource) {
                    setTitle("Mixed Local/Remote source, can't calculate max amplitude.");
                } else {
                    clearData();
                    setTitle("Click \"Start model\" to see Initial Condition.");
                }
            } else {
                setTitle("Initial Condition image will be downloaded when internet is available.");
            }
            return;
        }

        SwingWorker gridWorker = new SwingWorker() {

            // Carries the result of readData from construct to finished, so the layers are only
            // replaced when the grid was actually read.
            boolean isDataAvailable = false;

            @Override
            public Object construct() {
                isDataAvailable = sg.readData(maxFile.getPath(), "max_height");
                if (isDataAvailable) {
                    sg.forceLons0360();

                    // limit the number of points shown in the amplitude layer
                    SiftShare.log.fine("Sub-sampling max amp file: " + maxFile.getName());
                    // Only the amplitude grid is subsampled; the travel-time grid is read at full
                    // size in finished.
                    sg.subsampleToMaxSize(MAX_GRID_DISPLAY_SIZE);
                }

                return sg;
            }

            @Override
            public void finished() {

                if (isDataAvailable) {
                    GridAttribute ga = new GridAttribute(0, cmap);

                    setAxes(sg);
                    getCartesianGraph("amp").setData(sg, ga);

                    ag.readData(maxFile.getPath(), "travel_time");
                    ag.forceLons0360();

                    // One contour line for each whole value of travel_time from 0 to 30.
                    double[] dv = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                        10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
                        21, 22, 23, 24, 25, 26, 27, 28, 29, 30};

                    ContourLevels cl = ContourLevels.getDefault(dv);

                    DefaultContourLineAttribute dcla = (DefaultContourLineAttribute) cl.getDefaultContourLineAttribute();
                    // RGB (1,1,1) with alpha 64 of 255 gives nearly black lines at about 25%
                    // opacity, so the contours don't hide the amplitudes.
                    dcla.setColor(new Color(1, 1, 1, 64));
                    dcla.setLabelColor(new Color(1, 1, 1, 64));
                    dcla.setLabelHeightP(0.15);
                    dcla.setLabelFont(CONTOUR_LABEL_FONT);
                    dcla.setWidth(0.1f);

                    GridAttribute bga = new GridAttribute(cl);
                    bga.setStyle(2);
                    getCartesianGraph("arrtime").setData(ag, bga);

                    // The land polygons are drawn after the amplitude and contour data are in
                    // place; the title, zoom and color scale are set last, once sg holds the new
                    // grid.
                    addBathymetryLayer();
                    titleLabel.setText(getCurrentSite().getName() + " Initial Condition Maximum Amplitude [cm]");
                    resetZoom();
                    setColorbarValues();
                }
            }
        };

        // On success, finished replaces this title with the site name.
        setTitle("loading image...");
        gridWorker.start();

    }

    @Override
    public void resetZoom() {
        // Zooms to the full extent of the amplitude data once a renderer exists; the color bar is
        // repainted either way.
        if (getCurrentSite() != null && getCartesianGraph("amp").getRenderer() != null) {
            SGTData d = getCartesianGraph("amp").getRenderer().getData();
            setZoom(d.getXRange(), d.getYRange());
        }
        
        colorBar.repaint();
    }

    private void addBathymetryLayer() {
        CartesianGraph bathyGraph = getCartesianGraph("topo");

        GeometryAttribute geomAttribute = new GeometryAttribute();
        LineAttribute la = geomAttribute.getOutlineAttribute();
        la.setColor(Color.black);
        la.setWidth(0.1f);
        // Outline width and color are set, but drawing is off, so the land shows as flat grey
        // fill.
        geomAttribute.setDrawOutline(false);
        geomAttribute.setDefaultFillColor(new Color(128, 128, 128));

        bathyGraph.setData(gc, geomAttribute);

        plotBoxes();
    }

    @Override
    public void modelStarted(final ModelEvent me) {
        CMIUtil.runOnDispatchThread(new Runnable() {

            @Override
            public void run() {
                lastUpdateStatus = Integer.MIN_VALUE;
            }
        });
    }

    @Override
    public void modelUpdate(final ModelEvent me) {
        CMIUtil.runOnDispatchThread(new Runnable() {

            @Override
            public void run() {
                // refresh the results once the model run is done
                if (lastUpdateStatus == 100 && me.getStatus() == 101) {
                    updateResults();
                }

                lastUpdateStatus = me.getStatus();
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String propname = event.getPropertyName();

        /* Is this the property that we are interested in . */
        if ("sourceSwitched".equals(propname)) {
            if (getCurrentSite() != null) {
                // The flag is cleared before downloadMaxAmpFile runs, so its single-download guard
                // lets the new selection start a fresh download.
                if (fileDownloading) {
                    fileDownloading = false;
                    dlworker.stop();
                }
                downloadMaxAmpFile(getCurrentSite());
            }
        } else if ("currentSite".equals(propname)) {
            SiteInfo si = (SiteInfo) event.getNewValue();
            SiteInfo oldsi = (SiteInfo) event.getOldValue();
            // The listener moves from the old site to the new one, so only the current site's
            // sourceSwitched events reach this panel.
            if (oldsi != null) {
                oldsi.removePropertyChangeListener(this);
            }
            if (fileDownloading) {
                fileDownloading = false;
                dlworker.stop();
            }
            setCurrentSite(si);
            updateResults();
            resetZoom();
            if (si != null) {
                si.addPropertyChangeListener(this);
            }
        } else if ("zoomRectangle".equals(propname)) {
            Range2D xr = new Range2D();
            Range2D yr = new Range2D();
            java.awt.Rectangle zm = (java.awt.Rectangle) event.getNewValue();
            CartesianGraph graph = getCartesianGraph("base");
            Layer layer = getLayer("base");
            // Rectangles 1 pixel wide or tall or less are ignored, so a plain click doesn't zoom.
            if (zm.width > 1 && zm.height > 1) {
                // Device coordinates are converted to physical units by the layer, then to user
                // units by the graph.
                xr.start = graph.getXPtoU(layer.getXDtoP(zm.x));
                xr.end = graph.getXPtoU(layer.getXDtoP(zm.x + zm.width));
                // The ends are swapped when the conversion reverses order; on the y axis the
                // device direction can run opposite to the user direction.
                if (xr.start > xr.end) {
                    double temp = xr.start;
                    xr.start = xr.end;
                    xr.end = temp;
                }
                yr.start = graph.getYPtoU(layer.getYDtoP(zm.y));
                yr.end = graph.getYPtoU(layer.getYDtoP(zm.y + zm.height));
                if (yr.start > yr.end) {
                    double temp = yr.start;
                    yr.start = yr.end;
                    yr.end = temp;
                }
                setZoom(xr, yr);
            }
        }
    }

    /**
     * Method to handle events for the ChangeListener interface.
     *
     * @param event a ChangeEvent object
     */
    @Override
    public void stateChanged(ChangeEvent event) {
        if (getCurrentSite() != null && event.getSource() instanceof JTabbedPane) {
            Component sel = ((JTabbedPane) event.getSource()).getSelectedComponent();
            // Reacts only when the newly selected tab contains this panel, so the max file is
            // checked or fetched just when it becomes visible.
            if (sel instanceof Container && ((Container) sel).isAncestorOf(SICImagePanel.this)) {
                downloadMaxAmpFile(getCurrentSite());
            }
        }
    }
}
