/*
 * The Help › About window: the program's icon, title, version and release date (SiftShare.VERSION
 * and RELDATE) and a Close button.
 */
package gov.priretec.tsunami.cmi;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AboutDialog extends javax.swing.JDialog {

    public AboutDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("About");
        // getResource looks the path up relative to SiftShare's package; when the image is absent
        // it returns null and the label shows text only.
        java.net.URL icon = SiftShare.class.getResource("images/ComMITIcon.gif");
        // The html prefix makes Swing render the text as HTML, which gives the bold title, the
        // line breaks and the centring.
        JLabel text = new JLabel("<html><center><b>" + SiftShare.WINDOW_TITLE_TEXT + "</b><br><br>Version "
                + SiftShare.VERSION + "<br>Released " + SiftShare.RELDATE + "</center></html>",
                SwingConstants.CENTER);
        if (icon != null) {
            text.setIcon(new ImageIcon(icon));
        }
        text.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setVisible(false);
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(closeButton);
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // ESC sends a window-closing event, which the default close operation answers by hiding
        // the dialog, without the dispose done by Close.
        CMIUtil.installEscapeCloseOperation(this);
        // pack sizes the window to its contents, so it must follow adding the label and buttons.
        pack();
    }
}
