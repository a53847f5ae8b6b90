/*
 * Draws one time-series graph of modelled wave amplitude at a single point, with optional detided
 * tide-gauge data, a marker at the current time step, a zero line and a dotted graticule, all on
 * stacked sgt layers that share one pair of linear transforms. Property-change and model events
 * set the site, output file and location on the MOSTLine. updateData then refreshes the gauge
 * layer, reloads the model line, recomputes both axes in updateAxes and moves the marker. Gauge
 * data for the site's seismic event is read into gaugeMap, and one sensor is detided into gaLine.
 * A popup menu switches sensor, detide mode and despiking and saves outputs, while shift-key
 * bindings shift the model line.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.CartesianGraph;
import gov.priretec.pmel.sgt.JPane;
import gov.priretec.pmel.sgt.Layer;
import gov.priretec.pmel.sgt.LineAttribute;
import gov.priretec.pmel.sgt.LinearTransform;
import gov.priretec.pmel.sgt.PlainAxis;
import gov.priretec.pmel.sgt.PointAttribute;
import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.sgt.StackedLayout;
import gov.priretec.pmel.sgt.dm.Collection;
import gov.priretec.pmel.sgt.dm.SimpleLine;
import gov.priretec.pmel.sgt.dm.SimplePoint;
import gov.priretec.pmel.util.Dimension2D;
import gov.priretec.pmel.util.Point2D;
import gov.priretec.pmel.util.SoTPoint;
import gov.priretec.pmel.util.SoTRange;
import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;

/**
 * Time-series panel.
 *
 */
public class STSPanel extends JPanel implements PropertyChangeListener, ModelListener {

    /** time step index */
    private int currentTimestep = 0;
    /**
     * Grid index passed to SiteInfo when choosing the output file and timeseries location. It
     * starts at -1 and changes only through setSelectedGrid.
     */
    private int selectedGrid = -1;
    /** tsunami model time series */
    private final MOSTLine tsLine = new MOSTLine();
    /** tide gauge map */
    private LinkedHashMap<String, GaugeLine> gaugeMap = new LinkedHashMap<String, GaugeLine>();
    // tide gauge data line
    private GaugeLine gaLine = new GaugeLine();
    /** currently selected sensor */
    private String sensor = "";
    /** flag to despike data */
    private boolean despike = false;
    /** map of layer names to layers. */
    private final Map<String, Layer> layers = new LinkedHashMap<String, Layer>();
    /** the JPane */
    private final JPane jPane;
    /** the cartesian graph for time series graph */
    private final CartesianGraph graph;
    /** x transform. */
    private final LinearTransform xt;
    /** y transform. */
    private final LinearTransform yt;
    /** bottom axis */
    private final PlainAxis xAxis;
    /**
     * Top axis with no small tics, tic position 1 and label position 2. It is registered with
     * xAxis in the constructor, so only its location has to be set in updateAxes.
     */
    private final PlainAxis xAxisTop;
    /** left axis */
    private final PlainAxis yAxis;
    /** right axis */
    private final PlainAxis yAxisRight;
    /** the zero line for time series graph */
    private final SimpleLine zeroLine;
    // graticule line attribute
    private final LineAttribute gratLA;
    // tide gauge line attributes
    private final LineAttribute gaugeLA;
    // the data for the current frame point
    private final SimplePoint tsMarkerPoint;
    // layer sizes
    private final double xSize = 9.0;
    /**
     * Every layer built by getLayer has this 9.0 by 2.1 physical size. The transforms map data
     * into the 0.6 to 8.9 by 0.5 to 1.8 part of it.
     */
    private final double ySize = 2.1;
    // number formats
    private final DecimalFormat dfxxxxx = new DecimalFormat("0.00000");
    /**
     * dfxx formats saved times (in seconds) and amplitudes, while dfxxxxx and dfx format the point
     * coordinates and the depth in the timeseries file header.
     */
    private final DecimalFormat dfxx = new DecimalFormat("0.00");
    private final DecimalFormat dfx = new DecimalFormat("0.0");
    // detide type: 1 harmonic, 2 low pass, 0 none
    private int detideType = 1;
    // reference to main window
    protected MostResultsPanel mostResultsPanel;
    // minimum time range for Xaxis
    private double minTimeRange = 0.0;
    // current selected site
    private SiteInfo si;
    /**
     * Station metadata taken from the site in loadGaugeData. Each entry is handed to
     * TideGaugeClient to read gauge lines for the event date.
     */
    private ArrayList<TideStationMetadata> tsm = new ArrayList<TideStationMetadata>();

    // constructor with parameter
    public STSPanel(MostResultsPanel mrp) {
        // graphics constants
        double xstart = 0.6;
        // The data area, 0.6 to 8.9 across and 0.5 to 1.8 up, sits inside the 9.0 by 2.1 layer,
        // which leaves margin for axis labels and titles.
        double xend = 8.9;
        double ystart = 0.5;
        double yend = 1.8;
        // Initial preferred size for the JPane only; the BorderLayout centre slot stretches it to
        // fill the panel.
        int pWidth = 600;
        int pHeight = 50;
        mostResultsPanel = mrp;

        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        // StackedLayout puts every layer over the same area at the same size, so the graticule,
        // zero line, marker, model and gauge graphs overlay one another.
        jPane = new JPane("bathy graph", new Dimension(pWidth, pHeight));
        jPane.setOpaque(true);
        jPane.setLayout(new StackedLayout());

        // set world xrange to data range
        SoTRange.Double xrange = (SoTRange.Double) tsLine.getXRange();
        SoTRange.Double yrange = (SoTRange.Double) tsLine.getYRange();
        // transformers
        xt = new LinearTransform(xstart, xend, xrange.start, xrange.end);
        yt = new LinearTransform(ystart, yend, yrange.start, yrange.end);
        // All five layers are created once here, in a fixed order that sets their stacking. Later
        // getLayer calls with these names return the same objects, and xt and yt must already be
        // assigned because getLayer wires them into each graph.
        getLayer("grat");
        getLayer("zero");
        getLayer("tspt");
        getLayer("ts");
        getLayer("tsgauge");

        // create axes
        xAxis = new PlainAxis();
        xAxis.setLabelHeightP(0.16);
        xAxis.setLabelFont(ResultGraphicsPanel.AXIS_FONT);
        xAxis.setLabelInterval(1);
        String xLabel = "Time since event [hr]";
        SGLabel xtitle = new SGLabel("xlbl", xLabel, new gov.priretec.pmel.util.Point2D.Double(0.0, 0.0));
        xtitle.setFont(ResultGraphicsPanel.AXIS_FONT);
        xtitle.setHeightP(0.16);
        xAxis.setTitle(xtitle);
        xAxisTop = new PlainAxis();
        // The top and right axes only frame the plot. They get no small tics and follow their
        // registered bottom and left partners.
        xAxisTop.setNumberSmallTics(0);
        xAxisTop.setTicPosition(1);
        xAxisTop.setLabelPosition(2);
        // Registering xAxisTop with xAxis (and yAxisRight with yAxis below) makes them follow the
        // main axes, so updateAxes sets ranges only on xAxis and yAxis.
        xAxis.register(xAxisTop);
        yAxis = new PlainAxis();
        yAxis.setLabelHeightP(0.16);
        yAxis.setLabelFont(ResultGraphicsPanel.AXIS_FONT);
        yAxis.setLabelInterval(1);
        yAxisRight = new PlainAxis();
        yAxisRight.setNumberSmallTics(0);
        yAxisRight.setTicPosition(1);
        yAxisRight.setLabelPosition(2);
        yAxis.register(yAxisRight);
        SGLabel ytitle = new SGLabel("ylbl", "amplitude [cm]", new gov.priretec.pmel.util.Point2D.Double(0.0, 0.0));
        ytitle.setFont(ResultGraphicsPanel.AXIS_FONT);
        ytitle.setHeightP(0.16);
        yAxis.setTitle(ytitle);
        // One significant digit on the left axis labels.
        yAxis.setSignificantDigits(1);
        // The gauge line is on its own layer, with its own graph and no axes. updateData swaps its
        // data between gaLine and an empty GaugeLine.
        CartesianGraph gaugegraph = getCartesianGraph("tsgauge");
        gaugeLA = new LineAttribute(2, Color.black);
        gaugeLA.setWidth(2.5f);
        gaugegraph.setData(gaLine, gaugeLA);

        // This graph carries all four axes and the model line. The mouse listener converts clicks
        // through its x transform.
        graph = getCartesianGraph("ts");
        graph.addXAxis(xAxis);
        graph.addXAxis(xAxisTop);
        graph.addYAxis(yAxis);
        graph.addYAxis(yAxisRight);
        LineAttribute la = new LineAttribute(2, Color.red);
        la.setWidth(3.5f);
        graph.setData(tsLine, la);

        // draw zero line
        double[] empty = new double[0];
        zeroLine = new SimpleLine(empty, empty, "CWMzero");
        zeroLine.setDynamic(false);
        Collection lc = new Collection();
        lc.add(zeroLine);
        la = new LineAttribute(0, Color.black);
        getCartesianGraph("zero").setData(lc, la);

        // init marker for graph
        tsMarkerPoint = new SimplePoint();
        CartesianGraph gr = getCartesianGraph("tspt");
        PointAttribute pta = new PointAttribute(50, Color.RED);
        pta.setMarkHeightP(0.25);
        gr.setData(tsMarkerPoint, pta);

        // Thin grey dashed style that updateAxes applies to every graticule line it rebuilds.
        gratLA = new LineAttribute(1, Color.GRAY);
        gratLA.setWidth(0.1f);
        gratLA.setDashArray(new float[] {0.1f, 0.1f});
        // updateAxes must run after every final field above is assigned, because it uses the axes,
        // transforms, zero line and graticule attribute.
        updateAxes();
        add(jPane, BorderLayout.CENTER);

        // disable jpane mouse functions for this panel
        jPane.setMouseEventsEnabled(false);

        // mouse listener for popup menu and time step selection
        MouseInputAdapter mouselisten = new TSPanelMouseListener(getLayer("ts"));
        jPane.addMouseListener(mouselisten);
        jPane.addMouseMotionListener(mouselisten);

        // bind shift right key to move model right
        jPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("shift RIGHT"), "shift model right");
        jPane.getActionMap().put("shift model right", new RightAction());
        // bind shift left key to move model left
        jPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("shift LEFT"), "shift model left");
        jPane.getActionMap().put("shift model left", new LeftAction());
        // bind shift space to center model
        jPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("shift SPACE"), "center model");
        jPane.getActionMap().put("center model", new CenterAction());
    }

    // constructor
    STSPanel() {
        this(null);
    }

    /**
     * The three key actions call only the MOSTLine shift methods; none of them calls updateData
     * itself.
     */
    private class RightAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            tsLine.shiftRight();
        }
    }

    private class LeftAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            tsLine.shiftLeft();
        }
    }

    private class CenterAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent ae) {
            tsLine.shiftCenter();
        }
    }

    /** Get the named layer from the panel. */
    protected final Layer getLayer(String layerName) {
        // Lazily creates and caches layers by name. A first request builds a layer of the common
        // size, adds it to the pane, and gives it a CartesianGraph that shares xt and yt, so every
        // layer maps data identically. The method is final, so a subclass cannot override it while
        // the constructor is still running.
        Layer lyr = layers.get(layerName);
        if (lyr != null) {
            return lyr;
        }
        // create a new layer of the common size.
        lyr = new Layer(layerName, new Dimension2D(xSize, ySize));
        layers.put(layerName, lyr);
        jPane.add(lyr);
        CartesianGraph gr = new CartesianGraph(layerName + " graph");
        gr.setXTransform(xt);
        gr.setYTransform(yt);
        lyr.setGraph(gr);
        return lyr;
    }

    /** Get the CartesianGraph from the named layer */
    protected final CartesianGraph getCartesianGraph(String layerName) {
        // The cast holds because getLayer always attaches a CartesianGraph. An unknown name
        // creates and adds a new layer rather than returning null.
        Layer lyr = getLayer(layerName);
        return (CartesianGraph) lyr.getGraph();
    }

    /** Update graph from current model instance. */
    public void updateData() {

        // Gauge data is attached only when the results panel reports grid 3. Otherwise a fresh
        // empty GaugeLine is attached, so gauge curves vanish without discarding gaLine.
        if (mostResultsPanel.getGridShowing() == 3 && gaLine != null) {
            getCartesianGraph("tsgauge").setData(gaLine, gaugeLA);
        } else {
            getCartesianGraph("tsgauge").setData(new GaugeLine(), gaugeLA);
        }
        // Order matters here. The model line reloads first, then updateAxes rescales to the new
        // ranges, and only then does setTimeStep reread the marker from the fresh arrays.
        tsLine.updateData();
        updateAxes();
        setTimeStep(currentTimestep);
    }

    /** set empty data to graphs */
    public void clearDisplay() {
        // Empties only the model line. gaLine keeps its data, so updateAxes may still widen the x
        // range for the gauge.
        tsLine.setEmptyData();
        // update axes for empty data
        updateAxes();
        // set dot at null location
        tsMarkerPoint.setX(Double.NaN);
        tsMarkerPoint.setY(Double.NaN);
    }

    /** Update axes for new dataset. */
    private void updateAxes() {
        // x axis range definition based on data range
        SoTRange.Double xr = (SoTRange.Double) tsLine.getXRange();
        // Sorting start and end ensures st <= end even if the line reports a reversed range.
        double st = Math.min(xr.start, xr.end);
        double end = Math.max(xr.start, xr.end);
        // gaLine is replaced in detideGaugeData with whatever TideGaugeClient returns. A null
        // result is swapped for an empty line here so the hasData and getYRange calls below always
        // have an object.
        if (gaLine == null) {
            gaLine = new GaugeLine();
            gaLine.setEmptyData();
        }

        if (gaLine.hasData()) {
            // if there is gauge data, add 1 hr before, at least 12 hr after event
            st = st - 1.0;
            end = Math.max(end, 12.0);
        }

        // The span is at least minTimeRange, the site's model time extent. roundTo sets the tick
        // step: about 1/12 hour below a 3-hour span, half an hour from 3 to under 5 hours, and one
        // hour above that.
        double span = Math.max(end - st, minTimeRange);
        double roundTo;
        if (span < 3.0) {
            roundTo = 0.083333333;
        } else if (span >= 3.0 && span < 5.0) {
            roundTo = 0.5;
        } else {
            roundTo = 1.0;
        }
        // The range is widened outward to multiples of roundTo, with delta = 2*roundTo as the
        // labelled interval. The end comes from st + span, so minTimeRange extends only to the
        // right. Example: st = 0.2, span = 2.5 gives roundTo 1/12, start floor(2.4)/12 ≈ 0.167 and
        // end ceil(32.4)/12 = 2.75.
        SoTRange.Double xrange = new SoTRange.Double(Math.floor(st / roundTo) * roundTo, Math.ceil((st + span) / roundTo) * roundTo, 2 * roundTo);

        // y axis range definition based on data range
        SoTRange.Double yr = (SoTRange.Double) tsLine.getYRange();
        SoTRange.Double yrg = (SoTRange.Double) gaLine.getYRange();
        if (mostResultsPanel != null && mostResultsPanel.getGridShowing() == 3) {
            // The y axis is symmetric about zero. The span is twice the largest absolute value
            // among model samples, and among gauge samples too when grid 3 is showing.
            span = 2.0 * Math.max(Math.max(Math.abs(yr.end), Math.abs(yr.start)), Math.max(Math.abs(yrg.end), Math.abs(yrg.start)));
        } else {
            span = 2.0 * Math.max(Math.abs(yr.end), Math.abs(yr.start));
        }
        // Thresholds are tested in ascending order and each match overwrites the previous choice,
        // so the highest threshold exceeded wins. For example, a peak of 40 cm gives span 80,
        // which passes 60 but not 90, so the axis is ±50 with 4 small tics. A span of 2 or less,
        // or NaN (every comparison is false), keeps ±1 with 3 small tics.
        SoTRange.Double yrange = new SoTRange.Double(-1.0, 1.0, 1.0);
        int numSmallTics = 3;
        if (span > 2.0) {
            yrange = new SoTRange.Double(-5.0, 5.0, 5.0);
            numSmallTics = 4;
        }
        if (span > 10.0) {
            yrange = new SoTRange.Double(-10.0, 10.0, 10.0);
            numSmallTics = 4;
        }
        if (span > 25.0) {
            yrange = new SoTRange.Double(-20.0, 20.0, 20.0);
            numSmallTics = 3;
        }
        if (span > 35.0) {
            yrange = new SoTRange.Double(-25.0, 25.0, 25.0);
            numSmallTics = 4;
        }
        if (span > 60.0) {
            yrange = new SoTRange.Double(-50.0, 50.0, 50.0);
            numSmallTics = 4;
        }
        if (span > 90.0) {
            yrange = new SoTRange.Double(-75.0, 75.0, 75.0);
            numSmallTics = 2;
        }
        if (span > 130.0) {
            yrange = new SoTRange.Double(-100.0, 100.0, 100.0);
            numSmallTics = 4;
        }
        if (span > 170.0) {
            yrange = new SoTRange.Double(-150.0, 150.0, 150.0);
            numSmallTics = 2;
        }
        if (span > 225.0) {
            yrange = new SoTRange.Double(-200.0, 200.0, 200.0);
            numSmallTics = 3;
        }
        if (span > 425.0) {
            yrange = new SoTRange.Double(-400.0, 400.0, 400.0);
            numSmallTics = 3;
        }
        if (span > 550.0) {
            yrange = new SoTRange.Double(-500.0, 500.0, 500.0);
            numSmallTics = 4;
        }
        if (span > 1100.0) {
            yrange = new SoTRange.Double(-1000.0, 1000.0, 1000.0);
            numSmallTics = 3;
        }
        if (span > 2100.0) {
            yrange = new SoTRange.Double(-2000.0, 2000.0, 2000.0);
            numSmallTics = 3;
        }

        // Both main axes meet at the lower-left corner (x start, y start). The top axis sits at
        // the y end and the right axis at the x end, which closes the frame.
        yAxis.setNumberSmallTics(numSmallTics);
        SoTPoint origin = new SoTPoint(xrange.start, yrange.start);
        xAxis.setRangeU(xrange);
        xAxis.setLocationU(origin);
        xAxisTop.setLocationU(new SoTPoint(origin.getX(), yrange.getEnd()));
        yAxis.setRangeU(yrange);
        yAxis.setLocationU(origin);
        yAxisRight.setLocationU(new SoTPoint(xrange.getEnd(), origin.getY()));
        // ranges of the transformers defined by the ranges of the axes.
        xt.setRangeU(xrange);
        yt.setRangeU(yrange);

        // The gauge graph is clipped to the axis box, so gauge samples outside the chosen time or
        // amplitude range are not drawn over the frame.
        getCartesianGraph("tsgauge").setClip(xrange, yrange);
        // zero line
        zeroLine.setXArray(new double[] {xrange.start, xrange.end});
        zeroLine.setYArray(new double[] {0.0, 0.0});

        // graticule
        Collection lc = new Collection();
        // Horizontal lines divide each half of the y axis into numSmallTics + 1 parts, one line
        // per small tic above and below zero. For example, ±50 with 4 small tics gives interval 10
        // and lines at ±10, ±20, ±30 and ±40.
        double interval = yrange.end / (numSmallTics + 1);
        double[] xlocs = new double[2];
        xlocs[0] = xrange.start;
        xlocs[1] = xrange.end;
        for (int i = 0; i < numSmallTics; i++) {
            double[] ylocs = new double[2];
            ylocs[0] = ylocs[1] = interval * (i + 1);
            SimpleLine sl = new SimpleLine(xlocs, ylocs, "y" + i);
            lc.add(sl);

            ylocs = new double[2];
            ylocs[0] = ylocs[1] = -interval * (i + 1);
            sl = new SimpleLine(xlocs, ylocs, "-y" + i);
            lc.add(sl);
        }
        // Vertical lines fall every half delta (every roundTo) strictly inside the x range,
        // because the loop count 2*(end-start)/delta - 1 excludes both ends. For example, -1 to 12
        // with delta 2 gives 12 lines, at 0, 1, …, 11.
        double[] ylocs = new double[2];
        ylocs[0] = yrange.start;
        ylocs[1] = yrange.end;
        for (int i = 0; i < 2.0 * (xrange.end - xrange.start) / xrange.delta - 1; i++) {
            xlocs = new double[2];
            xlocs[0] = xlocs[1] = xrange.start + xrange.delta * (i + 1) / 2.0;
            SimpleLine sl = new SimpleLine(xlocs, ylocs, "x" + i);
            lc.add(sl);
        }
        // The graticule collection is rebuilt from scratch on every call and replaces the previous
        // one.
        getCartesianGraph("grat").setData(lc, gratLA);
    }

    /** Update the marker for the current step. */
    private void setTimeStep(int ti) {
        // The step is stored even when it is out of range, so a later updateData reapplies it once
        // data arrives. An index outside either array puts the marker at NaN.
        currentTimestep = ti;
        tsMarkerPoint.setX((ti >= 0 && ti < tsLine.times.length) ? tsLine.times[ti] : Double.NaN);
        tsMarkerPoint.setY((ti >= 0 && ti < tsLine.heights.length) ? tsLine.heights[ti] : Double.NaN);
    }

    /**
     * Save detided gauge data to site directory using popup file dialog
     * box.
     */
    public void saveDetidedGaugeData() {
        // The default name comes from the file gaLine was read from: everything after its last dot
        // is replaced by "detide.txt", and the result is resolved against the site directory.
        // Without a source file nothing happens.
        File f, dataFile = gaLine.getFile();
        if (dataFile == null) {
            return;
        }
        String fileName = dataFile.getName();
        int dot = fileName.lastIndexOf('.');
        fileName = (dot >= 0 ? fileName.substring(0, dot) : fileName) + "detide.txt";
        f = new File(si.getSiteDirectory(), fileName);

        JFileChooser chooser = new JFileChooser(CMIUtil.currentSiteInfo.getSiteDirectory());
        chooser.setSelectedFile(f);
        int result = chooser.showSaveDialog(this);

        if (result == JFileChooser.APPROVE_OPTION) {
            f = chooser.getSelectedFile();
            // write detided gauge data to the chosen file
            double[] times = gaLine.getXArray();
            double[] heights = gaLine.getYArray();
            try {
                PrintWriter pw = new PrintWriter(f);
                pw.println("# Detided tide gauge data from ComMIT");
                pw.println("# Model: " + si.getName() + " Dir: " + si.getDirName());
                pw.println("# Original data file: " + dataFile.getPath());
                pw.println("# Metadata: " + si.getTideStationMetadata());
                pw.println("# time-since-event(s) gauge-amp(cm)");
                // Samples with NaN heights are skipped, so gaps are left out of the file. Times
                // are kept in hours and written in seconds, for example 1.5 hours becomes 5400.00.
                for (int i = 0; i < heights.length; i++) {
                    if (!Double.isNaN(heights[i])) {
                        pw.println(dfxx.format(times[i] * 3600.0) + " " + dfxx.format(heights[i]));
                    }
                }
                pw.close();
            } catch (FileNotFoundException ex) {
                SiftShare.log.log(Level.WARNING, "error saving detided gauge data", ex);
            }
        }
    }

    /**
     * Save gauge data to site directory using popup file dialog
     * box.
     */
    public void saveGaugeData() {
        // Uses the file of the first GaugeLine in gaugeMap, in insertion order, whatever sensor is
        // selected. The file is copied byte for byte, not reformatted.
        File f, dataFile = gaugeMap.values().iterator().next().getFile();
        if (dataFile == null) {
            return;
        }
        String fileName = dataFile.getName();
        // The default name is the source file's bare name, placed in CMIUtil.baseDirName, while
        // the chooser opens in the current site's directory.
        f = new File(CMIUtil.baseDirName, fileName);

        JFileChooser chooser = new JFileChooser(CMIUtil.currentSiteInfo.getSiteDirectory());
        chooser.setSelectedFile(f);
        int result = chooser.showSaveDialog(this);

        if (result == JFileChooser.APPROVE_OPTION) {
            f = chooser.getSelectedFile();
            try {
                // copy original gauge data to the chosen file
                CMIUtil.copyFile(dataFile, f);
            } catch (IOException ex) {
                SiftShare.log.log(Level.WARNING, "error saving original gauge data", ex);
            }
        }
    }

    /**
     * Save timeseries to site directory using popup file dialog
     * box.
     */
    public void saveTimeseries() {
        File f;
        // Saving is offered only when the model line has samples. The default name is the site
        // name plus "timeseries" and a suffix: A, B or C for grids 1 to 3, or none for any other
        // grid.
        if (tsLine.getYArray().length > 0) {
            String fileName = si.getName() + "timeseries";
            int gridShowing = mostResultsPanel.getGridShowing();
            switch (gridShowing) {
                case 1:
                    fileName = fileName + "A.txt";
                    break;
                case 2:
                    fileName = fileName + "B.txt";
                    break;
                case 3:
                    fileName = fileName + "C.txt";
                    break;
                default:
                    fileName += ".txt";
                    break;
            }

            f = new File(si.getSiteDirectory(), fileName);
            JFileChooser chooser = new JFileChooser(CMIUtil.currentSiteInfo.getSiteDirectory());
            chooser.setSelectedFile(f);
            int result = chooser.showSaveDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                f = chooser.getSelectedFile();
                saveTimeseriesToFile(f);
            }
        } else {
            JOptionPane.showMessageDialog(this, "No timesteps in Model Run\n" +
                    "Launch model to create timeseries", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Save timeseries to file "f".
     * @param f the file for the timeseries
     */
    public void saveTimeseriesToFile(File f) {
        // Public and free of dialogs, so it can be called directly with a target file. It writes a
        // header with the point coordinates and depth from the results panel, then one line per
        // sample with time converted from hours to seconds. Empty data writes nothing, and a file
        // that cannot be opened is only logged.
        double[] times = tsLine.getXArray();
        double[] heights = tsLine.getYArray();
        if (heights.length > 0) {
            try {
                gov.priretec.pmel.util.Point2D.Double pt = mostResultsPanel.getTimeseriesLocation();
                double depth = mostResultsPanel.getTimeseriesDepth();
                PrintWriter pw = new PrintWriter(f);
                pw.println("# MOST timeseries from point");
                pw.println("# x: " + dfxxxxx.format(pt.x) + " y: " + dfxxxxx.format(pt.y) + " depth: " + dfx.format(depth));
                pw.println("# time-since-event(s) wave-amp(cm)");
                for (int i = 0; i < heights.length; i++) {
                    // Indexing times by the heights index requires the times array to be at least
                    // as long as the heights array.
                    pw.println(dfxx.format(times[i] * 3600.0) + " " + dfxx.format(heights[i]));
                }
                pw.close();
            } catch (FileNotFoundException ex) {
                SiftShare.log.log(Level.WARNING, "error saving timeseries", ex);
            }
        }
    }

    /**
     * Save image to site directory using prompt dialog.
     */
    public void saveImageToFile() {
        // Same naming scheme as saveTimeseries but with a .png extension, and the chooser starts
        // in the working directory rather than the site directory.
        String fileName = (si != null ? si.getName() : "") + "timeseries";
        int gridShowing = mostResultsPanel.getGridShowing();
        switch (gridShowing) {
            case 1:
                fileName = fileName + "A.png";
                break;
            case 2:
                fileName = fileName + "B.png";
                break;
            case 3:
                fileName = fileName + "C.png";
                break;
            default:
                fileName = fileName + ".png";
                break;
        }

        JFileChooser chooser = new JFileChooser(CMIUtil.workingDirName);
        chooser.setDialogTitle("Save image as (.png)");
        // Shows directories and names whose text after the last dot is exactly lowercase "png". A
        // name that starts with its only dot, or that ends in "PNG", is hidden.
        FileFilter fileFilter = new FileFilter() {

            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                String name = f.getName();
                int idx = name.lastIndexOf('.');
                // Accept all files that terminate in png.
                if (idx > 0 && (name.substring(idx + 1, name.length()).equals("png"))) {
                    return true;
                }

                return false;
            }

            @Override
            public String getDescription() {
                return ("PNG Files");
            }
        };
        chooser.setFileFilter(fileFilter);
        File f = new File(CMIUtil.workingDirName, fileName);
        chooser.setSelectedFile(f);
        int result = chooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // An existing file is overwritten only on an explicit Yes; No, Cancel or closing the
            // dialog abandons the save. The chosen name is used as typed, without adding ".png".
            if (chooser.getSelectedFile().exists()) {
                int overwrite = JOptionPane.showConfirmDialog(chooser, "File exists, overwrite?", "File exists", JOptionPane.YES_NO_CANCEL_OPTION);
                if (overwrite == JOptionPane.YES_OPTION) {
                    savePanelImage(chooser.getSelectedFile());
                }
            } else {
                savePanelImage(chooser.getSelectedFile());
            }
        }
    }

    /**
     * Save the panel as an image.
     * @param f the file for the image
     */
    public void savePanelImage(File f) {
        // Renders the pane off-screen at the panel's current pixel size onto a white background,
        // so the image matches the on-screen layout. Write errors are logged, not shown to the
        // user.
        int width = getWidth();
        int height = getHeight();
        BufferedImage image = new BufferedImage(width,
                height,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, width, height);
        jPane.draw(g2);
        g2.dispose();
        try {
            ImageIO.write(image, "png", f);
        } catch (IOException ioe) {
            SiftShare.log.log(Level.WARNING, "error", ioe);
        }
    }

    /* Set the min time range in hrs for the x axis. */
    private void setMinTimeRange(double t) {
        // Read by updateAxes as the lower bound on the x span. It takes effect only at the next
        // updateAxes call.
        minTimeRange = t;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Dispatches on the property name. timeStep only moves the marker. currentSite reloads
        // everything for the new site, or clears when it is null. timeseriesLocation redraws at
        // once, and the two source events reload like currentSite.
        if ("timeStep".equals(evt.getPropertyName())) {
            // evt.getNewValue() returns an Integer
            setTimeStep((Integer) evt.getNewValue());
        } else if ("currentSite".equals(evt.getPropertyName())) {
            si = (SiteInfo) evt.getNewValue();
            if (si == null) {
                setMinTimeRange(0.0);
                clearDisplay();
            } else {
                // The grid comes from selectedGrid as last set through setSelectedGrid, since the
                // "selectedGrid" event itself is ignored below. There is no explicit updateData
                // here because loadGaugeData ends with one.
                tsLine.setDataFilename(si.getOutputFile(selectedGrid));
                tsLine.setTimeseriesLocation(si.getTimeseriesLocation(selectedGrid));
                setMinTimeRange(si.getModelTimeExtent());
                loadGaugeData(si);
            }
        } else if ("selectedGrid".equals(evt.getPropertyName())) {
            // nothing
        } else if ("timeseriesLocation".equals(evt.getPropertyName())) {
            tsLine.setTimeseriesLocation((gov.priretec.pmel.util.Point2D.Double) evt.getNewValue());
            // Draw the timeseries immediately
            updateData();
        } else if ("sourceSwitched".equals(evt.getPropertyName()) || "sourceScenario".equals(evt.getPropertyName())) {
            // Source changes before any site is known are ignored.
            if (si == null) {
                return;
            }
            tsLine.setDataFilename(si.getOutputFile(selectedGrid));
            tsLine.setTimeseriesLocation(si.getTimeseriesLocation(selectedGrid));
            setMinTimeRange(si.getModelTimeExtent());
            loadGaugeData(si);
            updateData();
        }
    }

    /**
     * Returns the model value at the specified timestep.
     * @param i the time step
     * @return the model value
     */
    public Double getModelAtStep(int i) {
        // Indices outside the model array give NaN, boxed as a Double.
        if (tsLine == null) {
            return Double.NaN;
        }
        return (i >= 0 && i < tsLine.getYArray().length) ? tsLine.getYArray()[i] : Double.NaN;
    }

    /**
     * Loads tide gauge data for the event of the site's source scenario.
     * @param si the SiteInfo containing the scenario
     */
    public void loadGaugeData(SiteInfo si) {
        // gaugeMap is cleared before the null check, so a null site leaves no sensors while gaLine
        // keeps its old data.
        gaugeMap.clear();
        if (si == null) {
            return;
        }
        if (gaLine == null) {
            gaLine = new GaugeLine();
        }
        gaLine.setEmptyData();

        SourceScenario ss = si.getSourceScenario();
        // "none" stays the sensor when there is no scenario or no gauge data. It is a key that
        // matches no entry read here, and it is passed on to detideGaugeData.
        sensor = "none";
        if (ss != null) {
            SeismicEvent se = ss.getSeismicEvent();
            // update stations from site metadata
            tsm = si.getTideStationMetadata();
            if (se != null) {
                SiftShare.log.info("Found SeismicEvent: " + se);
                for (TideStationMetadata t : tsm) {
                    // read gaugeData
                    gaugeMap.putAll(TideGaugeClient.readGaugeData(this, t, se.getDate()));
                }
            }
            if (gaugeMap.size() > 0) {
                SiftShare.log.info("Num sensors: " + gaugeMap.size());
                sensor = gaugeMap.keySet().iterator().next();
            } else {
                SiftShare.log.info("No tide gauge data for this event");
            }
        }
        // Detiding runs even without data, so gaLine always reflects the current sensor before the
        // redraw.
        detideGaugeData();
        // now force update of the UI
        updateData();
    }

    /** detide the data for the currently selected sensor */
    public void detideGaugeData() {
        // detide
        TideGaugeClient.detideType = detideType;
        // The detide mode is written to TideGaugeClient's static field just before the call, so
        // this call uses it. gaLine is replaced by the returned line rather than altered, and
        // callers follow with updateData to redraw.
        gaLine = TideGaugeClient.detideGaugeData(gaugeMap.get(sensor), despike);
    }

    /** add gauge data and select the first sensor */
    public void setGaugeData(HashMap<String, GaugeLine> map) {
        // Merges into the existing map rather than replacing it. The sensor becomes the first key
        // in insertion order, which is the existing first entry when the map was not empty. No
        // detiding happens here, so gaLine stays unchanged until detideGaugeData runs.
        gaugeMap.putAll(map);
        if (gaugeMap.size() > 0) {
            sensor = gaugeMap.keySet().iterator().next();
        }
        updateData();
    }

    @Override
    public void modelStarted(final ModelEvent me) {
        // Work is wrapped in a Runnable for CMIUtil.runOnDispatchThread. A run start takes the
        // event's model as the current site and points the model line at its output. It reloads
        // gauges, which redraws, and then clearDisplay empties the model curve until updates
        // arrive.
        CMIUtil.runOnDispatchThread(new Runnable() {

            @Override
            public void run() {
                si = (SiteInfo) me.getSourceModel();
                tsLine.setDataFilename(si.getOutputFile(selectedGrid));
                tsLine.setTimeseriesLocation(si.getTimeseriesLocation(selectedGrid));
                setMinTimeRange(si.getModelTimeExtent());
                loadGaugeData(si);
                clearDisplay();
            }
        });
    }

    @Override
    public void modelStopped(final ModelEvent me) {
        CMIUtil.runOnDispatchThread(new Runnable() {

            @Override
            public void run() {
                // A run that ended with no time steps is cleared. Otherwise the last drawn curve
                // stays.
                if (me.getTimesteps() == 0) {
                    clearDisplay();
                }
            }
        });
    }

    @Override
    public void modelUpdate(final ModelEvent me) {
        CMIUtil.runOnDispatchThread(new Runnable() {

            @Override
            public void run() {
                // Each model update rereads the output and rescales through updateData.
                updateData();
            }
        });
    }

    /** Set the grid. */
    public void setSelectedGrid(int selectedGrid) {
        // Only the output file follows the new grid here. The timeseries location and minimum time
        // range keep their old values until the next site or source event.
        this.selectedGrid = selectedGrid;
        if (si != null) {
            tsLine.setDataFilename(si.getOutputFile(selectedGrid));
        }
    }

    /**
     * Custom MouseListener class.
     */
    private final class TSPanelMouseListener extends MouseInputAdapter {

        /** coordinate ToolTip. */
        final JToolTip coordTip = new JToolTip();
        final Layer layer;
        FontMetrics metrics;

        // constructor for listener
        public TSPanelMouseListener(Layer lyr) {
            // The tooltip is added to the pane hidden.
            layer = lyr;
            coordTip.setVisible(false);
            jPane.add(coordTip);
        }

        /**
         * Display popup menu with options for saving different types of model output: timeseries, gauge,
         * etc.
         */
        private void handlePopupMenu(MouseEvent e) {
            // A new menu is built on every trigger, so enablement and radio selections reflect the
            // current state. The model save item needs model data, and both gauge save items
            // depend on gaLine having data. The image item is always enabled.
            JMenuItem savets = new JMenuItem("Save model time series output");
            savets.setEnabled(tsLine.hasData());
            savets.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    saveTimeseries();
                }
            });
            JMenuItem savedtgauge = new JMenuItem("Save detided tide gauge output");
            savedtgauge.setEnabled(gaLine.hasData());
            savedtgauge.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    saveDetidedGaugeData();
                }
            });
            JMenuItem savegauge = new JMenuItem("Save original tide gauge output");
            savegauge.setEnabled(gaLine.hasData());
            savegauge.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    saveGaugeData();
                }
            });
            JMenuItem saveImage = new JMenuItem("Save time series panel as PNG image");
            saveImage.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    saveImageToFile();
                }
            });

            JPopupMenu menu = new JPopupMenu();
            menu.add(savets);
            menu.add(savedtgauge);
            menu.add(savegauge);
            menu.add(saveImage);

            // Sensor, despike and detide controls appear only when gauge data is loaded. Each
            // action changes one setting, detides again and redraws.
            if (!gaugeMap.isEmpty()) {
                menu.addSeparator();
                ButtonGroup sensorGroup = new ButtonGroup();
                for (String s : gaugeMap.keySet()) {
                    JMenuItem mi = new JRadioButtonMenuItem(new AbstractAction(s) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Each item is built from an AbstractAction named with the sensor key
                            // and no explicit command, so the event's action command is that key.
                            sensor = e.getActionCommand();
                            detideGaugeData();
                            updateData();
                        }
                    });
                    mi.setSelected(s.equals(sensor));
                    sensorGroup.add(mi);
                    menu.add(mi);
                }
                menu.addSeparator();
                // Despike belongs to no button group, so each click flips both the item's
                // selection and the flag, keeping them in step.
                JMenuItem miSpike = new JRadioButtonMenuItem(new AbstractAction("Despike data") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        despike = !despike;
                        detideGaugeData();
                        updateData();
                    }
                });
                miSpike.setSelected(despike);
                menu.add(miSpike);
                menu.addSeparator();
                ButtonGroup detideGroup = new ButtonGroup();
                // The three detide choices share one group, so exactly one shows as selected,
                // matching detideType.
                JMenuItem miHarm = new JRadioButtonMenuItem(new AbstractAction("Detide Harmonic") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        detideType = 1;
                        detideGaugeData();
                        updateData();
                    }
                });
                miHarm.setSelected(detideType == 1);
                detideGroup.add(miHarm);
                menu.add(miHarm);
                JMenuItem miLP = new JRadioButtonMenuItem(new AbstractAction("Detide Low Pass Filter") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        detideType = 2;
                        detideGaugeData();
                        updateData();
                    }
                });
                miLP.setSelected(detideType == 2);
                detideGroup.add(miLP);

                menu.add(miLP);
                JMenuItem miNONE = new JRadioButtonMenuItem(new AbstractAction("Detide None") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        detideType = 0;
                        detideGaugeData();
                        updateData();
                    }
                });
                miNONE.setSelected(detideType == 0);
                detideGroup.add(miNONE);

                menu.add(miNONE);
            }

            // The menu opens at the click position within the component that received the event.
            menu.show(e.getComponent(), e.getX(), e.getY());
        }

        /**
         * invoked when a mouse button has been pressed on a component.
         *
         * @param    e               a  MouseEvent
         */
        @Override
        public void mousePressed(MouseEvent e) {
            // Platforms raise the popup trigger on either press or release, so both handlers check
            // for it.
            if (e.isPopupTrigger()) {
                // windows style...
                handlePopupMenu(e);
            }
        }

        /**
         * Display popup menu with options for saving output.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                handlePopupMenu(e);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Converts the click's device x into physical units in the "ts" layer, then into hours
            // through the graph's x transform. The model line then picks the nearest sample index.
            // Index 0 and negative results are ignored, and stickToLastFrame(false) is called
            // before the new step is set.
            double x = graph.getXPtoU(layer.getXDtoP(e.getX()));
            int xi = tsLine.getIndexClosestInTime(x);
            if (xi > 0 && mostResultsPanel != null) {
                // Make sure stickToLastFrame becomes false
                mostResultsPanel.stickToLastFrame(false);
                mostResultsPanel.setTimeStep(xi);
            }
        }
    }
}
