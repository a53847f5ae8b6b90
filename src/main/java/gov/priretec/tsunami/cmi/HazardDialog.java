/*
 * Runs a hazard assessment: it copies one chosen model site once for each source combination read
 * from an XML file, then runs those copies one after another. Load Sources parses the file into
 * sourceSet, which enables Run; Run builds hazSites and runQueue in runAssessment, and runOne
 * starts the first site. The dialog registers itself as a ModelListener only while a model it
 * started is running, so each modelStopped callback pulls the next site until the queue is empty.
 * The running flag decides whether the Run button starts the sequence or cancels it.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.SourceCombo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * This class is the user interface for running Hazard Assessment
 *
 */

public class HazardDialog extends javax.swing.JDialog implements ModelListener {

    /**
     * Sites opened or copied for the current assessment, one per source combo in sourceSet order;
     * cleared at the start of each run.
     */
    private ArrayList<SiteInfo> hazSites = new ArrayList<>();
    /**
     * Backs the model combo box; filled once in the constructor from the sites SiftShare has open.
     */
    private DefaultComboBoxModel<SiteInfo> cbm = new DefaultComboBoxModel<>();
    /**
     * A LinkedHashSet drops a combo listed twice in the XML file while keeping the file's order,
     * and that order decides each site's _srcNN suffix.
     */
    private LinkedHashSet<SourceCombo> sourceSet = new LinkedHashSet<>();
    private static final PropagationDatabase propdb = PropagationDatabase.getInstance();
    /**
     * Sites still waiting to run; runOne takes them from the head until poll returns null.
     */
    private Queue<SiteInfo> runQueue = new LinkedList<>();
    private SiftShare comMIT;
    /**
     * True from pressing Run until pressing Cancel; decides which branch the Run button takes.
     */
    private boolean running = false;
    
    public HazardDialog(java.awt.Frame parent, boolean modal, SiftShare ss) {
        super(parent, modal);
        
        comMIT = ss;
        ss.getOpenSites().forEach((s) -> {
            cbm.addElement(s);
        });

        initComponents();
        
        // Replaces the first element that addElement selected automatically with
        // CMIUtil.currentSiteInfo.
        cbm.setSelectedItem(CMIUtil.currentSiteInfo);
        setLocationRelativeTo(parent);
        CMIUtil.installEscapeCloseOperation(this);
        
        // Run stays disabled until parseSources has loaded at least one valid source combo.
        runButton.setEnabled(false);
        
    }

    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        runButton = new javax.swing.JButton();
        modelRunComboBox = new javax.swing.JComboBox<SiteInfo>();
        jLabel1 = new javax.swing.JLabel();
        loadSourcesButton = new javax.swing.JButton();
        statusLabel = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Hazard Assessment");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 916, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 595, Short.MAX_VALUE)
        );

        runButton.setText("Run");
        runButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                runButtonActionPerformed(evt);
            }
        });

        modelRunComboBox.setModel(this.cbm);

        jLabel1.setText("Choose Model: ");

        loadSourcesButton.setText("Load Sources");
        loadSourcesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadSourcesButtonActionPerformed(evt);
            }
        });

        statusLabel.setText("Choose a Model and Sources and press \"Run\"");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(statusLabel)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel1)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(modelRunComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 263, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(loadSourcesButton)
                                .addGap(18, 18, 18)
                                .addComponent(runButton)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(modelRunComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(runButton)
                    .addComponent(jLabel1)
                    .addComponent(loadSourcesButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(25, 25, 25)
                .addComponent(statusLabel)
                .addContainerGap())
        );

        pack();
    }

    private void loadSourcesButtonActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        //Set the working directory
        fileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
     
        //Set an extension filter
        FileNameExtensionFilter xmlFilter = new FileNameExtensionFilter("xml files (*.xml)", "xml");
        fileChooser.addChoosableFileFilter(xmlFilter);
        fileChooser.setFileFilter(xmlFilter);
        
        // Offers assessment.xml in the user's home directory as the default choice.
        fileChooser.setSelectedFile(new File("assessment.xml"));
     
        int retrival = fileChooser.showOpenDialog(this);
     
        //If the user selects a file
        if(retrival == JFileChooser.APPROVE_OPTION){
            parseSources(fileChooser.getSelectedFile());
        }
    }

    private void runButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (running) {
            // The listener is removed before stopping, so the resulting modelStopped callback does
            // not call runOne and start the next queued site.
            comMIT.removeModelListener(this);
            ModelRunner mr = comMIT.getModelRunner();
            if (mr != null && mr.isRunning()) {
                mr.stop();
            }
            runButton.setText("Run");
            running = false;
        } else {
            // sourceSet is empty both before any load and after a file with no valid inversions,
            // and either case stops the run here.
            if (cbm.getSize() == 0 || sourceSet.size() == 0) {
                JOptionPane.showMessageDialog(this, "Please select a Model and Load Sources from TsuCAT xml file before running", 
                        "Error running Hazard Assessment", JOptionPane.ERROR_MESSAGE);
                return;
            }
            runAssessment();
        }
    }

    private void runAssessment() {
        // copy the chosen model once per source combo, then run each copy in turn
        runButton.setText("Cancel");
        running = true;
        statusLabel.setText("Copying chosen model for each run...");
        SiteInfo baseSiteInfo = (SiteInfo)cbm.getSelectedItem();
        
        hazSites.clear();
        Iterator<SourceCombo> it = sourceSet.iterator();
        int count = 1;
        // Every per-source copy is placed under CMIUtil.workingDirName.
        File scratchDir = new File(CMIUtil.workingDirName);
        while (it.hasNext()) {
            SourceCombo sc = it.next();

            // Names each copy after the base site plus a two-digit counter: base site "model" with
            // count 1 gives "model_src01", and count 12 gives "model_src12".
            String newSiteName = String.format("%s_src%02d",
                    baseSiteInfo.getName(), count);
            SiteInfo si = null;
            // First tries to open a site already in that directory; only if that throws is the
            // base site copied there, so running the assessment again reuses earlier copies.
            try {
                si = new SiteInfo(new File(scratchDir, newSiteName));
            } catch (IOException ioe) {
                SiftShare.log.info("Found existing site, using for Hazard runs");
            }
            if (si == null) {
                try {
                    si = SiteInfo.copySite(baseSiteInfo, scratchDir, newSiteName);
                } catch (IOException ioe) {
                    SiftShare.log.log(Level.WARNING, "Can't create Hazard model runs", ioe);
                }
            }
            // count advances only when a site was obtained, so a failed copy leaves its suffix
            // free for the next combo; each prepared copy is also made the current site in turn.
            if (si != null) {
                si.setSourceNamesAndSlips(sc.getSourceNames());
                hazSites.add(si);
                comMIT.setCurrentSite(si);
                ++count;
            }
        }
        // Every open and every copy failed, so nothing is queued.
        if (hazSites.isEmpty()) {
            statusLabel.setText("Could not run assessment - check Model and Sources");
        } else {
            runQueue.clear();
            for (SiteInfo si : hazSites) {
                runQueue.add(si);
            }
            runOne();
        }
    }

    private void runOne() {
        // poll returns null rather than throwing once the queue is empty.
        SiteInfo si = runQueue.poll();
        // Detaches before any earlier run is stopped, so that stop cannot re-enter runOne through
        // modelStopped; the listener is added back only after the next model starts.
        comMIT.removeModelListener(this);
        if (si == null) {
            // no more sites queued
            statusLabel.setText("Assessment complete: no more models to run.");
            runButton.setText("Run");
            running = false;
        } else {
            // A site whose available timesteps already reach its number of output timesteps has
            // finished and is skipped; the recursion is at most as deep as the queue is long.
            if (si.getTimestepsAvailable() < si.getNumberOutputTimesteps()) {
                statusLabel.setText("Running site: " + si.getName());
                ModelRunner mr = comMIT.getModelRunner();
                if (mr != null && mr.isRunning()) {
                    mr.stop();
                }
                comMIT.setCurrentSite(si);
                comMIT.startStopModelProcess();
                // Added after startStopModelProcess so that only the stop of this run drives the
                // next runOne.
                comMIT.addModelListener(this);
            } else { 
                // since this si (site) has max ts already, just runOne again
                runOne();
            }

        }

    }

    private void parseSources(File f) {
        final Charset charset = Charset.forName("UTF-8");

        try (BufferedReader reader = Files.newBufferedReader(Paths.get(f.getPath()), charset)) {
            String line = null;


            // Each load replaces the earlier sources instead of adding to them.
            sourceSet.clear();
            while ((line = reader.readLine()) != null) {

                // The file is scanned line by line as text, not parsed as XML, so each inversion's
                // opening and closing tags must sit on the same line.
                int idx = line.indexOf("<inversion>");
                int end = idx == -1 ? -1 : line.indexOf("</inversion>", idx);
                if (end != -1) {
                    // idx + 11 skips the 11 characters of "<inversion>": for the line "
                    // <inversion>abc</inversion>" idx is 2, and the text from index 13 up to the
                    // closing tag, "abc", is kept.
                    String inv = line.substring(idx+11, end);
                    SourceCombo sc = propdb.getSourceCombo(inv);
                    // Combos the propagation database does not return, or that hold no sources,
                    // are logged and left out.
                    if (sc != null && sc.getNumberOfSources() > 0) {
                        sourceSet.add(sc);
                    } else {
                        SiftShare.log.warning("bad inversion in Hazard sources xml file: " + inv);
                    }
                    
                }
            }

        } catch (IOException e) {
            SiftShare.log.log(Level.WARNING, "error parsing Hazard sources xml file", e);
        }
        // Also reached after a read error, so a partly read file still enables Run if it yielded
        // any combos.
        if (sourceSet.size() > 0) {
            statusLabel.setText(sourceSet.size() + " sources loaded, press \"Run\" to run...");
            runButton.setEnabled(true);
        } else {
            statusLabel.setText("Please re-load valid TsuCAT sources XML file");
        }
    }

    @Override
    public void modelStarted(ModelEvent me) {
        
    }

    @Override
    public void modelStopped(ModelEvent me) {
        // Called when a model stops while this dialog is registered, on the finishing runner's own
        // thread; each call advances to the next queued site on the Swing thread, after the main
        // window's own stop handling that was queued first.
        SwingUtilities.invokeLater(this::runOne);
    }

    @Override
    public void modelUpdate(ModelEvent me) {
        
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Uses Nimbus when it is installed and otherwise keeps the default look and feel; a
            // failure to switch is only logged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(HazardDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(HazardDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(HazardDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(HazardDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                HazardDialog dialog = new HazardDialog(new javax.swing.JFrame(), true, null);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JButton loadSourcesButton;
    private javax.swing.JComboBox<SiteInfo> modelRunComboBox;
    private javax.swing.JButton runButton;
    private javax.swing.JLabel statusLabel;
    // End of variables declaration                   

}
