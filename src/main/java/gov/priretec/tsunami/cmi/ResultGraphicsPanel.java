/*
 * Displays gridded model results as a stack of SGT layers in one JPane, with lazy per-name layers
 * that all share one pair of linear transforms, so every layer maps longitude and latitude onto
 * the same physical plot area. The "base" layer carries the four axes and the labels. Property
 * changes from the grid selector, the current site and the pane's zoom drag call updateResults and
 * resetZoom. updateResults either clears the plot and marks a pending update while the panel is
 * hidden, or calls the subclass's readGrid; a tab switch completes a pending update. The panel can
 * also be written to PNG with an optional colorbar, cropping and transparency.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.CartesianGraph;
import gov.priretec.pmel.sgt.GridAttribute;
import gov.priretec.pmel.sgt.JPane;
import gov.priretec.pmel.sgt.LatitudeAxis;
import gov.priretec.pmel.sgt.Layer;
import gov.priretec.pmel.sgt.LayerChild;
import gov.priretec.pmel.sgt.LineAttribute;
import gov.priretec.pmel.sgt.LinearTransform;
import gov.priretec.pmel.sgt.LongitudeAxis;
import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.sgt.StackedLayout;
import gov.priretec.pmel.sgt.dm.SGTGrid;
import gov.priretec.pmel.sgt.dm.SimpleLine;
import gov.priretec.pmel.util.Dimension2D;
import gov.priretec.pmel.util.Point2D;
import gov.priretec.pmel.util.Range2D;
import gov.priretec.pmel.util.SoTPoint;
import gov.priretec.pmel.util.SoTRange;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * ResultGraphicsPanel constructs a SGT Graphics panel to show model results.
 * methods are provided to interactively zoom in on a section of the graph and
 * to save the image to a file.
 */
public abstract class ResultGraphicsPanel extends JPanel implements PropertyChangeListener,
        ChangeListener, ModelListener {

    /**
     * Supplies the selected grid number; while null, resetZoom falls back to grid 1 and a zoom
     * drag never reaches a grid tool.
     */
    private GridSelectorPanel gridSelector = null;
    private SiteInfo currentSite = null;
    /**
     * Set when a layer is created or an update was put off while the panel was hidden;
     * stateChanged reads it to decide whether to redraw on a tab switch.
     */
    private boolean updateRequired = false;
    private final JPane jPane;
    /**
     * LinkedHashMap keeps creation order, and getLayer uses the map size after insertion as the
     * layer's position in jPane.
     */
    protected final Map<String, Layer> layers = new LinkedHashMap<String, Layer>();
    /**
     * The same xt and yt objects are given to every layer's graph, so setAxes and setZoom move all
     * layers at once by changing only these two.
     */
    private final LinearTransform xt;
    private final LinearTransform yt;
    protected final SGLabel titleLabel;

    /**
     * Bottom and left axes are the primary ones; the top and right axes are registered to them in
     * the constructor.
     */
    private final LatitudeAxis yAxis = new LatitudeAxis();

    private final LatitudeAxis yAxisRight = new LatitudeAxis();
    private final LongitudeAxis xAxis = new LongitudeAxis();
    private final LongitudeAxis xAxisTop = new LongitudeAxis();
    protected ColorBar colorBar = null;
    /**
     * Margins are in the layers' physical units, the same units as xSize and ySize; setAxes places
     * them around the plot area.
     */
    public static final double marginLeft = 0.5;
    public static final double marginRight = 0.3;
    public static final double marginTop = 0.7;
    public static final double marginBottom = 0.45 + 0.1;
    /**
     * With the defaults the layer is 8 by 6 and the plot area spans x 0.5 to 7.7 and y 0.55 to
     * 5.3.
     */
    protected double xSize = 8.0;
    protected double xMin = marginLeft;
    protected double xMax = xSize - marginRight;
    protected double ySize = 6.0;
    protected double yMin = marginBottom;
    protected double yMax = ySize - marginTop;
    public static final Font AXIS_FONT = new Font("SansSerif", Font.PLAIN, 12);
    public static final double AXIS_LABEL_PHEIGHT = 0.16;
    protected static final double CONTOUR_LABEL_PHEIGHT = 0.15;
    public static final Font CONTOUR_LABEL_FONT = new Font("SansSerif", Font.PLAIN, 14);
    /**
     * Static, so one setMaxGridDisplaySize call applies to every panel.
     */
    protected static int MAX_GRID_DISPLAY_SIZE = 20;

    //amount of extreme values to plot, 1,2, or 3
    protected int extremum = 1;
    /**
     * cmap and ga are static, so setColorMap on any panel changes the grid attribute seen by all
     * panels.
     */
    protected final static EnumeratedColorMap cmap = ColorMaps.createRedBlueMap();
    protected final static GridAttribute ga = new GridAttribute(0, cmap);
    /**
     * Current user ranges shown on the axes; the no-argument setZoom reapplies them and resetZoom
     * replaces them with the grid's full extent.
     */
    private SoTRange xZoomRange;
    private SoTRange yZoomRange;

    /**
     * Creates a new ResultGraphicsPanel.
     *
     */
    public ResultGraphicsPanel() {
        super();
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        String paneName = this.getClass().getName();
        // The pane is named after the concrete subclass and starts at 800 by 600 pixels.
        jPane = new JPane(paneName, new Dimension(800, 600));
        jPane.setOpaque(true);
        // StackedLayout places every layer over the same area so they overlay as one plot.
        jPane.setLayout(new StackedLayout());
        // Initial user ranges are 10 to 20 on x and 40 to 80 on y, with deltas 1 and 2; setAxes or
        // setZoom replace them once a grid is known.
        xZoomRange = new SoTRange.Double(10, 20., 1.0);
        yZoomRange = new SoTRange.Double(40., 80., 2.0);
        SoTPoint origin = new SoTPoint(xZoomRange.getStart(), yZoomRange.getStart());
        // Each transform maps the physical plot span onto the user span, e.g. x 0.5..7.7 onto
        // 10..20.
        xt = new LinearTransform(new Range2D(xMin, xMax), xZoomRange);
        yt = new LinearTransform(new Range2D(yMin, yMax), yZoomRange);

        this.add(jPane, BorderLayout.CENTER);
        // The mouse adapter only opens the popup menu; the property listener receives the pane's
        // "zoomRectangle" events from drags.
        jPane.addMouseListener(new MyMouseAdapter(this));
        jPane.addPropertyChangeListener(this);


        // The title is centred horizontally and sits 0.16 below the top edge; setAxes moves it
        // when the layer size changes.
        titleLabel =
                new SGLabel("title", "test", 0.22, new Point2D.Double(xSize / 2., ySize - 0.16),
                        1, 1);
        // This first addLabel call creates the "base" layer, so "base" is the first entry in
        // layers.
        addLabel(titleLabel);

        // All four axes live on the base layer's graph; the other layers only draw data.
        CartesianGraph axgraph = getCartesianGraph("base");
        xAxis.setRangeU(xZoomRange);
        xAxis.setLocationU(origin);
        xAxis.setLabelHeightP(AXIS_LABEL_PHEIGHT);
        xAxis.setLabelFont(AXIS_FONT);
        xAxis.setSignificantDigits(3);

        xAxisTop.setRangeU(xZoomRange);
        xAxisTop.setTicPosition(1);
        // The top axis starts at the upper-left corner (x start, y end) and the right axis at the
        // lower-right corner; setAxes and setZoom recompute both corners.
        xAxisTop.setLocationU(new SoTPoint(xZoomRange.getStart(), yZoomRange.getEnd()));
        xAxisTop.setLabelPosition(2);
        // Registering ties the top axis to the bottom one; the same is done for the right axis
        // below.
        xAxis.register(xAxisTop);

        yAxis.setRangeU(yZoomRange);
        yAxis.setLocationU(origin);
        yAxis.setLabelHeightP(AXIS_LABEL_PHEIGHT);
        yAxis.setLabelFont(AXIS_FONT);
        yAxis.setSignificantDigits(3);

        yAxisRight.setRangeU(yZoomRange);
        yAxisRight.setLocationU(new SoTPoint(xZoomRange.getEnd(), yZoomRange.getStart()));
        yAxisRight.setTicPosition(1);
        yAxisRight.setLabelPosition(2);
        yAxis.register(yAxisRight);

        axgraph.addXAxis(xAxis);
        axgraph.addXAxis(xAxisTop);
        axgraph.addYAxis(yAxis);
        axgraph.addYAxis(yAxisRight);


    }

    /**
     * Maps a size choice to a cell limit: 0 gives 200, 1 gives 350, 2 gives 500, 3 gives 20000,
     * and any other value gives 350.
     */
    public static void setMaxGridDisplaySize(int ds) {
        switch (ds) {
        case 0:
            MAX_GRID_DISPLAY_SIZE = 200;
            break;
        case 1:
            MAX_GRID_DISPLAY_SIZE = 350;
            break;
        case 2:
            MAX_GRID_DISPLAY_SIZE = 500;
            break;
        case 3:
            MAX_GRID_DISPLAY_SIZE = 20000;
            break;
        default:
            MAX_GRID_DISPLAY_SIZE = 350;
        }
    }

    public JPane getPane() {
        return jPane;
    }

    /**
     * Labels always go to the base layer, which clearData later scans to blank their text.
     */
    protected final void addLabel(SGLabel lbl) {
        getLayer("base").addChild(lbl);
    }

    public void setTitle(String s) {
        titleLabel.setText(s);
    }

    /**
     * Returns the named layer, creating it on first use with a CartesianGraph that shares xt and
     * yt; repeated names return the same layer.
     */
    protected Layer getLayer(String layerName) {
        Layer lyr = layers.get(layerName);
        if (lyr != null) {
            return lyr;
        }
        // A new layer takes the current xSize and ySize; setAxes later resizes every layer in the
        // map.
        lyr = new Layer(layerName, new Dimension2D(xSize, ySize));
        layers.put(layerName, lyr);
        jPane.add(lyr, layers.size());
        // Adding a layer marks the panel for a redraw on the next tab selection.
        updateRequired = true;
        CartesianGraph graph = new CartesianGraph(layerName + " graph");
        graph.setXTransform(xt);
        graph.setYTransform(yt);
        lyr.setGraph(graph);
        return lyr;
    }

    /**
     * The cast holds for layers made by getLayer, since each gets a CartesianGraph there.
     */
    protected final CartesianGraph getCartesianGraph(String layerName) {
        Layer lyr = getLayer(layerName);
        return (CartesianGraph) lyr.getGraph();
    }

    /**
     * Removes every layer's renderer and sets each base-layer label's text to "", the title
     * included; layers, axes and zoom are kept.
     */
    public void clearData() {
        for (String lyrname : layers.keySet()) {
            getCartesianGraph(lyrname).setRenderer(null);
        }
        LayerChild[] children = getLayer("base").getChildren();
        for (Object o : children) {
            if (o instanceof SGLabel) {
                SGLabel lbl = (SGLabel) o;
                lbl.setText("");
            }
        }
    }

    /**
     * Converts the axis range corners from user to physical to device pixels; the top edge uses
     * yRange.end because device y grows downward. savePanelImage crops to this rectangle when
     * decorations are not wanted.
     */
    public Rectangle getImageAxesCornersPixels() {
        Rectangle clip = new Rectangle();
        CartesianGraph graph = getCartesianGraph("base");
        Layer layer = getLayer("base");
        Range2D xRange = xAxis.getRangeU();
        Range2D yRange = yAxis.getRangeU();
        clip.x = layer.getXPtoD(graph.getXUtoP(xRange.start));
        clip.y = layer.getYPtoD(graph.getYUtoP(yRange.end));
        clip.width = layer.getXPtoD(graph.getXUtoP(xRange.end)) - clip.x;
        clip.height = layer.getYPtoD(graph.getYUtoP(yRange.start)) - clip.y;
        SiftShare.log.fine("crop image coords: " + clip);
        return clip;
    }

    /**
     * Maps the device corners (0, 0) and (width, height) back through the base layer and graph to
     * longitude and latitude. The width includes the colorbar when one is set. A longitude above
     * 180 is shifted by 360, e.g. 200 becomes -160. The rectangle's origin is the longitude and
     * latitude from the lower-right device corner.
     */
    public Rectangle2D.Double getImageCornersLatLon() {
        //return the lat.lon extents of the entire image
        int width = jPane.getWidth();
        int height = jPane.getHeight();
        if (colorBar != null) {
            width = width + colorBar.getWidth();
        }
        CartesianGraph graph = getCartesianGraph("base");
        Layer layer = getLayer("base");
        //lower-left
        double minLon = graph.getXPtoU(layer.getXDtoP(width));
        double minLat = graph.getYPtoU(layer.getYDtoP(height));
        //upper-right
        double maxLon = graph.getXPtoU(layer.getXDtoP(0));
        double maxLat = graph.getYPtoU(layer.getYDtoP(0));
        if (minLon > 180.) {
            minLon -= 360.0;
        }
        if (maxLon > 180.) {
            maxLon -= 360.0;
        }
        SiftShare.log
                .fine("minLon: " + minLon + " maxLon: " + maxLon + " minLat: " + minLat + " maxLat: " + maxLat);
        return new Rectangle2D.Double(minLon, maxLat, maxLon - minLon, maxLat - minLat);

    }

    /**
     * Same conversion as getImageCornersLatLon but sized by the colorbar's own width and height;
     * returns null when no colorbar is set.
     */
    public Rectangle2D.Double getColorbarImageCornersLatLon() {
        //return the lat.lon extents of the image with a colorbar
        if (colorBar == null) {
            return null;
        }
        int width = colorBar.getWidth();
        int height = colorBar.getHeight();
        CartesianGraph graph = getCartesianGraph("base");
        Layer layer = getLayer("base");
        //lower-left
        double minLon = graph.getXPtoU(layer.getXDtoP(width));
        double minLat = graph.getYPtoU(layer.getYDtoP(height));
        //upper-right
        double maxLon = graph.getXPtoU(layer.getXDtoP(0));
        double maxLat = graph.getYPtoU(layer.getYDtoP(0));
        if (minLon > 180.) {
            minLon -= 360.0;
        }
        if (maxLon > 180.) {
            maxLon -= 360.0;
        }
        SiftShare.log.fine("Colorbar minLon: " + minLon + " maxLon: " + maxLon + " minLat: " + minLat
                + " maxLat: " + maxLat);
        return new Rectangle2D.Double(minLon, maxLat, maxLon - minLon, maxLat - minLat);

    }

    /**
     * Fits the axes, transforms and layer size to a grid, keeping ground distances in proportion.
     * Example for longitude 150..152 and latitude 40..42: mean latitude 41 gives cos 0.7547, so
     * xext is about 168,000 m and yext 222,640 m. The y side then gets 8 units, x gets 8 * 0.7547
     * = 6.04, and the layer becomes 6.84 by 9.25.
     */
    protected void setAxes(SGTGrid grid) {
        SoTPoint origin = new SoTPoint(grid.getXRange().getStart(), grid.getYRange().getStart());
        xZoomRange = grid.getXRange();
        yZoomRange = grid.getYRange();
        xAxis.setRangeU(grid.getXRange());
        xAxis.setLocationU(origin);
        xAxisTop.setLocationU(new SoTPoint(origin.getX(), grid.getYRange().getEnd()));
        yAxis.setRangeU(grid.getYRange());
        yAxis.setLocationU(origin);
        yAxisRight.setLocationU(new SoTPoint(grid.getXRange().getEnd(), origin.getY()));

        SoTRange xr = grid.getXRange();
        SoTRange yr = grid.getYRange();
        double lons = xr.getStart().getDouble();
        double lone = xr.getEnd().getDouble();
        double lats = yr.getStart().getDouble();
        double late = yr.getEnd().getDouble();
        // 111320 metres per degree; longitude degrees are scaled by the cosine of the mean
        // latitude.
        double xext = Math.abs(lons - lone) * 111320. * Math.cos(Math.abs(late + lats) / 2.0 * Math.PI / 180.0);
        double yext = Math.abs(lats - late) * 111320.;
        //Note these are plot sizes, not layer dimensions-- title+axis labels margins not included
        double xPlotSize = 0.0;
        double yPlotSize = 0.0;
        // The longer ground extent gets 8 units and equal extents take the else branch; a grid
        // with zero extent both ways gives 0/0 and NaN sizes.
        if (xext > yext) {
            xPlotSize = 8.0;
            yPlotSize = 8.0 * (yext / xext);
        } else {
            yPlotSize = 8.0;
            xPlotSize = 8.0 * (xext / yext);
        }
        xSize = xPlotSize + marginLeft + marginRight;
        ySize = yPlotSize + marginTop + marginBottom;
        //lat/lon grid graph
        xMin = marginLeft;
        xMax = xPlotSize + marginLeft;
        yMin = marginBottom;
        yMax = yPlotSize + marginBottom;
        // Every existing layer is resized, then both transforms get the new physical span and the
        // grid's user range, and the title is re-centred.
        for (String key : layers.keySet()) {
            layers.get(key).setSizeP(new Dimension2D(xSize, ySize));
        }
        xt.setRangeP(xMin, xMax);
        yt.setRangeP(yMin, yMax);
        xt.setRangeU(grid.getXRange());
        yt.setRangeU(grid.getYRange());
        titleLabel.setLocationP(new Point2D.Double(xSize / 2., ySize - 0.16));
    }

    @Override
	public void propertyChange(PropertyChangeEvent event) {
        String name = event.getPropertyName();
        if ("zoomRectangle".equals(name)) {
            Range2D xr = new Range2D();
            Range2D yr = new Range2D();
            Rectangle zm = (Rectangle) event.getNewValue();
            CartesianGraph graph = getCartesianGraph("base");
            Layer layer = getLayer("base");
            // A rectangle 1 pixel or less wide or high is a click rather than a drag and is
            // ignored.
            if ((zm.width <= 1) || (zm.height <= 1)) {
                return;
            }
            // Device pixels go to physical and then user units; the swaps keep start no greater
            // than end, which the y axis needs because device y runs downward.
            xr.start = graph.getXPtoU(layer.getXDtoP(zm.x));
            xr.end = graph.getXPtoU(layer.getXDtoP(zm.x + zm.width));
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
            // Inside a SiftShare whose current grid tool is visible, the drag sets that tool's
            // selected extent for the selected grid instead of zooming; with no gridSelector
            // nothing happens. Otherwise the drag zooms.
            SiftShare parentss = (SiftShare) SwingUtilities.getAncestorOfClass(SiftShare.class, this);
            if (parentss != null) {
                AbstractGridTool gt = parentss.getCurrentGridTool();
                if ((gt != null) && gt.isVisible()) {
                    // The corners run lower-left, lower-right, upper-right, upper-left in user
                    // coordinates.
                    java.awt.geom.Point2D.Double[] r = new java.awt.geom.Point2D.Double[4];
                    r[0] = new java.awt.geom.Point2D.Double(xr.start, yr.start);
                    r[1] = new java.awt.geom.Point2D.Double(xr.end, yr.start);
                    r[2] = new java.awt.geom.Point2D.Double(xr.end, yr.end);
                    r[3] = new java.awt.geom.Point2D.Double(xr.start, yr.end);
                    if (gridSelector != null) {
                        gt.setSelectedExtent(gridSelector.getSelectedGrid(), r);
                    }
                } else {
                    setZoom(xr, yr);
                }
            } else {
                setZoom(xr, yr);
            }
        } else if (event.getSource() == gridSelector && "selectedGrid".equals(name)) {
            updateResults();
            resetZoom();
        } else if ("currentSite".equals(name)) {
            // The listener moves from the old site to the new one so the new site's own events,
            // such as "bathyGrid", reach this panel; the new site is set before updateResults
            // runs.
            SiteInfo si = (SiteInfo) event.getNewValue();
            SiteInfo oldsi = (SiteInfo) event.getOldValue();
            if (oldsi != null) {
                oldsi.removePropertyChangeListener(this);
            }
            setCurrentSite(si);
            updateResults();
            resetZoom();
            if (si != null) {
                si.addPropertyChangeListener(this);
            }
        } else if (name.equals("bathyGrid")) {
            updateResults();
            resetZoom();
        } else if (name.equals("extrememum")) {
            extremum = (Integer) event.getNewValue();
            updateResults();
        } else if ("sourceSwitched".equals(name)) {
            updateResults();
        }
    }

    @Override
	public void stateChanged(ChangeEvent event) {
        if ((event.getSource() != null) && (event.getSource() instanceof JTabbedPane)) {
            Component sel = ((JTabbedPane) event.getSource()).getSelectedComponent();
            if ((sel instanceof Container) && ((Container) sel).isAncestorOf(this)) {
                SiftShare.log.fine("stateChange me: " + getClass().toString() + " updateRequired: " + updateRequired);
                if (updateRequired == true) {
                    updateResults(true);
                }
            }
        }
    }

    /**
     * Renders the pane to an RGB image on white, crops to the axes when withDecorations is false,
     * draws the colorbar at x = getWidth(), and writes a PNG. Asking for a colorbar when none is
     * set logs a severe message and writes nothing; a write failure is logged, not thrown.
     */
    public void savePanelImage(File f, boolean transparent, boolean withColorbar, boolean withDecorations) {
        int width = getWidth();
        int height = getHeight();
        if (withColorbar && colorBar == null) {
            SiftShare.log.severe("Attempting to save ResultGraphicsPanel image, requesting a null colorBar");
            return;
        }
        if (withColorbar) {
            width = width + colorBar.getWidth();
        }
        // The image width includes the colorbar width when one is requested, so the colorbar fits
        // to the right of the panel area.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, width, height);

        jPane.draw(g2);
        if (!withDecorations) {
            Rectangle clip = getImageAxesCornersPixels();
            image = image.getSubimage(clip.x, clip.y, clip.width, clip.height);
        }
        if (withColorbar) {
            BufferedImage cbimage = new BufferedImage(colorBar.getWidth(), colorBar.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g2cb = cbimage.createGraphics();
            g2cb.setColor(Color.WHITE);
            g2cb.fillRect(0, 0, colorBar.getWidth(), colorBar.getHeight());
            colorBar.DrawColorBar(g2cb);
            g2.setClip(0, 0, width, height);
            g2.drawImage(cbimage, getWidth(), 0, this);
        }
        if (transparent) {
            // The smooth conversion builds a new translucent image, so from here image no longer
            // refers to the image g2 draws on.
            image = convertToSmoothTransparent(image);
        }
        g2.dispose();

        try {
            ImageIO.write(image, "png", f);
        } catch (IOException ioe) {
            SiftShare.log.log(Level.WARNING, "error", ioe);
        }
    }

    /**
     * Draws the colorbar into an image of its own size and writes it as PNG; exactly white pixels
     * become transparent when asked. With no colorbar it logs a warning and returns.
     */
    public void saveColorbarImage(File f, boolean whiteToTransparent) {
        if (colorBar == null) {
            SiftShare.log.warning("Attempting to save colorBar image... colorBar==null");
            return;
        }
        BufferedImage image = (BufferedImage) colorBar.createImage(colorBar.getWidth(), colorBar.getHeight());
        Graphics2D g2 = image.createGraphics();
        colorBar.DrawColorBar(g2);
        if (whiteToTransparent) {
            image = convertToTransparent(image, Color.WHITE);
        }
        try {
            ImageIO.write(image, "png", f);
        } catch (IOException ioe) {
            SiftShare.log.log(Level.WARNING, "error", ioe);
        }

    }

    /**
     * Suggests "<site name>.png", or "image.png" when no site is set, in the working directory,
     * then saves with colorbar and decorations and no transparency.
     */
    public void saveImageToFile() {
        String filename = (currentSite != null) ? currentSite.getName() + ".png" : "image.png";
        JFileChooser chooser = new JFileChooser(CMIUtil.workingDirName);
        chooser.setDialogTitle("Save image as (.png)");
        chooser.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }

                String name = f.getName();
                int idx = name.lastIndexOf('.');
                // Only text after the last dot that is exactly "png" passes, so "a.PNG" and ".png"
                // are hidden; directories always pass so the user can navigate.
                if ((idx > 0) && (name.substring(idx + 1, name.length()).equals("png"))) {
                    return true;
                }
                return false;
            }

            @Override
            public String getDescription() {
                return "PNG Files";
            }
        });

        File f = new File(CMIUtil.workingDirName, filename);
        chooser.setSelectedFile(f);
        int result = chooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // For an existing file only YES saves; NO, CANCEL or closing the dialog save nothing.
            if (chooser.getSelectedFile().exists()) {
                int overwrite =
                        JOptionPane.showConfirmDialog(chooser, "File exists, overwrite?", "File exists",
                                JOptionPane.YES_NO_CANCEL_OPTION);
                if (overwrite == JOptionPane.YES_OPTION) {
                    savePanelImage(chooser.getSelectedFile(), /*makeTransparent=*/
                            false, /*withColorbar=*/true, /*withDecorations=*/true);
                }
            } else {
                savePanelImage(chooser.getSelectedFile(), /*makeTransparent=*/
                        false, /*withColorbar=*/true, /*withDecorations=*/true);
            }
        }

    }

    /**
     * Copies the image row by row into a bitmask-transparent image, setting each pixel that
     * exactly matches the target colour, forced opaque, to fully transparent 0. A null colour
     * matches the fixed value 0xFFFF00FF instead. Near matches such as 0xFFFEFEFE keep their
     * colour and opacity.
     */
    public static BufferedImage convertToTransparent(BufferedImage src, Color transparentColor) {
        int w = src.getWidth();
        int h = src.getHeight();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsConfiguration gc = ge.getDefaultScreenDevice().getDefaultConfiguration();
        BufferedImage dest = gc.createCompatibleImage(w, h, Transparency.BITMASK);
        int trgb;
        if (transparentColor != null) {
            trgb = transparentColor.getRGB() | 0xFF000000;
        } else {
            trgb = 0xFFFF00FF;
        }
        int[] buf = new int[w];
        for (int y = 0; y < h; y++) {
            src.getRGB(0, y, w, 1, buf, 0, w);
            for (int x = 0; x < w; x++) {
                if (buf[x] == trgb) {
                    buf[x] = 0x00000000;
                }
            }
            dest.setRGB(0, y, w, 1, buf, 0, w);
        }
        return dest;
    }

    /**
     * Derives each pixel's alpha from its lightness (max + min) / 2: alpha is 255 minus lightness,
     * times 4, capped at 255. White gives alpha 0; gray 230 gives 25 * 4 = 100; pure red gives 128
     * * 4 capped to 255. Any lightness of 191 or less stays fully opaque, and the RGB channels are
     * kept.
     */
    public BufferedImage convertToSmoothTransparent(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsConfiguration gc = ge.getDefaultScreenDevice().getDefaultConfiguration();
        BufferedImage dest = gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                int max = Math.max(r, Math.max(g, b));
                int min = Math.min(r, Math.min(g, b));

                int a = 255 - ((max + min) / 2);
                a = Math.min((int) (a * 4.0), 255);

                rgb = (a << 24) | (r << 16) | (g << 8) | b;

                dest.setRGB(x, y, rgb);
            }
        }
        return dest;
    }

    /**
     * Stores the ranges, then updates both transforms, the primary axes' ranges, all four axis
     * positions and every layer's clip. Batch mode is on around these changes so the pane treats
     * them as one update.
     */
    public void setZoom(SoTRange xRange, SoTRange yRange) {
        xZoomRange = xRange;
        yZoomRange = yRange;
        jPane.setBatch(true);
        SoTPoint origin = new SoTPoint(xRange.getStart(), yRange.getStart());
        xt.setRangeU(xRange);
        xAxis.setRangeU(xRange);
        xAxis.setDeltaU(xRange.getDelta().getDouble());
        xAxis.setLocationU(origin);
        xAxisTop.setLocationU(new SoTPoint(origin.getX(), yRange.getEnd()));
        yt.setRangeU(yRange);
        yAxis.setRangeU(yRange);
        yAxis.setDeltaU(Double.NaN);
        yAxis.setLocationU(origin);
        yAxisRight.setLocationU(new SoTPoint(xRange.getEnd(), origin.getY()));
        //lat/lon grid graph
        for (String lyrName : layers.keySet()) {
            // Clipping each graph to the zoom ranges keeps data outside the zoom from being drawn;
            // hidden box layers are included because they stay in the map.
            getCartesianGraph(lyrName).setClip(xRange, yRange);
        }
        jPane.setBatch(false);
    }

    public void setZoom() {
        // Reapplies the stored zoom ranges, as resetZoom does after loading them from the grid.
        setZoom(xZoomRange, yZoomRange);
    }

    public void setZoom(Range2D xr, Range2D yr) {
        // Wraps the Range2D pair in SoTRange.Double for the zoom-drag path in propertyChange.
        setZoom(new SoTRange.Double(xr.start, xr.end, xr.delta), new SoTRange.Double(yr.start, yr.end, xr.delta));
    }

    /**
     * With a site set, zooms to the full extent of the selected bathymetry grid, or grid 1 without
     * a selector; with no site, or on a read error, which is logged, the zoom is unchanged.
     */
    public void resetZoom() {

        if (currentSite != null) {
            int gridIdent = 1;
            if (getGridSelectorControl() != null) {
                gridIdent = getGridSelectorControl().getSelectedGrid();
            }
            SGTGrid grid = null;
            try {
                grid = currentSite.getBathyGrid(gridIdent);
            } catch (IOException ex) {
                SiftShare.log.log(Level.WARNING, "IO error reading bathymetry", ex);
                return;
            }
            xZoomRange = grid.getXRange();
            yZoomRange = grid.getYRange();
            setZoom();
        }
    }

    /**
     * Listens only for "selectedGrid" and returns this for chaining; a null argument throws
     * NullPointerException when the listener is added.
     */
    public ResultGraphicsPanel setGridSelectorControl(GridSelectorPanel gridsel) {
        gridSelector = gridsel;
        gridSelector.addPropertyChangeListener("selectedGrid", this);
        return this;
    }

    public GridSelectorPanel getGridSelectorControl() {
        return gridSelector;
    }

    /**
     * Synchronized so that clearing and reading do not interleave. Without a site, or when not
     * forced and not showing, the data is cleared and an update is marked pending; otherwise
     * readGrid runs and the flag is cleared. E.g. a hidden tab is cleared now and filled by
     * stateChanged when selected.
     */
    public synchronized void updateResults(boolean alwaysUpdate) {
        if ((alwaysUpdate == false && (isShowing() == false)) || currentSite == null) {
            clearData();
            updateRequired = true;
        } else {
            readGrid();
            updateRequired = false;
        }
    }

    public void updateResults() {
        updateResults(/*forceRedraw=*/false);
    }

    /**
     * Subclasses load and plot their results here; updateResults calls it only while a site is
     * set.
     */
    protected abstract void readGrid();

    /**
     * Creates the three box layers as soon as a site is set so they exist in the pane before
     * plotBoxes or showBoxes use them; a null site leaves existing layers in place.
     */
    protected void setCurrentSite(SiteInfo siteInfo) {
        currentSite = siteInfo;

        if (currentSite != null) {
            getLayer("aBox");
            getLayer("bBox");
            getLayer("cBox");
        }

    }

    protected SiteInfo getCurrentSite() {
        return currentSite;
    }

    /**
     * Outlines grids 2, 3 and 1 as closed five-point rectangles, the first corner repeated, in
     * yellow, red and green with dash length 12 and widths 2.5, 2.5 and 3.0. currentSite must be
     * non-null. A read failure is logged and leaves any boxes already set before it.
     */
    protected void plotBoxes() {
        CartesianGraph aBoxGraph = getCartesianGraph("aBox");
        CartesianGraph bBoxGraph = getCartesianGraph("bBox");
        CartesianGraph cBoxGraph = getCartesianGraph("cBox");
        BathyGrid bg;
        double xlocs[], ylocs[], xlocsa[], ylocsa[], xlocsc[], ylocsc[];

        try {
            bg = currentSite.getBathyGrid(2);
            SoTRange.Double xr = (SoTRange.Double) bg.getXRange();
            SoTRange.Double yr = (SoTRange.Double) bg.getYRange();
            xlocs = new double[]{xr.start, xr.end, xr.end, xr.start, xr.start};
            ylocs = new double[]{yr.start, yr.start, yr.end, yr.end, yr.start};
            SimpleLine line = new SimpleLine(xlocs, ylocs, "");
            LineAttribute la = new LineAttribute(6, Color.yellow);
            la.setDashArray(new float[]{12.f});
            la.setWidth(2.5f);
            bBoxGraph.setData(line, la);


            bg = currentSite.getBathyGrid(3);
            xr = (SoTRange.Double) bg.getXRange();
            yr = (SoTRange.Double) bg.getYRange();
            xlocsc = new double[]{xr.start, xr.end, xr.end, xr.start, xr.start};
            ylocsc = new double[]{yr.start, yr.start, yr.end, yr.end, yr.start};
            la = new LineAttribute(6, Color.red);
            la.setDashArray(new float[]{12.f});
            la.setWidth(2.5f);
            cBoxGraph.setData(new SimpleLine(xlocsc, ylocsc, ""), la);

            bg = currentSite.getBathyGrid(1);
            xr = (SoTRange.Double) bg.getXRange();
            yr = (SoTRange.Double) bg.getYRange();
            xlocsa = new double[]{xr.start, xr.end, xr.end, xr.start, xr.start};
            ylocsa = new double[]{yr.start, yr.start, yr.end, yr.end, yr.start};
            la = new LineAttribute(6, Color.green);
            la.setDashArray(new float[]{12.f});
            la.setWidth(3.0f);
            aBoxGraph.setData(new SimpleLine(xlocsa, ylocsa, ""), la);
            //move outline to front
            getPane().remove(getLayer("outline"));
            getPane().add(getLayer("outline"));
        } catch (IOException ioe) {
            SiftShare.log.log(Level.WARNING, "IO error reading bathymetry", ioe);
        }
    }

    /**
     * Adds or removes the box layers from the pane only; they stay in layers, so getLayer returns
     * them later and re-adding them draws their last data. The outline layer is re-added after the
     * boxes when they are shown.
     */
    public void showBoxes(boolean b) {
        if (b) {
            getPane().add(getLayer("aBox"));
            getPane().add(getLayer("bBox"));
            getPane().add(getLayer("cBox"));
            getPane().remove(getLayer("outline"));
            getPane().add(getLayer("outline"));
        } else {
            getPane().remove(getLayer("aBox"));
            getPane().remove(getLayer("bBox"));
            getPane().remove(getLayer("cBox"));
        }
    }

    /**
     * Changes the shared static grid attribute, so every panel is affected; colorBar must be set
     * here or a NullPointerException follows.
     */
    public void setColorMap(EnumeratedColorMap ecm) {
        ga.setColorMap(ecm);
        colorBar.setColorMap(ecm);
        colorBar.invalidate();
        colorBar.repaint();
    }

    /**
     * Opens the popup on both press and release because platforms differ on which mouse event
     * counts as the popup trigger.
     */
    protected class MyMouseAdapter extends MouseAdapter {

        private final Component outerParent;

        public MyMouseAdapter(Component p) {
            outerParent = p;
        }

        @Override
		public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                createPopupMenu().show(e.getComponent(), e.getX(), e.getY());
            }
        }

        @Override
		public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                createPopupMenu().show(e.getComponent(), e.getX(), e.getY());
            }
        }
    } 

    /**
     * Builds a fresh menu each time it is shown, with reset-zoom and save-image entries.
     */
    protected JPopupMenu createPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        Action resetZoomAction = new ResetMeZoomAction("Reset Zoom");
        menu.add(resetZoomAction);
        Action saveFileAction = new SaveImageAction("Save as Image");
        menu.add(saveFileAction);
        return menu;
    }

    @Override
	public void modelStarted(ModelEvent me) {
    }

    @Override
	public void modelStopped(ModelEvent me) {
    }

    @Override
	public void modelUpdate(ModelEvent me) {
    }

    //---------------    
    // PopupMenu stuff
    //---------------
    private class ResetMeZoomAction extends AbstractAction {

        public ResetMeZoomAction(String text) {
            super(text);
        }

        @Override
		public void actionPerformed(ActionEvent e) {
            resetZoom();
        }
    }

    private class SaveImageAction extends AbstractAction {

        public SaveImageAction(String text) {
            super(text);
        }

        @Override
		public void actionPerformed(ActionEvent e) {
            saveImageToFile();
        }
    }
}
