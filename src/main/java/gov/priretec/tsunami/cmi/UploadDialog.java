/*
 * Modal dialog that uploads one model run to Tsunamicast as three server models, A, B and C, which
 * the lookup and name maps key as 1, 2 and 3. When the window first opens, ModelLookupWorker fills
 * modeldata and the three name fields and then enables Upload; Upload starts ModelUploadWorker,
 * which asks the client to create any missing models and the model runs using the typed names. A
 * document listener keeps the B and A names following the C name while those fields stay editable.
 * The dialog and its workers share modeldata, the fields and activeWorker, which closeDialog
 * cancels.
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
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Dialog to upload model results to Tsunamicast.  This includes looking up
 * existing models on the server, setting server model names if the selected
 * model(s) don't exist, and uploading the data.  These steps are done using
 * the following worker classes:
 * 1) ModelLookupWorker - find existing models (happens on window open)
 * 2) ModelUploadWorker - contact server to create required models and modelruns
 */
public class UploadDialog extends JDialog {
    private static final Logger log = Logger.getLogger(UploadDialog.class.getName());

    /**
     * The run being uploaded; its name seeds the default names, and it is passed to each server
     * call made here.
     */
    private final SiteInfo model;
    /**
     * Lookup result keyed 1, 2 and 3 for models A, B and C. It stays null until the lookup worker
     * sets it and is later passed unchanged to createModels and createModelRuns.
     */
    private Map<Integer,TsunamicastClient.TsunamicastModelResponse> modeldata = null;
    /**
     * Worker currently running, or null; closeDialog cancels it, and each worker clears it in
     * finished only if it still refers to that worker.
     */
    private SwingWorker activeWorker=null;


    /** Create upload dialog.
     * Creates components, sets up listeners, and fires off worker for doing
     * looking up models that may exist already on the server.
     * @param parent parent frame of this dialog
     * @param modelRun SiteInfo object of the model run to be uploaded
     */
    public UploadDialog(final Frame parent, SiteInfo modelRun) {
        // The true flag makes the dialog modal.
        super(parent, true);
        final Window thisWindow = this;

        model = modelRun;

        initComponents();
        CMIUtil.installEscapeCloseOperation(this);

        // The lookup waits for the first windowOpened event, so the progress text shows on a
        // visible dialog and the worker gets this dialog as its parent window.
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
        // Keep the B and A model names derived from the C model name as it is edited.
        cModelNameField.getDocument().addDocumentListener(new DocumentListener() {
            // Reads the whole C text on each edit and rewrites only the fields still enabled, so
            // names fixed by the server are never overwritten. Example: C text "Seaside " gives B
            // "Seaside (B)" and A "Seaside (A)", because trim removes the trailing space.
            private void update(String s) {
                if (bModelNameField.isEnabled()) bModelNameField.setText(String.format("%s (B)",s.trim()));
                if (aModelNameField.isEnabled()) aModelNameField.setText(String.format("%s (A)",s.trim()));
            }
            @Override
            public void insertUpdate(DocumentEvent e) { update(cModelNameField.getText()); }

            @Override
            public void removeUpdate(DocumentEvent e) { update(cModelNameField.getText()); }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Do nothing.. only for attribute changes
            }
        });
    }

    private void initComponents() {

        cancelButton = new javax.swing.JButton();
        uploadButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        aModelNameField = new javax.swing.JTextField();
        bModelNameField = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        cModelNameField = new javax.swing.JTextField();
        uploadModelText = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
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

        jPanel1.setBorder(BorderFactory.createTitledBorder("Upload to models"));
        jPanel1.setName(""); // NOI18N

        jLabel1.setText("A:");

        jLabel2.setText("B:");

        jLabel3.setText("C:");

        uploadModelText.setText("<html>Enter names for the models to create on the Tsunamicast server.<div style=\"font-size: 90%\">This should be the name of the city or other location modeled.</div></html>");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The three name rows sit in a non-resizable group that follows the C field's width, which
        // starts at 491 pixels and may grow, so A and B line up with it.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                                        .add(GroupLayout.LEADING, uploadModelText, GroupLayout.DEFAULT_SIZE, 514, Short.MAX_VALUE)
                                        .add(GroupLayout.LEADING, jPanel1Layout.createParallelGroup(GroupLayout.TRAILING, false)
                                                .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                                                        .add(jLabel1)
                                                        .addPreferredGap(LayoutStyle.RELATED)
                                                        .add(aModelNameField))
                                                .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                                                        .add(jLabel2)
                                                        .addPreferredGap(LayoutStyle.RELATED)
                                                        .add(bModelNameField))
                                                .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                                                        .add(jLabel3)
                                                        .addPreferredGap(LayoutStyle.RELATED)
                                                        .add(cModelNameField, GroupLayout.DEFAULT_SIZE, 491, Short.MAX_VALUE)))
                                )
                                .addContainerGap())
        );
        // Rows are stacked as C, B, A on the screen, the reverse of the label letters, with each
        // label sharing its field's text baseline.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                                .add(uploadModelText, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(cModelNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(jLabel3))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(jLabel2)
                                        .add(bModelNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(jLabel1)
                                        .add(aModelNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The 170-pixel gap that can stretch pushes Upload and Cancel to the right edge, past the
        // progress bar fixed at 222 pixels.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .addContainerGap()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(layout.createSequentialGroup()
                                                .add(progressBar, GroupLayout.PREFERRED_SIZE, 222, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.RELATED, 170, Short.MAX_VALUE)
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
        // All three names must be non-empty; the length check does not trim, so a field holding
        // only spaces passes.
        if (aModelNameField.getText().length() == 0 ||
                bModelNameField.getText().length() ==0 ||
                cModelNameField.getText().length() == 0)
        {
            JOptionPane.showMessageDialog(this, "A model name is required.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        ModelUploadWorker muw = new ModelUploadWorker();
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
     * Runs the lookup; on success it fills the three name fields and enables Upload, while an
     * error or a cancelled login closes the dialog before the base handling runs.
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
            // Base name for new models: for example a run named "bay_town" becomes "bay town"
            // before CMIUtil.capitalize is applied, and B and A append " (B)" and " (A)".
            String name = CMIUtil.capitalize(model.getName().replace('_',' '));

            // C is set first because its setText fires the document listener, which rewrites B and
            // A while they are enabled; setting B and A afterwards makes their own server names or
            // defaults win. Reversed, a C name taken from the server would leave B and A derived
            // from it rather than from the run name.
            boolean cExists = updateFields(modeldata.get(3), name, cModelNameField);
            boolean bExists = updateFields(modeldata.get(2), String.format("%s (B)",name), bModelNameField);
            boolean aExists = updateFields(modeldata.get(1), String.format("%s (A)",name), aModelNameField);

            // The replace warning appears only when all three exist; if only some do, the prompt
            // keeps asking for names while the existing ones show disabled.
            if (cExists && bExists && aExists) {   // all models exist on tsunamicast server
                uploadModelText.setText("<html>The model run results will be uploaded to the following model sites on Tsunamicast." +
                        "<div style=\"font-size: 90%\">Existing model results will be replaced.</div></html>");
            }
            // Enabled whatever the lookup found; the names sent come from the fields, enabled or
            // not.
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
            // A null resourceuri means the model is new: the field gets the default name and stays
            // editable. Otherwise it shows the server's name and is disabled, which also stops the
            // C listener from changing it.
            if (mr.resourceuri==null) {  // no model from server
                textfld.setText(defaultName);
                textfld.setEnabled(true);
            } else {   // set name of server model and turn off editing
                textfld.setText(mr.name);
                textfld.setEnabled(false);
            }
            return mr.resourceuri!=null;
        }
    }

    /**
     * Sends the three names and the lookup map to the client, first to create the models, then the
     * model runs.
     */
    private class ModelUploadWorker extends TsunamicastWorker {
        @Override
        protected Object contactServer(TsunamicastClient tclient)
                throws IOException, TsunamicastClient.AuthorizationRequired, TsunamicastClient.Redirected
        {
            Map<Integer,String> modelNames = new HashMap<>(3);
            // Disabled fields still supply their text, so existing models are passed under the
            // names the server reported.
            modelNames.put(1, UploadDialog.this.aModelNameField.getText());
            modelNames.put(2, UploadDialog.this.bModelNameField.getText());
            modelNames.put(3, UploadDialog.this.cModelNameField.getText());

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

            Object[] options = {"Open TsunamiCast", "OK"};  // choices for button dialog
            int n = JOptionPane.showOptionDialog(rootPane,
                    "Model data uploaded successfully.\n\n" + CMIUtil.tsunamiCastAddress,
                    "Data Uploaded",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    options,
                    options[0]);
            // showOptionDialog returns the index of the chosen option, so the first button, "Open
            // TsunamiCast", gives 0, which equals YES_OPTION; OK gives 1 and closing the prompt
            // gives CLOSED_OPTION (-1), neither of which opens a browser.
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
    /**
     * Enabled when model A is new and follows the C name; disabled when the name came from the
     * server.
     */
    private JTextField aModelNameField;
    /**
     * Enabled when model B is new and follows the C name; disabled when the name came from the
     * server.
     */
    private JTextField bModelNameField;
    private JButton cancelButton;
    /**
     * Edits here drive the B and A fields through the document listener set up in the constructor.
     */
    private JTextField cModelNameField;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JProgressBar progressBar;
    private JButton uploadButton;
    private JLabel uploadModelText;
}
