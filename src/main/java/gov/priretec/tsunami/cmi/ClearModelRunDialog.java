/*
 * Modal dialog that lets the user choose one open model site, or all of them, and which kinds of
 * model-run files to delete, then deletes them once the user confirms. The constructor fills the
 * combo box from the caller's site list. A caller may preselect a site with setSelectedSite, then
 * shows the dialog, and after it hides reads getReturnStatus and getClearSites. Every close path
 * ends in doClose, which records the status. For OK it asks again through a confirmation box,
 * stops the given model runner if it is working on a cleared site, and calls
 * CMIUtil.cleanMostOutput for each site, once per source when all sources are chosen.
 */
package gov.priretec.tsunami.cmi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

public class ClearModelRunDialog extends javax.swing.JDialog {
    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;
    /**
     * Runner whose model is stopped before its site's files are deleted; it stays null when none
     * is given, and doClose then skips stopping.
     */
    private ModelRunner mostModelRunner;
    /**
     * Starts as cancel, so a dialog closed without pressing OK reports RET_CANCEL.
     */
    private int returnStatus = RET_CANCEL;
    /**
     * Holds the caller's list itself, not a copy; with "All open models" checked this same list
     * becomes the result of getClearSites.
     */
    private final ArrayList<SiteInfo> allOpenSites;
    /**
     * Null until OK is pressed; then it is either allOpenSites or a one-element immutable list
     * holding the chosen site.
     */
    private Collection<SiteInfo> clearSites;

    /** Creates new form ClearModelRunDialog */
    public ClearModelRunDialog(java.awt.Frame parent, ArrayList<SiteInfo> openSites, ModelRunner modelRunner) {
        // The dialog is modal, so a caller's setVisible(true) blocks until doClose hides it.
        super(parent, true);
        mostModelRunner = null;
        allOpenSites = openSites;
        initComponents();
        CMIUtil.installEscapeCloseOperation(this);
        if (modelRunner != null) {
            mostModelRunner = modelRunner;
        }
        // The combo holds the SiteInfo objects themselves, in list order, and
        // ModelRunComboBoxRenderer draws them; DefaultComboBoxModel selects the first added
        // element, so a non-empty list always leaves a site selected.
        DefaultComboBoxModel<SiteInfo> cbm = new DefaultComboBoxModel<SiteInfo>();
        for (final SiteInfo s: allOpenSites) {
            cbm.addElement(s);
        }
        modelRunComboBox.setModel(cbm);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        sourceFilesCheckBox = new javax.swing.JCheckBox();
        outputFilesCheckBox = new javax.swing.JCheckBox();
        jLabel2 = new javax.swing.JLabel();
        allRunsCheckBox = new javax.swing.JCheckBox();
        modelRunComboBox = new javax.swing.JComboBox<SiteInfo>();
        imagesCheckBox = new javax.swing.JCheckBox();
        sourcesCheckBox = new javax.swing.JCheckBox();

        setTitle("Clear Model Run Data");
        // Closing the window is handled like Cancel, so returnStatus and visibility follow the
        // same path.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        okButton.setText("Clear Model Run Data Now");
        okButton.setActionCommand("Clear Model Results Data Now");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jLabel1.setFont(new java.awt.Font("Dialog", 0, 18));
        jLabel1.setText("Remove the following items:");

        sourceFilesCheckBox.setFont(new java.awt.Font("Dialog", 0, 14));
        sourceFilesCheckBox.setText("Model Initial Condition (source) files");

        outputFilesCheckBox.setFont(new java.awt.Font("Dialog", 0, 14));
        // Output files and animation images start checked; source files and all sources start
        // unchecked.
        outputFilesCheckBox.setSelected(true);
        outputFilesCheckBox.setText("Model output files");

        jLabel2.setFont(new java.awt.Font("Dialog", 0, 18));
        jLabel2.setText("Clear Model Results:");

        allRunsCheckBox.setFont(new java.awt.Font("Dialog", 0, 14));
        allRunsCheckBox.setText("All open models");
        allRunsCheckBox.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                allRunsCheckBoxActionPerformed(evt);
            }
        });

        modelRunComboBox.setRenderer(new ModelRunComboBoxRenderer());

        imagesCheckBox.setFont(new java.awt.Font("Dialog", 0, 14));
        imagesCheckBox.setSelected(true);
        imagesCheckBox.setText("Model animation images");

        sourcesCheckBox.setText("All sources for each model");

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(allRunsCheckBox)
                    .add(jLabel2)
                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, modelRunComboBox, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                            .add(94, 94, 94)
                            .add(okButton)
                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                            .add(cancelButton)))
                    .add(imagesCheckBox)
                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, outputFilesCheckBox)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, sourceFilesCheckBox, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, jLabel1))
                    .add(sourcesCheckBox))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jLabel2)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(modelRunComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(allRunsCheckBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(sourcesCheckBox)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(sourceFilesCheckBox)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(outputFilesCheckBox)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(imagesCheckBox)
                .add(34, 34, 34)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(okButton)
                    .add(cancelButton))
                .addContainerGap())
        );

        pack();
    }

    /**
     * This only greys out the combo box; doClose reads this check box directly, so whatever stays
     * selected in the combo is ignored when all runs are chosen.
     */
    private void allRunsCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        if (allRunsCheckBox.isSelected()) {
            modelRunComboBox.setEnabled(false);
        } else {
            modelRunComboBox.setEnabled(true);
        }
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(RET_OK);
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    /** Closes the dialog */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * JComboBox changes the selection only if the site is in the list, matched with equals;
     * otherwise the previous selection stays.
     */
    void setSelectedSite(SiteInfo currentSite) {
        modelRunComboBox.setSelectedItem(currentSite);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Null if OK was never pressed; it is set as soon as OK is pressed, even if the confirmation
     * box is then cancelled.
     */
    public Collection<SiteInfo> getClearSites() {
        return clearSites;
    }

    /**
     * Records the status first; for OK it then builds the target site list and the message before
     * asking for confirmation, and it hides the dialog on every path.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        String site = "", sources = "";
        if (returnStatus == RET_OK) {
            if (allRunsCheckBox.isSelected()) {
                site = "All Model Runs";
                clearSites = allOpenSites;
            } else {
                // Relies on the combo having a selection, which holds whenever the site list was
                // non-empty.
                final SiteInfo si = (SiteInfo)modelRunComboBox.getSelectedItem();
                site = si.getName();
                clearSites = Collections.singletonList(si);
            }
            // This choice only shapes the message text here; the deletion loop below checks the
            // box again to decide whether to walk every source.
            if (sourcesCheckBox.isSelected()) {
                sources = ", all sources\n";
            } else {
                sources = ", active source\n";
            }
            // For example, all runs with all sources gives "This action will delete Model Run
            // files for: All Model Runs, all sources" followed by the warning about cancelling
            // running models.
            int result = JOptionPane.showConfirmDialog(this, "This action will delete Model Run files for: \n" + site + sources
                    + "\n and cancel any running model"
                    + "\n\nClick \"OK\" to continue...", "CAUTION", JOptionPane.OK_CANCEL_OPTION);
            // Any answer but OK deletes nothing, yet returnStatus stays RET_OK and clearSites
            // stays set, so callers cannot tell from these alone whether files were removed.
            if (result == JOptionPane.OK_OPTION) {
                SiftShare.log.info("Clearing Model Site data...");
                for (final SiteInfo siteInfo: clearSites) {
                    // The runner is stopped before its site's files are removed, and only when its
                    // current site equals the one being cleared.
                    if (mostModelRunner != null && mostModelRunner.getModelSite().equals(siteInfo)) {
                        // first kill the currently running MOST model
                        mostModelRunner.stop();
                    }
                    // Clear data:
                    if (sourcesCheckBox.isSelected()) {
                        // setSource changes the site's active source while every source is walked,
                        // so the active one is saved here and restored afterwards; a site with
                        // sources A, B and C, with B active, ends with B active again.
                        final String savesource = siteInfo.getActiveSourceName();
                        for (final String sname: siteInfo.getSourceNames()) {
                            siteInfo.setSource(sname);
                            // The four flags come straight from the check boxes, with the
                            // source-files box supplying both the second and the fourth.
                            CMIUtil.cleanMostOutput(siteInfo,
                                    outputFilesCheckBox.isSelected(), sourceFilesCheckBox.isSelected(),
                                    imagesCheckBox.isSelected(), sourceFilesCheckBox.isSelected());
                        }
                        siteInfo.setSource(savesource);
                    } else {
                        // Without "All sources" only the site's current active source is cleaned.
                        CMIUtil.cleanMostOutput(siteInfo,
                                outputFilesCheckBox.isSelected(), sourceFilesCheckBox.isSelected(),
                                imagesCheckBox.isSelected(), sourceFilesCheckBox.isSelected());
                    }
                }
            }
        }
        // Hiding returns control to the caller blocked in setVisible(true).
        setVisible(false);
    }

    private javax.swing.JCheckBox allRunsCheckBox;
    private javax.swing.JButton cancelButton;
    private javax.swing.JCheckBox imagesCheckBox;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JComboBox<SiteInfo> modelRunComboBox;
    private javax.swing.JButton okButton;
    private javax.swing.JCheckBox outputFilesCheckBox;
    private javax.swing.JCheckBox sourceFilesCheckBox;
    private javax.swing.JCheckBox sourcesCheckBox;

}
