/*
 * Modal dialog that asks for a new name for the current model site. The constructor shows it and
 * returns when it is closed; getReturnStatue is then RET_OK (1) when Rename was pressed, and
 * getName gives the name typed (the caller passes it on to SiteInfo.renameSite).
 */
package gov.priretec.tsunami.cmi;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ModelRenameDialog extends javax.swing.JDialog {
    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if Rename button has been pressed */
    public static final int RET_OK = 1;
    private int returnStatus = RET_CANCEL;
    private String newName = null;

    public ModelRenameDialog(java.awt.Frame parent, boolean modal, String currentName) {
        super(parent, modal);
        setTitle("Rename Model Site");
        final JTextField nameTextField = new JTextField(currentName, 24);
        JPanel fields = new JPanel(new BorderLayout(4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        fields.add(new JLabel("New name for " + currentName + " (no spaces):"), BorderLayout.NORTH);
        fields.add(nameTextField, BorderLayout.CENTER);
        JButton okButton = new JButton("Rename");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                newName = nameTextField.getText().trim();
                returnStatus = RET_OK;
                setVisible(false);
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
        getRootPane().setDefaultButton(okButton);
        CMIUtil.installEscapeCloseOperation(this);
        pack();
        setLocationRelativeTo(parent);
        // the callers read the result right after construction
        setVisible(true);
    }

    public int getReturnStatue() {
        return returnStatus;
    }

    /** The new name typed by the user, once Rename was pressed. */
    @Override
    public String getName() {
        return (newName != null) ? newName : super.getName();
    }
}
