/*
 * Runs a dialog that cuts a rectangular longitude/latitude window out of one of a site's
 * bathymetry grids and saves it as a new, higher-numbered version file. setSite and setGrid load
 * the chosen grid, list its sibling version files and propose the next output name. The Crop
 * button reads the four extent fields and calls bathyCrop. bathyCrop finds the grid rows and
 * columns inside the window, compares the CFL time-step limit before and after, and on
 * confirmation writes the file and registers it back with the site. gridDir, gridIdent, bathyGrid
 * and siteInfo are shared state that setSite and setGrid refresh for the later handlers.
 */
package gov.priretec.tsunami.cmi;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.text.NumberFormatter;

/**
 * Sub-regions bathymetry grids for tsunami propagation runs
 * 
 */
public class BathyCropTool extends AbstractGridTool
    implements java.beans.PropertyChangeListener {
  /**
   * Directory of the currently loaded grid file, set by setGrid. The combo-box handler and the
   * save step resolve file names against it.
   */
  private String gridDir = "";
  /**
   * Which of the site's grids is being edited. It starts at 1 and is replaced on every setGrid
   * call, so later crops and saves use the same slot.
   */
  private int gridIdent = 1;
  /**
   * One-decimal format, used for time steps and depths in the log and the confirmation dialog.
   */
  private final DecimalFormat dfx = new DecimalFormat("0.0");
  /**
   * Five-decimal format, used for the extent fields and the coordinates printed in reports.
   */
  private final DecimalFormat dfxxxxx = new DecimalFormat("0.00000");
  /**
   * Grid loaded by the last setGrid call, or null if that load threw an IOException. setFullExtent
   * and the version scan depend on it.
   */
  private BathyGrid bathyGrid;
  private SiteInfo siteInfo;
  /**
   * nf5 drives the four extent fields, so their getValue() returns a Number that the Crop handler
   * casts directly.
   */
  private final NumberFormatter nfr1, nf1, nf5; // for the text boxes

  public BathyCropTool(java.awt.Frame parent, SiteInfo siteInfo) {
    super(parent);
    setLocationRelativeTo(parent);

    // A one-decimal formatter bounded to 0.0..1.0. With setAllowsInvalid(false), a field refuses
    // keystrokes that would leave an unparsable or out-of-range value.
    nfr1 = new NumberFormatter(dfx);
    nfr1.setAllowsInvalid(false);
    nfr1.setMaximum(1.0);
    nfr1.setMinimum(0.0);

    nf1 = new NumberFormatter(dfx);
    nf1.setAllowsInvalid(false);
    nf5 = new NumberFormatter(dfxxxxx);
    nf5.setAllowsInvalid(false);
    // Must run after the formatters exist, because initComponents passes nf5 into the extent field
    // constructors.
    initComponents();
    getContentPane().setBackground(Color.WHITE);
    // Comes after initComponents because setSite writes to the text area, combo box and extent
    // fields that initComponents creates.
    setSite(siteInfo);
    // Registered last, so any property change the panel fires during the initial setSite is not
    // delivered to propertyChange.
    gridSelectorPanel1.addPropertyChangeListener(this);
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    goButton = new javax.swing.JButton();
    cancelButton = new javax.swing.JButton();
    JSplitPane jSplitPane1 = new javax.swing.JSplitPane();
    jPanel1 = new javax.swing.JPanel();
    jLabel6 = new javax.swing.JLabel();
    jLabel5 = new javax.swing.JLabel();
    outfileTextField = new javax.swing.JTextField();
    gridSelectorPanel1 = new GridSelectorPanel();
    jLabel1 = new javax.swing.JLabel();
    // The four extent fields share one formatter instance and hold five-decimal values, in degrees
    // as later compared against the grid's coordinate arrays.
    ynorthTextField = new javax.swing.JFormattedTextField(nf5);
    xwestTextField = new javax.swing.JFormattedTextField(nf5);
    xeastTextField = new javax.swing.JFormattedTextField(nf5);
    ysouthTextField = new javax.swing.JFormattedTextField(nf5);
    jComboBox1 = new javax.swing.JComboBox<>();
    JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
    jTextArea1 = new javax.swing.JTextArea();

    setTitle("Bathymetry Crop Tool");
    goButton.setText("Crop");
    goButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        goButtonActionPerformed(evt);
      }
    });

    cancelButton.setText("Quit");
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });

    jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jSplitPane1.setOneTouchExpandable(true);
    jPanel1.setBackground(java.awt.Color.white);
    jPanel1.setMinimumSize(new java.awt.Dimension(525, 348));
    jLabel6.setText("Output filename:");

    jLabel5.setText("Input filename:");

    outfileTextField.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    outfileTextField.setText("outfilename");

    jLabel1.setText("Extents:");

    ynorthTextField.setColumns(8);
    ynorthTextField.setHorizontalAlignment(
        javax.swing.SwingConstants.CENTER);
    ynorthTextField.setText("90.00000");

    xwestTextField.setColumns(8);
    xwestTextField.setHorizontalAlignment(
        javax.swing.SwingConstants.CENTER);
    xwestTextField.setText("0.00000");

    xeastTextField.setColumns(8);
    xeastTextField.setHorizontalAlignment(
        javax.swing.SwingConstants.CENTER);
    xeastTextField.setText("360.00000");

    ysouthTextField.setColumns(8);
    ysouthTextField.setHorizontalAlignment(
        javax.swing.SwingConstants.CENTER);
    ysouthTextField.setText("90.00000");

    // Placeholder entry only; setGrid replaces this model with the real list of version files from
    // the grid's directory.
    jComboBox1.setModel(
        new javax.swing.DefaultComboBoxModel<>(
        new String[] { "infileName1" }));
    jComboBox1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jComboBox1ActionPerformed(evt);
      }
    });

    org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(
        jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(jPanel1Layout
        .createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
        .add(jPanel1Layout.createSequentialGroup().add(jPanel1Layout
            .createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
                jPanel1Layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .add(
                        gridSelectorPanel1,
                        org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                        org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                        org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(0,
                        0, Short.MAX_VALUE)).add(
                jPanel1Layout.createSequentialGroup().add(14, 14, 14).add(
                    jPanel1Layout.createParallelGroup(
                        org.jdesktop.layout.GroupLayout.LEADING).add(
                        jPanel1Layout
                            .createSequentialGroup()
                            .add(142, 142, 142)
                            .add(
                                jPanel1Layout
                                    .createParallelGroup(
                                        org.jdesktop.layout.GroupLayout.TRAILING)
                                    .add(
                                        jPanel1Layout
                                            .createSequentialGroup()
                                            .add(jLabel1)
                                            .addPreferredGap(
                                                org.jdesktop.layout.LayoutStyle.RELATED)
                                            .add(
                                                xwestTextField,
                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                            .add(3, 3, 3).add(
                                                xeastTextField,
                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).add(
                                        jPanel1Layout
                                            .createSequentialGroup()
                                            .add(
                                                ynorthTextField,
                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                            .add(51, 51, 51)).add(
                                        jPanel1Layout
                                            .createSequentialGroup()
                                            .add(
                                                ysouthTextField,
                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                            .add(49, 49, 49))).add(74, 74, 74)).add(
                        jPanel1Layout.createSequentialGroup().add(
                            jPanel1Layout.createParallelGroup(
                                org.jdesktop.layout.GroupLayout.LEADING).add(
                                jLabel5).add(jLabel6)).add(18, 18, 18).add(
                            jPanel1Layout.createParallelGroup(
                                org.jdesktop.layout.GroupLayout.TRAILING).add(
                                outfileTextField,
                                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                381, Short.MAX_VALUE).add(jComboBox1,
                                0,
                                381, Short.MAX_VALUE)))))).addContainerGap()));
    jPanel1Layout.setVerticalGroup(jPanel1Layout
        .createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
            jPanel1Layout
                .createSequentialGroup()
                .addContainerGap()
                .add(gridSelectorPanel1,
                    org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                    org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                    org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(18, 18,
                    18).add(ynorthTextField,
                    org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                    org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                    org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(
                    jPanel1Layout
                        .createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jLabel1).add(xwestTextField,
                            org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                            org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                            org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(
                            xeastTextField,
                            org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                            org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                            org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(
                    ysouthTextField,
                    org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                    org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                    org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(18, 18,
                    18).add(
                    jPanel1Layout
                        .createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jComboBox1,
                            org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                            org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                            org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(
                            jLabel5)).addPreferredGap(
                    org.jdesktop.layout.LayoutStyle.UNRELATED).add(
                    jPanel1Layout
                        .createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(outfileTextField,
                            org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                            org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                            org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(
                            jLabel6)).addContainerGap(110, Short.MAX_VALUE)));
    jSplitPane1.setTopComponent(jPanel1);
    jTextArea1.setColumns(20);
    jTextArea1.setRows(5);
    jScrollPane1.setViewportView(jTextArea1);
    // In a vertical split the "right" component is the lower pane, so the log text area sits below
    // the input form.
    jSplitPane1.setRightComponent(jScrollPane1);
    org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
        getContentPane());
    getContentPane().setLayout(layout);
    layout
        .setHorizontalGroup(layout
            .createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(
                org.jdesktop.layout.GroupLayout.TRAILING,
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .add(
                        layout
                            .createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(jSplitPane1)
                            .add(
                                layout
                                    .createSequentialGroup()
                                    .add(0, 0, Short.MAX_VALUE)
                                    .add(goButton)
                                    .addPreferredGap(
                                        org.jdesktop.layout.LayoutStyle.RELATED)
                                    .add(cancelButton)))
                    .addContainerGap()));
    layout
        .setVerticalGroup(layout
            .createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(
                org.jdesktop.layout.GroupLayout.TRAILING,
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .add(
                        jSplitPane1,
                        org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 459,
                        Short.MAX_VALUE)
                    .add(18, 18, 18)
                    .add(
                        layout
                            .createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(cancelButton).add(goButton))
                    .addContainerGap()));
    // Sizes the dialog to the layouts' preferred sizes, including the split pane's 459-pixel
    // preferred height.
    pack();
  }//GEN-END:initComponents

  private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
    // Hides rather than disposes, so the dialog keeps its grid, extents and log if it is shown
    // again.
    setVisible(false);
  }//GEN-LAST:event_cancelButtonActionPerformed

  /**
   * Reads the grid from CMIUtil.currentSiteInfo under the current gridIdent, takes the four
   * extents from the formatted fields, and hands them to bathyCrop. Only an IOException from
   * loading the grid is caught and logged.
   */
  private void goButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_goButtonActionPerformed
    try {
      BathyGrid bg = CMIUtil.currentSiteInfo.getBathyGrid(gridIdent);
      File outFile = new File(gridDir, outfileTextField.getText());
      double minLat = ((Number) ysouthTextField.getValue()).doubleValue(),
      maxLat = ((Number) ynorthTextField.getValue()).doubleValue();
      double minLon = ((Number) xwestTextField.getValue()).doubleValue(),
      maxLon = ((Number) xeastTextField.getValue()).doubleValue();
      bathyCrop(minLon, maxLon, minLat, maxLat, bg, outFile);
    } catch (IOException ioe) {
      SiftShare.log.log(Level.SEVERE, null, ioe);
    }
  }//GEN-LAST:event_goButtonActionPerformed

  /**
   * Loads the file picked in the combo box from gridDir as a fresh BathyGrid and installs it in
   * the site under the current slot. setGrid then reloads it and recomputes the version list and
   * output name. The extent fields are left as they were.
   */
  private void jComboBox1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBox1ActionPerformed
    try {
      BathyGrid bg = new BathyGrid(
          new File(gridDir, jComboBox1.getItemAt(jComboBox1.
          getSelectedIndex())));
      siteInfo.setBathyGrid(gridIdent, bg);
      setGrid(gridIdent);
    } catch (IOException ex) {
      SiftShare.log.log(Level.SEVERE, null, ex);
    }
  }//GEN-LAST:event_jComboBox1ActionPerformed

  /**
   * Resets the log, switches to the given site, selects grid 1 and fills the extents with that
   * grid's full box. setGrid must come first because setFullExtent reads the bathyGrid it loads.
   */
  private void setSite(SiteInfo siteInfo) {
    jTextArea1.setText("");
    this.siteInfo = siteInfo;
    setGrid(1);
    setFullExtent();
  }

  /**
   * Makes gridIdent current, syncs the selector panel, clears the log and loads the grid. It then
   * derives a base name and lists every file in the grid's directory starting with that base. It
   * proposes base_verNN.corr, where NN is one more than the version parsed from the last listed
   * name.
   */
  private void setGrid(int gridIdent) {
    this.gridIdent = gridIdent;
    gridSelectorPanel1.setSelectedGrid(gridIdent);
    jTextArea1.setText("");
    try {
      bathyGrid = siteInfo.getBathyGrid(gridIdent);
    } catch (IOException ex) {
      SiftShare.log.log(Level.SEVERE, null, ex);
      // On a failed load the method stops here, so the combo box and output name keep whatever the
      // previous grid set.
      bathyGrid = null;
      return;
    }

    String inFileName = bathyGrid.getFileName(), outFileName = "";
    gridDir = bathyGrid.getGridFile().getParent();
    int end, start;
    Vector<String> gridfiles = null;
    int ver = 0;

    // The base name ends where "_ver" starts, or at the extension if there is no "_ver". For
    // "bay_ver03.grd", sub is "bay"; for "bay.grd", sub is also "bay".
    end = inFileName.lastIndexOf(".");
    start = inFileName.lastIndexOf("_ver");
    // With no '.', start becomes the full length, so the whole name is the base, even if it
    // contains "_ver".
    if (end == -1) { // missing extension?
      start = inFileName.length();
    }
    if (start == -1) { // missing version number?
      start = end;
    }
    File dir = new File(gridDir);
    String sub = inFileName.substring(0, start);
    GridVersionFilenameFilter gvff = new GridVersionFilenameFilter(sub);
    // Sorting is lexicographic, so the loop below ends on the alphabetically last name, not
    // necessarily the highest number: "_ver10" sorts before "_ver9".
    gridfiles = new Vector<String>(Arrays.asList(dir.list(gvff)));
    Collections.sort(gridfiles);
    // Each name whose digits between "_ver" and the last '.' parse overwrites ver. A name that
    // does not parse, including one whose '.' precedes "_ver" (the substring call throws), leaves
    // ver unchanged.
    for (String gridfile : gridfiles) {
      end = gridfile.lastIndexOf(".");
      start = gridfile.lastIndexOf("_ver");
      if ((start != -1) && (end != -1)) { // both '_ver' and '.' were found
        try {
          ver = Integer.parseInt(gridfile.substring(start + 4, end));
        } catch (Exception e) {
        }
      }
    }
    // If no name parsed, ver goes from 0 to 1. Given "bay_ver03.grd" as the last parsed file, the
    // proposal is "bay_ver04.corr".
    ++ver;
    outFileName = String.format("%s_ver%02d.corr", sub, ver);
    jComboBox1.setModel(new javax.swing.DefaultComboBoxModel<>(gridfiles));
    jComboBox1.setSelectedItem(inFileName);
    outfileTextField.setText(outFileName);
  }

  /**
   * Accepts files whose names start with the given prefix.
   */
  public class GridVersionFilenameFilter implements FilenameFilter {
    /**
     * Prefix that accepted file names must begin with.
     */
    private final String startname;

    public GridVersionFilenameFilter(String startname) {
      this.startname = startname;
    }

    /**
     * A plain prefix test, so a base of "bay" also accepts "bay2.grd" or "bayside.txt".
     */
    public boolean accept(File dir, String name) {
      return name.startsWith(startname);
    }
  }

  /**
   * Does nothing when the last grid load failed and bathyGrid is null.
   */
  public void setFullExtent() {
    if (bathyGrid != null) setExtent(bathyGrid.getGridBox());
  }

  /**
   * Reads only corners 0, 1 and 3 of the array. Corner 0 supplies both the south latitude and the
   * west longitude, corner 1 the east longitude and corner 3 the north latitude. The array must
   * therefore hold at least four points.
   */
  public void setExtent(Point2D.Double[] extent) {
    ynorthTextField.setValue(extent[3].y);
    ysouthTextField.setValue(extent[0].y);
    xwestTextField.setValue(extent[0].x);
    xeastTextField.setValue(extent[1].x);
  }

  /**
   * Switches grids before writing the extents, because setGrid clears the log and reloads; the
   * supplied box then replaces whatever the fields held.
   */
  @Override
  public void setSelectedExtent(int gridIdent, Point2D.Double[] extent) {
    setGrid(gridIdent);
    setExtent(extent);
  }

  /**
   * Finds the grid points strictly inside the box and copies them with depths negated. It computes
   * the smallest CFL time step over wet cells and logs old and new limits. If the user confirms,
   * it saves the crop into gridDir under the output field's current text and installs it as the
   * current grid.
   */
  public void bathyCrop(double minLon, double maxLon, double minLat,
                        double maxLat,
                        BathyGrid bathyGrid, File outFile) {
    // The loops below assume lons and lats are in ascending order.
    double[] lons = bathyGrid.getXArray();
    double[] lats = bathyGrid.getYArray();
    double[] depths = bathyGrid.getZArray();

    int startindx, endindx, startindy, endindy;

    // startindx becomes the first longitude strictly greater than minLon, or lons.length if there
    // is none. A point lying exactly on the boundary is excluded.
    for (startindx = 0; startindx < lons.length; ++startindx) {
      if (lons[startindx] > minLon) {
        break;
      }
    }
    // endindx becomes the last longitude strictly below maxLon, or -1 if there is none. With lons
    // = {0,1,2,3,4}, minLon 0.5 and maxLon 3.5, the range is indices 1..3.
    for (endindx = lons.length - 1; endindx >= 0; --endindx) {
      if (lons[endindx] < maxLon) {
        break;
      }
    }
    for (startindy = 0; startindy < lats.length; ++startindy) {
      if (lats[startindy] > minLat) {
        break;
      }
    }
    for (endindy = lats.length - 1; endindy >= 0; --endindy) {
      if (lats[endindy] < maxLat) {
        break;
      }
    }
    // Requires at least two points kept in each direction, which also keeps the h1 and h2 arrays
    // below non-empty. With lons = {0,1,2,3,4}, minLon 1 and maxLon 3, both indices equal 2 and
    // the crop is rejected.
    if ((endindx > startindx) && (endindy > startindy)) {
      SiftShare.log.fine("bathy crop extents: \n"
          + minLon + " " + maxLon + " " + minLat + " " + maxLat + "\n"
          + lons[startindx] + " " + lons[endindx] + " "
          + lats[startindy] + " " + lats[endindy]
          + "\nbathy crop indices: "
          + startindx + " " + endindx + " " + startindy + " " + endindy);

      // Upper bounds are inclusive, hence the +1 for copyOfRange's exclusive end.
      double[] lons2 = Arrays.copyOfRange(lons, startindx, endindx + 1),
          lats2 = Arrays.copyOfRange(lats, startindy, endindy + 1);
      jTextArea1.append("Cropping to extents:\n");
      jTextArea1.append(dfxxxxx.format(minLon) + "<Lon<"
          + dfxxxxx.format(maxLon) + "\n");
      jTextArea1.append(dfxxxxx.format(minLat) + "<Lat<"
          + dfxxxxx.format(maxLat) + "\n");
      jTextArea1.append("indices of Longitude: " + startindx + " to " + endindx
          + "\n");
      jTextArea1
          .append("indices of Latitude: " + startindy + " to " + endindy + "\n");
      // For example, a 1000 by 800 grid cropped to 400 by 300 reports 800000 to 120000 points.
      jTextArea1.append("Reducing the number of points from "
          + lons.length
          * lats.length + " to " + lons2.length * lats2.length + "\n");

      // d is indexed [longitude][latitude] relative to the crop origin.
      double[][] d = new double[endindx - startindx + 1][endindy - startindy + 1];
      for (int i = startindx; i <= endindx; ++i) {
        for (int j = startindy; j <= endindy; ++j) {
          // The flat z array runs latitude fastest: with 100 latitudes, point (i=3, j=5) is
          // element 305. Negation makes water depths positive where z is negative.
          d[i - startindx][j - startindy] = -1.0 * depths[lats.length * i + j];
        }
      }
      // find max timestep
      double[] h1 = new double[lons2.length - 1], h2 = new double[lats2.length - 1];
      // Cell widths in metres, using 111320 m per degree. A spacing of 0.01 degree gives 1113.2 m.
      for (int i = 0; i < lons2.length - 1; ++i) {
        h1[i] = (lons2[i + 1] - lons2[i]) * 111320.0;
      }
      for (int i = 0; i < lats2.length - 1; ++i) {
        h2[i] = (lats2[i + 1] - lats2[i]) * 111320.0;
      }
      // Starting at 60 caps the reported step at 60 s. If no wet cell gives less, tmax stays 60
      // and the location stays at index (0, 0).
      double tmax = 60.0;
      int imax = 0, jmax = 0; //  location of max timeStep (CFL criterion).  not  max depth
      // Stops one short of each length because h1 and h2 have one entry fewer than the coordinate
      // arrays, so the last column and row are never checked.
      for (int i = 0; i < lons2.length - 1; ++i) {
        for (int j = 0; j < lats2.length - 1; ++j) {
          if (d[i][j] > 0.0) {
            // East-west width shrinks with cos(latitude). At depth 4000 m, sqrt(9.8*4000) is about
            // 198 m/s, so 1113.2 m gives about 5.6 s north-south and about 2.8 s east-west at 60
            // degrees latitude.
            final double tc1 = h1[i] * Math.cos(Math.PI / 180.0 * lats2[j])
                / Math.sqrt(9.8 * d[i][j]), // length in m, grid spacing in degrees
            tc2 = h2[j] / Math.sqrt(9.8 * d[i][j]),
                tc = Math.min(tc1, tc2);
            if (tc < tmax) {
              tmax = tc;
              imax = i;
              jmax = j;
            }
          }
        }
      }
      SiftShare.log.fine("New CFL maximum dt= " + tmax + "\n at depth"
          + -d[imax][jmax] + " m; i=" + imax + "j=" + jmax);
      // These indices refer to the uncropped grid, so they index lons and lats. imax and jmax
      // refer to the cropped arrays lons2 and lats2.
      int oldimax = bathyGrid.getMaxTimeStepX(),
          oldjmax = bathyGrid.getMaxTimeStepY();
      jTextArea1.append("Old CFL maximum dt= "
          + dfx.format(bathyGrid.getMaxTimeStep())
          + "\n at Lon[" + oldimax + "]: "
          + lons[oldimax] + " Lat[" + oldjmax + "]: "
          + lats[oldjmax] + " depth: "
          + dfx.format(bathyGrid.getMaxTimeStepDepth())
          + "\nNew CFL maximum dt= "
          + dfx.format(tmax) + "\nat Lon["
          + imax + "]: "
          + lons2[imax] + " Lat[" + jmax + "]: "
          + lats2[jmax] + " depth: " + dfx.format(-d[imax][jmax]) + "\n");
      // confirm save as
      int result = JOptionPane.showConfirmDialog(this
          , "Cropped to extents:\n"
          + dfxxxxx.format(minLon) + "<Lon<"
          + dfxxxxx.format(maxLon) + ", and "
          + dfxxxxx.format(minLat) + "<Lat<"
          + dfxxxxx.format(maxLat) + "\n"
          + "Old CFL maximum dt= "
          + dfx.format(bathyGrid.getMaxTimeStep()) + "\n at Lon["
          + oldimax + "]: "
          + dfxxxxx.format(lons[oldimax]) + " Lat[" + oldjmax + "]: "
          + dfxxxxx.format(lats[oldjmax]) + " depth: "
          + dfx.format(bathyGrid.getMaxTimeStepDepth())
          + "\nNew CFL maximum dt= "
          + dfx.format(tmax) + "\nat Lon["
          + imax + "]: "
          + dfxxxxx.format(lons2[imax]) + " Lat[" + jmax + "]: "
          + dfxxxxx.format(lats2[jmax]) + " depth: " + dfx.format(-d[imax][jmax])
          + "\nSave copped bathymetry as new file?",
          "Save changes?", JOptionPane.YES_NO_OPTION);
      // Only a Yes answer writes anything; No or closing the dialog leaves the file system and the
      // site untouched, with only the log text added.
      if (result == JOptionPane.YES_OPTION) {
        SiftShare.log.fine("Saving copped bathy file: "
            + gridDir + File.separator + outfileTextField.getText());
        try {
          // The name comes from the output field at the time of saving, resolved against gridDir.
          BathyGrid bg = BathyGrid.createNew(
              new File(gridDir, outfileTextField.getText()), lons2, lats2, d);
          // The new grid replaces the old one in the same slot. setGrid then reloads it, clears
          // the log and proposes the next version number.
          siteInfo.setBathyGrid(gridIdent, bg);
          setGrid(gridIdent);
        } catch (IOException ex) {
          SiftShare.log.log(Level.SEVERE, null, ex);
        }
      }
    } else { // error in setting indices
      // Reached when fewer than two grid points fall strictly inside the box in either direction.
      // Only the logger records it; the dialog shows nothing.
      SiftShare.log.severe(
          "error copping bathy file.");
    }
  }

  /**
   * A "currentSite" change resets everything to the new site's grid 1 and its full extent. A
   * "selectedGrid" change loads the panel's chosen grid and resets the extents to that grid's full
   * box. Other property names are ignored.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    String name = evt.getPropertyName();
    if (name.equals("currentSite")) {
      setSite( (SiteInfo) evt.getNewValue());
    } else if (name.equals("selectedGrid")) {
      setGrid(gridSelectorPanel1.getSelectedGrid());
      setFullExtent();
    }
  }
  // Variables declaration//GEN-BEGIN:variables
  private javax.swing.JButton cancelButton;
  private javax.swing.JButton goButton;
  private GridSelectorPanel gridSelectorPanel1;
  private javax.swing.JComboBox<String> jComboBox1;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel5;
  private javax.swing.JLabel jLabel6;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JTextArea jTextArea1;
  private javax.swing.JTextField outfileTextField;
  private javax.swing.JFormattedTextField xeastTextField;
  private javax.swing.JFormattedTextField xwestTextField;
  private javax.swing.JFormattedTextField ynorthTextField;
  private javax.swing.JFormattedTextField ysouthTextField;
  // End of variables declaration//GEN-END:variables
}
