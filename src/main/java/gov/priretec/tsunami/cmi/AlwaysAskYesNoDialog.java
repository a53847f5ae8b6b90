/*
 * Modal yes/no question with an "Always ask" check box. showDialog shows it and returns RET_OK (1)
 * for Yes, RET_CANCEL (0) for No or a closed window; alwaysAsk tells the state of the box, which
 * the caller stores. The box starts from the caller's preference key (true when unset).
 */
package gov.priretec.tsunami.cmi;

import java.awt.BorderLayout;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AlwaysAskYesNoDialog extends javax.swing.JDialog {
    /** A return status code - returned if No has been pressed or the window closed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if Yes has been pressed */
    public static final int RET_OK = 1;
    private int returnStatus = RET_CANCEL;
    private final JCheckBox alwaysAskCheckBox = new JCheckBox("Always ask");

    public AlwaysAskYesNoDialog(java.awt.Frame parent, boolean modal, String message, String title,
            String prefKey) {
        super(parent, modal);
        setTitle(title);
        alwaysAskCheckBox.setSelected(Preferences.userNodeForPackage(SiftShare.class).getBoolean(prefKey, true));
        JLabel messageLabel = new JLabel(message);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(16, 16, 8, 16));
        JButton yesButton = new JButton("Yes");
        yesButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doClose(RET_OK);
            }
        });
        JButton noButton = new JButton("No");
        noButton.addActionListener(new java.awt.event.ActionListener() {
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
        JPanel south = new JPanel();
        south.add(alwaysAskCheckBox);
        south.add(yesButton);
        south.add(noButton);
        getContentPane().add(messageLabel, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(yesButton);
        CMIUtil.installEscapeCloseOperation(this);
        pack();
        setLocationRelativeTo(parent);
    }

    /** Shows the dialog and, when it is modal, waits for the answer. */
    public int showDialog() {
        setVisible(true);
        return returnStatus;
    }

    public boolean alwaysAsk() {
        return alwaysAskCheckBox.isSelected();
    }

    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
}
