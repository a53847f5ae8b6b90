/*
 * Animation panel of PropRunPanel for custom propagation runs: a map of the wave amplitude in the
 * run's ha output file (PropInfo.getHaFileName) at the time step that PropRunPanel sets through
 * "timeStep" property changes, or, with setMaxAmp(true), of the largest amplitude over all time
 * steps. It marks the run's epicenter; a double click on the map moves the mark there and fires
 * an ActionEvent "epicenter", after which the listener reads getEpicenter. Before the run has
 * output, the map is centred on the epicenter.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.CartesianGraph;
import gov.priretec.pmel.sgt.Layer;
import gov.priretec.pmel.sgt.PointAttribute;
import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.sgt.dm.SimplePoint;
import gov.priretec.pmel.util.Point2D;
import gov.priretec.pmel.util.Range2D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.logging.Level;

/**
 * The panel's state is shared by its callers: setPropInfo and the model events rebuild the map
 * through readGrid, "timeStep" property changes swap the shown step in place, and a double click
 * moves the epicenter without rereading any output.
 */
@SuppressWarnings("serial")
public class SPropAnimPanel extends ResultGraphicsPanel {

    /**
     * Holds the step number and the hours after the event; updateTimeLabel empties it in maximum
     * mode or when no steps are loaded.
     */
    private final SGLabel timeLabel;
    /**
     * A single point object whose coordinates setEpicenter changes in place and hands to the
     * epicenter graph again.
     */
    private final SimplePoint epicenter = new SimplePoint(0.0, 0.0, "epicenter");
    private final PointAttribute epicenterAttribute = new PointAttribute(51, Color.RED);
    private PropInfo propInfo = null;
    private MOSTGrid mostGrid = null;
    private boolean maxAmp = false;
    /**
     * Kept even when no grid is loaded or the grid is shorter, and clamped to the last step when
     * used; for example, step 50 of a 30-step run loads step 29.
     */
    private int timeStep = 0;
    /**
     * Copies of the point's coordinates, read by getEpicenter and by readGrid to centre the map
     * when there is no output.
     */
    private double epLon = 0.0, epLat = 0.0;

    public SPropAnimPanel() {
        getLayer("amp");
        getLayer("epicenter");
        // readGrid sets this same position again on every read.
        timeLabel = new SGLabel("time label", "", 0.15, new Point2D.Double(xSize / 2, ySize - 0.54), 1, 1);
        timeLabel.setFont(AXIS_FONT);
        addLabel(timeLabel);
        epicenterAttribute.setMarkHeightP(0.3);
        colorBar = new ColorBar(0);
        colorBar.setBackground(Color.WHITE);
        colorBar.setColorMap(cmap);
        add(colorBar, BorderLayout.EAST);
        getPane().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Only a left-button double click counts; the click is converted from pixels to
                // the layer's physical units, then to the epicenter graph's longitude and
                // latitude.
                if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2) {
                    Layer layer = getLayer("epicenter");
                    CartesianGraph graph = getCartesianGraph("epicenter");
                    setEpicenter(graph.getXPtoU(layer.getXDtoP(event.getX())),
                            graph.getYPtoU(layer.getYDtoP(event.getY())));
                    // Fired only after setEpicenter, so a listener calling getEpicenter gets the
                    // new position.
                    fireActionPerformed("epicenter");
                }
            }
        });
    }

    /**
     * A null value keeps the previous epicenter, but readGrid then clears the map.
     */
    public void setPropInfo(PropInfo pi) {
        propInfo = pi;
        if (pi != null) {
            setEpicenter(pi.getEpLon(), pi.getEpLat());
        }
        readGrid();
    }

    public void setEpicenter(double lon, double lat) {
        epLon = lon;
        epLat = lat;
        epicenter.setX(lon);
        epicenter.setY(lat);
        // The point was changed in place, so it is handed to the graph again.
        getCartesianGraph("epicenter").setData(epicenter, epicenterAttribute);
    }

    public Point2D.Double getEpicenter() {
        // A new object on each call, so changing it does not move the mark.
        return new Point2D.Double(epLon, epLat);
    }

    public void setMaxAmp(boolean b) {
        maxAmp = b;
    }

    public MOSTGrid getMostGrid() {
        return mostGrid;
    }

    /**
     * mostGrid stays set; readGrid clears it right after calling this.
     */
    public void closeFile() {
        if (mostGrid != null) {
            mostGrid.close();
        }
    }

    /** Reads the run's output, or centres the map on the epicenter when there is none yet. */
    @Override
    public void readGrid() {
        closeFile();
        // mostGrid stays null until a read succeeds, which makes modelUpdate keep retrying
        // readGrid.
        mostGrid = null;
        if (propInfo == null) {
            clearData();
            return;
        }
        MOSTGrid g = new MOSTGrid(propInfo.getHaFileName());
        if (g.readData(0)) {
            mostGrid = g;
            // Subsampled before any steps are loaded, so the maximum array below has the displayed
            // size.
            mostGrid.subsampleToMaxSize(MAX_GRID_DISPLAY_SIZE);
            try {
                if (maxAmp) {
                    // Signed maximum per cell, seeded with step 0: values 3, 7, 5 give 7, and -9,
                    // 2 give 2.
                    double[] max = new double[mostGrid.grid.length];
                    for (int t = 0; t < mostGrid.getNumberOfTimeSteps(); t++) {
                        mostGrid.loadTimeStep(t);
                        for (int i = 0; i < max.length; i++) {
                            max[i] = (t == 0) ? mostGrid.grid[i] : Math.max(max[i], mostGrid.grid[i]);
                        }
                    }
                    mostGrid.grid = max;
                } else {
                    mostGrid.loadTimeStep(Math.min(timeStep, mostGrid.getNumberOfTimeSteps() - 1));
                }
            } catch (IOException ex) {
                SiftShare.log.log(Level.WARNING, "Can't read propagation output", ex);
            }
            getCartesianGraph("amp").setData(mostGrid, ga);
            setAxes(mostGrid);
        } else {
            // With no output, the amplitude layer loses its renderer and the view spans 40 by 30
            // degrees; an epicenter at 140, 38 gives longitudes 120 to 160 and latitudes 23 to 53.
            getCartesianGraph("amp").setRenderer(null);
            setZoom(new Range2D(epLon - 20, epLon + 20, 5), new Range2D(epLat - 15, epLat + 15, 5));
        }
        getCartesianGraph("epicenter").setData(epicenter, epicenterAttribute);
        titleLabel.setText(propInfo.getName() + (maxAmp ? ": Maximum Wave Amplitude [cm]" : ": Wave Amplitude [cm]"));
        timeLabel.setLocationP(new Point2D.Double(xSize / 2, ySize - 0.54));
        updateTimeLabel();
        colorBar.repaint();
    }

    private void updateTimeLabel() {
        // Example: timeStep 4 with 10 steps and a time of 7200 s gives "Time step: 5 of 10" and
        // "2.00" hours.
        int n = (mostGrid == null) ? 0 : mostGrid.getNumberOfTimeSteps();
        if (n == 0 || maxAmp) {
            timeLabel.setText("");
        } else {
            int t = Math.min(timeStep, n - 1);
            timeLabel.setText(String.format("Time step: %d of %d   ---   hours after event: %.2f", t + 1, n,
                    mostGrid.getTime(t) / 3600.0));
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("timeStep".equals(event.getPropertyName())) {
            // Stored even without a grid, so the next readGrid starts on this step.
            timeStep = ((Number) event.getNewValue()).intValue();
            // In maximum mode the grid holds the maxima and must not be replaced by a single step.
            if (mostGrid != null && !maxAmp) {
                try {
                    mostGrid.loadTimeStep(Math.min(timeStep, mostGrid.getNumberOfTimeSteps() - 1));
                } catch (IOException ex) {
                    SiftShare.log.log(Level.WARNING, null, ex);
                }
                updateTimeLabel();
            }
        }
        // Every event, including "timeStep", also reaches the superclass.
        super.propertyChange(event);
    }

    @Override
    public void modelStarted(ModelEvent me) {
        readGrid();
    }

    @Override
    public void modelUpdate(ModelEvent me) {
        // The full read is retried until output exists; after that only the time axis and the
        // label are refreshed.
        if (mostGrid == null) {
            readGrid();
        } else {
            mostGrid.updateTimeAxis();
            updateTimeLabel();
        }
    }

    @Override
    public void modelStopped(ModelEvent me) {
        readGrid();
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    protected void fireActionPerformed(String command) {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        // Each listener gets the same event object.
        for (ActionListener l : listenerList.getListeners(ActionListener.class)) {
            l.actionPerformed(e);
        }
    }
}
