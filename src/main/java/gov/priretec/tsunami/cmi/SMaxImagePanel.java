/*
 * Draws one extremum of a tsunami model run as a colored grid over bathymetry, with a grey mask, a
 * coastline, an optional vector layer and a marker at the extreme point. The extremum is maximum
 * or minimum amplitude, flow depth, or maximum current speed. setExtrema picks the variable
 * prefix, labels, units and color map, then calls readGrid. readGrid reads the bathymetry and the
 * extrema variable for the current site, rebuilds the map layers only when the bathymetry grid
 * changes, and fills the labels and marker. The fields sg, bathyGrid and displayedBathyGrid hold
 * the last data read and are shared by the cursor readout, the show toggles and the export
 * actions, while model events clear or refresh the panel on the Swing dispatch thread.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.CartesianGraph;
import gov.priretec.pmel.sgt.ContourLevels;
import gov.priretec.pmel.sgt.ContourLineAttribute;
import gov.priretec.pmel.sgt.DefaultContourLineAttribute;
import gov.priretec.pmel.sgt.GridAttribute;
import gov.priretec.pmel.sgt.IndexedColorMap;
import gov.priretec.pmel.sgt.Layer;
import gov.priretec.pmel.sgt.LineAttribute;
import gov.priretec.pmel.sgt.LinearTransform;
import gov.priretec.pmel.sgt.PointAttribute;
import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.sgt.VectorAttribute;
import gov.priretec.pmel.sgt.dm.SGTMetaData;
import gov.priretec.pmel.sgt.dm.SGTVector;
import gov.priretec.pmel.sgt.dm.SimpleGrid;
import gov.priretec.pmel.sgt.dm.SimpleLine;
import gov.priretec.pmel.sgt.dm.SimplePoint;
import gov.priretec.pmel.util.Point2D;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Panel for generating maximum extrema image plots.
 */
public final class SMaxImagePanel extends ResultGraphicsPanel
{            
    /** The color map currently in use */
    private EnumeratedColorMap cmap;
    /** The color map for maximum tsunami amplitude and flow depth*/
    private EnumeratedColorMap cmapMax;
    /** The color map for minimum tsunami amplitude*/
    private EnumeratedColorMap cmapMin;
    /** The color map for tsunami currents in knots*/
    private EnumeratedColorMap cmapCurrents;
    
    /**
     * Bathymetry grid last read by readGrid for the selected grid; it is set to null when reading
     * fails, which stops the cursor readout from reporting.
     */
    private BathyGrid bathyGrid;
    
    /**
     * Bathymetry grid that the bathy, wet and coastline layers were last built from. readGrid
     * compares it with the newly read grid to skip rebuilding unchanged layers, clearData resets
     * it to null to force a rebuild, and calcFlowDepth and the show toggles read their depths from
     * it.
     */
    private BathyGrid displayedBathyGrid;
    
    /** Info Label with details of the current grid*/
    private final SGLabel infoLabel;
    /** Flooded area in km^2 */
    private final SGLabel floodLabel;
    
    /** Abbreviation to use in filename for generated image */
    private String extremaName = "max_amp_";
    /** Prefix to use in information label for this extremum */
    private String infoLabelPrefix = "Maximum amplitude in grid";
    /** String to append to run result title */
    private String titleName = ": Maximum Wave Amplitude in run [cm]";
    /**
     * Receives longitude, latitude, extremum value and depth from the cursor readout; it must be
     * set through setMEP before the cursor moves over a drawn grid, since the mouse handler uses
     * it without a null check.
     */
    private MostExtremaPanel mep;
    /**
     * Extrema grid from the most recent readGrid, possibly rewritten in place to flow depth or
     * knots; it feeds the labels, the marker, getMax, the cursor readout and both export actions.
     */
    private MOSTMaxGrid sg;
    /** VectorAttribute for the current vectors*/
    private VectorAttribute va;
    /** Max currents vector grid*/
    private MOSTMaxGrid uGrid = null;
    /** Max currents vector grid*/
    private MOSTMaxGrid vGrid = null;
    /** vector for max currents*/
    private SGTVector vector = null;
    /** True if we're to show the vectors*/
    private boolean showVectors = false;
    /** True if we're to show the currents in knots (instead of cm/s)*/
    private boolean currentsInKnots = true;
    
    /* Possibilities for 'extremum'. Keep up-to-date with below! */
    /** Value to index maximum amplitude in 'extremum'*/
    public static final int MAX_AMP = 0;
    /** Value to index minimum amplitude in 'extremum'*/
    public static final int MIN_AMP = 2;
    /** Value to index maximum speed (usually for currents) in 'extremum'*/
    public static final int MAX_SPEED = 3;
    /* A unique value for 'extremum'. Keep up-to-date with below! */
    /** Value to index flow depth in 'extremum'
     *  This value must not repeat one of those above
     */
    public static final int FLOW_DEPTH = 1;
    
    /**
     * Constructor for SMaxImagePanel
     */   
    public SMaxImagePanel()
    {
        super();
        
        //Create the requested map layers
        getLayer("bathy");  
        // Each name registered here is a key that readGrid and the layer builders later pass to
        // getCartesianGraph.
        getLayer("wet");  
        getLayer("maxamp");
        getLayer("contour");
        getLayer("vectors");
        getLayer("point");
        
        //Create Label on graph
        infoLabel = new SGLabel("info label", "", 0.14, new Point2D.Double(xSize / 2.0, ySize - 0.36), SGLabel.MIDDLE, SGLabel.CENTERED);
        // The same positions, ySize - 0.36 for this label and ySize - 0.47 for the flood label,
        // are set again in readGrid, so both places must change together.
        addLabel(infoLabel);
        
        //Create Flood Area label on graph
        floodLabel = new SGLabel("flood label", "", 0.14, new Point2D.Double(xSize / 2.0, ySize - 0.47), SGLabel.MIDDLE, SGLabel.CENTERED);
        addLabel(floodLabel); 
        
        // One arrow attribute serves every vector plot; readGrid hands this same instance to the
        // vectors layer, so setVectorScale affects the arrows drawn from then on.
        va = new VectorAttribute(0.0085, Color.black);
        va.setHeadScale(0.5);
        va.setVectorStyle(2);
        
        colorBar = new ColorBar(0);
        colorBar.setStringYOffset(3);
        colorBar.setBackground(Color.WHITE);
        //Create the colormaps used by this panel
        cmapMax = ColorMaps.getDefaultSIFTColorMap();
        cmapMin = ColorMaps.createMinAmpMap();

        int[] reds = new int[0]; 
        int[] greens = new int[0]; 
        int[] blues = new int[0]; 
        cmapCurrents = new CurrentsColormap(reds, greens, blues);
        
        // Starts on the maximum amplitude map to match extremum = MAX_AMP below; setExtrema later
        // replaces the map, units and extremum together.
        cmap = cmapMax;
        colorBar.setColorMap(cmap);        
        add(colorBar, BorderLayout.EAST);
        
        extremum = MAX_AMP;
        
        //Add mouse listener to determine cursor lon lat and grid extremal value
        getPane().addMouseMotionListener(new lonLatMouseAdapter());
    }
        
    /**
     * Links the readout panel that the mouse listener installed in the constructor writes into.
     */
    public void setMEP(MostExtremaPanel m) {
        mep = m;
    }

    /**
     * Set which extremum this panel displays.
     *
     * @param i One of MAX_AMP, FLOW_DEPTH, MIN_AMP or MAX_SPEED
     */
    public void setExtrema(int i)
    {       
        this.getGridSelectorControl().getSelectedGrid();

        // Every branch ends with readGrid, so switching the extremum rereads data from the current
        // site at once. A value outside the four constants is stored in extremum but changes no
        // names or map and triggers no read.
        extremum = i;
        switch (i) {
            case MAX_AMP:
                extremaName = "max_amp_";
                infoLabelPrefix = "Maximum amplitude in grid";
                titleName = ": Maximum Wave Amplitude in run [cm]";

                cmap = cmapMax;
                colorBar.setUnits("[cm]");
                colorBar.setCurrents(false);
                readGrid();               
                break;
            case FLOW_DEPTH:
                // Flow depth reads the same max_amp_ variable as maximum amplitude; readGrid then
                // converts it in place with calcFlowDepth.
                extremaName = "max_amp_";
                infoLabelPrefix = "Maximum flow depth in grid";
                titleName = ": Maximum Flow Depth in run [cm]";

                cmap = cmapMax;
                colorBar.setUnits("[cm]");
                colorBar.setCurrents(false);
                readGrid();
                break;
            case MIN_AMP:
                extremaName = "min_amp_";
                infoLabelPrefix = "Minimum amplitude in grid";
                titleName = ": Minimum Wave Amplitude in run [cm]";

                cmap = cmapMin;
                colorBar.setUnits("[cm]");
                colorBar.setCurrents(false);
                readGrid();
                break;
            case MAX_SPEED:
                extremaName = "max_speed_";
                infoLabelPrefix = "Maximum speed in grid";

                // Only the knots case uses the currents color map and tells the color bar it shows
                // currents; cm/s reuses the maximum map. readGrid converts the values to knots
                // under the same flag, so the data and the labels stay in step.
                if (currentsInKnots) {
                    titleName = ": Maximum Current Speed in run [knots]";
                    cmap = cmapCurrents;
                    titleName = ": Maximum Current Speed in run [knots]";
                    colorBar.setUnits("[knots]");
                    colorBar.setCurrents(true);
                } else {
                    cmap = cmapMax;
                    titleName = ": Maximum Current Speed in run [cm/s]";
                    colorBar.setUnits("[cm/s]");
                    colorBar.setCurrents(false);
                }

                readGrid();
                break;
        }
    }
    
    public int getExtrema()    {
        return extremum;
    }
    
    public void showVectors() {
        showVectors = true;
    }
    public void hideVectors() {
        showVectors = false;
    }
    /**
     * The attribute is shared with the vectors layer, so the new scale shows on the next render
     * without rereading data.
     */
    public void setVectorScale(double s) {
        va.setVectorScale(s);
    }
    /**
     * Reads in the selected grid data (overrides
     * {@link ResultGraphicsPanel#readGrid}.
     */
    @Override
    public void readGrid()
    {   
        //Note: it is possible that currentSiteInfo may not match this panel's 
        //data, b/c the user may have changed site selection but not refreshed
        //this panel
        SiteInfo s = getCurrentSite();
        // The variable name is the extremum prefix plus the grid letter in lower case; for MAX_AMP
        // on a grid whose letter is A it is max_amp_a.
        int currentGridId = getGridSelectorControl().getSelectedGrid();
        String varName = extremaName + BathyGrid.getGridLetter(currentGridId).toLowerCase();
        
        //Clear data if there is no current site
        if(s == null) {
            // With no site there is nothing to read; clearData also resets displayedBathyGrid so
            // the layers are rebuilt once a site is shown again.
            clearData();
            return;
        }
        
        //Read the bathymetry grid and rebuild the map layers if it changed
        try{
            bathyGrid = s.getBathyGrid(getGridSelectorControl().getSelectedGrid());
            // Layers are rebuilt only when the grid differs from the one already drawn, so
            // switching extremum on the same grid keeps the existing bathy, wet and coastline
            // layers.
            if (!bathyGrid.equals(displayedBathyGrid)) {
                addTopographyLayers(bathyGrid);
                addWetCellMask(bathyGrid);
                addCoastlineLayer(bathyGrid);
                displayedBathyGrid = bathyGrid;
            }
        }
        catch(IOException ex) {
            // On failure the layers from the previous grid stay drawn and the extrema grid is
            // still read below; with bathyGrid null the cursor readout reports nothing.
            SiftShare.log.log(Level.WARNING, "Error loading bathymetry: {0}", ex.getMessage());
            bathyGrid = null;
        }
        
        //Read the extrema grid
        sg = new MOSTMaxGrid();
        
        // When readData returns false, the else branch below removes the extrema layer and marker
        // and blanks both labels.
        boolean dataAvailable = sg.readData(s.getSiftOutputFile().getPath(), varName);

        if(dataAvailable)
        {   
            // Flow depth is derived in place before the grid is handed to the graph, so the
            // colors, labels and marker all show converted values; the conversion reads
            // displayedBathyGrid, the grid the layers were built from.
            if (extremum == FLOW_DEPTH) {
                calcFlowDepth(currentGridId, s);
            }
            
            // The conversion changes sg itself, so every later use of sg, including exports and
            // the cursor readout, sees knots until the next read.
            if (extremum == MAX_SPEED && currentsInKnots)
                sg.currentsToKnots();
            
            //map the graph to cartesian system & add data
            CartesianGraph mg = getCartesianGraph("maxamp");
            // The color bar gets the same map as the grid, so the legend matches the image after
            // any change of extremum or unit.
            mg.setData(sg, new GridAttribute(0, cmap));
            colorBar.setColorMap(cmap);
            
            // Clips the extrema layer to the grid's own x and y range before setZoom.
            mg.setClip(sg.getXRange(), sg.getYRange());
            this.setZoom();
            
            SimplePoint sp = null;
            // MIN_AMP reports the lowest value (start of the z range) and its location; the other
            // cases report the highest value (end) and its location. The unit text for speed
            // follows currentsInKnots, matching the conversion above.
            switch (extremum) {
                case MAX_AMP:
                    infoLabel.setText(String.format("%s: %.1f cm at lon: %.4f lat: %.4f",
                        infoLabelPrefix, sg.getZRange().end, sg.getXOfMaxWave(), sg.getYOfMaxWave()));
                    sp = new SimplePoint(sg.getXOfMaxWave(), sg.getYOfMaxWave(), "max amp point");
                    break;
                case FLOW_DEPTH:
                    infoLabel.setText(String.format("%s: %.1f cm at lon: %.4f lat: %.4f",
                        infoLabelPrefix, sg.getZRange().end, sg.getXOfMaxWave(), sg.getYOfMaxWave()));
                    sp = new SimplePoint(sg.getXOfMaxWave(), sg.getYOfMaxWave(), "max amp point");
                    break;
                case MIN_AMP:
                    infoLabel.setText(String.format("%s: %.1f cm at lon: %.4f lat: %.4f",
                        infoLabelPrefix, sg.getZRange().start, sg.getXOfMinWave(), sg.getYOfMinWave()));
                    sp = new SimplePoint(sg.getXOfMinWave(), sg.getYOfMinWave(), "max amp point");
                    break;
                case MAX_SPEED:
                    if (currentsInKnots)
                        infoLabel.setText(String.format("%s: %.1f knots at lon: %.4f lat: %.4f",
                            infoLabelPrefix, sg.getZRange().end, sg.getXOfMaxWave(), sg.getYOfMaxWave()));
                    else
                        infoLabel.setText(String.format("%s: %.1f cm/s at lon: %.4f lat: %.4f",
                            infoLabelPrefix, sg.getZRange().end, sg.getXOfMaxWave(), sg.getYOfMaxWave()));
                    sp = new SimplePoint(sg.getXOfMaxWave(), sg.getYOfMaxWave(), "max amp point");
                    break;
            }

            infoLabel.setLocationP(new Point2D.Double(xSize / 2.0, ySize - 0.36));
            PointAttribute pa = new PointAttribute(20, Color.CYAN);
            pa.setMarkHeightP(0.2);
            pa.setMarkOutline(true);
            getCartesianGraph("point").setData(sp, pa);
            
            //Display flooded area in the flood label
            floodLabel.setLocationP(new Point2D.Double(xSize / 2.0, ySize - 0.47));
            // The flooded area comes from sg, so this label is filled for every extremum, not only
            // flow depth.
            floodLabel.setText(String.format("Maximum flooded area: %.2f km^2", sg.getInunArea()));
            // Vectors need both the max_speed_u_c and max_speed_v_c variables; the &= makes a
            // failed read of either one skip the vectors. Whenever vectors are not drawn, the
            // renderer is removed and the u, v and vector fields are dropped so no old arrows
            // remain.
            if (showVectors) {
                uGrid = new MOSTMaxGrid();
                vGrid = new MOSTMaxGrid();
                boolean speeduvAvailable = uGrid.readData(s.getSiftOutputFile().getPath(), "max_speed_u_c");
                speeduvAvailable &= vGrid.readData(s.getSiftOutputFile().getPath(), "max_speed_v_c");
                if (speeduvAvailable) {
                    vector = new SGTVector(uGrid, vGrid);
                    // Each component is thinned with subsampleToMaxSize to at most
                    // CMIUtil.maxNumArrows before the vector data is plotted.
                    uGrid.subsampleToMaxSize(CMIUtil.maxNumArrows);
                    vGrid.subsampleToMaxSize(CMIUtil.maxNumArrows);
                    getCartesianGraph("vectors").setData(vector, va);
                } else {  
                    getCartesianGraph("vectors").setRenderer(null);
                    uGrid = null;
                    vGrid = null;
                    vector = null;
                }
            } else { 
                getCartesianGraph("vectors").setRenderer(null);
                uGrid = null;
                vGrid = null;
                vector = null;
            }
        }
        else
        {   
            // Without data the extrema layer and marker go away and the labels are emptied, but
            // the bathymetry layers stay and the title is still set below.
            getCartesianGraph("maxamp").setRenderer(null);
            getCartesianGraph("point").setRenderer(null);
            infoLabel.setText("");
            floodLabel.setText("");
        }
        
        // s is non-null here because the null case returned earlier.
        setTitle(s.getName() + titleName);
        
        //Update the axes and graph
        plotBoxes();
        colorBar.repaint();
    }
    
 
    /**
     * Returns 1.0 until a grid has been read, so callers get a positive value before any data
     * exists.
     */
    public double getMax() {
        return sg == null ? 1.0 : sg.getZRange().end;
    }
    
    /**
     * Rewrites sg's values in place as flow depth: amplitude in cm minus 100 times the deformed
     * depth in m. It then masks cells whose bathymetry is below zero and recomputes the min, the
     * max and their positions. For a cell with amplitude 250 cm and deformed depth 1.5 m, the
     * result is 250 - 150 = 100 cm.
     */
    private void calcFlowDepth(int currentGridId, SiteInfo s)
    {
        //Calculate flow depth by subtracting bathymetry from max tsunami height

        double[] grid = sg.getZArray();
        // Depths come from displayedBathyGrid, which must be non-null when this runs; it is the
        // grid the map layers show.
        double[] bath = displayedBathyGrid.getZArray();
        // The deformed bathymetry is looked up in the site directory as deform plus the lower-case
        // grid letter plus .dat, for grid A deforma.dat.
        File defFile = new File(s.getDirName(), "deform" + BathyGrid.getGridLetter(currentGridId).toLowerCase() + ".dat");

        // Starts as zeros of bathymetry length. Each branch either replaces it with the deform
        // grid's array or copies the plain bathymetry into it, so a missing or unreadable deform
        // file falls back to the undeformed depths.
        double[] defbath = new double[bath.length];
        if (defFile.exists()) {
            try {
                BathyGrid defBathyGrid = new BathyGrid(defFile, true);
                defbath = defBathyGrid.getZArray();
            } catch (IOException ex) {
                SiftShare.log.log(Level.WARNING, "Error reading deform.dat bathy file to calc flow depth, using bathy grid", ex);
                for (int i=0; i<bath.length; i++) {
                    defbath[i] = bath[i];
                }
            }
        } else {
            SiftShare.log.fine("No deform[a|b|c].dat file found");
            for (int i=0; i<bath.length; i++) {
                defbath[i] = bath[i];
            }
        }

        // All three arrays must have the same length for the shared indexing below; on a mismatch
        // sg is left holding the unconverted amplitude.
        if (grid.length != defbath.length || defbath.length != bath.length) {
            SiftShare.log.severe("Flow Depth: wave amp, deformed bath not the same size as bath.");
            return;
        }
        int nLon = sg.getXSize();
        int nLat = sg.getYSize();
        
        int i, j;
        //Image grids have the y ordering reversed relative to the bathymetry
        if(sg.isImage()) {
            for (j=0; j<nLon; j++) {
                for (i=0; i<nLat; i++) {
                    //Deform depth is indexed with reversed y ordering
                    if (!Double.isNaN(grid[j * nLat + i])) {
                        grid[j*nLat+i] = grid[j*nLat+i] - 100.0 * defbath[j*nLat+(nLat-i-1)];
                    }
                    //If depth < 0m, mask grid location with NaN
                    if (bath[j*nLat+(nLat-i-1)] < 0) {
                        // The mask test runs even for NaN amplitudes and after the subtraction, so
                        // a cell with negative bathymetry always ends as NaN.
                        grid[j*nLat+i] = Double.NaN;
                    }
                }
            }
        }
        else {
            // Same conversion with matching y order, so all three arrays share the index j * nLat
            // + i.
            for (j = 0; j < nLon; j++) {
                for (i = 0; i < nLat; i++) {
                    if (!Double.isNaN(grid[j * nLat + i])) {
                        grid[j * nLat + i] = grid[j * nLat + i] - 100.0 * defbath[j * nLat + i];
                    }
                    if (bath[j * nLat + i] < 0) {
                        grid[j * nLat + i] = Double.NaN;
                    }
                }
            }
        }

        //Now find start (minimum value) and end (maximum value)
        double start = Double.POSITIVE_INFINITY;
        double end = Double.NEGATIVE_INFINITY;
        
        int maxJ = -1;
        int maxI = -1;
        int minJ = -1;
        int minI = -1;
        
        // NaN comparisons are false, so masked cells never become the minimum or maximum, and
        // strict comparisons keep the first cell on ties. If every cell is NaN, the indices stay
        // -1 and the infinities are passed on unchanged.
        for (j=0; j<nLon; j++) {
            for (i=0; i<nLat; i++) {
                if (grid[j*nLat+i] < start) {
                    start = grid[j*nLat+i];
                    minI = i;
                    minJ = j;
                }

                if (grid[j*nLat+i] > end) {
                    end = grid[j*nLat+i];
                    maxI = i;
                    maxJ = j;
                }
            }
        }
        
        //Update sg object's z range and max wave location
        sg.setMinMaxIndices(minI, maxI, minJ, maxJ, start, end);
    }

    /**
     * Adds a grey mask layer covering the wet cells of the given bathymetry
     * grid.
     *
     * @param bg The BathyGrid used to derive the wet cell mask
     */
    private void addWetCellMask(BathyGrid bg) {
        //Get the bathyGrid and construct an array where the dry cells are NaN
        double[] z = bg.getZArray();
        int nz = z.length;

        // Cells with z above 0.001 become NaN and are left out of the mask; all others get 1.0.
        // The mask therefore covers cells whose z is at most the same 0.001 threshold that
        // addCoastlineLayer uses.
        double[] mask = new double[nz];
        for (int k = 0; k < nz; k++) {
            if (z[k] > 0.001) {
                mask[k] = Double.NaN;
            } else {
                mask[k] = 1.0;
            }
        }
        //Make a grid of the mask
        double[] xloc = Arrays.copyOf(bg.getXArray(), bg.getXSize());
        // The axis arrays are copied trimmed to the grid's sizes, so the mask grid has its own
        // coordinate arrays of exactly x size and y size.
        double[] yloc = Arrays.copyOf(bg.getYArray(), bg.getYSize());

        SimpleGrid maskGrid = new SimpleGrid(mask, xloc, yloc, "Wet Cell Mask");
        maskGrid.setXMetaData(new SGTMetaData());
        maskGrid.setYMetaData(new SGTMetaData());
        // Both entries are the same grey, so whichever index the transform maps the value 1.0 to,
        // the mask shows one uniform color.
        Color cmcolors[] = {new Color(204, 204, 204), new Color(204, 204, 204)}; // light grey
        IndexedColorMap cmcmap = new IndexedColorMap(cmcolors);
        cmcmap.setTransform(new LinearTransform(-1.0, 1.e6, 0., 1.));
        GridAttribute wcga = new GridAttribute(0, cmcmap);

        getCartesianGraph("wet").setData(maskGrid, wcga);
    }
    
    
    /**
     * Add bathymetry data as contours and a colormap.  Bathy depth contours are
     * hard-coded (for now.)
     *
     * @param bg The BathyGrid used to derive the bathymetry layers
     */
    private void addTopographyLayers(BathyGrid bg) {
        // Depth levels shared by the contours and the color map. The first level, -1000, keeps its
        // place in the enumerated colors, but its contour line is fully transparent; the rest are
        // black lines.
        double dv[] = {-1000., 5., 10., 30., 50., 100., 200., 400., 800., 1200., 1600.,
            2000., 2500., 3000., 3500., 4000.};


        ContourLevels cl = new ContourLevels();
        for (int i = 0; i < dv.length; i++)
        {
            if(i==0)
                cl.addLevel(dv[i], new ContourLineAttribute(0, new Color( 0, 0, 0, 0)));
            else
                cl.addLevel(dv[i], new ContourLineAttribute(0, Color.black));
        }
        GridAttribute bga = new GridAttribute(cl);
            
            
        //Contour line format
        DefaultContourLineAttribute dcla = cl.getDefaultContourLineAttribute();
        dcla.setStyle(0);
        dcla.setColor(new Color(0,0,0,64));//transparent grey
        dcla.setLabelColor(new Color(0,0,0,64));//transparent grey
        dcla.setLabelHeightP(0.15);
        dcla.setLabelFont(CONTOUR_LABEL_FONT);
        dcla.setWidth(0.15f);

        // The palette is enumerated on the same dv values, so color bands change at the contour
        // depths.
        EnumeratedColorMap mp = ColorMaps.getTopographyPalm_Springs_5ColorMap();
        mp.setEnumeratedValues(dv);
        bga.setColorMap(mp);
        
        // Grids with more cells than MAX_GRID_DISPLAY_SIZE squared use style 0 instead of 4, and
        // color 0 is overwritten with color 1, so the band below the first level looks like the
        // next one. For a limit of 1000, a 1200 by 900 grid (1,080,000 cells) takes this path.
        int s = bg.getXSize()*bg.getYSize();
        if(s > MAX_GRID_DISPLAY_SIZE*MAX_GRID_DISPLAY_SIZE) {
            //Replace first color of colormap with the second
            mp.setColor(0, mp.getColor(1));
            bga.setStyle(0);
        }
        else
            bga.setStyle(4);
        
        // setAxes runs each time this builder is called, including from showTopography, so the
        // axes follow the bathymetry grid being drawn.
        setAxes(bg);
        getCartesianGraph("bathy").setData(bg, bga);
    }
    
    /**
     * Add coastline for grid at depth = 0.001
     *
     * @param bg The BathyGrid used to derive the coastline
     */
    private void addCoastlineLayer(BathyGrid bg) {
        double[] x = bg.getXArray();
        double[] y = bg.getYArray();
        // Needs at least two points on each axis, since the outer edges read x[1] and x[nx - 2].
        int nx = x.length;
        int ny = y.length;

        // Edges between neighboring points are their midpoints, and the outer edges extend half a
        // spacing beyond the end points; for x = {10, 11, 12}, xEdge is {9.5, 10.5, 11.5, 12.5}.
        double[] xEdge = new double[nx + 1];
        double[] yEdge = new double[ny + 1];
        for (int i = 1; i < nx; i++) {
            xEdge[i] = (x[i - 1] + x[i]) * 0.5;
        }
        for (int j = 1; j < ny; j++) {
            yEdge[j] = (y[j - 1] + y[j]) * 0.5;
        }
        xEdge[0] = x[0] + 0.5 * (x[0] - x[1]);
        xEdge[xEdge.length - 1] = x[nx - 1] - 0.5 * (x[nx - 2] - x[nx - 1]);
        yEdge[0] = y[0] + 0.5 * (y[0] - y[1]);
        yEdge[yEdge.length - 1] = y[ny - 1] - 0.5 * (y[ny - 2] - y[ny - 1]);

        double zc = 0.001;  // depth contour

        double[] z = bg.getZArray();
        // c is 1 for cells with z at or below 0.001 and -1 for cells above it or NaN; z is read
        // with the y index running fastest (j + i * ny).
        int[][] c = new int[nx][ny];

        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                double val = z[j + i * ny];
                if (Double.isNaN(val)) {
                    c[i][j] = -1;
                } else {
                    if (zc >= val) {
                        c[i][j] = 1;
                    } else {
                        c[i][j] = -1;
                    }
                }
            }
        }

        int count = 0;

        // Each cell adds at most two segments of three entries (start, end, NaN), so 6 * nx * ny
        // entries always suffice; the arrays are trimmed to count before drawing.
        double[] xc = new double[3 * (2 * nx * ny + nx + ny)];
        double[] yc = new double[3 * (2 * nx * ny + nx + ny)];

        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                // Neighbors whose classes sum to zero lie on opposite sides of the threshold; the
                // segment runs along their shared edge, vertical at xEdge[i + 1] for an x
                // neighbor.
                if (i < nx - 1 && c[i][j] + c[i + 1][j] == 0) {
                    xc[count] = xEdge[i + 1];
                    yc[count] = yEdge[j];
                    xc[count + 1] = xEdge[i + 1];
                    yc[count + 1] = yEdge[j + 1];
                    // The NaN pair after each segment separates consecutive segments inside the
                    // single line passed to SimpleLine.
                    xc[count + 2] = Double.NaN;
                    yc[count + 2] = Double.NaN;
                    count += 3;
                }
                // For a y neighbor the segment is horizontal at yEdge[j + 1], spanning the width
                // of column i.
                if (j < ny - 1 && c[i][j] + c[i][j + 1] == 0) {
                    xc[count] = xEdge[i + 1];
                    yc[count] = yEdge[j + 1];
                    xc[count + 1] = xEdge[i];
                    yc[count + 1] = yEdge[j + 1];
                    xc[count + 2] = Double.NaN;
                    yc[count + 2] = Double.NaN;
                    count += 3;
                }
            }
        }

        LineAttribute lAttr = new LineAttribute();
        lAttr.setColor(Color.black);
        lAttr.setStyle(6);
        float dashes[] = new float[1];
        dashes[0] = 12;
        lAttr.setDashArray(dashes);
        lAttr.setCapStyle(BasicStroke.CAP_ROUND);

        double[] xout = Arrays.copyOf(xc, count);
        double[] yout = Arrays.copyOf(yc, count);

        SimpleLine line = new SimpleLine(xout, yout, "Coastline");
        getCartesianGraph("contour").setData(line, lAttr);
    }

    /**
     * Change state of topography display
     *
     * @param b True: display topography.  False: hide topography.
     */
    public void showTopography(boolean b) {
        // Showing rebuilds from displayedBathyGrid, so a grid must already have been read. Hiding
        // removes the renderer, and the next readGrid restores the layer only if the bathymetry
        // grid changes.
        if(b) {
            addTopographyLayers(displayedBathyGrid);
            titleLabel.setColor(Color.BLACK);
        }
        else {
          getCartesianGraph("bathy").setRenderer(null);
          titleLabel.setColor(new Color(1, 1, 1));
        }
    }

    /**
     * Change state of coastline display
     *
     * @param b True: display coastline.  False: hide coastline.
     */
    public void showCoastline(boolean b) {
        // Works like showTopography: showing rebuilds from displayedBathyGrid, and after hiding,
        // readGrid redraws the coastline only when the bathymetry grid changes.
        if(b) {
            this.addCoastlineLayer(displayedBathyGrid);
            titleLabel.setColor(Color.BLACK);
        }
        else {
            getCartesianGraph("contour").setRenderer(null);
            titleLabel.setColor(new Color(1, 1, 1));
        }
    }
    
    @Override
    protected JPopupMenu createPopupMenu() {
        JPopupMenu menu = super.createPopupMenu();
        menu.add(new SaveGISAction("Save as ASCII Raster file", SaveGISAction.ASCII));
        menu.add(new SaveGISAction("Save as GeoTiff Raster file", SaveGISAction.GeoTIFF));
        
        // The radio item's selection is taken from currentsInKnots when this menu is built; the
        // action flips the flag through ToggleCurrentsInKnots.
        JMenuItem mi = new JRadioButtonMenuItem(new AbstractAction("Currents in knots") {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ToggleCurrentsInKnots();
            }
        });
        mi.setSelected(currentsInKnots);
        menu.add(mi);
        
        return menu;
    }

    /**
     * Flipping the flag alone is not enough: setExtrema reapplies the color map, units and title
     * for the new unit and rereads the grid so the knots conversion matches, and then
     * updateResults is called.
     */
    private void ToggleCurrentsInKnots() {
        currentsInKnots = !currentsInKnots;
        setExtrema(extremum);
        updateResults();
    }
    
    
    /**
     * Action that saves the displayed grid as a GIS raster file.
     */
    private class SaveGISAction extends AbstractAction
    {
        /**
         * The two values select which writer saveImageAsGIS uses; type keeps -1 only until the
         * constructor sets it.
         */
        public static final int GeoTIFF = 0;
        public static final int ASCII = 1;
        private int type = -1;
        
        public SaveGISAction(String text, int type) {
            super(text);
            this.type = type;
        }
        
        @Override
        public void actionPerformed(ActionEvent e)
        {
            saveImageAsGIS(type); 
        }
    }
    
    
    
    /** Output the displayed grid as a GIS raster file.
     * @param type SaveGISAction.GeoTIFF or SaveGISAction.ASCII
     */
    public void saveImageAsGIS(int type) {
        // Flow depth shares the max_amp_ variable prefix, so its file gets a flow_depth_ prefix
        // instead. The default name is site name, prefix, lower-case grid letter and extension;
        // for a site named X on grid A saving GeoTIFF, it is Xmax_amp_a.tif.
        String fn = extremaName;
        if (extremum == FLOW_DEPTH)
            fn = "flow_depth_";

        String filename = CMIUtil.currentSiteInfo.getName() + fn + BathyGrid.getGridLetter(getGridSelectorControl().getSelectedGrid()).toLowerCase();
        JFileChooser chooser = new JFileChooser(CMIUtil.workingDirName);
        
        //Specify a default filename
        
        switch (type) {
            case SaveGISAction.GeoTIFF:
                chooser.setDialogTitle("Save as GeoTIFF Raster (.tif)");
                chooser.setFileFilter(new FileNameExtensionFilter("GIS GeoTiff files","tif"));
                filename += ".tif";
                break;
            case SaveGISAction.ASCII:
                chooser.setDialogTitle("Save as ASCII Raster (.asc)");
                chooser.setFileFilter(new FileNameExtensionFilter("GIS ASCII raster files","asc"));
                filename += ".asc";
                break;
        }
        File f = new File(CMIUtil.workingDirName, filename);
        chooser.setSelectedFile(f);

        //Show dialog and check for acceptance
        int result = chooser.showSaveDialog(this);
        switch (result) {
            case JFileChooser.APPROVE_OPTION:
                //If the file exists, ask before overwriting
                if (chooser.getSelectedFile().exists()) {
                    int overwrite = JOptionPane.showConfirmDialog(this,
                        "File exists, overwrite?", 
                        "File exists",
                        JOptionPane.YES_NO_CANCEL_OPTION);

                    // Yes returns YES_OPTION, which has the same value as OK_OPTION, so only Yes
                    // continues; No or Cancel abandons the save.
                    if (overwrite != JOptionPane.OK_OPTION)                        
                        break;                   
                }
                
                if (type == SaveGISAction.GeoTIFF) {
                    try {
                        // GeoTIFF is produced from a NetCDF file written next to it: the chosen
                        // path loses a final suffix that contains no dot or path separator and
                        // gains .nc, so run.tif gives run.nc. Flow depth writes its converted
                        // values and reads them back as flow_depth; other extrema copy the NetCDF
                        // data and use sg's own variable name.
                        if (extremum == FLOW_DEPTH) {
                            File nfn = new File(chooser.getSelectedFile().getPath().replaceFirst("[.][^./\\\\]+$", "") + ".nc");
                            sg.saveFlowDepthAsNetCDF(nfn);
                            sg.saveAsGeoTIFF(nfn, "flow_depth", chooser.getSelectedFile());
                        } else {
                            File nfn = new File(chooser.getSelectedFile().getPath().replaceFirst("[.][^./\\\\]+$", "") + ".nc");
                            SiftShare.log.info("file chosen: " + chooser.getSelectedFile().getPath()+" file to save: " + nfn);
                            sg.copyNetCDFforGIS(nfn);
                            sg.saveAsGeoTIFF(nfn, sg.getVarName(), chooser.getSelectedFile());
                        }
                    } catch (IOException ex) {
                        // Any IOException while writing is shown with this fixed message about
                        // grid spacing and logged in full.
                        JOptionPane.showConfirmDialog(this,
                                "Error creating file.\nNon-constant grid spacing not supported.",
                                "Error creating GIS file",
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.ERROR_MESSAGE);
                        SiftShare.log.log(Level.SEVERE, null, ex);

                    }
                } else {                    
                    try {
                        // The ASCII raster goes straight to the chosen file, with no intermediate
                        // NetCDF.
                        sg.saveAsASCIIRaster2(chooser.getSelectedFile());                    
                    } catch (IOException ex) {
                        JOptionPane.showConfirmDialog(this,
                                "Error creating file.\nGrid spacing in lat and lon differ.\nConsider saving as GeoTIFF.",
                                "Error creating GIS file",
                            JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.ERROR_MESSAGE);
                        SiftShare.log.log(Level.SEVERE, null, ex);
                    }
                }
                break;
        }
    }

    @Override
    public void saveImageToFile()
    {
        String fn = extremaName;
        if (extremum == FLOW_DEPTH)
            fn = "flow_depth_";

        // When there is no current site, the site part of the name falls back to empty, giving for
        // example max_amp_a.png.
        String filename = (CMIUtil.currentSiteInfo != null ? CMIUtil.currentSiteInfo.getName() : "") + fn + BathyGrid.getGridLetter(getGridSelectorControl().getSelectedGrid()).toLowerCase() + ".png";
        JFileChooser chooser = new JFileChooser(CMIUtil.workingDirName);
        chooser.setDialogTitle("Save image as (.png)");

        //PNG file filter
        chooser.setFileFilter(new FileFilter()
        {
            @Override
            public boolean accept(File f)
            {
                // Directories are accepted so the user can browse. Files pass only when the text
                // after the last dot is exactly png, so a.png passes while a.PNG does not, and
                // neither does a name of just .png, whose dot is at index 0.
                if (f.isDirectory()) {
                    return true;
                }

                String s = f.getName();
                int i = s.lastIndexOf('.');

                if (i > 0) {
                    String ext = s.substring(i + 1, s.length());
                    if (ext.equals("png")) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public String getDescription()
            {
                return "PNG Files";
            }
        });

        //Specify a default filename
        File f = new File(CMIUtil.workingDirName, filename);
        chooser.setSelectedFile(f);

        //Show dialog and check for acceptance
        int result = chooser.showSaveDialog(this);
        switch (result) {
            case JFileChooser.APPROVE_OPTION:
                //If the file exists, ask before overwriting
                if (chooser.getSelectedFile().exists()) {
                    int overwrite = JOptionPane.showConfirmDialog(chooser,
                            "File exists, overwrite?",
                            "File exists",
                            JOptionPane.YES_NO_CANCEL_OPTION);

                    // Here the confirm dialog is owned by the chooser; Yes shares OK_OPTION's
                    // value, so only Yes overwrites.
                    if (overwrite == JOptionPane.OK_OPTION) {
                        savePanelImage(chooser.getSelectedFile(), false, true, true);  //if clicked OK then save image
                    }
                } else {
                    savePanelImage(chooser.getSelectedFile(), false, true, true);  //save image (file didn't exist)
                }

                break;
        }

    }

    @Override
    public void clearData() {
        // Resetting displayedBathyGrid makes the next readGrid rebuild the bathymetry, mask and
        // coastline layers even when the same grid returns.
        displayedBathyGrid = null;
        super.clearData();
    }

    
    @Override
    public void modelStarted(final ModelEvent me) {
        // Each model handler posts its work through runOnDispatchThread so panel changes happen on
        // the Swing event thread; a start clears the panel only when the event comes from the site
        // currently shown.
        CMIUtil.runOnDispatchThread(new Runnable() {
            @Override
            public void run() {
                if(me.getSourceModel().equals(getCurrentSite())) {
                    clearData();
                }
            }
        });
    }
    
    @Override
    public void modelUpdate(final ModelEvent me) {
        CMIUtil.runOnDispatchThread(new Runnable() {
            @Override
            public void run() {
                //Status 101 signals an update of the maximum grids
                if(me.getSourceModel().equals(getCurrentSite())
                        && me.getStatus() == 101)
                {
                    updateResults();
                }
            }
        });
    }
    
    @Override
    public void modelStopped(final ModelEvent me) {
        CMIUtil.runOnDispatchThread(new Runnable() {
            @Override
            public void run() {
                // A run that stopped with zero timesteps clears the panel; this handler does not
                // compare the source model with the current site.
                if(me.getTimesteps() == 0)//model ended without starting
                {
                    SiftShare.log.fine("rec modelStopped");
                    clearData();
                }
            }
        });
    }

    /**
     * MouseAdapter that provides yet another readout of the max grid value
     * and the depth in the displayed grid at the cursor position.
     */
    private class lonLatMouseAdapter extends MouseAdapter
    {
        @Override
        public void mouseMoved(MouseEvent event)
        {
            Layer layer = getLayer("maxamp");
            CartesianGraph graph = getCartesianGraph("maxamp");
            // Nothing is reported until both an extrema grid and a bathymetry grid are present, so
            // the readout stays idle before the first read or after a bathymetry read fails.
            if (sg == null || bathyGrid == null) {
                return;
            }

            // The cursor goes from device to physical coordinates on the maxamp layer, then to
            // user coordinates (longitude, latitude) on its graph, and both grids are sampled at
            // that point.
            double x = graph.getXPtoU(layer.getXDtoP(event.getX()));
            double y = graph.getYPtoU(layer.getYDtoP(event.getY()));
            double z = sg.getValueAt(x, y);
            double d = bathyGrid.getValueAt(x, y);
            mep.setLongitude(x);
            mep.setLatitude(y);
            mep.setExtrema(z);
            mep.setDepth(d);
        }
    }
            
}
