/*
 * Modal dialog that uploads one model run to the TWeb server in two background steps. When the
 * window first opens, ModelLookupWorker asks the server for the model, stores the result in
 * modeldata, fills the name field and only then enables Upload. Pressing Upload starts
 * TwebUploadWorker, which creates the server model when the lookup map is empty and then uploads
 * the sift file with the description text. The dialog and its workers share modeldata, the text
 * fields and activeWorker, which holds the running worker so that Cancel or closing the window can
 * cancel it.
 */
package gov.priretec.tsunami.cmi;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/** Variant of UploadDialog for the TWeb system.
 */
public class TwebUploadDialog extends JDialog {
    private static final Logger log = Logger.getLogger(TwebUploadDialog.class.getName());

    /**
     * The run being uploaded; its name seeds the default model name and it is passed to each
     * server call made here.
     */
    private final SiteInfo model;
    /**
     * Lookup result keyed by integer, of which this dialog reads only key 3. It stays null until
     * the lookup worker sets it, and TwebUploadWorker replaces it with the map returned by
     * createModel when the lookup map was empty.
     */
    private Map<Integer,TsunamicastClient.TsunamicastModelResponse> modeldata = null;
    /**
     * Worker currently running, or null; closeDialog cancels it, and each worker clears it in
     * finished only if it still refers to that worker.
     */
    private SwingWorker activeWorker=null;

    /**
     * Builds the components and defers the server lookup to the first windowOpened event, so the
     * progress text shows on a visible dialog and the worker gets this dialog as its parent
     * window.
     */
    public TwebUploadDialog(final Frame parent, SiteInfo modelRun) {
        super(parent, true);
        final Window thisWindow = this;

        model = modelRun;

        initComponents();
        CMIUtil.installEscapeCloseOperation(this);

        final String server = CMIUtil.tsunamiCastAddress;
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                ModelLookupWorker mlw = new ModelLookupWorker();
                mlw.setParentWindow(thisWindow);
                setProgressBar("Looking up models...");
                mlw.start();
                activeWorker = mlw;
            }
        });
    }

    private void initComponents() {

        cancelButton = new javax.swing.JButton();
        uploadButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        cModelNameField = new javax.swing.JTextField();
        uploadModelText = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        descriptionField = new javax.swing.JTextArea();
        progressBar = new javax.swing.JProgressBar();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Closing from the title bar is routed to closeDialog, so it cancels a running worker
        // exactly as the Cancel button does.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        uploadButton.setText("Upload");
        // Upload starts disabled and only a successful lookup enables it, so submitDialog cannot
        // run before modeldata has been filled.
        uploadButton.setEnabled(false);
        uploadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                uploadButtonActionPerformed(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createTitledBorder("Upload model run"));
        jPanel1.setName(""); // NOI18N

        jLabel2.setText("DESCRIPTION:");

        jLabel3.setText("NAME:");

        // The lookup replaces this prompt with a different message when the model already exists
        // on the server.
        uploadModelText.setText("<html>Enter name for the model to create on the TWeb server.<div style=\"font-size: 90%\">This should be the name of the city or other location modeled.</div></html>");

        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("(optional)");
        jLabel1.setVerticalAlignment(SwingConstants.TOP);

        descriptionField.setColumns(20);
        descriptionField.setRows(4);
        jScrollPane1.setViewportView(descriptionField);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The description scroll pane starts at 432 pixels wide and may stretch without limit,
        // while the labels keep their natural widths.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                                        .add(GroupLayout.LEADING, uploadModelText)
                                        .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                                                .add(jLabel3)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(cModelNameField))
                                        .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                                                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                                                        .add(jLabel2)
                                                        .add(jPanel1Layout.createSequentialGroup()
                                                                .add(16, 16, 16)
                                                                .add(jLabel1)))
                                                .add(18, 18, 18)
                                                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 432, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        // The name field and its label share a text baseline, and the description area is held at
        // 74 pixels high.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                                .add(uploadModelText, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(cModelNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(jLabel3))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(jPanel1Layout.createSequentialGroup()
                                                .add(6, 6, 6)
                                                .add(jLabel2)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(jLabel1))
                                        .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE))
                                .add(16, 16, 16))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .addContainerGap()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(layout.createSequentialGroup()
                                                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .add(0, 0, Short.MAX_VALUE))
                                        .add(layout.createSequentialGroup()
                                                .add(progressBar, GroupLayout.PREFERRED_SIZE, 222, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .add(uploadButton)
                                                .addPreferredGap(LayoutStyle.UNRELATED)
                                                .add(cancelButton)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                                .add(cancelButton)
                                                .add(uploadButton))
                                        .add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );
        pack();
    }

    private void uploadButtonActionPerformed(java.awt.event.ActionEvent evt) {
        submitDialog();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        closeDialog();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        closeDialog();
    }

    /**
     * Shared by Cancel, window closing and the workers' error and success paths. Any recorded
     * worker is cancelled before hiding and disposing; with none recorded, only the hide and
     * dispose happen.
     */
    private void closeDialog() {
        if (activeWorker!=null) activeWorker.cancel();
        setVisible(false);
        dispose();
    }

    private void submitDialog() {
        // Only an empty name is rejected; a name of spaces passes here and is trimmed by
        // TwebUploadWorker before createModel.
        if (cModelNameField.getText().length() == 0) {
            JOptionPane.showMessageDialog(this, "A model name is required.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        ModelUploadWorker muw = new TwebUploadWorker();
        setProgressBar("Uploading models...");
        // Disabling Upload keeps a second click from starting another upload while this one runs.
        uploadButton.setEnabled(false);
        muw.start();
        activeWorker = muw;
    }
    /**
     * Null clears the bar, with no text and no indeterminate animation; any other text is painted
     * and the bar animates, because no progress amount is known.
     */
    protected void setProgressBar(String text) {
        progressBar.setString(text);
        progressBar.setStringPainted(text!=null);
        progressBar.setIndeterminate(text!=null);
    }

    /**
     * Runs the lookup; on success it fills the name field and enables Upload, while an error or a
     * cancelled login closes the dialog before the base handling runs.
     */
    private class ModelLookupWorker extends TsunamicastWorker  {
        @Override
        protected Object contactServer(TsunamicastClient tclient)
                throws IOException, TsunamicastClient.AuthorizationRequired, TsunamicastClient.Redirected
        {
            // The map is kept in the dialog field as well as returned, because handleSuccess and
            // the upload worker read it later.
            modeldata = tclient.lookupModel(model);
            return modeldata;
        }

        @Override
        public void finished() {
            setProgressBar(null);
            // Only make active worker null, so we don't clobber any new one
            if (activeWorker==this) activeWorker=null;
            super.finished();
        }

        @Override
        protected void handleError() {
            // A failed lookup never enables Upload, so the dialog is closed rather than left open
            // with a dead button.
            closeDialog();
            super.handleError();
        }

        @Override
        protected void handleAuthenticationCancel() {
            closeDialog();
            super.handleAuthenticationCancel();
        }


        @Override
        protected void handleSuccess() {
            // Default name for a new model: for example a run named "bay_town" becomes "bay town"
            // before CMIUtil.capitalize is applied.
            String name = CMIUtil.capitalize(model.getName().replace('_',' '));

            // If key 3 is missing, get returns null and updateFields treats the model as new; a
            // true result switches the prompt to the replace warning.
            boolean cExists = updateFields(modeldata.get(3), name, cModelNameField);
            if (cExists) {   // model exists on server
                uploadModelText.setText("<html>The model run results will be uploaded to the following model on Tweb." +
                        "<div style=\"font-size: 90%\">Existing model results will be replaced.</div></html>");
            }
            // Enabled whether or not the model exists; the upload worker chooses between creating
            // and reusing by whether modeldata is empty.
            uploadButton.setEnabled(true);
        }

        /** Update required fields on upload panel based on supplied model info.
         *  @param mr model data from tsunamicast server
         *  @param defaultName name to display in field if no server name
         *  @param textfld text field to update on upload panel
         *  @return true if model exists on server, else false for new model.
         */
        private boolean updateFields(
                TsunamicastClient.TsunamicastModelResponse mr,
                String defaultName, JTextField textfld) {
            // A missing entry and an entry without resourceuri both count as new. Example: no key
            // 3 puts the default name in an editable field and returns false.
            if (mr==null || mr.resourceuri==null) {  // no model from server
                textfld.setText(defaultName);
                textfld.setEnabled(true);
            } else {   // set name of server model and turn off editing
                textfld.setText(mr.name);
                // Disabling the field fixes the name to the server's, so the user cannot rename an
                // existing model here.
                textfld.setEnabled(false);
            }
            return (mr!=null && mr.resourceuri!=null);
        }
    }

    /**
     * Overrides only contactServer, so it keeps ModelUploadWorker's progress reset, close-on-error
     * and success prompt.
     */
    private class TwebUploadWorker extends ModelUploadWorker {

        @Override
        protected Object contactServer(TsunamicastClient tclient)
                throws IOException, TsunamicastClient.AuthorizationRequired, TsunamicastClient.Redirected
        {
            // The client is cast to TwebClient because createModel and uploadSiftFile are called
            // on that type.
            TwebClient twclient = (TwebClient)tclient;
            String description = descriptionField.getText();

            // create model and/or upload sift file
            if (modeldata.isEmpty()) { // empty map means no model
                // The returned map replaces modeldata, so uploadSiftFile below receives the newly
                // created model instead of the empty lookup result.
                modeldata  = twclient.createModel(model, cModelNameField.getText().trim(), description);
            }
            // The result of the sift file upload becomes the worker's result.
            return twclient.uploadSiftFile(model, modeldata, description);
        }
    }

    /**
     * In this dialog it is the base class of TwebUploadWorker, which is the type submitDialog
     * creates; its own contactServer passes integer-keyed names to createModels and then
     * createModelRuns.
     */
    private class ModelUploadWorker extends TsunamicastWorker {
        @Override
        protected Object contactServer(TsunamicastClient tclient)
                throws IOException, TsunamicastClient.AuthorizationRequired, TsunamicastClient.Redirected
        {
            // Key 2 is filled from the description field and key 3 from the name field, exactly as
            // read here.
            Map<Integer,String> modelNames = new HashMap<>(3);
            modelNames.put(2, TwebUploadDialog.this.descriptionField.getText());
            modelNames.put(3, TwebUploadDialog.this.cModelNameField.getText());

            // create models and model runs if they don't exist on the server yet
            tclient.createModels(model, modeldata, modelNames);
            // The result of createModels is discarded; the worker's result is what createModelRuns
            // returns.
            return tclient.createModelRuns(model, modeldata);
        }

        @Override
        public void finished() {
            setProgressBar(null);
            // Only make active worker null, so we don't clobber any new one
            if (activeWorker==this) activeWorker=null;
            super.finished();
        }

        @Override
        protected void handleError() {
            closeDialog();
            super.handleError();
        }

        @Override
        protected void handleAuthenticationCancel() {
            closeDialog();
            super.handleAuthenticationCancel();
        }


        @Override
        protected void handleSuccess() {
            // The dialog is closed before the prompt, so the prompt is the only window left open.
            closeDialog();

            Object[] options = {"Open TWeb", "OK"};  // choices for button dialog
            int n = JOptionPane.showOptionDialog(rootPane,
                    "Model data uploaded successfully.\n\n" + CMIUtil.tsunamiCastAddress,
                    "Data Uploaded",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    options,
                    options[0]);
            // showOptionDialog returns the index of the chosen option, so the first button, "Open
            // TWeb", gives 0, which equals YES_OPTION; OK gives 1 and closing the prompt gives
            // CLOSED_OPTION (-1), neither of which opens a browser.
            if (n == JOptionPane.YES_OPTION) {
                try {
                    Desktop.getDesktop().browse(URI.create(CMIUtil.tsunamiCastAddress));
                } catch (IOException ex) {
                    // A failed browser launch is only logged, because the upload has already
                    // succeeded.
                    SiftShare.log.log(Level.WARNING, "Couldn't open a browser to tsunamicast", ex);
                }
            }
        }
    }

    private JTextArea descriptionField;
    private JButton cancelButton;
    /**
     * Its enabled state records the lookup outcome: editable for a new model, disabled when the
     * name came from the server.
     */
    private JTextField cModelNameField;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JProgressBar progressBar;
    private JButton uploadButton;
    private JLabel uploadModelText;
}
