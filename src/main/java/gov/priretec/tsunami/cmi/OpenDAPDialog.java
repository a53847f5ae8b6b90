/*
 * Dialog in which the user types the addresses of remote propagation databases (OPeNDAP or HTTP),
 * one a line. showDialog returns RET_OK (1) when OK was pressed; getEnteredURLs then gives the
 * non-empty lines, which stay until the next OK. A non-modal dialog stays open and showDialog
 * returns RET_CANCEL at once; its lines are taken when OK is pressed.
 */
package gov.priretec.tsunami.cmi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class OpenDAPDialog {
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    /**
     * Shared by every dialog and replaced only when OK is pressed, so Cancel keeps the previous
     * entries; getEnteredURLs hands out this list itself.
     */
    private static final List<String> enteredURLs = new ArrayList<String>();

    public static int showDialog(Component parent, boolean modal) {
        // The owner is the window holding parent, but a parent that is itself a Window becomes the
        // owner directly, because its ancestor would be a different window.
        Window owner = (parent == null) ? null : SwingUtilities.getWindowAncestor(parent);
        if (parent instanceof Window) {
            owner = (Window) parent;
        }
        final JDialog dlg = new JDialog(owner, "Add Remote Propagation Database");
        dlg.setModal(modal);
        // The box starts with the last accepted entries, one a line.
        final JTextArea urlTextArea = new JTextArea(String.join("\n", enteredURLs), 5, 50);
        // A one-element array lets the anonymous OK listener record the result, since a local int
        // it captures can't be assigned.
        final int[] status = {RET_CANCEL};
        JPanel fields = new JPanel(new BorderLayout(4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        fields.add(new JLabel("OPeNDAP / HTTP addresses of propagation databases, one a line:"), BorderLayout.NORTH);
        fields.add(new JScrollPane(urlTextArea), BorderLayout.CENTER);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enteredURLs.clear();
                // Any whitespace separates entries, spaces included; leading whitespace yields an
                // empty first token, so " a.nc b.nc" gives ["", "a.nc", "b.nc"] and the empty one
                // is skipped.
                for (String s : urlTextArea.getText().split("\\s+")) {
                    if (!s.isEmpty()) {
                        enteredURLs.add(s);
                    }
                }
                status[0] = RET_OK;
                dlg.setVisible(false);
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dlg.setVisible(false);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        dlg.getContentPane().add(fields, BorderLayout.CENTER);
        dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
        CMIUtil.installEscapeCloseOperation(dlg);
        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        // For a modal dialog this blocks until OK or Cancel hides it; a non-modal one returns at
        // once.
        dlg.setVisible(true);
        // Only the modal dialog is finished with here; a non-modal one is still on screen.
        if (modal) {
            dlg.dispose();
        }
        return status[0];
    }

    public static List<String> getEnteredURLs() {
        return enteredURLs;
    }
}
