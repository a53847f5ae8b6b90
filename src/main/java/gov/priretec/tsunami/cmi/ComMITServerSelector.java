/*
 * A modal dialog lets the user pick which ComMIT server to use: a fixed primary URL, a fixed
 * training URL, or a free-form alternate URL, plus an offline flag. The caller constructs it with
 * the current server, may call setErrorMode, shows it, and after it is disposed reads
 * getSelectedServerAddress and getWorkOffline. When the dialog is shown it clicks the radio button
 * that matches the current address. Each radio handler writes its URL into the single text field,
 * and OK copies that field's text into the result. Cancel sets the address to null to signal that
 * nothing was chosen.
 */
package gov.priretec.tsunami.cmi;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

//================================================================================


public final class ComMITServerSelector extends JDialog {

    // CONSTANTS
    public static final String PRIMARY_COMMIT_SERVER   = "https://sift.pmel.priretec.gov/ComMIT";
    public static final String DEFAULT_TRAINING_SERVER = "http://192.168.1.10:8080/ComMIT";
    public static final String COMMIT_SERVER_SOURCE_FLAG = "(default server)";

    // VARIABLES
    private String selectedServerAddress = null;
    /**
     * Holds the URL for the alternate choice, so that switching to another radio button and back
     * restores it in the text field; it starts empty.
     */
    private String altServerAddr = "";

    /**
     * Result flag: it starts at the caller's value and only OK overwrites it, from the check box.
     */
    private boolean workOffline = false;

    /**
     * Static, so the label text captured by the first instance put into error mode is reused by
     * every later instance.
     */
    private static String defaultMessage = null;

    //-----------------------------------------------------------------------
    public ComMITServerSelector(Dialog parent, String currentServer, boolean workOffline) {
        super(parent,true); // construct a modal dialog
        doInit(currentServer, workOffline);
    }

    public ComMITServerSelector(Frame parent, String currentServer, boolean workOffline) {
        super(parent,true); // construct a modal dialog
        doInit(currentServer, workOffline);
    }

    //-----------------------------------------------------------------------
    private void doInit(String currentServer, boolean workOffline) {
        // A null current server falls back to the primary URL, so formComponentShown has a
        // non-null address to compare on first showing.
        selectedServerAddress = currentServer;
        if (selectedServerAddress == null) {
            selectedServerAddress = PRIMARY_COMMIT_SERVER;
        }

        this.workOffline = workOffline;

        // setErrorMode must not be called before this runs, because initComponents creates the
        // label it rewrites.
        initComponents();
        CMIUtil.installEscapeCloseOperation(this);
    }

    //-----------------------------------------------------------------------
    public String getSelectedServerAddress() {
        // Null after Cancel and the text field's contents after OK; if the window's close control
        // is used instead, it is still the value set by doInit.
        return selectedServerAddress;
    }

    public boolean getWorkOffline() {
        return workOffline;
    }

    //-----------------------------------------------------------------------
    public void setErrorMode(boolean err) {
        // The original prompt is captured only once, so repeated calls with true do not stack the
        // failure line. Calling with false before any call with true leaves the label untouched.
        if (err) {
            if (defaultMessage == null) {
                defaultMessage = textLabel.getText();
            }
            // The html wrapper lets the p tag break the label onto two lines, so the default
            // prompt becomes the failure line followed by "Please select a server:".
            textLabel.setText("<html>Could not connect to the current ComMIT server.<p>" + defaultMessage);
        } else {
            if (defaultMessage != null) {
                textLabel.setText(defaultMessage);
            }
        }
    }

    //-----------------------------------------------------------------------
    private void initComponents() {//GEN-BEGIN:initComponents
        serverButtonGroup = new ButtonGroup();
        textLabel = new JLabel();
        primaryServerRadioButton = new JRadioButton();
        trainingServerRadioButton = new JRadioButton();
        alternateServerRadioButton = new JRadioButton();
        JLabel jLabel1 = new JLabel();
        urlTextField = new JTextField();
        okButton = new JButton();
        cancelButton = new JButton();
        offlineCheckBox = new JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("ComMIT Server Selection");
        setModal(true);
        setResizable(false);
        // Radio selection waits until the dialog is shown, so it reflects selectedServerAddress at
        // that moment rather than at construction.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        textLabel.setText("Please select a server:");

        serverButtonGroup.add(primaryServerRadioButton);
        primaryServerRadioButton.setText("Primary ComMIT server");
        primaryServerRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                primaryServerRadioButtonActionPerformed(evt);
            }
        });

        serverButtonGroup.add(trainingServerRadioButton);
        trainingServerRadioButton.setText("Local training server");
        trainingServerRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                trainingServerRadioButtonActionPerformed(evt);
            }
        });

        serverButtonGroup.add(alternateServerRadioButton);
        alternateServerRadioButton.setText("Alternate server:");
        alternateServerRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                alternateServerRadioButtonActionPerformed(evt);
            }
        });

        jLabel1.setText("URL:");

        // The field is editable only while the alternate button is selected; the primary and
        // training handlers disable it again.
        urlTextField.setEnabled(false);
        urlTextField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                urlTextFieldFocusLost(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        offlineCheckBox.setText("Work Offline");
        // Preselected from the caller's flag; workOffline itself changes only on OK.
        offlineCheckBox.setSelected(workOffline);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(primaryServerRadioButton)
                    .add(trainingServerRadioButton)
                    .add(alternateServerRadioButton)
                    .add(layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                                .add(offlineCheckBox)
                                .addPreferredGap(LayoutStyle.RELATED, 48, Short.MAX_VALUE)
                                .add(okButton)
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(cancelButton))
                            .add(urlTextField, GroupLayout.DEFAULT_SIZE, 292, Short.MAX_VALUE)))
                    .add(textLabel, GroupLayout.DEFAULT_SIZE, 331, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(textLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(12, 12, 12)
                .add(primaryServerRadioButton)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(trainingServerRadioButton)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(alternateServerRadioButton)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(urlTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel1))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(offlineCheckBox)
                    .add(okButton)
                    .add(cancelButton))
                .addContainerGap())
        );
        pack();
    }//GEN-END:initComponents

    //-----------------------------------------------------------------------
    private void trainingServerRadioButtonActionPerformed(ActionEvent evt) {
        // OK reads the shared text field, so each radio handler must write its URL there as well
        // as change the selection.
        urlTextField.setText(DEFAULT_TRAINING_SERVER);
        urlTextField.setEnabled(false);
    }//GEN-LAST:event_trainingServerRadioButtonActionPerformed

    //-----------------------------------------------------------------------
    private void primaryServerRadioButtonActionPerformed(ActionEvent evt) {
        urlTextField.setText(PRIMARY_COMMIT_SERVER);
        urlTextField.setEnabled(false);
    }//GEN-LAST:event_primaryServerRadioButtonActionPerformed

    //-----------------------------------------------------------------------
    private void formComponentShown(ComponentEvent evt) {
        urlTextField.setText(selectedServerAddress);

        // doClick fires the matching action listener, which fills the text field and enables or
        // disables it. An address equal to neither constant falls through to the alternate branch.
        if (selectedServerAddress.equals(PRIMARY_COMMIT_SERVER)) {
            primaryServerRadioButton.doClick();
        }
        else if (selectedServerAddress.equals(DEFAULT_TRAINING_SERVER)) {
            trainingServerRadioButton.doClick();
        }
        else {
            // This must be set before the click, because the alternate handler copies
            // altServerAddr into the field; otherwise the field would show the empty initial
            // value.
            altServerAddr = selectedServerAddress;
            alternateServerRadioButton.doClick();
        }

        // Packs again because setErrorMode may have changed the label's size after the
        // constructor's pack.
        pack();
    }//GEN-LAST:event_formComponentShown

    //-----------------------------------------------------------------------
    private void urlTextFieldFocusLost(FocusEvent evt) {//GEN-FIRST:event_urlTextFieldFocusLost
        // Edits are saved only while the alternate choice is active, so the fixed URLs shown for
        // the other buttons never replace the saved alternate.
        if (alternateServerRadioButton.isSelected()) {
            altServerAddr = urlTextField.getText();
        }
    }//GEN-LAST:event_urlTextFieldFocusLost

    //-----------------------------------------------------------------------
    private void alternateServerRadioButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_alternateServerRadioButtonActionPerformed
        urlTextField.setText(altServerAddr);
        urlTextField.setEnabled(true);
        // Focus moves to the field so the user can type at once; leaving the field later triggers
        // urlTextFieldFocusLost, which saves the typed text.
        urlTextField.requestFocusInWindow();
    }//GEN-LAST:event_alternateServerRadioButtonActionPerformed

    //-----------------------------------------------------------------------
    private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        selectedServerAddress = null; // this indicates "cancel"
        // workOffline keeps the caller's value on cancel.
        dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

    //-----------------------------------------------------------------------
    private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // The text is taken exactly as shown, untrimmed and possibly empty, whichever button is
        // selected.
        selectedServerAddress = urlTextField.getText();

        workOffline = offlineCheckBox.isSelected();

        dispose();
    }//GEN-LAST:event_okButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JRadioButton alternateServerRadioButton;
    private JButton cancelButton;
    private JCheckBox offlineCheckBox;
    private JButton okButton;
    private JRadioButton primaryServerRadioButton;
    private ButtonGroup serverButtonGroup;
    private JLabel textLabel;
    private JRadioButton trainingServerRadioButton;
    private JTextField urlTextField;
    // End of variables declaration//GEN-END:variables

}
