/*
 * Modal Swing dialog that asks for a username and password and stores them in the given
 * TsunamicastClient through setLogin. requestLogin shows it, blocks until it is hidden, and
 * returns true only when OK, or Enter in the password field, submitted it. The OK button stays
 * enabled only while the username field has text, kept so by a document listener and set again
 * when the window opens. When the client already has a username, the field is prefilled and the
 * error label shown, treating the dialog as a retry after a rejected login.
 */
package gov.priretec.tsunami.cmi;

import java.awt.Dialog;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * CMI Login Dialog class
 */
public class TsunamicastLoginDialog extends javax.swing.JDialog {

    /**
     * Receives the credentials; its existing username also drives the retry state set up in
     * formWindowOpened.
     */
    private final TsunamicastClient client;
    /**
     * Only close sets this to true, so dismissing the dialog any other way leaves it false.
     */
    private boolean response = false;

    /** Creates new form TsunamicastLoginDialog */
    public TsunamicastLoginDialog(java.awt.Window parent, TsunamicastClient client) {
        // Application modality makes setVisible(true) in requestLogin block until the dialog is
        // hidden.
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        this.client = client;
        initComponents();
        this.setLocationRelativeTo(parent);
        // Inserts and removals keep OK enabled exactly while the username is non-empty.
        this.usernameField.getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                okButton.setEnabled(usernameField.getText().length() > 0);
            }

            public void removeUpdate(DocumentEvent e) {
                okButton.setEnabled(usernameField.getText().length() > 0);
            }

            // Attribute changes do not alter the text length, so the button state needs no update.
            public void changedUpdate(DocumentEvent e) {
            // no op
            }
        });
        CMIUtil.installEscapeCloseOperation(this);
    }

    public boolean requestLogin() {
        // Reset first so a reused dialog cannot report an earlier OK. setVisible returns only
        // after close or a window close, and the dialog is then disposed.
        response = false;
        setVisible(true);
        dispose();
        return response;
    }

    /**
     * Hiding the dialog releases the blocked setVisible call in requestLogin, which then reads
     * response.
     */
    private void close(boolean okSelected) {
        response = okSelected;
        setVisible(false);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        headerLabel = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        usernameField = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        passwordField = new javax.swing.JPasswordField();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        errorLabel = new javax.swing.JLabel();

        // Closing from the window frame disposes the dialog without calling close, so requestLogin
        // returns false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Tweb Login");
        setLocationByPlatform(true);
        addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        headerLabel.setText("Please enter your login and password credentials.");

        jLabel2.setLabelFor(usernameField);
        jLabel2.setText("User login:");

        usernameField.setToolTipText("Enter your Tweb username.");
        usernameField.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                usernameFieldActionPerformed(evt);
            }
        });

        jLabel3.setLabelFor(passwordField);
        jLabel3.setText("Password:");

        passwordField.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                passwordFieldActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        errorLabel.setForeground(java.awt.Color.red);
        // The text is fixed here; formWindowOpened decides whether it is shown.
        errorLabel.setText("That username or password is not valid.");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(errorLabel)
                                    .add(headerLabel))
                                .add(0, 57, Short.MAX_VALUE))
                            .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(jLabel2)
                                    .add(jLabel3))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(passwordField)
                                    .add(usernameField))))
                        .addContainerGap())
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(0, 0, Short.MAX_VALUE)
                        .add(okButton)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(cancelButton)
                        .add(9, 9, 9))))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(headerLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(18, 18, 18)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(usernameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(9, 9, 9)
                .add(errorLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(okButton)
                    .add(cancelButton))
                .addContainerGap())
        );

        pack();
    }

/**
 * Enter in the username field moves focus to the password field instead of submitting.
 */
private void usernameFieldActionPerformed(java.awt.event.ActionEvent evt) {
    this.passwordField.requestFocusInWindow();
}

private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
    this.close(false);
}

private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {

    // Credentials are stored before close, so they are already in place when requestLogin returns
    // true.
    this.client.setLogin(usernameField.getText(), passwordField.getPassword());
    this.close(true);
}

private void passwordFieldActionPerformed(java.awt.event.ActionEvent evt) {
    // Enter submits only when both fields have text; otherwise it does nothing.
    if (usernameField.getText().length() > 0 && passwordField.getPassword().length > 0) {
        okButtonActionPerformed(evt);
    }
}

private void formWindowOpened(java.awt.event.WindowEvent evt) {
    // A null client yields no username, which, like a client that has never logged in, hides the
    // error and leaves the field empty.
    String username = client != null ? client.getLogin() : null;
    // the username being non-null indicates this is a login retry
    this.errorLabel.setVisible(username != null);
    this.usernameField.setText(username);
    // Recomputed here because an empty field that stays empty fires no document event, so OK would
    // otherwise keep its default enabled state.
    this.okButton.setEnabled(usernameField.getText() != null && usernameField.getText().length() > 0);
    this.usernameField.requestFocusInWindow();
}
    // Variables declaration
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel errorLabel;
    private javax.swing.JLabel headerLabel;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JButton okButton;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JTextField usernameField;
}
