/*
 * Modal dialog that deletes an open model site. The user picks the site (the caller may preselect
 * one) and confirms; deleteSite then removes the site's folder and takes the site out of the list
 * the caller gave, which is the main window's own list of open sites. getReturnStatus is RET_OK
 * only once a site was deleted, and getDeletedSite names it.
 */
package gov.priretec.tsunami.cmi;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DeleteSiteDialog extends javax.swing.JDialog {
    /** A return status code - returned if nothing was deleted */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned once a site was deleted */
    public static final int RET_OK = 1;
    private int returnStatus = RET_CANCEL;
    private SiteInfo deletedSite = null;
    private final ArrayList<SiteInfo> allOpenSites;
    private final JComboBox<SiteInfo> modelRunComboBox = new JComboBox<SiteInfo>();

    public DeleteSiteDialog(java.awt.Frame parent, ArrayList<SiteInfo> openSites) {
        super(parent, true);
        allOpenSites = openSites;
        setTitle("Delete Model Site");
        modelRunComboBox.setModel(new DefaultComboBoxModel<SiteInfo>(openSites.toArray(new SiteInfo[0])));
        modelRunComboBox.setRenderer(new ModelRunComboBoxRenderer());
        JPanel fields = new JPanel(new BorderLayout(4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        fields.add(new JLabel("Model Site to delete, with all its files:"), BorderLayout.NORTH);
        fields.add(modelRunComboBox, BorderLayout.CENTER);
        JButton okButton = new JButton("Delete");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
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

    public SiteInfo getDeletedSite() {
        return deletedSite;
    }

    private void okButtonActionPerformed() {
        SiteInfo si = (SiteInfo) modelRunComboBox.getSelectedItem();
        if (si == null) {
            return;
        }
        int result = JOptionPane.showConfirmDialog(this, "This will delete the Model Site " + si.getName()
                + "\nand every file in " + si.getDirName() + "\n\nClick \"OK\" to continue...",
                "CAUTION", JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.OK_OPTION) {
            if (!deleteSite(si, allOpenSites)) {
                JOptionPane.showMessageDialog(this, "Could not delete every file in " + si.getDirName(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            deletedSite = si;
            returnStatus = RET_OK;
            setVisible(false);
        }
    }

    /** Deletes the site's folder and removes the site from the open sites. */
    static boolean deleteSite(SiteInfo site, List<SiteInfo> openSites) {
        SiftShare.log.info("Deleting Model Site " + site.getName() + ": " + site.getDirName());
        boolean deleted = CMIUtil.deleteDir(site.getSiteDirectory());
        if (deleted) {
            openSites.remove(site);
        }
        return deleted;
    }
}
