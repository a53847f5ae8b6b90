/*
 * Modal dialog that copies an open model site under a new name. The user picks the site (the
 * caller may preselect one) and types the new name; OK copies it with SiteInfo.copySite into the
 * scratch folder (grids, MOST parameters and time-series points). On success the dialog closes
 * with RET_OK and getNewSite gives the copy; on failure it tells why and stays open.
 */
package gov.priretec.tsunami.cmi;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CopySiteDialog extends javax.swing.JDialog {
    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned once the copy has been made */
    public static final int RET_OK = 1;
    private int returnStatus = RET_CANCEL;
    private SiteInfo newSite = null;
    private final JComboBox<SiteInfo> modelRunComboBox = new JComboBox<SiteInfo>();
    private final JTextField nameTextField = new JTextField(24);

    public CopySiteDialog(java.awt.Frame parent, ArrayList<SiteInfo> openSites) {
        super(parent, true);
        setTitle("Copy Model Site");
        modelRunComboBox.setModel(new DefaultComboBoxModel<SiteInfo>(openSites.toArray(new SiteInfo[0])));
        modelRunComboBox.setRenderer(new ModelRunComboBoxRenderer());
        modelRunComboBox.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SiteInfo si = (SiteInfo) modelRunComboBox.getSelectedItem();
                nameTextField.setText(si == null ? "" : si.getName() + "_copy");
            }
        });
        if (!openSites.isEmpty()) {
            nameTextField.setText(openSites.get(0).getName() + "_copy");
        }
        JPanel fields = new JPanel(new GridLayout(0, 1, 4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        fields.add(new JLabel("Model Site to copy:"));
        fields.add(modelRunComboBox);
        fields.add(new JLabel("Name of the new Model Site (no spaces):"));
        fields.add(nameTextField);
        JButton okButton = new JButton("Copy");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copy();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doClose(RET_CANCEL);
            }
        });
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                doClose(RET_CANCEL);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        CMIUtil.installEscapeCloseOperation(this);
        pack();
        setLocationRelativeTo(parent);
    }

    void setSelectedSite(SiteInfo currentSite) {
        modelRunComboBox.setSelectedItem(currentSite);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /** The copy made on OK, or null when nothing was created. */
    public SiteInfo getNewSite() {
        return newSite;
    }

    private void copy() {
        SiteInfo orig = (SiteInfo) modelRunComboBox.getSelectedItem();
        String name = nameTextField.getText().trim();
        if (orig == null || name.isEmpty()) {
            return;
        }
        try {
            newSite = SiteInfo.copySite(orig, new File(CMIUtil.workingDirName), name);
            SiftShare.log.info("Copied Model Site " + orig.getName() + " to " + name);
            doClose(RET_OK);
        } catch (IOException ex) {
            SiftShare.log.log(Level.WARNING, "Can't copy model site", ex);
            JOptionPane.showMessageDialog(this, "Could not copy the Model Site:\n" + ex.getMessage(),
                    "Copy Model Site", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
