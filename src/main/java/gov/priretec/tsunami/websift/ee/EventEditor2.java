package gov.priretec.tsunami.websift.ee;

import gov.priretec.tsunami.websift.dart.Buoy;
import gov.priretec.tsunami.websift.events.CountryBoundaries;
import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.propdb.PropGrid;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.PropagationDatabaseException;
import gov.priretec.tsunami.websift.propdb.Range2D;
import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.SourceScenario;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.jdesktop.layout.GroupLayout;

public class EventEditor2 extends JPanel
        implements EventEditorConstants, ActionListener,
        CellEditorListener, FocusListener, PropertyChangeListener, ListSelectionListener {

    // debug mode switch - note this may be overridden by a calling application.
    public static boolean DEBUG = true;

    // logger to save and print any system messages
    protected static Logger log = Logger.getLogger(EventEditor2.class.getPackage().getName());

    // private variables
    private static MapCanvas map;
    private String propFolder = "";
    private SourceTableModel tableModel;
    private double totalMagnitude;
    private int editMode;
    private int selectMode;
    private SourceCombo sourceComboMulti;
    private SourceCombo sourceComboSingle;
    private static final NumberFormatter magFormat;
    private static final NumberFormatter magFormatEdit;
    private Rectangle2D.Double defaultRegion;
    private final Map<String, Rectangle2D.Double> regionHash;
    private static final PropagationDatabase propdb = PropagationDatabase.getInstance();
    private ArrayList<City> cities = new ArrayList<City>();
    private AddSourceDialog addSourceDialog = null;
    private SourceInfoFrame sourceInfoWindow;
    private JButton addDelButton;
    private ButtonGroup buttonGroup1;
    private JComboBox jComboBox1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane1;
    private JTable jTable1;
    private JFormattedTextField magFormattedTextField;
    private JPanel mapPanel;
    private JMenuItem removeAllMenuItem;
    private JMenuItem showInfoMenuItem;
    private JPopupMenu sourceTablePopupMenu;

    static {
        NumberFormat magFor = NumberFormat.getNumberInstance();
        magFor.setMaximumFractionDigits(1);
        magFor.setMinimumFractionDigits(1);
        magFor.setMinimumIntegerDigits(0);

        NumberFormat magForEdit = NumberFormat.getNumberInstance();
        magForEdit.setMaximumFractionDigits(4);
        magForEdit.setMinimumFractionDigits(4);
        magForEdit.setMinimumIntegerDigits(0);

        magFormat = new NumberFormatter(magFor);
        magFormat.setCommitsOnValidEdit(true);
        magFormat.setAllowsInvalid(false);

        magFormatEdit = new NumberFormatter(magForEdit);
        magFormatEdit.setCommitsOnValidEdit(false);
        magFormatEdit.setAllowsInvalid(false);
    }

    public EventEditor2() {
        super();
        log.info("EE main constructor");

        propdb.setLogger(log);

        initComponents();

        map = new MapCanvas(400, 200);
        map.setMark(44);
        map.setMarkSize(30.0);
        map.setMarkColor(new Color(246, 255, 133));
        map.setBoxesColor(new Color(189, 255, 215));
        map.setMode(1);
        map.setSources(propdb.getUnitSources());

        map.addActionListener(this);
        map.setFocusable(true);
        map.addPropertyChangeListener(this);
        map.setLogger(log);

        mapPanel.add(map, BorderLayout.CENTER);
        mapPanel.setFocusable(true);

        // Table Model
        tableModel = new SourceTableModel();
        tableModel.setEditableColumns(new int[]{2});
        jTable1.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        jTable1.setModel(tableModel);
        jTable1.setDefaultEditor(Double.class, new SourceTableAlphaEditor());
        jTable1.getDefaultEditor(jTable1.getColumnClass(2)).addCellEditorListener(this);

        jTable1.setDefaultRenderer(Double.class, new Number2DRenderer());

        jTable1.getColumnModel().getColumn(0).setMinWidth(7);
        jTable1.getColumnModel().getColumn(1).setMinWidth(7);
        jTable1.getColumnModel().getColumn(2).setMinWidth(12);
        jTable1.getColumnModel().getColumn(0).setPreferredWidth(8);
        jTable1.getColumnModel().getColumn(1).setPreferredWidth(8);
        jTable1.getColumnModel().getColumn(2).setPreferredWidth(24);

        jTable1.setRowHeight(24);
        jTable1.setFont(new Font("Lucida Grande", 0, 14));
        jTable1.getSelectionModel().addListSelectionListener(this);

        totalMagnitude = 7.5;
        magFormattedTextField.setValue(totalMagnitude);
        magFormattedTextField.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        magFormattedTextField.addFocusListener(this);

        editMode = 0;

        // set default to multi select mode
        selectMode = 1;
        defaultRegion = new Rectangle2D.Double(80.0, -30.0, 60.0, 60.0);

        regionHash = new LinkedHashMap<String, Rectangle2D.Double>(20);
        regionHash.put("US W Coast", new Rectangle2D.Double(228, 30, 16, 25));
        regionHash.put("US E Coast", new Rectangle2D.Double(270, 20, 45, 30));
        regionHash.put("BC Canada", new Rectangle2D.Double(220, 46, 20, 14));
        regionHash.put("Aleutian", new Rectangle2D.Double(175, 45, 45, 15));
        regionHash.put("Hawaii", new Rectangle2D.Double(197, 18, 10, 7));
        regionHash.put("C America", new Rectangle2D.Double(242, 00, 40, 30));
        regionHash.put("S America", new Rectangle2D.Double(270, -70, 25, 70));
        regionHash.put("SW Pacific", new Rectangle2D.Double(157, -70, 43, 60));
        regionHash.put("Japan", new Rectangle2D.Double(135, 30, 15, 17));
        regionHash.put("Kuril", new Rectangle2D.Double(142, 39, 33, 19));
        regionHash.put("Indonesia", new Rectangle2D.Double(90, -15, 45, 30));
        regionHash.put("N Pacific", new Rectangle2D.Double(120, 10, 150, 52));
        regionHash.put("S Pacific", new Rectangle2D.Double(120, -70, 172, 80));
        regionHash.put("N Atlantic", new Rectangle2D.Double(270, 10, 75, 50));
        regionHash.put("S Atlantic", new Rectangle2D.Double(257, -75, 120, 75));
        regionHash.put("Indian", new Rectangle2D.Double(35, -35, 120, 60));

        Vector<String> cbmv = new Vector<String>();
        cbmv.add("to Site");
        cbmv.add("to Selected");
        cbmv.addAll(regionHash.keySet());
        cbmv.add("World");
        jComboBox1.setModel(new DefaultComboBoxModel(cbmv));
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        sourceTablePopupMenu = new javax.swing.JPopupMenu();
        showInfoMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem removeSourceMenuItem = new javax.swing.JMenuItem();
        removeAllMenuItem = new javax.swing.JMenuItem();
        mapPanel = new javax.swing.JPanel();
        addDelButton = new javax.swing.JButton();
        jComboBox1 = new javax.swing.JComboBox();
        jLabel1 = new javax.swing.JLabel();
        magFormattedTextField = new javax.swing.JFormattedTextField(new DefaultFormatterFactory(magFormat, magFormat, magFormatEdit));
        jLabel2 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();

        showInfoMenuItem.setText("Show Seismic Info");
        showInfoMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showInfoMenuItemActionPerformed(evt);
            }
        });
        sourceTablePopupMenu.add(showInfoMenuItem);

        removeSourceMenuItem.setText("Remove");
        removeSourceMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeSourceMenuItemActionPerformed(evt);
            }
        });
        sourceTablePopupMenu.add(removeSourceMenuItem);

        removeAllMenuItem.setText("Remove All");
        removeAllMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeAllMenuItemActionPerformed(evt);
            }
        });
        sourceTablePopupMenu.add(removeAllMenuItem);

        setBackground(java.awt.Color.white);

        mapPanel.setBackground(new java.awt.Color(255, 255, 255));
        mapPanel.setMinimumSize(new java.awt.Dimension(80, 80));
        mapPanel.setPreferredSize(new java.awt.Dimension(400, 400));
        mapPanel.setLayout(new java.awt.BorderLayout());

        addDelButton.setText("Add/Del");
        addDelButton.setMargin(new Insets(1, 10, 2, 10));
        addDelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addDelButtonActionPerformed(evt);
            }
        });

        jComboBox1.setMaximumRowCount(20);
        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Large Elephants" }));
        jComboBox1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox1ActionPerformed(evt);
            }
        });

        jLabel1.setText("Total Magnitude:");

        magFormattedTextField.setColumns(4);
        magFormattedTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        magFormattedTextField.setText("5.0");
        magFormattedTextField.setFocusLostBehavior(javax.swing.JFormattedTextField.COMMIT);
        magFormattedTextField.setFont(new java.awt.Font("Lucida Grande", 0, 14));
        magFormattedTextField.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                magFormattedTextFieldPropertyChange(evt);
            }
        });

        jLabel2.setText("Mw");

        jTable1.setFont(new java.awt.Font("Lucida Grande", 0, 14));
        jTable1.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null},
                {null, null, null},
                {null, null, null},
                {null, null, null}
            },
            new String [] {
                "Name", "% Mag", " Alpha    "
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.Double.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, true
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTable1.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                sourceTableMouseHandler(evt);
            }
            public void mouseReleased(MouseEvent evt) {
                sourceTableMouseHandler(evt);
            }
        });
        jScrollPane1.setViewportView(jTable1);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(mapPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 528, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(magFormattedTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jLabel2)
                        .add(47, 47, 47))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(addDelButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jComboBox1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 163, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 302, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(mapPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 485, Short.MAX_VALUE)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(magFormattedTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel1))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .add(5, 5, 5)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(addDelButton)
                    .add(jComboBox1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
    }

    private void magFormattedTextFieldPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_magFormattedTextFieldPropertyChange
        if (evt.getPropertyName().equals("value")) {
            // trap number changes
            totalMagnitude = ((Number) magFormattedTextField.getValue()).doubleValue();
            if (magFormattedTextField.isFocusOwner()) {
                log.info("setting table sourceCombo total magnitude");
                tableModel.getSourceCombo().setMomentMagnitude(totalMagnitude);
                tableModel.fireTableDataChanged();
            }
            fireActionPerformed();
        }
    }//GEN-LAST:event_magFormattedTextFieldPropertyChange

    private void jComboBox1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBox1ActionPerformed
        String region = (String) jComboBox1.getSelectedItem();
        jumpToFromCB(region);
    }//GEN-LAST:event_jComboBox1ActionPerformed

    private void addDelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addDelButtonActionPerformed
        // create the JDialog if it doesn't exist
        if (addSourceDialog == null) {
            addSourceDialog = new AddSourceDialog(null, map, false);
            addSourceDialog.addPropFolder(propFolder);
            addSourceDialog.setLocationRelativeTo(this);
        }
        // refresh the sources in case they have changed
        addSourceDialog.updateSources();
        addSourceDialog.setVisible(true);

    }//GEN-LAST:event_addDelButtonActionPerformed

    private void removeSourceMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeSourceMenuItemActionPerformed
        int row = jTable1.getSelectedRow();
        if (row >= 0) {
            UnitSource us = ((UnitSource) tableModel.getData().get(row));
            tableModel.deleteSource(us.getName());
            map.setActive(us.getName());
        }
    }//GEN-LAST:event_removeSourceMenuItemActionPerformed

    private void sourceTableMouseHandler(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_sourceTableMouseHandler
        if (evt.isPopupTrigger()) {
            int row = jTable1.rowAtPoint(evt.getPoint());
            if (row >= 0) {
                jTable1.getSelectionModel().setSelectionInterval(row, row);
                sourceTablePopupMenu.show(jTable1, evt.getX(), evt.getY());
            }
        }
    }//GEN-LAST:event_sourceTableMouseHandler

    private void showInfoMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showInfoMenuItemActionPerformed
        int row = jTable1.getSelectedRow();
        if (row >= 0) {
            UnitSource us = ((UnitSource) tableModel.getData().get(row));
            if (sourceInfoWindow == null) {
                sourceInfoWindow = new SourceInfoFrame();
            }
            sourceInfoWindow.setSource(us);
            sourceInfoWindow.setLocationRelativeTo(map);
            sourceInfoWindow.setVisible(true);
            sourceInfoWindow.setAlwaysOnTop(true);
            map.repaint();
        }
    }//GEN-LAST:event_showInfoMenuItemActionPerformed

    private void removeAllMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeAllMenuItemActionPerformed
        clearActiveSources();
    }//GEN-LAST:event_removeAllMenuItemActionPerformed

    /**
     * Set Background Image provided by url
     */
    public void setBackgroundImage(URL imageUrl, Rectangle2D.Double rec) {
        map.setBackgroundImage(imageUrl, rec);
    }

    /**
     * Clear Background Image if any
     */
    public void clearBackgroundImage() {
        map.clearBackgroundImage();
    }

    // utility method for setting logger configuration from classpath
    public void setLoggerConfigurationLocal() {
        try (InputStream in = getClass().getResourceAsStream("consoleLogging.conf")) {
            if (in == null) {
                throw new IOException("consoleLogging.conf not found");
            }
            LogManager.getLogManager().readConfiguration(in);
            log.setLevel(Level.ALL);
        } catch (IOException | SecurityException ex) {
            log.log(Level.WARNING, "Can't load consoleLogging.conf file, only limited log levels logged", ex);
        }
    }

    /**
     * set the logger to use - overrides the default logger
     */
    public void setLogger(Logger l) {
        log = l;
        this.map.setLogger(log);
        this.propdb.setLogger(log);
    }

    public void setBuoyLocs(List<Buoy> v) {
        if (v == null) {
            v = new ArrayList<Buoy>();
        }
        map.setBuoyLocs(v);
    }

    public void plotBuoyLocsOn() {
        map.plotBuoyLocsOn();
    }

    public void plotBuoyLocsOff() {
        map.plotBuoyLocsOff();
    }

    /**
     * Sets the folder with propagation files.
     */
    public void setPropFolder(String pf) {
        this.propFolder = pf;
    }

    /**
     * Set the plotting of cities.
     *
     * @param c boolean, true if cities to be plotted.
     */
    public void useCities(boolean c) {
        map.useCities(c);
    }

    /**
     * Set the plotting of countries.
     *
     * @param c boolean, true if countries names to be plotted.
     */
    public void useCountries(boolean c) {
        map.useCountries(c);
    }

    /**
     * Set the plotting of country and city names
     *
     * @param p boolean, true if cities and countries to be plotted.
     */
    public void plotPlaces(boolean p) {
        map.useCities(p);
        map.useCountries(p);
    }

    /**
     * Adds a shape to a list of shapes and corresponding color to be drawn
     * doesn't draw them until the plotShapes(boolean) method is invoked.
     *
     * @return false if the shape is null
     */
    public boolean addShape(Shape s, Color c) {
        if (s == null) {
            return false;
        }
        map.addShape(s, c);
        return true;
    }

    /**
     * Clears all shapes
     */
    public void clearShapes() {
        map.clearShapes();
    }

    /**
     * Draws a shape or not
     *
     * @param b true to draw the shapes
     */
    public void plotShapes(boolean b) {
        map.plotShapes(b);
    }

    public String getMapSize() {
        Dimension d = map.getSize();
        return d.width + " " + d.height;
    }

    public MapCanvas getMap() {
        return map;
    }

    /**
     * jump the viewport to the indicated region
     */
    public void jumpTo(String region) {
        jComboBox1.setSelectedItem(region);
    }

    /**
     * jump the viewport to the selected region
     */
    public void jumpToFromCB(String region) {
        java.awt.geom.Rectangle2D.Double rect = null;
        if (region.equals("to Site")) {
            rect = defaultRegion;
        }
        else if (region.equals("to Selected")) {
            rect = getRegionFromSourceCombo();
        }
        else if (region.equals("World")) {
            zoomToFull();
        } else {
            rect = regionHash.get(region);
        }
        if (rect != null) {
            zoomTo(rect.x, rect.x + rect.width, rect.y, rect.y + rect.height);
        }
    }

    public void jumpToCurrentSite() {
        jComboBox1.setSelectedIndex(0);
    }

    /**
     * Explicitly draw the UnitSource sites
     *
     */
    public void drawSitesOn() {
        map.drawSitesOn();
    }

    public void drawSitesOff() {
        map.drawSitesOff();
    }

    public void addPropFolder(String directory) {
        propFolder = directory;
    }

    public void setDatabaseLocations(List<String> v, boolean g)
            throws IOException {
        setDatabaseLocations(v, null, g);
    }

    public void setDatabaseLocations(String s, boolean g)
            throws IOException {
        setDatabaseLocations(Collections.singletonList(s), null, g);
    }

    public void setDatabaseLocations(String s, String u, String p, boolean g)
            throws IOException {
        propdb.addDatabaseLocation(s,u,p,g);
        map.setSources(propdb.getUnitSources());
        map.repaint();
    }

    public void setDatabaseLocations(List<String> v, String p, boolean g)
            throws IOException {
        propdb.setDatabaseLocations(v, p, g);
        map.setSources(propdb.getUnitSources());
        map.repaint();
    }

    /**
     * Adds a database location and refreshes the sources on the map
     *
     * @param location the database location
     */
    public void addDatabaseLocation(String location, String proxy, boolean global)
            throws IOException {
        propdb.addDatabaseLocation(location, proxy, global);
        map.setSources(propdb.getUnitSources());
        map.repaint();
    }

    /**
     * Adds a database location and refreshes the sources on the map
     *
     * @param location the database location
     */
    public void addDatabaseLocation(String location, boolean global)
            throws IOException {
        addDatabaseLocation(location, null, global);
    }

    /**
     * clears sources on the map handled by the map canvas
     */
    public void clearUnitSources() {
        propdb.clearUnitSources();
        map.setSources(propdb.getUnitSources());
    }

    /**
     * updates an existing unit source on the map or add it if it doesn't exist
     *
     * @param aSource the unit source
     *
     */
    public void updateSource(UnitSource aSource) {
        map.updateSource(aSource);
    }

    public void sortSourcesByName() {
        map.sortSourcesByName();
    }

    public void setActive(SourceCombo sc) {
        if (sc == null) {
            return;
        }
        // when set active use two sourceCombo objects
        //  one for use in single select mode
        //  and one for use in multi select mode
        //  source combos are generated in order to correct for
        //  source combos with more than one sub fault
        try {
            sourceComboMulti = new SourceCombo(sc, propdb);
        } catch (PropagationDatabaseException ex) {
            log.log(Level.SEVERE, null, ex);
            return;
        }
        sourceComboSingle = new SourceCombo();
        if (this.sourceComboMulti.getNumberOfSources() > 0) {
            UnitSource aSource = this.sourceComboMulti.getClosestSource().copy();
            aSource.setMagnitude(this.sourceComboMulti.getMomentMagnitude());
            sourceComboSingle.addSource(aSource);
        }
        if (selectMode == 0) {
            map.setActive(sourceComboSingle);
            tableModel.setSourceCombo(sourceComboSingle);
        } else if (selectMode == 1) {
            map.setActive(sourceComboMulti);
            tableModel.setSourceCombo(sourceComboMulti);
        }
        repaintMap();
        totalMagnitude = sc.getMomentMagnitude();
        magFormattedTextField.setValue(new Double(totalMagnitude));
        if (sc.getClosestSource() != null) {
            map.setMostRecentlyClicked(sc.getClosestSource());
        }
    }

    /**
     * Sets the unit sources given in a linear combination string active
     *
     * @param s, linear combination of source names
     *
     */
    public void setActive(String s) {
        // get the correct source combo 
        // (need to account for single source combos with more than one subfault
        SourceCombo sc = getSourceComboFromString(s);
        if (sc.getNumberOfSources() > 0) {
            setActive(sc);
        } else {
            clearActiveSources();
        }
    }

    /**
     * Clears any UnitSources marked active
     *
     */
    public void clearActiveSources() {
        tableModel.clear();
        map.setActive(new ArrayList<>());
        setMagnitude(0.0);
    }

    /**
     * Given a unitSource name return the corresponding source
     */
    public UnitSource getSourceFromName(String name) {
        return propdb.getUnitSource(name);
    }

    /**
     * Finds the most recently clicked unit source so it can be compared with
     * seismic events and identified if necessary
     *
     *
     * @return a unitsource program checks to see if not null and can be
     * addressed if so
     *
     */
    public UnitSource getMostRecentlyClicked() {
        return map.getMostRecentlyClicked();
    }

    /**
     * Gets an arrayList of UnitSources to use for painting/computing etc.
     *
     */
    public ArrayList<UnitSource> getSources() {
        return new ArrayList<UnitSource>(map.getSources());
    }

    /**
     * Clears the highlighted state of all sources.
     *
     *
     */
    public void clearHighlightedSources() {
        ArrayList<UnitSource> sources = map.getSources();

        for (UnitSource s : sources) {
            s.setHighlight(false);
        }
    }

    /**
     * Sets an alternative array of UnitSources... used if it is computed
     * elsewhere
     *
     * @param sources
     */
    public void setSources(ArrayList<UnitSource> sources) {
        map.setSources(sources);
    }

    /**
     * Sets a propagation grid in the map
     *
     * @param propGrid
     */
    public int addPropGrid(PropGrid propGrid) {
        return map.addPropGrid(propGrid);
    }

    /**
     * Clears prop grids on map
     */
    public void clearPropGrids() {
        map.clearPropGrids();
    }

    /**
     * Draws prop grids on the map
     *
     * @param drawGrids
     */
    public void drawGrids(boolean drawGrids) {
        map.drawGrids(drawGrids);
    }

    /**
     * Set mode of editing one of the following options: MODE_EDIT_FAULTS
     * (default), keeps the magnitude the same when faults are turned on or
     * off ... This is the default MODE_EDIT_MAG keeps the faults the same and
     * just changes the magnitude when the sources bins are edited
     *
     * Note: - this changes the editor behavior behind the scenes and does not
     * alter the content of the tableModel
     *
     *
     *
     */
    public void setEditMode(int editMode) {
        this.editMode = editMode;
    }

    /**
     * Turn OFF editing of event table, prevents from editing any values in the
     * event table
     *
     *
     */
    public void setEditModeOff() {
        this.tableModel.setEditableColumns(new int[]{100});
        this.magFormattedTextField.setEditable(false);
    }

    /**
     * Turn ON editing of event table, allows editing values in the event table
     *
     *
     */
    public void setEditModeOn() {
        this.tableModel.setEditableColumns(new int[]{2});
        this.magFormattedTextField.setEditable(true);
    }

    /**
     * Returns sourceCombo associated with active sources
     */
    public SourceCombo getActiveSourceCombo() {
        return tableModel.getSourceCombo();
    }

    /**
     * Use cropped sources from this URL.
     *
     * In case where the cropped sources exist next to the original sources, use
     * this instead of the original UnitSources. Cropped versions of the unit
     * source files should be cropped such that the sources do not produce any
     * significant amplitude on any coast the crop version is used (probably in
     * cases of regional seismic sources).
     *
     * @param is input stream to file that contains cropped sources.
     * @throws IOException if something goes wrong while reading from the stream.
     */
    public void useCroppedSources(InputStream is) throws IOException {
        propdb.useCroppedSources(is);
        map.setSources(propdb.getUnitSources());
        map.repaint();
    }

    /**
     * Removes cropped sources and uses instead again the originals.
     */
    public void removeCroppedSources() {
        propdb.removeCroppedSources();
        map.setSources(propdb.getUnitSources());
        map.repaint();
    }

    /**
     * Returns the region around the active sources, or the default region if
     * there are none.
     */
    private Rectangle2D.Double getRegionFromSourceCombo() {
        Vector<UnitSource> sv = this.tableModel.getData();
        if (sv.isEmpty()) {
            return defaultRegion;
        }

        double minLon = 400;
        double maxLon = -400;
        double minLat = 400;
        double maxLat = -400;

        for (UnitSource aSource : sv) {
            minLon = (aSource.getLongitude() < minLon) ? aSource.getLongitude() : minLon;
            minLat = (aSource.getLatitude() < minLat) ? aSource.getLatitude() : minLat;

            maxLon = (aSource.getLongitude() > maxLon) ? aSource.getLongitude() : maxLon;
            maxLat = (aSource.getLatitude() > maxLat) ? aSource.getLatitude() : maxLat;
        }

        //allow 5 degree margins
        minLon = minLon - 5;
        minLat = minLat - 5;
        maxLon = maxLon + 5;
        maxLat = maxLat + 5;

        return new java.awt.geom.Rectangle2D.Double(minLon, minLat, maxLon - minLon, maxLat - minLat);
    }

    public Range2D getRubberbandRegion() {
        return map.getRubberbandRegion();
    }

    public void setRubberbanding(boolean b) {
        map.setRubberbanding(b);
    }

    /** Get the region that is currently displayed. */
    public Range2D getRegion() {
        return map.getRegion();
    }

    /** Get the default (current site) region
     * @return A {@link Range2D} object with the default region.
     */
    public Range2D getCurrentSiteRegion() {

        return new Range2D(defaultRegion.x,
                defaultRegion.y,
                defaultRegion.width,
                defaultRegion.height);
    }

    /**
     * Set the region to the provided
     */
    public void setRegion(Range2D region) {
        zoomTo(region);
    }

    /**
     * Set the epicenter without changing the region
     */
    public void setEpicenter(double lon, double lat) {
        map.setEpicenter(lon, lat);
    }

    public void setEpicenter(Point2D.Double e) {
        map.setEpicenter(e.x, e.y);
    }

    /** Set the default region */
    public void setDefaultRegion(Rectangle2D.Double r) {
        this.defaultRegion = r;
    }

    public void setEpicenterAndZoomTo(double lon, double lat) {
        map.setEpicenter(lon, lat);
        map.zoomTo(lon - 10.0, lon + 10.0, lat - 10.0, lat + 10.0);
    }

    public void setEpicenterAndZoomTo(Point2D.Double e) {
        map.setEpicenter(e.x, e.y);
        map.zoomTo(e.x - 10.0, e.x + 10.0, e.y - 10.0, e.y + 10.0);
    }

    /**
     * Zooms in.
     */
    public void zoomIn() {
        map.zoomIn();
    }

    /**
     * Zooms out.
     */
    public void zoomOut() {
        map.zoomOut();
    }

    /**
     * Zooms by input z.
     */
    public void zoom(int z) {
        map.zoom(z);
    }

    /** Zoom such that view region equals entire world. */
    public void zoomToFull() {
        map.zoomToFull();
    }

    /**
     * Zooms to desired region
     *
     * @param minLon
     * @param maxLon
     * @param minLat
     * @param maxLat
     */
    public void zoomTo(double minLon, double maxLon, double minLat, double maxLat) {
        map.zoomTo(minLon, maxLon, minLat, maxLat);
    }

    /**
     *  Zooms to given Rectangle2D
     *
     *  @param r - Rectangle containing region to zoom to
     */
    public void zoomTo(java.awt.geom.Rectangle2D.Double r) {
        map.zoomTo(r.x, r.x + r.width, r.y, r.y + r.height);
    }

    public void zoomTo(Range2D range) {
        map.zoomTo(range.x, range.x + range.w, range.y, range.y + range.h);
    }

    /**
     * Keeps the current zoom level and center viewport at desired location
     *
     * @param lon Earth Longitude to center at (float 0-360).
     * @param lat Earth Latitude to center at (-90 - +90).
     *
     */
    public void zoomTo(double lon, double lat) {
        map.zoomTo(lon, lat);

    }

    /**
     * Keeps the current zoom level and center viewport at desired location
     *
     * @param Pt, A long (float 0-360) Latitude (-90 - +90) point2D object with
     * the desired center point
     */
    public void zoomTo(Point2D.Double Pt) {
        map.zoomTo(Pt.x, Pt.y);
    }

    public void setMaxZoomLevel(int zl) {
        map.setMaxZoomLevel(zl);
    }

    public int getMaxZoomLevel() {
        return map.getMaxZoomLevel();
    }

    public void setMinZoomLevel(int zl) {
        map.setMinZoomLevel(zl);
    }

    public int getMinZoomLevel() {
        return map.getMinZoomLevel();
    }

    public void setMagnitude(double mag) {
        totalMagnitude = mag;
        magFormattedTextField.setValue(new Double(totalMagnitude));
    }

    public double getMagnitude() {
        return totalMagnitude;
    }

    public static SourceCombo getRecommendedSourceCombo(double magnitude, double longitude, double latitude) {
        propdb.setUnitSources(map.getSources());
        return propdb.getSeismicInversion(magnitude, longitude, latitude);
    }

    /*
     * return recommended source combo based on the magnitude, longitude and
     * latitude of a seismic event
     */
    public static SourceCombo getRecommendedSourceCombo(SeismicEvent se) {
        return getRecommendedSourceCombo(se.getMagnitude(), se.getLongitude(), se.getLatitude());
    }

    /**
     * Return source combo from a string that lists alpha and name for all
     * unitsources in the form alpha*name+alpha*name...
     */
    public SourceCombo getSourceComboFromString(String linearComb) {
        return propdb.getSourceCombo(linearComb);
    }

    public void showEventDialog() {
        Frame owner = new Frame();
        SeismicEvent se;
        try {
            NewEventDialog ned = new NewEventDialog(owner, true, null);
            ned.setLocationRelativeTo(this);
            se = ned.showDialog();
        } finally {
            owner.dispose();
        }
        if (se != null) {
            setActive(this.getRecommendedSourceCombo(se.getMagnitude(),
                    se.getLongitude(), se.getLatitude()));
            map.setEpicenter(se.getLongitude(), se.getLatitude());
            map.plotMarkOn();
            jumpTo("to Selected");
        }
    }

    /**
     * Set the epicenter and SourceCombo from an Event object. If Event contains
     * a SourceCombo, set it to selected scenario; if not, get a new one. Set
     * map magnitude and epicenter.
     *
     * @param se SeismicEvent .
     */
    public SourceCombo setEvent(SeismicEvent se) {
        double lat = se.getLatitude();
        double lon = se.getLongitude();
        SourceCombo sc;

        // get seismic event scenarios
        ArrayList<SourceScenario> scenarios = se.getScenarioList();
        if (!scenarios.isEmpty()) {
            setActive(scenarios.get(0).getSourceNamesAndSlips());
            sc = getActiveSourceCombo();
            totalMagnitude = sc.getMomentMagnitude();
        } else {
            sc = getRecommendedSourceCombo(se);
            setActive(sc);
            totalMagnitude = se.getMagnitude();
        }

        // set the total magnitude
        magFormattedTextField.setValue(new Double(totalMagnitude));

        // set location
        map.setEpicenter(lon, lat);
        plotMark(true);

        // set the new region
        double x = lon - 15.0;
        double width = 30.0;
        double y = lat - 15.0;
        double height = 30.0;
        java.awt.geom.Rectangle2D.Double re = new java.awt.geom.Rectangle2D.Double(x, y, width, height);
        setDefaultRegion(re);

        return sc;

    }

    public void plotMark(boolean b) {
        if (b) {
            map.plotMarkOn();
        } else {
            map.plotMarkOff();
        }
        repaintMap();
    }

    public void setMark(int m) {
        map.setMark(m);
        repaintMap();
    }

    public void setMarkSize(double s) {
        map.setMarkSize(s);
        repaintMap();
    }

    public void setMarkColor(Color c) {
        map.setMarkColor(c);
        repaintMap();
    }

    public void setBoxColor(Color c) {
        map.setBoxesColor(c);
        repaintMap();
    }

    public void setGridA(Point2D.Double[] Pts, String sn) {
        map.setGridA(Pts, sn);
    }

    public void setGridB(Point2D.Double[] Pts, String sn) {
        map.setGridB(Pts, sn);
    }

    public void setGridC(Point2D.Double[] Pts, String sn) {
        map.setGridC(Pts, sn);
    }

    public void setBackgroundBrightness(float scale, float offset) {
        map.setBackgroundBrightness(scale, offset);
        repaintMap();
    }

    /**
     * Sets the editor into single selection mode, where only one source
     * can be active at a time.
     */
    public void setModeSingle() {
        // if already in single mode - do nothing
        if (this.selectMode == 0) {
            return;
        }

        // switch to single select mode
        selectMode = 0;

        // set the map and table combo to the single source combo
        if (sourceComboSingle != null && sourceComboMulti != null) {
            tableModel.setSourceCombo(sourceComboSingle);
            map.setActive(sourceComboSingle);
            totalMagnitude = tableModel.getMomentMagnitude();
            magFormattedTextField.setValue(new Double(totalMagnitude));
        }

        // turn off add button
        addDelButton.setEnabled(false);

        // set map mode
        map.setMode(0);
        repaintMap();
    }

    /**
     * Sets the mode to allow multiple sources to become active on the
     * map.
     */
    public void setModeMulti() {
        // if already in multi mode - do nothing
        if (this.selectMode == 1) {
            return;
        }

        selectMode = 1;
        if (sourceComboMulti != null && sourceComboSingle != null) {
            tableModel.setSourceCombo(sourceComboMulti);
            map.setActive(sourceComboMulti);
            totalMagnitude = tableModel.getMomentMagnitude();
            magFormattedTextField.setValue(new Double(totalMagnitude));

        }

        addDelButton.setEnabled(true);

        // set map mode
        map.setMode(1);
        repaintMap();
    }

    public void setModeNone() {
        this.selectMode = 3;
        addDelButton.setEnabled(false);
        // set map mode
        map.setMode(3);
        repaintMap();
    }

    public void drawSources(boolean b) {
        map.drawSources(b);
    }

    /**
     * loads landmass from a file
     */
    public void addLandMass(File f, int zoomLimit) throws IOException {
        map.addLandMass(f, zoomLimit);
    }

    /**
     * Turn on or off plotting of landmass files that have already been loaded
     *
     */
    public void plotLandMass(boolean b) {
        map.plotLandMass(b);
    }

    /**
     * loads landmass from a URL
     */
    public void setLandMass(URL url) {
        map.setLandMass(url);
    }

    /**
     * removes landmass from any previous loaded files
     */
    public void removeLandMass() {
        map.removeLandMass();
    }

    /**
     * Turns graticules on and off
     */
    public void plotGraticules(boolean b) {
        map.showGraticules(b);
    }

    public void fillContinents(boolean b) {
        map.fillContinents(b);
    }

    /**
     * Set Border Data
     *
     * @param url URL of border data to be drawn on map.
     */
    public void setBorders(URL url) {
        map.setBorders(url);
        map.plotBorders(true);
    }

    /** Turn display of border data on/off.
     * @param b Boolean set to true to display borders. Data must already be set!
     */
    public void plotBorders(boolean b) {
        map.plotBorders(b);
    }

    public void removeBorders() {
        map.removeBorders();
    }

    /**
     * distance in km, does all the distance calculations since it is shared by
     * seismic event objects and the unit source objects.
     */
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        double dist = 0.0;
        double temp = 0.0;
        final double D2R = (Math.PI / 180.0);

        // earth radius in km
        final double Re = 6371.22;

        temp = (Math.sin(lat1 * D2R) * Math.sin(lat2 * D2R)) +
                (Math.cos(lat1 * D2R) * Math.cos(lat2 * D2R) * Math.cos((lon1 - lon2) * D2R));

        temp = Math.acos(temp);
        dist = Re * temp;
        // rounding can push the cosine just past 1 for nearly equal points
        if (Double.isNaN(dist) || dist < 0.1) {
            double rlon = lon2 - lon1;
            temp = Math.atan2(Math.sqrt(
                    Math.pow(Math.cos(lat2 * D2R) * Math.sin(rlon * D2R), 2) + Math.cos(lat1 * D2R) * Math.cos(lat2 * D2R) * Math.pow(Math.sin(rlon * D2R / 2), 2)),
                    Math.sin(lat1 * D2R) * Math.sin(lat2 * D2R) + Math.cos(lat1 * D2R) * Math.cos(lat2 * D2R) * Math.cos(rlon * D2R));
            dist = Re * temp;
        }


        return dist;
    }

    /**
     * handles the action event generated from source clicks on the map.
     */
    public void actionPerformed(ActionEvent e) {
        updateAT(e.getActionCommand());
    }

    /**
     * updates the active table Instead of going from the source Just need to
     * delete or add a row.
     */
    public void updateAT(String sn) {
        // given name need to get source from database
        UnitSource clickedSource = propdb.getUnitSource(sn);

        // reset the magnitude for the unit source - may need to do this if any
        // total magnitude option is turned on
        if (editMode == 0) {
            clickedSource.setMagnitude(totalMagnitude);
        }
        if (clickedSource.isActive()) {
            Point2D.Double centroid = tableModel.getSourceCombo().getCentroid();
            if (centroid.x != 0 && distanceBetween(centroid.y, centroid.x, clickedSource.getLatitude(), clickedSource.getLongitude()) > 1500) {
                int ret = JOptionPane.showConfirmDialog(this, "Selected fault: " + clickedSource.getName() + "\n" + "is more than 1500 km away from others, use anyway?", "Adding distant fault", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (ret != JOptionPane.YES_OPTION) {
                    clickedSource.setActive(false);
                    map.repaint();
                    return;
                }
            }

            if (this.selectMode == 0) {
                tableModel.clear();
            }
            tableModel.addSource(clickedSource);
            int idx = tableModel.getRow(sn);
            this.jTable1.setRowSelectionInterval(idx, idx);

        } else {
            // otherwise need to delete the row from the table.
            jTable1.clearSelection();
            tableModel.deleteSource(sn);
        }

        // register modifier even though it may not affect the actual change in magnitude
        if (editMode == 0) {
            tableModel.getSourceCombo().setMomentMagnitude(totalMagnitude);
        } else {
            totalMagnitude = tableModel.getMomentMagnitude();
            magFormattedTextField.setValue(new Double(totalMagnitude));

        }

    }

    /**
     * add an action listener - propagate other fault activated events to the
     * calling program
     */
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    /**
     * Removes an ActionListener from this editor.
     *
     * @param l the listener to be removed.
     */
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * fire action performed, pretty much every time something happens *
     */
    private void fireActionPerformed() {

        log.info("firing action performed, sources changed");

        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ActionEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                // Lazily create the event:
                if (e == null) {
                    String actionCommand = "sources changed";
                    e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
                }
                ((ActionListener) listeners[i + 1]).actionPerformed(e);
            }
        }
    }

    /*
     * Forwards property changes from the map
     */
    public void propertyChange(PropertyChangeEvent evt) {
        firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }

    public void editingStopped(ChangeEvent e) {
        // check the value to see if it changed
        if (totalMagnitude == tableModel.getMomentMagnitude()) {
            fireActionPerformed();
        } else {
            totalMagnitude = tableModel.getMomentMagnitude();
            magFormattedTextField.setValue(new Double(totalMagnitude));
        }
    }

    public void editingCanceled(ChangeEvent e) {
    }

    public void destroy() {
        map.destroy();
        map = null;
    }

    public void repaintMap() {
        map.repaint();
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
        log.info("setting table sourceCombo total magnitude");
        try {
            magFormattedTextField.commitEdit();
            tableModel.getSourceCombo().setMomentMagnitude(totalMagnitude);
            tableModel.fireTableDataChanged();
        } catch (ParseException ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }
        int[] rows = jTable1.getSelectedRows();
        clearHighlightedSources();
        for (int i = 0; i < rows.length; i++) {
            String sn = (String) tableModel.getValueAt(rows[i], 0);
            UnitSource us = getSourceFromName(sn);
            if (us != null) {
                us.setHighlight(true);
            }
        }
        map.repaint();
    }

    static class Number2DRenderer extends DefaultTableCellRenderer {

        DecimalFormat df = new DecimalFormat("0.000");

        public Number2DRenderer() {
            setHorizontalAlignment(SwingConstants.TRAILING);
        }

        public void setValue(Object value) {
            setText((value == null) ? "" : df.format(value));
        }
    }

    // main method support
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                JFrame f = new JFrame("EventEditor");
                f.addWindowListener(new WindowAdapter() {

                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                EventEditor2.DEBUG = true;
                EventEditor2 myee = new EventEditor2();
                // set and test the logging before setting up the earthquake,etc.
                myee.setLoggerConfigurationLocal();
                // can set land mass etc.
                try {
                    File testFile = new File("/Volumes/big/Users/jdoe/Library/TsuCAT/etc/gshhs_h.nc");
                    testFile = new File("/Volumes/big/Users/jdoe/Library/TsuCAT/etc/gshhs_c.nc");
                    myee.addLandMass(testFile, 1);
                    myee.plotLandMass(true);
                    testFile = new File("/Volumes/big/Users/jdoe/Library/TsuCAT/etc/wdb_borders_i.b");
                    myee.setBorders(testFile.toURI().toURL());

                    testFile = new File("/Volumes/big/Users/jdoe/Library/TsuCAT/etc/countryReducedAKandHI.kml");
                    CountryBoundaries.loadCountries(testFile);

                } catch (IOException ioe) {
                    log.log(Level.WARNING, "Can't load land mass files", ioe);
                }
                Shape mask;
                mask = CountryBoundaries.getCountryOutline("Canada");
                if (myee.addShape(mask, Color.PINK)) {
                    myee.plotShapes(true);
                }
                myee.plotGraticules(true);
                myee.drawSources(true);
                ArrayList<String> dblocs = new ArrayList<String>();
                dblocs.add("/Volumes/big/Users/jdoe/Library/TsuCAT/etc");
                try {
                    myee.setDatabaseLocations(dblocs, true);
                } catch (IOException ex) {
                    Logger.getLogger(EventEditor2.class.getName()).log(Level.SEVERE, "can't load Unit Sources", ex);
                }
                SeismicEvent se = new SeismicEvent(9.0, 234.88, 45.73);

                f.getContentPane().add(BorderLayout.CENTER, myee);
                f.setBounds(200, 200, 1000, 800);
                f.setVisible(true);

                myee.setActive("8.9*ac57a+8.9*ac57b+8.9*ac58a+8.9*ac58b+8.9*ac59a+8.9*ac59b+8.9*ac60a+8.9*ac60b+8.9*ac61a+8.9*ac61b+8.9*ac62a+8.9*ac62b+8.9*ac63a+8.9*ac63b+8.9*ac64a+8.9*ac64b+8.9*ac65a+8.9*ac65b");
                myee.setEpicenter(se.getLongitude(), se.getLatitude());
                myee.plotMark(true);
                double x = se.getLongitude() - 30.0;
                double width = 60.0;
                double y = se.getLatitude() - 15.0;
                double height = 30.0;
                java.awt.geom.Rectangle2D.Double re = new java.awt.geom.Rectangle2D.Double(x, y, width, height);
                myee.setDefaultRegion(re);
                myee.zoomTo(x, x + width, y, y + height);
                myee.setModeMulti();
                myee.setEditMode(1);
                myee.plotPlaces(true);
            }
        });
    }
}
