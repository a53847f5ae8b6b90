/*
 * Displays the results of a MOST simulation for one site. A toolbar animation view (SAnimPanel)
 * sits above a timeseries plot (STSPanel) in a vertical split. This panel owns the displayed time
 * step and the timeseries lon/lat location. Changes to either are broadcast as "timeStep" and
 * "timeseriesLocation" property events to both child panels, and also to this panel itself, which
 * refills the lat/lon/depth fields. Site, grid and source changes arrive through propertyChange,
 * and running-model events arrive through the ModelListener methods. Model events are moved onto
 * the Swing dispatch thread and ignored unless they come from the current site.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.util.Point2D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * This panel is used to display the MOST simulation results in a model tab.
 *
 */
public final class MostResultsPanel extends JPanel
                      implements ActionListener, ChangeListener,
                                 PropertyChangeListener, ModelListener {
    /**
     * Swing timer whose ticks call this panel's actionPerformed. Each tick advances one frame. Its
     * delay is reset to 200 ms every time playback starts.
     */
    final private Timer animationTimer;
    private static final ImageIcon runIcon;
    private static final ImageIcon stopIcon;
    private static final int SPEED_SLIDER_MAX = 400;
    private static final int SPEED_SLIDER_MIN = 2;

    /**
     * Index of the displayed frame. setTimeStep keeps it between 0 and count-1, and it stays 0
     * when no frames exist.
     */
    private int timeStep = 0;

    private boolean adjustingSliderMax = false;

    private final SAnimPanel sAnimPanel;
    private final STSPanel sTSPanel;

    /** grid ID */
    private int gridShowing;

    /**
     * One fraction digit, used for the depth and amplitude fields.
     */
    private static final NumberFormat dfx;
    /**
     * Raising the minimum fraction digits to 5 also lifts the maximum to 5. Longitude and latitude
     * therefore show exactly five decimals, so 12.3 is shown as 12.30000.
     */
    private static final NumberFormat dfxxxx = NumberFormat.getNumberInstance();
    static {
        dfxxxx.setMinimumFractionDigits(5);
        dfx = NumberFormat.getNumberInstance();
        dfx.setMinimumFractionDigits(1);
        dfx.setMaximumFractionDigits(1);
        // Loaded relative to this class's package. runStopButton swaps between the two icons as
        // playback starts and stops.
        runIcon = new ImageIcon(MostResultsPanel.class.getResource("images/Play16.gif"));
        stopIcon = new ImageIcon(MostResultsPanel.class.getResource("images/Stop16.gif"));
    }
    /**
     * When true, each qualifying modelUpdate jumps the display to the newest reported step, so the
     * view follows a running model. It is set by the last-frame button and modelStarted, and
     * cleared by manual stepping, run/stop and modelStopped.
     */
    private boolean lastFrameRequested = false;
    /**
     * Assigned only by "currentSite" property events. Several methods dereference it, so they
     * expect a site to have been delivered first.
     */
    private SiteInfo currentSite = null;
    /**
     * Cached lon/lat of the timeseries point. It is loaded lazily from the site for the grid being
     * shown.
     */
    private Point2D.Double timeseriesLocation;

    /**
     * While true, modelUpdate drops events. modelStarted resets it to false.
     */
    private boolean ignoreUpdates = false;

    /** Creates new form MostResultsPanel */
    public MostResultsPanel() {
        // Builds every component before the lines below configure them. sAnimPanel and sTSPanel
        // are still null during this call.
        initComponents();
        // The spinner model holds strings, so the default is set as text. The resulting change
        // event reaches jSpinner1StateChanged while sAnimPanel is still null, which that handler
        // checks for.
        jSpinner1.getModel().setValue("25.0");
        // Number formatters make the lat/lon field values Numbers, which the field listeners cast
        // and read.
        lonFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(dfxxxx)));
        latFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(dfxxxx)));
        depthFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(dfx)));

        // add the timeseries panel
        sTSPanel = new STSPanel(this);
        // The timeseries panel receives every property event this panel fires, including
        // "timeStep" and "timeseriesLocation". It is also told directly when the grid selection
        // changes.
        tsPanel.add(sTSPanel, BorderLayout.CENTER);
        addPropertyChangeListener(sTSPanel);
        gridSelectorPanel.addPropertyChangeListener("selectedGrid", sTSPanel);
        sTSPanel.setSelectedGrid(gridSelectorPanel.getSelectedGrid());
        // This panel listens to its own location events so that the text fields are refilled
        // whenever the location changes or is rejected.
        addPropertyChangeListener("timeseriesLocation", this);

        // add the animation panel
        sAnimPanel = new SAnimPanel();
        animPanel.add(sAnimPanel, BorderLayout.CENTER);
        sAnimPanel.addActionListener(this);
        // The animation panel also receives every property event fired here, which is how it
        // follows the time step.
        addPropertyChangeListener(sAnimPanel);
        sAnimPanel.setGridSelectorControl(gridSelectorPanel);
        // Grid selector events come back through propertyChange, where "selectedGrid" updates
        // gridShowing.
        gridSelectorPanel.addPropertyChangeListener(this);
        runStopButton.setIcon(runIcon);
        // The 1000 ms delay applies only until the run button sets 200 ms.
        animationTimer = new Timer(1000, this);
        gridShowing = 1;

        // advance
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "advance step");
        getActionMap().put("advance step", new RightStepAction());
        // rewind
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "rewind step");
        getActionMap().put("rewind step", new LeftStepAction());

        // The same arrow bindings are installed on the animation panel with separate action
        // instances.
        sAnimPanel.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "advance step");
        sAnimPanel.getActionMap().put("advance step", new RightStepAction());
        // rewind
        sAnimPanel.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "rewind step");
        sAnimPanel.getActionMap().put("rewind step", new LeftStepAction());
        // Without this, the requestFocusInWindow calls throughout the class could not give this
        // panel focus.
        setFocusable(true);
    }

    /**
     * Get the position of the divider between the animation and timeseries panels.
     * @return the divider location
     */
    public int getSplitPanePosition() {
        return jSplitPane1.getDividerLocation();
    }

    /**
     * Set the position of the divider between the animation and timeseries panels.
     * @param pos the divider location
     */
    public void setSplitPanePosition(int pos) {
        jSplitPane1.setDividerLocation(pos);
    }

    /**
     * Get the MOSTGrid object associated with the current site.
     * @return the MOSTGrid
     */
    public MOSTGrid getMostGrid() {
        return sAnimPanel.getMostGrid();
    }

    /**
     * Pulls the time step back inside range after the frame count shrinks. For example, step 40
     * with 30 frames becomes 29. With 0 frames, setTimeStep(-1) is clamped to 0, so nothing
     * changes.
     */
    private void updatePanel() {
        SiftShare.log.finest("updatePanel  tscount " + getTimeStepCount());
        if (getTimeStep() >= getTimeStepCount()) {
            setTimeStep(getTimeStepCount() - 1);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        // Builds the layout. The toolbar holds the grid selector, transport buttons, lat/lon
        // entry, read-only depth and amplitude, the currents toggle and the vector scale spinner.
        // The toolbar sits above the animation panel, which is above the timeseries panel.
        ButtonGroup buttonGroup1 = new ButtonGroup();
        jSplitPane1 = new JSplitPane();
        animPanel = new JPanel();
        jToolBar1 = new JToolBar();
        gridSelectorPanel = new GridSelectorPanel();
        rewindButton = new JButton();
        stepBackButton = new JButton();
        runStopButton = new JButton();
        stepForwardButton = new JButton();
        fastForwardButton = new JButton();
        jSeparator2 = new JToolBar.Separator();
        jSeparator7 = new JToolBar.Separator();
        jSeparator8 = new JToolBar.Separator();
        JLabel jLabel1 = new JLabel();
        latFormattedTextField = new JFormattedTextField();
        jSeparator3 = new JToolBar.Separator();
        JLabel jLabel2 = new JLabel();
        lonFormattedTextField = new JFormattedTextField();
        jSeparator4 = new JToolBar.Separator();
        JLabel jLabel3 = new JLabel();
        depthFormattedTextField = new JFormattedTextField();
        jLabel4 = new JLabel();
        ampFormattedTextField = new JFormattedTextField();
        jLabel5 = new JLabel();
        jSeparator9 = new JToolBar.Separator();
        jSeparator10 = new JToolBar.Separator();
        vectorsButton = new JButton();
        jSeparator11 = new JToolBar.Separator();
        jSpinner1 = new JSpinner();
        jLabel6 = new JLabel();
        tsPanel = new JPanel();

        setBackground(java.awt.Color.white);
        setLayout(new BorderLayout());

        jSplitPane1.setDividerLocation(600);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // A resize weight of 1.0 gives all extra height to the animation panel when the window
        // grows, so the timeseries panel keeps its size.
        jSplitPane1.setResizeWeight(1.0);
        jSplitPane1.setContinuousLayout(true);
        jSplitPane1.setOneTouchExpandable(true);
        animPanel.setMinimumSize(new Dimension(200, 150));
        animPanel.setPreferredSize(new Dimension(1000, 700));
        animPanel.setLayout(new BorderLayout());

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);
        jToolBar1.setMaximumSize(new Dimension(2752, 40));
        jToolBar1.setMinimumSize(new Dimension(903, 40));
        jToolBar1.setPreferredSize(new Dimension(668, 34));
        jToolBar1.add(gridSelectorPanel);

        rewindButton.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/tsunami/cmi/images/Rewind16.gif")));
        rewindButton.setToolTipText("First frame");
        rewindButton.setPreferredSize(new java.awt.Dimension(28, 20));
        rewindButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                rewindButtonActionPerformed(evt);
            }
        });

        jToolBar1.add(rewindButton);

        stepBackButton.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/tsunami/cmi/images/StepBack16.gif")));
        stepBackButton.setToolTipText("Previous frame");
        stepBackButton.setMinimumSize(new java.awt.Dimension(28, 20));
        stepBackButton.setPreferredSize(new java.awt.Dimension(28, 20));
        stepBackButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                stepBackButtonActionPerformed(evt);
            }
        });

        jToolBar1.add(stepBackButton);

        runStopButton.setToolTipText("Start/Stop animation");
        runStopButton.setMaximumSize(new java.awt.Dimension(28, 20));
        runStopButton.setMinimumSize(new java.awt.Dimension(28, 20));
        runStopButton.setPreferredSize(new java.awt.Dimension(28, 20));
        runStopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                runStopButtonActionPerformed(evt);
            }
        });

        jToolBar1.add(runStopButton);

        stepForwardButton.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/tsunami/cmi/images/StepForward16.gif")));
        stepForwardButton.setToolTipText("Next frame");
        stepForwardButton.setMinimumSize(new java.awt.Dimension(28, 20));
        stepForwardButton.setPreferredSize(new java.awt.Dimension(28, 20));
        stepForwardButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                stepForwardButtonActionPerformed(evt);
            }
        });

        jToolBar1.add(stepForwardButton);

        fastForwardButton.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/tsunami/cmi/images/FastForward16.gif")));
        fastForwardButton.setToolTipText("Last frame");
        fastForwardButton.setMinimumSize(new java.awt.Dimension(28, 20));
        fastForwardButton.setPreferredSize(new java.awt.Dimension(28, 20));
        fastForwardButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fastForwardButtonActionPerformed(evt);
            }
        });

        jToolBar1.add(fastForwardButton);

        jToolBar1.add(jSeparator2);

        jToolBar1.add(jSeparator7);

        jToolBar1.add(jSeparator8);

        jLabel1.setText("Lat: ");
        jToolBar1.add(jLabel1);

        latFormattedTextField.setHorizontalAlignment(JFormattedTextField.CENTER);
        // This placeholder text is replaced once the constructor installs the number formatter and
        // a location event fills the field.
        latFormattedTextField.setText("0.0");
        latFormattedTextField.setMaximumSize(new java.awt.Dimension(80, 24));
        latFormattedTextField.setMinimumSize(new java.awt.Dimension(4, 24));
        latFormattedTextField.setPreferredSize(new java.awt.Dimension(80, 24));
        latFormattedTextField.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                latFormattedTextFieldPropertyChange(evt);
            }
        });

        jToolBar1.add(latFormattedTextField);

        jToolBar1.add(jSeparator3);

        jLabel2.setText(" Lon: ");
        jToolBar1.add(jLabel2);

        lonFormattedTextField.setHorizontalAlignment(JFormattedTextField.CENTER);
        lonFormattedTextField.setText("0.0");
        lonFormattedTextField.setMaximumSize(new java.awt.Dimension(80, 24));
        lonFormattedTextField.setMinimumSize(new java.awt.Dimension(4, 24));
        lonFormattedTextField.setPreferredSize(new java.awt.Dimension(80, 24));
        lonFormattedTextField.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                lonFormattedTextFieldPropertyChange(evt);
            }
        });

        jToolBar1.add(lonFormattedTextField);

        jToolBar1.add(jSeparator4);

        jLabel3.setText("Depth: ");
        jToolBar1.add(jLabel3);

        // Depth is display only. It is filled from the bathymetry grid in propertyChange.
        depthFormattedTextField.setEditable(false);
        depthFormattedTextField.setHorizontalAlignment(JFormattedTextField.CENTER);
        depthFormattedTextField.setText("0.0");
        depthFormattedTextField.setMaximumSize(new java.awt.Dimension(80, 24));
        depthFormattedTextField.setMinimumSize(new java.awt.Dimension(4, 24));
        depthFormattedTextField.setPreferredSize(new java.awt.Dimension(80, 24));
        jToolBar1.add(depthFormattedTextField);

        jLabel4.setText("[m],  Amp:");
        jToolBar1.add(jLabel4);

        ampFormattedTextField.setEditable(false);
        ampFormattedTextField.setHorizontalAlignment(JFormattedTextField.CENTER);
        ampFormattedTextField.setText("0.0");
        ampFormattedTextField.setMaximumSize(new java.awt.Dimension(80, 24));
        ampFormattedTextField.setMinimumSize(new java.awt.Dimension(4, 24));
        jToolBar1.add(ampFormattedTextField);

        jLabel5.setText("[cm]");
        jToolBar1.add(jLabel5);

        jToolBar1.add(jSeparator9);

        jToolBar1.add(jSeparator10);

        // The button text doubles as the toggle state read in vectorsButtonActionPerformed, so
        // changing this label breaks the toggle. It is not focusable, so clicking it leaves the
        // arrow keys working.
        vectorsButton.setText("Currents");
        vectorsButton.setFocusable(false);
        vectorsButton.setHorizontalTextPosition(SwingConstants.CENTER);
        vectorsButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        vectorsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                vectorsButtonActionPerformed(evt);
            }
        });

        jToolBar1.add(vectorsButton);

        jToolBar1.add(jSeparator11);

        // Values are strings parsed to doubles in jSpinner1StateChanged. The list is ordered from
        // smallest to largest.
        jSpinner1.setModel(new SpinnerListModel(new String[] {"0.1", "0.25", "0.5", "1.0", "2.5", "5.0", "10.0", "25.0", "50.0", "100.0", "250.0", "500.0", "1000.0"}));
        jSpinner1.setMaximumSize(new java.awt.Dimension(90, 28));
        jSpinner1.setPreferredSize(new java.awt.Dimension(90, 28));
        jSpinner1.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                jSpinner1StateChanged(evt);
            }
        });

        jToolBar1.add(jSpinner1);

        jLabel6.setIcon(new ImageIcon(getClass().getResource("/gov/priretec/tsunami/cmi/images/arrow.png")));
        jLabel6.setText("[cm/s]");
        jToolBar1.add(jLabel6);

        animPanel.add(jToolBar1, BorderLayout.PAGE_START);

        jSplitPane1.setLeftComponent(animPanel);

        tsPanel.setBackground(new Color(255, 255, 255));
        tsPanel.setMinimumSize(new Dimension(100, 10));
        tsPanel.setPreferredSize(new Dimension(800, 60));
        tsPanel.setLayout(new BorderLayout());
        jSplitPane1.setRightComponent(tsPanel);

        add(jSplitPane1, BorderLayout.CENTER);

    }//GEN-END:initComponents

    private void lonFormattedTextFieldPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_lonFormattedTextFieldPropertyChange
        // Reacts only to committed values, and skips null ones. The new longitude is paired with
        // the current latitude. The result then goes through setTimeseriesLocation, which may
        // reject it and restore the site's location.
        if (evt.getPropertyName().equals("value") && lonFormattedTextField.getValue() != null) {
            Point2D.Double tspt = new Point2D.Double(((Number) lonFormattedTextField.getValue()).doubleValue(),
                    getTimeseriesLocation().y);
            setTimeseriesLocation(tspt);
        }
    }//GEN-LAST:event_lonFormattedTextFieldPropertyChange

    private void latFormattedTextFieldPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_latFormattedTextFieldPropertyChange
        // Mirror of the longitude handler: the current longitude is kept and the latitude is
        // replaced.
        if (evt.getPropertyName().equals("value") && latFormattedTextField.getValue() != null) {
            Point2D.Double tspt = new Point2D.Double(getTimeseriesLocation().x,
                    ((Number) latFormattedTextField.getValue()).doubleValue());
            setTimeseriesLocation(tspt);
        }
    }//GEN-LAST:event_latFormattedTextFieldPropertyChange

    private void fastForwardButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fastForwardButtonActionPerformed
        // The timer is stopped first so a pending tick cannot move away from the last frame.
        // Setting follow mode afterwards makes later model updates keep the view on the newest
        // step.
        if (animationTimer.isRunning()) {
            stopAnimation();
        }
        setTimeStep(getTimeStepCount() - 1);
        lastFrameRequested = true;
        requestFocusInWindow();
    }//GEN-LAST:event_fastForwardButtonActionPerformed

    private void stepForwardButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_stepForwardButtonActionPerformed
        // At the last frame, setTimeStep clamps the value, so nothing changes and no event fires.
        setTimeStep(getTimeStep() + 1);
        lastFrameRequested = false;
        requestFocusInWindow();
    }//GEN-LAST:event_stepForwardButtonActionPerformed

    private void runStopButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_runStopButtonActionPerformed
        // Starting or stopping playback always ends follow mode. A 200 ms delay gives about five
        // frames per second.
        lastFrameRequested = false;
        if (animationTimer.isRunning()) {
            stopAnimation();
        } else {
            runStopButton.setIcon(stopIcon);
            animationTimer.setDelay(200);
            animationTimer.start();
        }
        requestFocusInWindow();
    }//GEN-LAST:event_runStopButtonActionPerformed

    private void stepBackButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_stepBackButtonActionPerformed
        setTimeStep(getTimeStep() - 1);
        lastFrameRequested = false;
        requestFocusInWindow();
    }//GEN-LAST:event_stepBackButtonActionPerformed

    private void rewindButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_rewindButtonActionPerformed
        setTimeStep(0);
        lastFrameRequested = false;
        requestFocusInWindow();
    }//GEN-LAST:event_rewindButtonActionPerformed

    private void vectorsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_vectorsButtonActionPerformed
        // The toggle state is read from the button label. Both branches re-read the grid after
        // switching vectors on or off.
        if (vectorsButton.getText().equals("Currents")) {
            vectorsButton.setText("Hide");
            sAnimPanel.showVectors();
            sAnimPanel.readGrid();
        } else {
            vectorsButton.setText("Currents");
            sAnimPanel.hideVectors();
            sAnimPanel.readGrid();
        }
        requestFocusInWindow();
    }//GEN-LAST:event_vectorsButtonActionPerformed

    private void jSpinner1StateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSpinner1StateChanged
        String val = (String) jSpinner1.getValue();
        // The arrow scale is inversely proportional to the chosen value: 25.0 gives 0.085/25 =
        // 0.0034, and 100.0 gives 0.00085. A non-numeric entry would throw here. The null check
        // covers the call made from the constructor.
        double dval = Double.parseDouble(val);
        if (sAnimPanel != null)
            sAnimPanel.setVectorScale(0.085/dval);
    }//GEN-LAST:event_jSpinner1StateChanged
    public void saveTimeseries() {
        sTSPanel.saveTimeseries();
    }
    public boolean contoursPlotted() {
        return sAnimPanel.contoursPlotted();
    }
    public SAnimPanel getSAnimPanel() {
        return sAnimPanel;
    }

    /**
     * Get the the grid ID number of the currently displayed grid.
     * @return the grid ID
     */
    public int getGridShowing() {
        return gridShowing;
    }

    /**
     * Set the the grid ID number of the currently displayed grid.
     * @param gridID the grid ID
     */
    public void setGridShowing(int gridID) {
        // Does not assign gridShowing directly. It relies on the selector's "selectedGrid" event
        // coming back through propertyChange to update the shown grid and location.
        gridSelectorPanel.setSelectedGrid(gridID);
    }

    /**
     * Switch to the last frame if a new one becomes available.
     * @param b the state
     */
    public void stickToLastFrame(boolean b) {
        lastFrameRequested = b;
    }
    /**
     * Covers the transport buttons, the lat/lon fields and the grid selector. The currents button
     * and the scale spinner stay enabled.
     */
    private void enableAnimButtons(boolean b) {
        rewindButton.setEnabled(b);
        stepBackButton.setEnabled(b);
        runStopButton.setEnabled(b);
        stepForwardButton.setEnabled(b);
        fastForwardButton.setEnabled(b);
        latFormattedTextField.setEnabled(b);
        lonFormattedTextField.setEnabled(b);
        gridSelectorPanel.setEnabled(b);
    }

    /**
     * Set whether new model time steps are ignored instead of updating the plot.
     *
     * @param b true to ignore model updates
     */
    public void setIgnoreUpdates(boolean b) {
        this.ignoreUpdates = b;
    }

    /**
     * Save a bunch of image files, one for each time step. Files will be
     * saved to the current site working directory under a sub-directory
     * called 'images'.
     */
    public void saveAllImages() {
        // Each frame is displayed, given a 20 ms pause after the repaint request, and then written
        // to a file. An interrupt ends the loop early, and any exception is logged and also ends
        // it. Either way, playback is stopped and the controls are re-enabled.
        stopAnimation();
        enableAnimButtons(false);
        int tp = 0;
        try {
            for (tp = 0; tp < getTimeStepCount(); tp++) {
                setTimeStep(tp);
                repaint();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    break;
                }
                saveImage(tp);
            }
        } catch (Exception ex) {
            SiftShare.log.log(Level.WARNING, "error calling saveImage", ex);
        }
        stopAnimation();
        enableAnimButtons(true);
    }

    /**
     * Save an image file of the time step t to the current site working
     * directory under a sub-directory called 'images'.
     *
     * @param t the time step
     */
    public void saveImage(int t) {
        // Needs a current site. The result of mkdir is not checked. The file name uses the grid
        // letter and the 1-based step padded to four digits, so t = 9 gives a name ending in
        // 0010.png.
        File f = new File(currentSite.getSiteDirectory(), "images");
        if (!f.exists()) {
            f.mkdir();
        }
        f = new File(f, String.format("grid%s%04d.png", BathyGrid.getGridLetter(gridShowing), t + 1));
        sAnimPanel.savePanelImage(f, false, true, true);
    }
    /**
     * Get the time step of the currently display model image.
     *
     * @return the time step
     */
    public int getTimeStep() {
        return timeStep;
    }

    /**
     * Set the time step for the model image to be displayed.
     *
     * @param t the time step
     */
    public void setTimeStep(int t) {
        // Clamps to the available range: with 50 frames, 57 becomes 49 and -3 becomes 0. The event
        // and the amplitude refresh happen only when the step actually changes, so repeating the
        // current step does nothing.
        int tt = t;
        if (tt >= getTimeStepCount()) {
            tt = getTimeStepCount() - 1;
        }
        if (tt < 0) {
            tt = 0;
        }
        if (tt != timeStep) {
            int oldts = timeStep;
            timeStep = tt;
            firePropertyChange("timeStep", oldts, timeStep);
            ampFormattedTextField.setText(dfx.format(sTSPanel.getModelAtStep(timeStep)));
        }
    }

    /**
     * Get the max number of time steps available.
     *
     * @return the max number of time steps
     */
    public int getTimeStepCount() {
        // Zero when the animation panel or its grid is missing. This makes setTimeStep pin the
        // step to 0 in that case.
        return sAnimPanel != null && sAnimPanel.getMostGrid() != null
                ? sAnimPanel.getMostGrid().getNumberOfTimeSteps() : 0;
    }

    /**
     * Set the timeseries location.
     *
     * @param pt the lon,lat position in degrees
     */
    public void setTimeseriesLocation(Point2D.Double pt) {
        // Does nothing without a point or a site. The site decides whether the point is accepted
        // for the shown grid. A rejected point is replaced by the site's stored location, and the
        // event carries the rejected point as the old value so that listeners redisplay the stored
        // one. The amplitude field is refreshed in both cases.
        boolean inside = false;
        if (pt == null || currentSite == null) {
            return;
        }
        SiftShare.log.fine("ts loc: " + pt.x + " " + pt.y + " site: " + currentSite.getName()
                + " source: " + currentSite.getActiveSourceName());
        Point2D.Double oldtl = timeseriesLocation;
        timeseriesLocation = pt;
        inside = currentSite.setTimeseriesLocation(gridShowing, pt.x, pt.y);
        if (inside) {
            firePropertyChange("timeseriesLocation", oldtl, timeseriesLocation);
        } else {
            timeseriesLocation = currentSite.getTimeseriesLocation(gridShowing);
            firePropertyChange("timeseriesLocation", pt, timeseriesLocation);
        }
        ampFormattedTextField.setText(dfx.format(sTSPanel.getModelAtStep(timeStep)));
    }

    /**
     * Get the timeseries location.
     *
     * @return the lon,lat position in degrees
     */
    public Point2D.Double getTimeseriesLocation() {
        // Loads the site's stored location for the shown grid on first use, so a current site is
        // required.
        if (timeseriesLocation == null)
            timeseriesLocation = currentSite.getTimeseriesLocation(gridShowing);
        return timeseriesLocation;
    }

    /**
     * Get the water depth at the current timeseries location.
     *
     * @return the water depth in meters
     */
    public double getTimeseriesDepth() {
        // -9999 is returned when the bathymetry grid cannot be read. Like the getter, this caches
        // the site location if none is set yet.
        double depth = -9999.;
        if (timeseriesLocation == null)
            timeseriesLocation = currentSite.getTimeseriesLocation(gridShowing);
        try {
            depth = currentSite.getBathyGrid(getGridShowing()).getValueAt(
                    timeseriesLocation.x, timeseriesLocation.y);
        } catch (IOException ex) {
            SiftShare.log.log(Level.WARNING, "Can't find depth", ex);
        }
        return depth;
    }

    /**
     * Both the timer and the animation panel deliver action events here. A frame is advanced only
     * while the timer runs, wrapping from the last frame back to 0, so playback loops.
     */
    public void actionPerformed(ActionEvent e) {
        // called when an auto animation update time has arrived
        if (animationTimer.isRunning()) {
            int newts = getTimeStep() + 1;
            if (newts >= getTimeStepCount()) {
                newts = 0;
            }
            setTimeStep(newts);
        }
    }

    /** Close all open data files and release resources. */
    public void closeFiles() {
        sAnimPanel.closeFile();
    }

    /**
     * Stop an animation that is in progress.
     */
    public void stopAnimation() {
        runStopButton.setIcon(runIcon);
        animationTimer.stop();
    }

    /**
     * Plot the position of the current tide gauge associated with the
     * current site.
     */
    public void plotGaugeLocation() {
        // If gauge locations are not parsed yet, this waits once for one second on the calling
        // thread and then continues either way. Only the first station in the site's metadata is
        // plotted.
        if (currentSite != null) {
            if (!TideGaugeClient.getGaugeLocsParsed()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                    SiftShare.log.log(Level.SEVERE, null, ex);
                }
            }
            ArrayList<TideStationMetadata> tsm = currentSite.getTideStationMetadata();
            if (tsm.size() > 0) {
                TideStationMetadata gs = tsm.get(0);
                double[] lonLat = gs.getLonLat();
                sAnimPanel.setGaugeLocation(lonLat[0], lonLat[1]);
                SiftShare.log.info("Found tide gauge for site: " + tsm);
            } else {
                SiftShare.log.info("No tide gauge for site: " + currentSite.getName());
            }
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String propname = evt.getPropertyName();
        // A null site stops playback and disables the controls. A different site stops playback,
        // re-clamps the step, enables the controls and loads that site's timeseries location. A
        // repeated site skips those steps. In every case the gauge is replotted and the event is
        // forwarded to both child panels.
        if ("currentSite".equals(propname)) {
            SiteInfo site = (SiteInfo) evt.getNewValue();
            if (site == null) {
                currentSite = site;
                stopAnimation();
                enableAnimButtons(false);
            } else if (!site.equals(currentSite)) {
                currentSite = site;
                stopAnimation();
                updatePanel();
                enableAnimButtons(true);
                setTimeseriesLocation(site.getTimeseriesLocation(getGridShowing()));
            }
            plotGaugeLocation();
            sAnimPanel.propertyChange(evt);
            sTSPanel.propertyChange(evt);
            requestFocusInWindow();
        } else if ("timeseriesLocation".equals(propname) && currentSite != null) {
            // Refills the lat/lon/depth fields from the new location. Depth shows "ERR" if the
            // bathymetry grid cannot be read, and a null location clears all three fields.
            Point2D.Double tspt = (Point2D.Double) evt.getNewValue();
            if (tspt != null) {
                lonFormattedTextField.setText(dfxxxx.format(tspt.x));
                latFormattedTextField.setText(dfxxxx.format(tspt.y));
                try {
                    BathyGrid bgt = currentSite.getBathyGrid(getGridShowing());
                    depthFormattedTextField.setText(dfx.format(bgt.getValueAt(tspt.x, tspt.y)));
                } catch (IOException ex) {
                    depthFormattedTextField.setText("ERR");
                }
            } else {
                latFormattedTextField.setText(null);
                lonFormattedTextField.setText(null);
                depthFormattedTextField.setText(null);
            }
            requestFocusInWindow();
        } else if ("selectedGrid".equals(propname)) {
            // Switches to the newly selected grid and moves the timeseries point to the location
            // the site stores for that grid.
            gridShowing = gridSelectorPanel.getSelectedGrid();
            sTSPanel.setSelectedGrid(gridShowing);
            setTimeseriesLocation(currentSite.getTimeseriesLocation(getGridShowing()));
            requestFocusInWindow();
        } else if ("sourceSwitched".equals(propname)) {
            // After a source switch, setTimeStep(timeStep) re-clamps the step only if the new
            // source has fewer frames. A step still in range fires nothing.
            stopAnimation();
            plotGaugeLocation();
            sAnimPanel.propertyChange(evt);
            sTSPanel.propertyChange(evt);
            setTimeStep(timeStep);
            requestFocusInWindow();
        } else if ("sourceScenario".equals(propname)) {
            sTSPanel.propertyChange(evt);
        }
    }

    public void modelStarted(final  ModelEvent me) {
        // Listener calls may come from other threads, so the work runs on the dispatch thread. A
        // model start for the current site stops playback, turns on follow mode and re-enables
        // updates before resetting both child panels.
        CMIUtil.runOnDispatchThread(new Runnable() {
            public void run() {
                if (me.getSourceModel().equals(currentSite)) {
                    stopAnimation();
                    lastFrameRequested = true;
                    ignoreUpdates = false;
                    sAnimPanel.modelStarted(me);
                    sTSPanel.modelStarted(me);
                    updatePanel();
                }
            }
        });
    }

    public void modelStopped(final  ModelEvent me) {
        CMIUtil.runOnDispatchThread(new Runnable() {
            public void run() {
                // Leaves follow mode so that the view stays on whatever frame it reached.
                if (me.getSourceModel().equals(currentSite)) {
                    sAnimPanel.modelStopped(me);
                    sTSPanel.modelStopped(me);
                    lastFrameRequested = false;
                }
            }
        });
    }
    public void modelUpdate(final ModelEvent me) {
        CMIUtil.runOnDispatchThread(new Runnable() {
            public void run() {
                // 101: a new model time step has been written
                if (me.getStatus() == 101 && me.getTimesteps() > 0
                        && me.getSourceModel().equals(currentSite)
                        && !ignoreUpdates) {
                    // Child panels are updated before the step is re-clamped to the new frame
                    // count. In follow mode the reported step count is passed to setTimeStep,
                    // which clamps it. For example, 12 reported with 12 frames shows frame 11.
                    sAnimPanel.modelUpdate(me);
                    sTSPanel.modelUpdate(me);
                    updatePanel();
                    if (lastFrameRequested && me.getTimesteps() > 0) {
                        setTimeStep(me.getTimesteps());
                    }
                }
            }
        });
    }
    /** Respond to changes in tabs on the JTabbedPane.
     *
     * @param event the change event
     */
    public void stateChanged(ChangeEvent event) {
        // Every tab change is forwarded to the animation panel and stops playback, even when this
        // panel's tab is left. The panel is refreshed and refocused only when the newly selected
        // tab contains it.
        sAnimPanel.stateChanged(event);
        stopAnimation();
        if (currentSite != null && event.getSource() instanceof JTabbedPane) {
            Component sel = ((JTabbedPane) event.getSource()).getSelectedComponent();
            if (sel instanceof Container && ((Container) sel).isAncestorOf(this)) {
                updatePanel();
                requestFocusInWindow();
            }
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JFormattedTextField ampFormattedTextField;
    private JPanel animPanel;
    private JFormattedTextField depthFormattedTextField;
    private JButton fastForwardButton;
    private GridSelectorPanel gridSelectorPanel;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JToolBar.Separator jSeparator10;
    private JToolBar.Separator jSeparator11;
    private JToolBar.Separator jSeparator2;
    private JToolBar.Separator jSeparator3;
    private JToolBar.Separator jSeparator4;
    private JToolBar.Separator jSeparator7;
    private JToolBar.Separator jSeparator8;
    private JToolBar.Separator jSeparator9;
    private JSpinner jSpinner1;
    private JSplitPane jSplitPane1;
    private JToolBar jToolBar1;
    private JFormattedTextField latFormattedTextField;
    private JFormattedTextField lonFormattedTextField;
    private JButton rewindButton;
    private JButton runStopButton;
    private JButton stepBackButton;
    private JButton stepForwardButton;
    private JPanel tsPanel;
    private JButton vectorsButton;
    // End of variables declaration//GEN-END:variables

    protected class RightStepAction extends AbstractAction {
        /**
         * A key press leaves follow mode and stops playback before stepping one frame forward.
         * setTimeStep clamps the step at the last frame.
         */
        public void actionPerformed( ActionEvent ae ) {
            stickToLastFrame(false);
            stopAnimation();
            setTimeStep(getTimeStep() + 1);
        }
    }

    protected class LeftStepAction extends AbstractAction {
        /**
         * Same as the right-arrow action, but steps one frame back, clamped at frame 0.
         */
        public void actionPerformed( ActionEvent ae ) {
            stickToLastFrame(false);
            stopAnimation();
            setTimeStep(getTimeStep() - 1);
        }
    }

}
