/*
 * Shows a Swing window that plots a modelled wave-amplitude time series and a detided tide-gauge
 * series on shared axes, with a zero line, a marker point and dashed graticules. The constructor
 * builds the form, then setUpPane creates the transforms, the stacked layers, the axes and the
 * line styles, and ends with updateAxes. loadGaugeData resets the gauge map and selected sensor
 * and then calls updateData, which plots the detided gauge series and refits the axes. Every
 * layer's graph shares the xt and yt transforms, so rescaling them in updateAxes moves all layers
 * together.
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
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public class TideGaugeTester extends javax.swing.JFrame {

    /**
     * Series in hours that always sets the x range and, with the gauge series, the y range; drawn
     * in red on the "ts" layer.
     */
    private final MOSTLine tsLine = new MOSTLine();
    /**
     * Gauge series keyed by sensor name; loadGaugeData clears it and updateData looks up the
     * selected sensor in it.
     */
    private HashMap<String,GaugeLine> gaugeMap = new HashMap<String,GaugeLine>();
    private GaugeLine gaLine = new GaugeLine();
    /**
     * Key of the selected gauge in gaugeMap; "none" when no scenario is loaded.
     */
    private String sensor = "";
    private boolean despike = false;
    /**
     * Layers by name; insertion order matches the order they were added to the pane.
     */
    private Map<String, Layer> layers = new LinkedHashMap<String, Layer>();
    private JPane jPane;
    private CartesianGraph graph;
    private LinearTransform xt;
    private LinearTransform yt;
    private PlainAxis xAxis;
    private PlainAxis xAxisTop;
    private PlainAxis yAxis;
    private PlainAxis yAxisRight;
    private SimpleLine zeroLine;
    private LineAttribute gratLA;
    private LineAttribute gaugeLA;
    private SimplePoint tsMarkerPoint;
    /**
     * Physical size given to every layer, so all layers line up on top of each other.
     */
    private final double xSize = 9.0;
    private final double ySize = 2.1;
    private final DecimalFormat dfxxxxx = new DecimalFormat("0.00000");
    private final DecimalFormat dfxx = new DecimalFormat("0.00");
    private final DecimalFormat dfx = new DecimalFormat("0.0");
    /**
     * Copied into the static TideGaugeClient.detideType on each updateData.
     */
    private int detideType = 1;
    /**
     * Lower bound on the x-axis span in hours; zero means the data alone sets the span.
     */
    private double minTimeRange = 0.;
    private SiteInfo si;
    private ArrayList<TideStationMetadata> tsm = new ArrayList<TideStationMetadata>();

    /**
     * Creates new form TideGaugeTester
     */
    public TideGaugeTester() {
        // Must run first: it creates jPanel1, which the pane is added to below.
        initComponents();
        /*
         * JPane
         */
        jPane = new JPane("bathy graph", new Dimension(600, 50));
        // Builds xt and yt before any layer exists, because getLayer hands the current transforms
        // to each new graph.
        setUpPane();
        jPanel1.add(jPane, BorderLayout.CENTER);
        // Returns the layer setUpPane already made; it is not created again.
        getLayer("tsgauge");
        // Replaces the size chosen by pack in initComponents.
        this.setSize(1500,600);
        
        // Loads the station lists as the main window does, so the site finds its stations.
        CMIUtil.etcDirName = Preferences.userNodeForPackage(SiftShare.class)
                .get("ETCDIR", CMIUtil.baseDirName + File.separator + "etc");
        TideGaugeClient.loadGaugeLocations();
        addGaugeData();
        
        
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jPanel1.setLayout(new java.awt.BorderLayout());

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }
    
    public void addGaugeData(){
        
        try {
            // Any IOException from these constructors is logged at SEVERE and the frame still
            // opens.
            si = new SiteInfo("crescent", new File("/Volumes/big/Users/jdoe/ComMIT/scratch/crescent"));
            SeismicEvent se = new SeismicEvent(9.0, 142.373, 38.297);
            se.setTime(2011, 3, 11, 5, 46, 24);
            si.setSourceScenario(new SourceScenario(
                    "t649", 
                    se, 
                    "6.310*ki25a+1.910*ki25b+27.390*ki26a+0.480*ki26b+17.500*ki26y"
                    + "+20.990*ki26z+17.010*ki27a+12.430*ki27z+4.140*ki28z+9.540*ki29a",
                    SourceScenario.Type.DART));
            loadGaugeData(si);
        } catch (IOException ex) {
            Logger.getLogger(TideGaugeTester.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void loadGaugeData(SiteInfo si){

        gaugeMap.clear();
        // With no site, the map stays empty and updateData is not called, so the last plot stays
        // on screen.
        if(si == null) return;

        if(gaLine == null) gaLine = new GaugeLine();
        // Clears the old gauge series before a new scenario is read.
        gaLine.setEmptyData();

        SourceScenario ss = si.getSourceScenario();
        sensor = "none";
        if(ss != null){

            SeismicEvent se = ss.getSeismicEvent();
            tsm = si.getTideStationMetadata();

            if(se != null){
                for (TideStationMetadata c : tsm) {
                    gaugeMap.putAll(TideGaugeClient.readGaugeData(this, c, se.getDate()));
                }
            }
            // Chose the first gauge
            if(gaugeMap.size() > 0) sensor = (String) gaugeMap.keySet().iterator().next();
        }

        updateData();
    }
    
    /**
     * Detides the selected sensor's series and plots it on the "tsgauge" layer; when the lookup or
     * the detide yields null, an empty GaugeLine is plotted so old data does not stay shown.
     */
    public void updateData(){
        // Set the type of detide to use for the selected gauge...
        TideGaugeClient.detideType = detideType;

        gaLine = TideGaugeClient.detideGaugeData(gaugeMap.get(sensor), despike);
        
        if (gaLine != null) {
            getCartesianGraph("tsgauge").setData(gaLine, gaugeLA);
        } else {
            getCartesianGraph("tsgauge").setData(new GaugeLine(), gaugeLA);
        }
        updateAxes();  // fit the axes to whichever line has the larger range
    }
    
    public void setUpPane(){

        double xstart = 0.6;
        double xend = 8.9;
        double ystart = 0.5;
        double yend = 1.8;
        int pWidth = 600;
        int pHeight = 50;

        jPane.setOpaque(true);
        jPane.setLayout(new StackedLayout());
        jPane.setOpaque(true);
        jPane.setLayout(new StackedLayout());

        // Initial transform ranges come from tsLine; updateAxes replaces them at the end of this
        // method.
        SoTRange.Double xrange = (SoTRange.Double) tsLine.getXRange();
        SoTRange.Double yrange = (SoTRange.Double) tsLine.getYRange();

        xt = new LinearTransform(xstart, xend, xrange.start, xrange.end);
        yt = new LinearTransform(ystart, yend, yrange.start, yrange.end);

        // Initialize the layers on this JPane
        getLayer("grat");
        getLayer("zero");
        getLayer("tspt");
        getLayer("ts");
        getLayer("tsgauge");

        // Setup the axis and ranges for each
        xAxis = new PlainAxis();
        xAxis.setLabelHeightP(0.16);
        xAxis.setLabelFont(ResultGraphicsPanel.AXIS_FONT);
        xAxis.setLabelInterval(1);
        String xLabel = "Time since event [hr]";
        SGLabel xtitle =
                new SGLabel("xlbl", xLabel, new Point2D.Double(0., 0.));
        xtitle.setFont(ResultGraphicsPanel.AXIS_FONT);
        xtitle.setHeightP(0.16);
        xAxis.setTitle(xtitle);

        xAxisTop = new PlainAxis();
        xAxisTop.setNumberSmallTics(0);
        xAxisTop.setTicPosition(1);
        xAxisTop.setLabelPosition(2);
        // Registered so the top axis follows the bottom axis; the same is done for the right axis
        // below.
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

        SGLabel ytitle = new SGLabel("ylbl", "amplitude [cm]",
                new Point2D.Double(0., 0.));

        ytitle.setFont(ResultGraphicsPanel.AXIS_FONT);
        ytitle.setHeightP(0.16);
        yAxis.setTitle(ytitle);
        yAxis.setSignificantDigits(1);

        CartesianGraph gaugegraph = getCartesianGraph("tsgauge");
        gaugeLA = new LineAttribute(2, Color.black);
        gaugeLA.setWidth(2.5f);
        gaugegraph.setData(gaLine, gaugeLA);
        
        graph = getCartesianGraph("ts");
        graph.addXAxis(xAxis);
        graph.addXAxis(xAxisTop);
        graph.addYAxis(yAxis);
        graph.addYAxis(yAxisRight);

        LineAttribute la = new LineAttribute(2, Color.red);
        la.setWidth(2.5f);
        graph.setData(tsLine, la);

        double[] empty = new double[0];
        zeroLine = new SimpleLine(empty, empty, "CWMzero");
        // Starts with no points; updateAxes fills it so it spans the current x range at y = 0.
        zeroLine.setDynamic(false);
        Collection lc = new Collection();
        lc.add(zeroLine);
        la = new LineAttribute(0, Color.black);
        getCartesianGraph("zero").setData(lc, la);

        // Make the marker point
        tsMarkerPoint = new SimplePoint();
        CartesianGraph gr = getCartesianGraph("tspt");
        PointAttribute pta = new PointAttribute(50,
                Color.RED);
        pta.setMarkHeightP(0.25);
        gr.setData(tsMarkerPoint,pta);

        gratLA = new LineAttribute(1, Color.GRAY);
        gratLA.setWidth(0.1f);
        gratLA.setDashArray(new float[]{0.1f, 0.1f});

        // Needs the axes, zeroLine and gratLA set above, since updateAxes uses all of them.
        updateAxes();
    }
    
    /**
     * Picks rounded x and y ranges from the two series, moves all four axes and both transforms to
     * them, clips the gauge layer, and rebuilds the zero line and graticules.
     */
    private void updateAxes() {

        // --Figure out the X range, always use data line (xrange is hrs)
        SoTRange.Double xr = (SoTRange.Double) tsLine.getXRange();
        // min/max keeps st below end even when the range is stored reversed.
        double st = Math.min(xr.start, xr.end);
        double end = Math.max(xr.start, xr.end);
        if (gaLine == null) {
            gaLine = new GaugeLine();
            gaLine.setEmptyData();
        }
        // Gauge data adds one hour before the series start and extends the end to at least 12 h.
        if (gaLine.hasData()) {
            st -= 1;
            end = Math.max(end, 12.);
        }
        double span = Math.max(end - st, minTimeRange);
        // set roundto to 5 minutes expressed in hrs
        double roundTo;
        // Tick step: 5 minutes under 3 h, half an hour from 3 to 5 h, else 1 h. Example: st = -1,
        // end = 12 gives span 13, step 1, range -1..12 with delta 2.
        if (span < 3.) {
            roundTo = 0.083333333;
        } else if (span >= 3. && span < 5.) {
            roundTo = 0.5;
        } else {
            roundTo = 1.;
        }
        // The 2* in 1 tic per hr equation is to show all the gauge data since it
        // covers a longer time interval than the source.
        SoTRange.Double xrange = new SoTRange.Double(Math.floor(st / roundTo) * roundTo,
                Math.ceil((st + span) / roundTo) * roundTo, 2 * roundTo);

        // ---Now the Y (wave amplitude axis)
        SoTRange.Double yr = (SoTRange.Double) tsLine.getYRange();
        SoTRange.Double yrg = (SoTRange.Double) gaLine.getYRange();
        // Twice the largest absolute amplitude of either series; e.g. a 8 cm peak gives span 16.
        span = 2 * Math.max(
                Math.max(Math.abs(yr.end), Math.abs(yr.start)),
                Math.max(Math.abs(yrg.end), Math.abs(yrg.start)));
        
        SoTRange.Double yrange = new SoTRange.Double(-1., 1., 1.);

        // Thresholds rise, so the last test that passes wins. Span 16 passes only "> 2" and ">
        // 10", giving ±10 with 4 small tics.
        int numSmallTics = 3;
        if (span > 2.0) {
            yrange = new SoTRange.Double(-5., 5., 5.);
            numSmallTics = 4;
        }
        if (span > 10.) {
            yrange = new SoTRange.Double(-10., 10., 10.);
            numSmallTics = 4;
        }
        if (span > 25.0) {
            yrange = new SoTRange.Double(-20., 20., 20.);
            numSmallTics = 3;
        }
        if (span > 35.0) {
            yrange = new SoTRange.Double(-25., 25., 25.);
            numSmallTics = 4;
        }
        if (span > 60.0) {
            yrange = new SoTRange.Double(-50., 50., 50.);
            numSmallTics = 4;
        }
        if (span > 90.0) {
            yrange = new SoTRange.Double(-75., 75., 75.);
            numSmallTics = 2;
        }
        if (span > 130.0) {
            yrange = new SoTRange.Double(-100., 100., 100.);
            numSmallTics = 4;
        }
        if (span > 170.) {
            yrange = new SoTRange.Double(-150., 150., 150.);
            numSmallTics = 2;
        }
        if (span > 225.) {
            yrange = new SoTRange.Double(-200., 200., 200.);
            numSmallTics = 3;
        }
        if (span > 425.) {
            yrange = new SoTRange.Double(-400., 400., 400.);
            numSmallTics = 3;
        }
        if (span > 550.) {
            yrange = new SoTRange.Double(-500., 500., 500.);
            numSmallTics = 4;
        }
        if (span > 1100.) {
            yrange = new SoTRange.Double(-1000., 1000., 1000.);
            numSmallTics = 3;
        }
        if (span > 2100.) {
            yrange = new SoTRange.Double(-2000., 2000., 2000.);
            numSmallTics = 3;
        }
        yAxis.setNumberSmallTics(numSmallTics);

        // update the axes and transforms
        SoTPoint origin = new SoTPoint(xrange.start, yrange.start);
        xAxis.setRangeU(xrange);
        xAxis.setLocationU(origin);
        xAxisTop.setLocationU(new SoTPoint(origin.getX(), yrange.getEnd()));
        yAxis.setRangeU(yrange);
        yAxis.setLocationU(origin);
        yAxisRight.setLocationU(new SoTPoint(xrange.getEnd(), origin.getY()));
        xt.setRangeU(xrange);
        yt.setRangeU(yrange);
        // Only the gauge layer is clipped to the plot box.
        getCartesianGraph("tsgauge").setClip(xrange, yrange);

        // Update the zero line
        zeroLine.setXArray(new double[]{xrange.start, xrange.end});
        zeroLine.setYArray(new double[]{0., 0.});

        // Update the graticules
        Collection lc = new Collection();


        // --- Y graticules:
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

        // -- Now the X graticules
        double[] ylocs = new double[2];
        ylocs[0] = yrange.start;
        ylocs[1] = yrange.end;
        // One vertical line every half delta, ends excluded. For -1..12 with delta 2 this gives 12
        // lines at 0, 1, … 11.
        double numYLines = 2 * (xrange.end - xrange.start) / xrange.delta - 1;
        for (int i = 0; i < numYLines; i++) {
            xlocs = new double[2];
            xlocs[0] = xlocs[1] = xrange.start + (xrange.delta * (i + 1)) / 2.;
            SimpleLine sl = new SimpleLine(xlocs, ylocs, "x" + i);
            lc.add(sl);
        }

        getCartesianGraph("grat").setData(lc, gratLA);
    }
    
    /**
     * Retrieves and optionally creates the named layer.
     */
    protected final Layer getLayer(final String layerName) {
        // Creates the layer on first request; later calls return the same one.
        Layer lyr = (Layer) layers.get(layerName);
        if (lyr != null) {
            return lyr;
        } else {
            lyr = new Layer(layerName, new Dimension2D(xSize, ySize));
            layers.put(layerName, lyr);
            // Requires jPane and, for usable graphs, xt and yt to be set already, since the new
            // graph takes the transforms current at this moment.
            jPane.add(lyr);

            CartesianGraph gr = new CartesianGraph(layerName + " graph");
            gr.setXTransform(xt);
            gr.setYTransform(yt);
            lyr.setGraph(gr);

            return lyr;
        }
    }
    
    /**
     * Convenience method to retrieve the CartesianGraph associated with a
     * Layer.
     */
    protected final CartesianGraph getCartesianGraph(final String layerName) {
        // Creates the layer if it does not exist yet, so a wrong name silently makes a new, empty
        // layer.
        Layer lyr = getLayer(layerName);
        return (CartesianGraph) lyr.getGraph();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel; if it is not available, stay with the default look and feel. */
        try {
            // Any failure to set Nimbus is logged and the default look and feel stays in place.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(TideGaugeTester.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(TideGaugeTester.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(TideGaugeTester.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(TideGaugeTester.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new TideGaugeTester().setVisible(true);
            }
        });
    }

    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
}
