/*
 * Collects Google Earth export options in a modal Swing dialog and then writes the model results
 * into a KMZ archive. A caller first passes the model's step count to setNumberOutputSteps, which
 * picks a frame skip and bounds the last-step spinner. The caller then shows the dialog and checks
 * getReturnStatus; OK is returned only after a target file has been chosen. WriteKMZfile then
 * reads the dialog's controls and the fields kmzFile, lastStep and numberOutputSteps, and renders
 * extrema and animation images from the passed panels into the site's images directory. It writes
 * doc.kml beside that directory and streams every image, and finally doc.kml, into the zip.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.propdb.Point3D;
import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.awt.Frame;
import java.awt.geom.Rectangle2D;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * GUI window to gather information for saving model results to Google Earth
 */
public class SaveGEDialog extends JDialog {

    /** Return status is cancel */
    public static final int RET_CANCEL = 0;
    /** Return status is OK */
    public static final int RET_OK = 1;
    /**
     * Stays RET_CANCEL unless the file chooser is approved in okButtonActionPerformed; doCancel
     * sets it back to RET_CANCEL.
     */
    private int returnStatus = RET_CANCEL;
    /**
     * Target archive; null until the user approves a file in the chooser, and WriteKMZfile deletes
     * and rewrites it, so it must be set before that method runs.
     */
    private File kmzFile = null;
    /**
     * Step count given to setNumberOutputSteps; the animation section of WriteKMZfile runs only
     * when this is above zero.
     */
    private Integer numberOutputSteps = 0;
    /**
     * Exclusive upper bound of the animation step loop, kept in step with lastSpinner; equals the
     * full step count right after setNumberOutputSteps.
     */
    private Integer lastStep = 0;
    /**
     * Mirror of the skip spinner, used by the two spinner listeners to compute the frame count;
     * WriteKMZfile reads the spinner itself through getSkip instead.
     */
    private Integer skip = 0;
    /**
     * Formats the moment magnitude with one decimal, e.g. 8.27 becomes 8.3.
     */
    private DecimalFormat dfx = new DecimalFormat("0.0");

    /**
     * No button group is created for the three grid buttons, so each keeps its own selection;
     * animCheckBoxActionPerformed selects A and clears B and C when animation is switched on.
     */
    private JRadioButton aGridRadioButton;
    private JCheckBox animCheckBox;
    private JRadioButton bGridRadioButton;
    private JRadioButton cGridRadioButton;
    private JButton cancelButton;
    private JCheckBox jCheckBox1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JSpinner lastSpinner;
    private JCheckBox maxAmpsCheckBox;
    private JTextField nameTextField;
    /**
     * Read-only display of the frame count, recomputed as lastStep / skip whenever either spinner
     * changes.
     */
    private JTextField numFramesTextField;
    private JButton okButton;
    private JSpinner skipSpinner;

    /**
     * Simple constructor creates the dialog object and intializes its components
     */
    public SaveGEDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        CMIUtil.installEscapeCloseOperation(this);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Creates every control first, then configures each one and wires its listener to a
        // handler below, then lays them out and packs the dialog.
        jCheckBox1 = new javax.swing.JCheckBox();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        nameTextField = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        maxAmpsCheckBox = new javax.swing.JCheckBox();
        animCheckBox = new javax.swing.JCheckBox();
        aGridRadioButton = new javax.swing.JRadioButton();
        bGridRadioButton = new javax.swing.JRadioButton();
        cGridRadioButton = new javax.swing.JRadioButton();
        numFramesTextField = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        skipSpinner = new javax.swing.JSpinner();
        jLabel4 = new javax.swing.JLabel();
        lastSpinner = new javax.swing.JSpinner();

        jCheckBox1.setText("jCheckBox1");

        setTitle("Save Model Run as Google Earth file");

        // OK does not close the dialog directly; its handler first opens a save chooser and closes
        // only if a file is approved.
        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jLabel1.setFont(new java.awt.Font("Dialog", 0, 14)); // NOI18N
        jLabel1.setText("Name:");

        // Initial text is replaced by callers through setName, and its final content becomes the
        // document title in the KML.
        nameTextField.setText("jTextField1");

        jLabel2.setFont(new java.awt.Font("Dialog", 0, 14)); // NOI18N
        jLabel2.setText("Include:");

        maxAmpsCheckBox.setFont(new java.awt.Font("Dialog", 0, 12)); // NOI18N
        // Maximum amplitudes are exported by default, while animation starts switched off.
        maxAmpsCheckBox.setSelected(true);
        maxAmpsCheckBox.setText("Maximum Amplitudes");

        animCheckBox.setFont(new java.awt.Font("Dialog", 0, 12)); // NOI18N
        animCheckBox.setText("Animation:     Total # frames:");
        // Ticking or clearing this box enables or disables the grid buttons and both spinners.
        animCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                animCheckBoxActionPerformed(evt);
            }
        });

        aGridRadioButton.setFont(new java.awt.Font("Dialog", 0, 12)); // NOI18N
        aGridRadioButton.setText("A-Grid");
        // Grid choices stay disabled until the animation box is ticked.
        aGridRadioButton.setEnabled(false);

        bGridRadioButton.setFont(new java.awt.Font("Dialog", 0, 12)); // NOI18N
        bGridRadioButton.setText("B-Grid");
        bGridRadioButton.setEnabled(false);

        cGridRadioButton.setFont(new java.awt.Font("Dialog", 0, 12)); // NOI18N
        cGridRadioButton.setText("C-Grid");
        cGridRadioButton.setEnabled(false);

        // The frame count is shown but cannot be edited; its initial 100 is overwritten by
        // setNumberOutputSteps and by the spinner listeners.
        numFramesTextField.setBackground(new java.awt.Color(204, 204, 204));
        numFramesTextField.setColumns(5);
        numFramesTextField.setEditable(false);
        numFramesTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        numFramesTextField.setText("100");

        jLabel3.setFont(new java.awt.Font("Dialog", 0, 12)); // NOI18N
        jLabel3.setText("Skip:");

        // A minimum of 1 with no upper bound keeps the division in skipSpinnerStateChanged from
        // ever being by zero; the value moves in steps of 1.
        skipSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
        skipSpinner.setEnabled(false);
        skipSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                skipSpinnerStateChanged(evt);
            }
        });

        jLabel4.setText("Last Step: ");

        // Initial range 0..1200 in steps of 20; setNumberOutputSteps swaps in a model bounded by
        // the real step count.
        lastSpinner.setModel(new javax.swing.SpinnerNumberModel(1200, 0, 1200, 20));
        lastSpinner.setEnabled(false);
        lastSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                lastSpinnerStateChanged(evt);
            }
        });

                // Panel layout: name row on top, then the include label, the maximum-amplitude
                // box, the animation row with frame count, skip and last step, and the three grid
                // buttons indented 21 pixels beneath it.
                GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
                jPanel1.setLayout(jPanel1Layout);
                jPanel1Layout.setHorizontalGroup(
                        jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(nameTextField))
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(maxAmpsCheckBox)
                        .add(jLabel2)
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(21, 21, 21)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(bGridRadioButton)
                        .add(aGridRadioButton)
                        .add(cGridRadioButton)))
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(animCheckBox)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(numFramesTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jLabel3)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(skipSpinner, GroupLayout.PREFERRED_SIZE, 54, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabel4)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(lastSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .add(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel1)
                .add(nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(jLabel2)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(maxAmpsCheckBox)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                .add(animCheckBox)
                .add(numFramesTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(jLabel3)
                .add(skipSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(jLabel4)
                .add(lastSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(aGridRadioButton)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(bGridRadioButton)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(cGridRadioButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

                // The content pane holds the options panel, which grows with the window, above
                // right-aligned OK and Cancel buttons.
                GroupLayout layout = new GroupLayout(getContentPane());
                getContentPane().setLayout(layout);
                layout.setHorizontalGroup(
                        layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(okButton, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(cancelButton))
                        .add(GroupLayout.TRAILING, jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(9, 9, 9)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(okButton)
                .add(cancelButton))
                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes of the layouts above.
        pack();
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The chooser opens in the working directory and proposes the current site's name with a
        // .kmz suffix; whatever name the user selects is taken as typed, with no suffix added.
        File f = new File(CMIUtil.workingDirName);
        JFileChooser chooser = new JFileChooser(f);

        chooser.setSelectedFile(new File(f, CMIUtil.currentSiteInfo.getName() + ".kmz"));
        int result;

        result = chooser.showSaveDialog(this);

        // Only an approved choice records the file and closes with RET_OK; cancelling the chooser
        // leaves this dialog open and its status unchanged.
        if (result == JFileChooser.APPROVE_OPTION) {
            kmzFile = chooser.getSelectedFile();
            returnStatus = RET_OK;
            setVisible(false);
        }
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doCancel();
    }

    private void animCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Turning animation on enables the grid and spinner controls and resets the choice to the
        // A-grid alone; turning it off only disables them, so earlier selections remain and
        // gridSelected still reports them.
        if (animCheckBox.isSelected()) {
            aGridRadioButton.setEnabled(true);
            aGridRadioButton.setSelected(true);
            bGridRadioButton.setEnabled(true);
            bGridRadioButton.setSelected(false);
            cGridRadioButton.setEnabled(true);
            cGridRadioButton.setSelected(false);
            skipSpinner.setEnabled(true);
            lastSpinner.setEnabled(true);
        } else {
            aGridRadioButton.setEnabled(false);
            bGridRadioButton.setEnabled(false);
            cGridRadioButton.setEnabled(false);
            skipSpinner.setEnabled(false);
            lastSpinner.setEnabled(false);
        }
    }

    /**
     * The frame count is an integer division of lastStep by the new skip, e.g. 600 / 7 shows 85.
     */
    private void skipSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {
        skip = (Integer) (skipSpinner.getValue());
        Integer numFrames = new Integer(lastStep.intValue() / skip.intValue());
        numFramesTextField.setText(numFrames.toString());
    }

    /**
     * Divides by the skip field rather than the spinner value, so it relies on
     * setNumberOutputSteps or the skip listener having already set skip to at least 1.
     */
    private void lastSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {
        lastStep = (Integer) (lastSpinner.getValue());
        Integer numFrames = new Integer(lastStep.intValue() / skip.intValue());
        numFramesTextField.setText(numFrames.toString());
    }

    /**
     * Overrides Component.setName and getName so that the component name is the text field's
     * content; WriteKMZfile uses getName for the document title and description.
     */
    public void setName(String n) {
        nameTextField.setText(n);
    }

    public String getName() {
        return nameTextField.getText();
    }

    public boolean maxAmpSelected() {
        return maxAmpsCheckBox.isSelected();
    }

    public boolean aGridSelected() {
        return aGridRadioButton.isSelected();
    }

    public boolean bGridSelected() {
        return bGridRadioButton.isSelected();
    }

    public boolean cGridSelected() {
        return cGridRadioButton.isSelected();
    }

    /**
     * Maps the grid identifiers 1, 2 and 3 used throughout WriteKMZfile to the A, B and C buttons;
     * any other identifier counts as not selected.
     */
    public boolean gridSelected(int gridID) {
        switch (gridID) {
            case 1:
                return aGridSelected();

            case 2:
                return bGridSelected();

            case 3:
                return cGridSelected();

            default:
                return false;
        }
    }

    /**
     * Reads the spinner directly, so it reflects the current value even when the skip field lags
     * behind.
     */
    public int getSkip() {
        return ((Integer) skipSpinner.getValue()).intValue();
    }

    /**
     * Sets the step count, resets the last step to the full run and picks the smallest skip that
     * keeps the frame count at or below 125. With 600 steps, skip grows through 2, 3, 4, 5 giving
     * 300, 200, 150, 120 frames, so skip ends at 5 and 120 is shown.
     */
    public void setNumberOutputSteps(int steps) {
        numberOutputSteps = steps;
        lastStep = steps;
        Integer numFrames = new Integer(steps);
        // The new model allows any last step from 0 to the full count, moving in steps of 50.
        lastSpinner.setModel(new SpinnerNumberModel(steps, 0, steps, 50));
        lastSpinner.setValue(steps);
        // The search starts from 1, so runs of 125 steps or fewer are animated frame by frame.
        skip = 1;
        while (numFrames > 125) {
            skip++;
            numFrames = new Integer(steps / skip);
        }
        numFramesTextField.setText(numFrames.toString());
        // When the value differs from the spinner's current one, its listener fires and recomputes
        // the same count from lastStep and skip.
        skipSpinner.setValue(skip);
    }

    public boolean animationSelected() {
        return animCheckBox.isSelected();
    }

    /**
     * Records RET_CANCEL before hiding, so a caller blocked in a modal setVisible(true) sees the
     * right status when it resumes.
     */
    private void doCancel() {
        returnStatus = RET_CANCEL;
        setVisible(false);
    }

    /** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Writes one fault-plane Placemark for a unit source as a closed polygon at 1000 m relative to
     * ground, with the source's parameters as HTML in the description.
     */
    private void writeFault(FileWriter fw, UnitSource us) {
        Point3D[] rect = us.getRect();
        // Longitudes above 180 are shifted down by 360, e.g. 190 becomes -170, so the polygon uses
        // the -180..180 range; the shift is applied directly to the points returned by getRect.
        for (int j = 0; j < rect.length; ++j) {
            if (rect[j].x > 180) {
                rect[j].x = rect[j].x - 360;
            }
        }

        // Only four-cornered rectangles are drawn; any other shape is skipped without output,
        // after the longitude shift has already been applied.
        if (rect.length != 4) {
            return;
        }
        try {

            fw.write("      <Placemark>\n");
            fw.write("        <name>Fault Plane: " + us.getName() + "</name>\n");
            fw.write("        <description>\n");
            fw.write("           <![CDATA[\n");
            fw.write("               <h1>" + us.getName() + " <b>Alpha: " + us.getAlpha() + "</b></h1>\n");
            fw.write("               <p>Lon: " + us.getLongitude() + "<br>\n");
            fw.write("               Lat: " + us.getLatitude() + "<br>\n");
            fw.write("               Strike: " + us.getStrike() + "<br>\n");
            fw.write("               Slip: " + us.getSlip() + "<br>\n");
            fw.write("               Dip: " + us.getDip() + "<br>\n");
            fw.write("               Depth: " + us.getDepth() + "<br>\n");
            fw.write("               Length: " + us.getLength() + "<br>\n");
            fw.write("               Width: " + us.getWidth() + "<br>\n");
            fw.write("               Rake: " + us.getRake() + "<br></p>\n");
            fw.write("           ]]>\n");
            fw.write("        </description>\n");
            fw.write("        <styleUrl>#fault</styleUrl>\n");
            fw.write("        <Polygon>\n");
            fw.write("          <tessellate>1</tessellate>\n");
            fw.write("          <altitudeMode>relativeToGround</altitudeMode>\n");
            fw.write("          <outerBoundaryIs>\n");
            fw.write("            <LinearRing>\n");
            // The ring repeats the first corner at the end, as a closed KML LinearRing requires.
            fw.write("            <coordinates> " + rect[0].x + "," + rect[0].y + ",1000\n");
            fw.write("               " + rect[1].x + "," + rect[1].y + ",1000\n");
            fw.write("               " + rect[2].x + "," + rect[2].y + ",1000\n");
            fw.write("               " + rect[3].x + "," + rect[3].y + ",1000\n");
            fw.write("               " + rect[0].x + "," + rect[0].y + ",1000 </coordinates>\n");
            fw.write("            </LinearRing>\n");
            fw.write("          </outerBoundaryIs>\n");
            fw.write("        </Polygon>\n");
            fw.write("      </Placemark>\n");

        } catch (IOException ioe) {
            // A write failure is logged and ends only this placemark; WriteKMZfile carries on with
            // the next source.
            SiftShare.log.log(Level.WARNING, "error", ioe);
        }
    }

    /**
     * Builds the KMZ for the file chosen in this dialog, so it expects kmzFile to have been set by
     * an approved OK. It drives the passed panels to render each image, changing their tab, grid,
     * time step, zoom and contour state while it runs.
     */
    @SuppressWarnings("unchecked")
    public void WriteKMZfile(IndeterminateProgressMonitor pm, SourceCombo sc, MostExtremaPanel mep, SBathyGridsPanel bgp, MostResultsPanel mrp, JTabbedPane otp, SeismicEvent currentEvent) {
        double minLat, maxLat, minLon, maxLon;
        // This local skip is read from the spinner and hides the field of the same name for the
        // rest of the method.
        int skip = getSkip();
        // These world-wide bounds are replaced by a grid's extents before every overlay is
        // written.
        minLon = -180.0;
        maxLon = 180.0;
        minLat = -90.0;
        maxLat = 90.0;
        String gridLetter = "A";
        MOSTGrid mostGrid = mrp.getMostGrid();
        SAnimPanel sAnimPanel = mrp.getSAnimPanel();
        SMaxImagePanel mip = mep.getSMaxImagePanel();
        SiteInfo siteInfo = CMIUtil.currentSiteInfo;
        GregorianCalendar cal = null;
        // Formats instants as an ISO 8601 date-time in GMT; each use appends a literal Z to mark
        // UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Contour state is captured now so it can be restored at the end, after the animation has
        // switched contours off.
        boolean contoursPlotted = mrp.contoursPlotted();
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        FileOutputStream fos = null;
        ZipOutputStream out = null;
        FileWriter fw = null;
        FileInputStream in = null;

        try {
            //make image directory for site
            File imagesDir = new File(CMIUtil.currentSiteInfo.getSiteDirectory(), "images");
            CMIUtil.deleteDir(imagesDir); //get rid of old images
            // The directory is recreated because the panels save their PNGs into it before those
            // files are copied into the zip.
            if (!imagesDir.exists()) {
                imagesDir.mkdir();
            }
            //get ready to make zip file
            byte[] buf = new byte[1024];
            // Any existing archive is removed before a new stream is opened on the same file.
            kmzFile.delete();

            // Entries are appended as images are produced; doc.kml is added last, after the KML
            // writer has been closed.
            fos = new FileOutputStream(kmzFile);
            out = new ZipOutputStream(fos);

            //set the extents of all the A,B, and C grids
            double aGridMinLon = siteInfo.getBathyGrid(1).getMinLon();
            double aGridMaxLon = siteInfo.getBathyGrid(1).getMaxLon();
            double aGridMinLat = siteInfo.getBathyGrid(1).getMinLat();
            double aGridMaxLat = siteInfo.getBathyGrid(1).getMaxLat();
            double bGridMinLon = siteInfo.getBathyGrid(2).getMinLon();
            double bGridMaxLon = siteInfo.getBathyGrid(2).getMaxLon();
            double bGridMinLat = siteInfo.getBathyGrid(2).getMinLat();
            double bGridMaxLat = siteInfo.getBathyGrid(2).getMaxLat();
            double cGridMinLon = siteInfo.getBathyGrid(3).getMinLon();
            double cGridMaxLon = siteInfo.getBathyGrid(3).getMaxLon();
            double cGridMinLat = siteInfo.getBathyGrid(3).getMinLat();
            double cGridMaxLat = siteInfo.getBathyGrid(3).getMaxLat();

            //set the initial lookat point to the center of the A-grid
            double lookAtLon = convertLongitude180toMinus180((aGridMaxLon + aGridMinLon) / 2.);
            double lookAtLat = (aGridMaxLat + aGridMinLat) / 2.;

            //convert longitude extents to google earth -180 to 180
            aGridMaxLon = convertLongitude180toMinus180(aGridMaxLon);
            aGridMinLon = convertLongitude180toMinus180(aGridMinLon);
            bGridMaxLon = convertLongitude180toMinus180(bGridMaxLon);
            bGridMinLon = convertLongitude180toMinus180(bGridMinLon);
            cGridMaxLon = convertLongitude180toMinus180(cGridMaxLon);
            cGridMinLon = convertLongitude180toMinus180(cGridMinLon);

            //create the new files for the outputs
            File docFile = new File(siteInfo.getSiteDirectory(), "doc.kml");
            docFile.delete();
            fw = new FileWriter(docFile);

            fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // The gx namespace is declared because the overlays below use gx:altitudeMode.
            fw.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"\n");
            fw.write("     xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
            fw.write("  <Document>\n");
            // The title combines the user's name field with the magnitude rounded to one decimal.
            fw.write("    <name>MOST Model Output: " + getName() + " Mw: " + dfx.format(sc.getMomentMagnitude()) + "</name>\n");
            fw.write("    <open>1</open>\n");
            fw.write("    <description>\n");
            fw.write("           <![CDATA[\n");
            fw.write("               <b>MOST Inundation simulation for " + getName() + "</b>\n");
            fw.write("               <p>Information about the Community Model Interface for Tsunamis:<br>\n");
            fw.write("             http://nctr.pmel.priretec.gov/ComMIT<br></p>\n");
            // Event details appear only when an event is passed; without one the animation
            // timeline starts at the current clock time instead.
            if (currentEvent != null) {
                fw.write("<p>Event: " + currentEvent.Print() + "</p>\n");
            }
            fw.write("<p>Source fault magnitude (Mw): " + dfx.format(sc.getMomentMagnitude()) + "</p>\n");
            fw.write("           ]]>\n");
            fw.write("MOST Inundation simulation for " + getName() + "\n");
            fw.write("    </description>\n");
            fw.write("     <LookAt>\n");
            fw.write("       <longitude>" + lookAtLon + "</longitude>\n");
            fw.write("       <latitude>" + lookAtLat + "</latitude>\n");
            // Range is the viewing distance in metres from the look-at point.
            fw.write("       <range>700000</range>\n");
            fw.write("     </LookAt>\n");
            //some styles for the grid lines and the fault plane box
            fw.write("      <Style id=\"transGreen\">\n");
            fw.write("        <LineStyle>\n");
            fw.write("          <color>cf00ff00</color>\n");
            fw.write("          <width>4</width>\n");
            fw.write("        </LineStyle>\n");
            fw.write("      </Style>\n");
            fw.write("      <Style id=\"transYellow\">\n");
            fw.write("        <LineStyle>\n");
            fw.write("          <color>cf00ffff</color>\n");
            fw.write("          <width>4</width>\n");
            fw.write("        </LineStyle>\n");
            fw.write("      </Style>\n");
            fw.write("      <Style id=\"transRed\">\n");
            fw.write("        <LineStyle>\n");
            fw.write("          <color>cf0000ff</color>\n");
            fw.write("          <width>4</width>\n");
            fw.write("        </LineStyle>\n");
            fw.write("      </Style>\n");
            fw.write("      <Style id=\"fault\">\n");
            fw.write("        <LineStyle>\n");
            fw.write("          <color>cfffffcc</color>\n");
            fw.write("          <width>4</width>\n");
            fw.write("        </LineStyle>\n");
            fw.write("        <PolyStyle>\n");
            fw.write("          <color>ff00ff00</color>\n");
            fw.write("        </PolyStyle>\n");
            fw.write("      </Style>\n");

            //write out the grid bounds
            fw.write("    <Folder>\n");
            fw.write("      <name>MOST Grid Extents</name>\n");
            fw.write("      <open>0</open>\n");
            fw.write("      <visibility>0</visibility>\n");
            fw.write("      <description>MOST nested grids</description>\n");
            fw.write("      <Placemark>\n");
            fw.write("        <name>" + siteInfo.getName() + " A-Grid Outline</name>\n");
            fw.write("        <visibility>0</visibility>\n");
            fw.write("        <description>" + siteInfo.getName() + " A-Grid Outline</description>\n");
            fw.write("        <styleUrl>#transGreen</styleUrl>\n");
            fw.write("        <LineString>\n");
            fw.write("          <tessellate>1</tessellate>\n");
            fw.write("          <altitudeMode>relative</altitudeMode>\n");
            fw.write("          <coordinates> " + aGridMinLon + "," + aGridMinLat + ",140.0\n");
            fw.write("               " + aGridMaxLon + "," + aGridMinLat + ",140.0\n");
            fw.write("               " + aGridMaxLon + "," + aGridMaxLat + ",140.0\n");
            fw.write("               " + aGridMinLon + "," + aGridMaxLat + ",140.0\n");
            fw.write("               " + aGridMinLon + "," + aGridMinLat + ",140.0 </coordinates>\n");
            fw.write("        </LineString>\n");
            fw.write("      </Placemark>\n");
            fw.write("      <Placemark>\n");
            fw.write("        <name>" + siteInfo.getName() + " B-Grid Outline</name>\n");
            fw.write("        <visibility>0</visibility>\n");
            fw.write("        <description>" + siteInfo.getName() + " B-Grid Outline</description>\n");
            fw.write("        <styleUrl>#transYellow</styleUrl>\n");
            fw.write("        <LineString>\n");
            fw.write("          <tessellate>0</tessellate>\n");
            fw.write("          <altitudeMode>relative</altitudeMode>\n");
            fw.write("          <coordinates> " + bGridMinLon + "," + bGridMinLat + ",140.0\n");
            fw.write("               " + bGridMaxLon + "," + bGridMinLat + ",140.0\n");
            fw.write("               " + bGridMaxLon + "," + bGridMaxLat + ",140.0\n");
            fw.write("               " + bGridMinLon + "," + bGridMaxLat + ",140.0\n");
            fw.write("               " + bGridMinLon + "," + bGridMinLat + ",140.0 </coordinates>\n");
            fw.write("        </LineString>\n");
            fw.write("      </Placemark>\n");
            fw.write("      <Placemark>\n");
            fw.write("        <name>" + siteInfo.getName() + " C-Grid Outline</name>\n");
            fw.write("        <visibility>0</visibility>\n");
            fw.write("        <description>" + siteInfo.getName() + " C-Grid Outline</description>\n");
            fw.write("        <styleUrl>#transRed</styleUrl>\n");
            fw.write("        <LineString>\n");
            fw.write("          <tessellate>0</tessellate>\n");
            fw.write("          <altitudeMode>relative</altitudeMode>\n");
            fw.write("          <coordinates> " + cGridMinLon + "," + cGridMinLat + ",140.0\n");
            fw.write("               " + cGridMaxLon + "," + cGridMinLat + ",140.0\n");
            fw.write("               " + cGridMaxLon + "," + cGridMaxLat + ",140.0\n");
            fw.write("               " + cGridMinLon + "," + cGridMaxLat + ",140.0\n");
            fw.write("               " + cGridMinLon + "," + cGridMinLat + ",140.0 </coordinates>\n");
            fw.write("        </LineString>\n");
            fw.write("      </Placemark>\n");
            fw.write("    </Folder>\n");

            //loop over active sources and draw their location rectangles
            Vector<UnitSource> sourceVector = sc.getSources();
            if (sc.getNumberOfSources() > 0) {
                fw.write("    <Folder>\n");
                fw.write("      <name>Fault Planes</name>\n");
                fw.write("      <open>0</open>\n");
                fw.write("      <visibility>0</visibility>\n");
                fw.write("      <description>Fault Planes used to force MOST model</description>\n");

                // Each source writes its own placemark; failures inside writeFault are logged
                // without stopping this loop.
                for (UnitSource aSource : sourceVector) {
                    writeFault(fw, aSource);
                }

                fw.write("    </Folder>\n");
            }

            //root folder for output
            fw.write("    <Folder>\n");
            fw.write("      <name>MOST Model Output</name>\n");
            fw.write("      <open>1</open>\n");
            fw.write("      <visibility>1</visibility>\n");
            fw.write("      <description>MOST Model Output</description>\n");

            //write max amps if button is checked
            if (maxAmpSelected()) {
                fw.write("    <Folder>\n");
                fw.write("      <name>Model Extrema</name>\n");
                fw.write("      <open>0</open>\n");
                fw.write("      <visibility>1</visibility>\n");
                fw.write("      <description>Model Extrema: all Grids</description>\n");
                //set lookat point to centroid of C-grid
                lookAtLon = (cGridMaxLon + cGridMinLon) / 2.;
                if (lookAtLon > 180) {
                    lookAtLon = ((lookAtLon + 180.) % 360) - 180.;
                }
                lookAtLat = (cGridMaxLat + cGridMinLat) / 2.;
                fw.write("       <LookAt>\n");
                fw.write("         <longitude>" + lookAtLon + "</longitude>\n");
                fw.write("         <latitude>" + lookAtLat + "</latitude>\n");
                fw.write("         <range>15000</range>\n");
                fw.write("       </LookAt>\n");

                for (int gridIdentifier = 1; gridIdentifier <= 3; gridIdentifier++) {
                    // Image names carry the grid letter, e.g. maxWaveA.png, so the three grids do
                    // not overwrite each other.
                    gridLetter = BathyGrid.getGridLetter(gridIdentifier);
                    File maxImageFile = new File(imagesDir, "maxWave" + gridLetter + ".png");
                    // The tab at index 4 is brought forward and the grid selected before the panel
                    // is captured.
                    otp.setSelectedIndex(4);
                    mip.getGridSelectorControl().setSelectedGrid(gridIdentifier);
                    // Topography and boxes are hidden and the zoom reset so the saved image holds
                    // only the overlay; the first two are shown again right after, but the zoom
                    // stays reset.
                    mip.showTopography(false);
                    mip.showBoxes(false);
                    mip.resetZoom();
                    mip.savePanelImage(maxImageFile, true, false, false);
                    mip.showTopography(true);
                    mip.showBoxes(true);
                    File maxImageCBFile = new File(imagesDir, "maxWaveColorbar" + gridLetter + ".png");
                    mip.saveColorbarImage(maxImageCBFile, false);

                    // Selects this grid's wrapped extents for the image overlay's LatLonBox.
                    switch (gridIdentifier) {
                        case 1:
                            minLat = aGridMinLat;
                            maxLat = aGridMaxLat;
                            minLon = aGridMinLon;
                            maxLon = aGridMaxLon;
                            break;

                        case 2:
                            minLat = bGridMinLat;
                            maxLat = bGridMaxLat;
                            minLon = bGridMinLon;
                            maxLon = bGridMaxLon;
                            break;

                        case 3:
                            minLat = cGridMinLat;
                            maxLat = cGridMaxLat;
                            minLon = cGridMinLon;
                            maxLon = cGridMaxLon;
                            break;
                    }
                    fw.write("      <Folder>\n");
                    fw.write("        <name>" + gridLetter + "-Grid Extrema</name>\n");
                    fw.write("        <open>0</open>\n");
                    // The C-grid folder is visible when no animation is requested or when the
                    // C-grid is among the animated grids; the A and B folders always start hidden.
                    if ((gridIdentifier == 3) && (!animCheckBox.isSelected()) || ((gridIdentifier == 3) && gridSelected(3))) {
                        fw.write("        <visibility>1</visibility>\n");
                    } else {
                        fw.write("        <visibility>0</visibility>\n");
                    }
                    fw.write("        <description>MOST Model Output</description>\n");
                    fw.write("        <GroundOverlay>\n");
                    // Extrema codes 0, 2 and 3 name the overlay as maximum wave, minimum wave or
                    // maximum speed; any other code writes no name element.
                    switch (mip.getExtrema()) {
                        case 0:
                            fw.write("          <name>" + gridLetter + "-Grid Maximum Wave</name>\n");
                            break;

                        case 2:
                            fw.write("          <name>" + gridLetter + "-Grid Minimum Wave</name>\n");
                            break;

                        case 3:
                            fw.write("          <name>" + gridLetter + "-Grid Maximum Speed</name>\n");
                            break;
                    }
                    if (gridIdentifier == 3) {// only show the C-grid output by default
                        fw.write("        <visibility>1</visibility>\n");
                    } else {
                        fw.write("        <visibility>0</visibility>\n");
                    }
                    switch (mip.getExtrema()) {
                        case 0:
                            fw.write("          <description>" + gridLetter + "-Grid Maximum Wave Amplitude [cm]</description>\n");
                            break;

                        case 2:
                            fw.write("          <description>" + gridLetter + "-Grid Minimum Wave Amplitude [cm]</description>\n");
                            break;

                        case 3:
                            fw.write("          <description>" + gridLetter + "-Grid Maximum Current Speed [cm/s]</description>\n");
                            break;
                    }
                    fw.write("          <color>aaffffff</color>\n");
                    fw.write("          <Icon>\n");
                    // The href is relative to the archive root and matches the zip entry name
                    // written below.
                    fw.write("            <href>images/maxWave" + gridLetter + ".png</href>\n");
                    fw.write("          </Icon>\n");
                    fw.write("          <gx:altitudeMode>clampToSeaFloor</gx:altitudeMode>\n");
                    fw.write("          <LatLonBox>\n");
                    fw.write("            <north>" + maxLat + "</north>\n");
                    fw.write("            <south>" + minLat + "</south>\n");
                    fw.write("            <east>" + maxLon + "</east>\n");
                    fw.write("            <west>" + minLon + "</west>\n");
                    fw.write("            <rotation>0.0</rotation>\n");
                    fw.write("          </LatLonBox>\n");
                    fw.write("        </GroundOverlay>\n");
                    //put in overlay for colorbar
                    fw.write("        <GroundOverlay>\n");
                    switch (mip.getExtrema()) {
                        case 0:
                            fw.write("          <name>Maximum Wave Colorbar</name>\n");
                            break;

                        case 2:
                            fw.write("          <name>Minimum Wave Colorbar</name>\n");
                            break;

                        case 3:
                            fw.write("          <name>Maximum Speed Colorbar</name>\n");
                            break;
                    }
                    if (gridIdentifier == 3) {// only show the C-grid output by default
                        fw.write("        <visibility>1</visibility>\n");
                    } else {
                        fw.write("        <visibility>0</visibility>\n");
                    }
                    // The colorbar box keeps the grid's north and south, while its east and west
                    // come from the colorbar corners, whose width is negative: east at x plus one
                    // width and west at x plus two widths, e.g. x 150 and width -2 give east 148 and west 146.
                    Rectangle2D.Double rec = mip.getColorbarImageCornersLatLon();
                    minLon = rec.x + 2.0 * rec.width;
                    maxLon = rec.x + 1.0 * rec.width;
                    switch (mip.getExtrema()) {
                        case 0:
                            fw.write("          <description>Colorbar: Max Wave Amplitude [cm]</description>\n");
                            break;

                        case 2:
                            fw.write("          <description>Colorbar: Min Wave Amplitude [cm]</description>\n");
                            break;

                        case 3:
                            fw.write("          <description>Colorbar: Max Current Speed [cm/s]</description>\n");
                            break;
                    }
                    fw.write("          <color>ffffffff</color>\n");
                    fw.write("          <Icon>\n");
                    fw.write("            <href>images/maxWaveColorbar" + gridLetter + ".png</href>\n");
                    fw.write("          </Icon>\n");
                    fw.write("          <gx:altitudeMode>clampToSeaFloor</gx:altitudeMode>\n");
                    fw.write("          <LatLonBox>\n");
                    fw.write("            <north>" + maxLat + "</north>\n");
                    fw.write("            <south>" + minLat + "</south>\n");
                    fw.write("            <east>" + maxLon + "</east>\n");
                    fw.write("            <west>" + minLon + "</west>\n");
                    fw.write("            <rotation>0.0</rotation>\n");
                    fw.write("          </LatLonBox>\n");
                    fw.write("        </GroundOverlay>\n");
                    fw.write("      </Folder>\n");

                    //copy the image into a zip file
                    in = new FileInputStream(maxImageFile);
                    out.putNextEntry(new ZipEntry("images/maxWave" + gridLetter + ".png"));
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.closeEntry();
                    in.close();
                    in = new FileInputStream(maxImageCBFile);
                    out.putNextEntry(new ZipEntry("images/maxWaveColorbar" + gridLetter + ".png"));
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.closeEntry();
                    in.close();

                } // end of for loop over grids for max/min
                //close the max amps folder;
                fw.write("      </Folder>\n");
            }  // end of if maxAmps selected

            //write animation if checkbox is set
            if (animCheckBox.isSelected() && (numberOutputSteps > 0)) {
                // Tab index 3 is selected and the shared legend saved once before any grid is
                // rendered; it is zipped once after all grids.
                otp.setSelectedIndex(3);
                sAnimPanel.saveColorbarImage(new File(imagesDir, "WaveLegend.png"), false);
                for (int gridIdentifier = 1; gridIdentifier <= 3; gridIdentifier++) {
                    // Grids are animated in A, B, C order, each only if its button is selected.
                    if (gridSelected(gridIdentifier)) {
                        gridLetter = BathyGrid.getGridLetter(gridIdentifier);
                        String imageFileName = "";
                        // The results panel is switched to this grid before the step loop, so
                        // every frame below comes from it.
                        mrp.setGridShowing(gridIdentifier);
                        String gridName = gridLetter + "-Grid";
                        SiftShare.log.info("Saving anim for " + gridName);
                        fw.write("    <Folder>\n");
                        fw.write("      <name>" + gridName + " Wave Amplitude animation</name>\n");
                        fw.write("      <open>0</open>\n");
                        fw.write("      <visibility>1</visibility>\n");
                        fw.write("      <description>" + gridName + " Wave Amplitude animation</description>\n");
                        //draw screenoverlay for legend
                        fw.write("      <ScreenOverlay>\n");
                        fw.write("        <name>Wave Amplitude Legend</name>\n");
                        fw.write("        <Icon><href>images/WaveLegend.png</href></Icon>\n");
                        fw.write("        <overlayXY x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>\n");
                        fw.write("        <screenXY x=\"0.1\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>\n");
                        fw.write("        <rotationXY x=\"0\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\"/>\n");
                        fw.write("        <size x=\"0\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\"/>\n");
                        fw.write("      </ScreenOverlay>\n");

                        switch (gridIdentifier) {
                            case 1:
                                minLat = aGridMinLat;
                                maxLat = aGridMaxLat;
                                minLon = aGridMinLon;
                                maxLon = aGridMaxLon;
                                break;

                            case 2:
                                minLat = bGridMinLat;
                                maxLat = bGridMaxLat;
                                minLon = bGridMinLon;
                                maxLon = bGridMaxLon;
                                break;

                            case 3:
                                minLat = cGridMinLat;
                                maxLat = cGridMaxLat;
                                minLon = cGridMinLon;
                                maxLon = cGridMaxLon;
                                break;
                        }
                        // Topography, boxes and contours are switched off for the frames;
                        // topography and boxes return after the step loop, contours only at the
                        // end of the method.
                        sAnimPanel.showTopography(false);
                        sAnimPanel.showBoxes(false);
                        sAnimPanel.plotContours(false, true);
                        //get time to offset the animation output
                        if (currentEvent != null) {
                            cal = (GregorianCalendar) GregorianCalendar.getInstance();
                            cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                            cal.setTime(currentEvent.getCalendar().getTime());
                            //in case our model didn't start at zero
                            cal.add(Calendar.SECOND, (int) mostGrid.getTime(0));
                        } else {
                            // Without an event the timeline starts at the current clock time.
                            cal = (GregorianCalendar) GregorianCalendar.getInstance();
                        }

                        // Steps run from 0 up to but excluding lastStep by skip; with lastStep 600
                        // and skip 5 that is 0, 5, ..., 595, giving 120 frames.
                        for (int step = 0; step < lastStep; step += skip) {
                            // Names are one-based and zero-padded to five digits, e.g. grid A at
                            // step 5 gives gridA00006.png.
                            imageFileName = String.format("grid%s%05d.png", gridLetter, step + 1);
                            try {
                                mrp.setTimeStep(step);
                                sAnimPanel.savePanelImage(new File(imagesDir, imageFileName), true, false, false);
                            } catch (NegativeArraySizeException nase) {
                                SiftShare.log.log(Level.WARNING, "SGT failed to contour again :( ", nase);
                                continue;
                            }
                            //write out the kml directions for time steps
                            fw.write("      <GroundOverlay>\n");
                            fw.write("        <name>" + gridName + " Wave Amplitude at timestep " + (step + 1) + "</name>\n");
                            fw.write("        <description>" + gridName + " Wave Amplitude [cm]</description>\n");
                            fw.write("        <TimeSpan>\n");
                            // Each frame spans skip output timesteps: begin is the current time,
                            // then the clock moves by skip * outputTimestep seconds in
                            // milliseconds, e.g. skip 5 and a 60 s timestep add 300000 ms, and the
                            // next frame begins at this end.
                            fw.write("          <begin>" + sdf.format(cal.getTime()) + "Z</begin>\n");
                            cal.setTimeInMillis(cal.getTimeInMillis() + (long) (skip * CMIUtil.currentSiteInfo.getOutputTimestep() * 1000.0));
                            fw.write("          <end>" + sdf.format(cal.getTime()) + "Z</end>\n");
                            fw.write("        </TimeSpan>\n");
                            fw.write("        <Icon>\n");
                            fw.write("          <href>images/" + imageFileName + "</href>\n");
                            fw.write("        </Icon>\n");
                            fw.write("        <gx:altitudeMode>clampToSeaFloor</gx:altitudeMode>\n");
                            fw.write("        <LatLonBox>\n");
                            fw.write("          <north>" + maxLat + "</north>\n");
                            fw.write("          <south>" + minLat + "</south>\n");
                            fw.write("          <east>" + maxLon + "</east>\n");
                            fw.write("          <west>" + minLon + "</west>\n");
                            fw.write("          <rotation>0.0</rotation>\n");
                            fw.write("        </LatLonBox>\n");
                            fw.write("      </GroundOverlay>\n");

                            try {
                                // A brief pause between frames; an interrupt ends this grid's step
                                // loop.
                                Thread.sleep(5);

                            } catch (InterruptedException ex) {
                                break;
                            }
                            //copy the image into kmz zip file
                            File imageFile = new File(imagesDir, imageFileName);
                            in = new FileInputStream(imageFile);
                            out.putNextEntry(new ZipEntry("images/" + imageFileName));
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                            out.closeEntry();
                            in.close();
                        } //end of time step loop
                        sAnimPanel.showTopography(true);
                        sAnimPanel.showBoxes(true);
                        //close the animation folder for this grid
                        fw.write("    </Folder>\n");
                        // Cancellation is checked only after a grid's folder is closed, so later
                        // grids are skipped but the legend and doc.kml are still written.
                        if (pm.isCanceled()) {
                            break;
                        }
                    }
                }
                //copy the wave legend into kmz zip file
                File waveLegendFile = new File(imagesDir, "WaveLegend.png");
                in = new FileInputStream(waveLegendFile);
                out.putNextEntry(new ZipEntry("images/WaveLegend.png"));
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.closeEntry();
                in.close();
            }
            //end model output folder.
            fw.write("    </Folder>\n");
            fw.write("  </Document>\n");
            fw.write("</kml>\n");
            fw.write("\n");
            // The writer must be closed before doc.kml is read back, or its buffered text would be
            // missing from the archive.
            fw.close();

            //copy doc.kml into zip file
            in = new FileInputStream(docFile);
            out.putNextEntry(new ZipEntry("doc.kml"));
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.closeEntry();
            in.close();

            // Closing the zip stream writes the archive's central directory; until then the file
            // cannot be read as a zip.
            out.close();

            try {
                // Restores the contour setting captured at the start; a NegativeArraySizeException
                // from contouring is ignored here.
                sAnimPanel.plotContours(contoursPlotted, false);
            } catch (NegativeArraySizeException e) {
            }

        } catch (IOException ioe) {
            // An I/O failure anywhere in the export is logged as a warning and ends the export at
            // that point; the method still returns normally.
            SiftShare.log.log(Level.WARNING, "error", ioe);
        } finally {
            closeQuietly(in);
            closeQuietly(fw);
            closeQuietly(out);
            closeQuietly(fos);
        } //end of try/catch
    }

    //converts longitudes above 180 into the range [-180,180); others are returned unchanged
    public double convertLongitude180toMinus180(double lon) {
        // Values at or below 180 pass through, 180 itself included; 200 gives (380 % 360) - 180 =
        // -160, and 540 gives -180.
        if (lon <= 180.) {
            return lon;
        }
        return ((lon + 180.) % 360) - 180.;

    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ioe) {
            SiftShare.log.log(Level.WARNING, "error", ioe);
        }
    }

    /**
     * Shows the dialog alone on the event thread; closing its window exits the VM.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                SaveGEDialog dialog = new SaveGEDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                // 600 steps yields a skip of 5 and 120 frames through setNumberOutputSteps.
                dialog.setNumberOutputSteps(600);
                dialog.setVisible(true);
            }
        });
    }
}
