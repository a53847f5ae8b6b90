/*
 * Runs the desktop application for setting up, running and viewing tsunami inundation model runs.
 * It also has a command-line mode that, for one site, either builds the linear-combination file or
 * runs the model. The SiftShare frame owns the list of open model sites, while the current site
 * lives in CMIUtil.currentSiteInfo; changes fire "currentSite", "openSites", "sourceSwitched" or
 * "sourceScenario" property events, and the map editor, result panels, toolbar and preferences
 * dialog update from them. Menu handlers that edit a site then clean its model output and send a
 * stop event to every ModelListener, so views drop stale results. A ModelRunner, optionally fed by
 * a LinCombModule, runs the model and reports through SiftShareModelListener, which also chains
 * the next source when all sources are run. At startup main builds the frame,
 * PropagationUpdateWorker loads the unit-source databases, and only when that worker finishes are
 * the previous session's sites reopened.
 */
package gov.priretec.tsunami.cmi;

import gov.priretec.tsunami.cmi.macosx.JAnimatingProgressBar;
import gov.priretec.tsunami.cmi.macosx.OSXAdapter;
import gov.priretec.tsunami.utility.nc.NCUtil;
import gov.priretec.tsunami.websift.ee.EventEditor2;
import gov.priretec.tsunami.websift.events.BasinBoundaries;
import gov.priretec.tsunami.websift.events.CountryBoundaries;
import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.propdb.PropFileReaderBase;
import gov.priretec.tsunami.websift.propdb.PropGrid;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.PropagationDatabaseException;
import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.SourceScenario;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.dods.DODSNetcdfFile;

/**
 * Main class of SIFT Community Model Interface for Tsunami (ComMIT).
 */

public final class SiftShare extends JFrame implements ActionListener,
PropertyChangeListener {

    // BEGIN FIELDS
    public static final String VERSION = "1.8.6";
    public static final String RELDATE = "December 2025";
    /**
     * Copied into CMIUtil.DEBUG and EventEditor2.DEBUG by the constructor, so in the GUI those
     * classes follow this constant.
     */
    public static final boolean DEBUG = false;
    /**
     * Window title suffix; once a currentSite event arrives, propertyChange prefixes it with the
     * site name and a colon, e.g. "hilo: " followed by this text.
     */
    public static final String WINDOW_TITLE_TEXT = "ComMIT: Community Model Interface for Tsunami "+VERSION;
    /**
     * Handler writing the log file
     */
    private static FileHandler fh;
    /**
     * Application logger
     */
    public static final Logger log = Logger.getLogger("gov.priretec.tsunami");
    static {
        // Sets the SimpleFormatter layout before the constructor creates the file handler's
        // SimpleFormatter. Argument 1 is the timestamp, 2 the source, 4 the level padded to seven
        // characters, 5 the message and 6 any stack trace, giving a two-line record per log call.
        System.setProperty("java.util.logging.SimpleFormatter.format", 
                "[%1$tF %1$tT] %2$s %n            [%4$-7s] %5$s%6$s %n");
    }
    /**
     * Per-user node, the same one getPreferences returns and main reads in command-line mode;
     * closeApp writes the window bounds and split position here.
     */
    protected final Preferences preferences;
    private final PrefsDialog prefsDialog;
    private final MostResultsPanel mostResultsPanel;
    private final EventEditor2 eventEditor;
    private final MOSTInputPanel mostInputPanel = new MOSTInputPanel();
    /**
     * Null when no model is running or being set up. startStopModelProcess creates it and
     * SiftShareModelListener.modelStopped clears it, so every use checks for null before
     * isRunning.
     */
    private ModelRunner mostModelRunner = null;
    protected boolean creatinglinComb;
    private final SBathyGridsPanel sBathyPanel;
    private final SICImagePanel sicPanel;
    private final MostExtremaPanel mostExtremaPanel;
    private PropRunPanel propRunPanel;
    private JFrame propRunFrame = null;
    private GridInfoFrame gif = null;
    /**
     * Copy-on-write, so listeners can be added or removed while a broadcast loop here, or a
     * ModelRunner given this same list, is iterating over it.
     */
    private final List<ModelListener> modelListeners = new CopyOnWriteArrayList<>();
    /**
     * Alias of this, used inside anonymous and inner classes where this would refer to the inner
     * object.
     */
    private final SiftShare mainApp;
    private final MostExecDownloader MED;
    private final OutputMessageHandler outputMessages;
    /**
     * Open sites, kept sorted by openSite and free of equal duplicates; getOpenSites returns this
     * live list.
     */
    private final ArrayList<SiteInfo> openSites = new ArrayList<>();
    private final Icon modelStopIcon, modelStartIcon;
    /**
     * Backing model of sourceComboBox; it starts with one placeholder entry that is shown while no
     * site is loaded.
     */
    private final SortedComboBoxModel<String> sourceComboBoxModel = new SortedComboBoxModel<>(
            new String[] { "add a source" });
    /**
     * Last smoothing or cropping tool opened, returned by getCurrentGridTool; each use of those
     * menu items replaces it.
     */
    private AbstractGridTool currentGridTool = null;
    private SaveGEDialog saveGEDialog = null;
    private CompositeMaxDialog compositeMaxDialog = null;
    /**
     * Gate for the EventEditor's "sources changed" action. While it is false, actionPerformed
     * ignores the event, so programmatic changes to the map's selection are not written back to
     * the site.
     */
    private boolean listenForSourceChanges = true;
    /**
     * True only while propertyChange rebuilds the source combo. The selection events that
     * removeAllItems and addItem cause then do not switch the site's active source.
     */
    private boolean resettingSourceComboBoxModel = false;
    /**
     * True during "Run All Sources". Each finished run advances sourceComboBox by one entry, which
     * switches the source and starts the next run. A stop, an error, a cancel or reaching the last
     * entry clears it.
     */
    private boolean runningAllSources = false;
    private JMenuItem aboutMenuItem;
    private JMenuItem addSourceMenuItem;
    private JMenuItem adjustMenuItem;
    private JPanel bathyGridPanel;
    private GridSelectorPanel bathyGridSelector;
    private ButtonGroup buttonGroup1;
    private JMenuItem cflMenuItem;
    private JMenuItem cleanMenuItem;
    private JMenuItem closeAllMenuItem;
    private JMenuItem closeRunMenuItem;
    private JMenuItem compositeMenuItem;
    private JMenuItem contentsMenuItem;
    private JMenuItem copyMenuItem;
    private JMenuItem createMenuItem;
    private JMenuItem cropBathyMenuItem;
    private JMenuItem customPropMenuItem;
    private JMenuItem deleteMenuItem;
    private JMenu editMenu;
    private JPanel eePanel;
    private JMenuItem emailLogMenuItem;
    private JMenuItem eventMenuItem;
    private JMenuItem eventRemoveMenuItem;
    private JMenuItem exitMenuItem;
    private JMenuItem exportMenuItem;
    private JMenuItem exportSourcesMenuItem;
    private JMenu fileMenu;
    private JPanel gridPanel;
    private JMenuItem hazardMenuItem;
    private JMenuItem hazardAssessmentMenuItem;
    private JMenu helpMenu;
    private JPanel icPanel;
    private JMenuItem importMenuItem;
    private JMenuItem importSourcesMenuItem;
    private JMenuItem invertMenuItem;
    private JLabel jLabel2;
    private JLabel jLabel4;
    private JMenu jMenu1;
    private JToolBar jToolBar2;
    private JToolBar jToolBar3;
    private JMenuItem leftRightMenuItem;
    private JMenuItem longitudeMenuItem;
    private JPanel maxWaveOuterPanel;
    private JMenuBar menuBar;
    private JScrollPane modelLogPane;
    private JTextArea modelLogTextArea;
    private JButton modelNameButton;
    private JAnimatingProgressBar modelProgressBar;
    private JPanel modelSetupPanel;
    private JScrollPane mostInputScrollPane;
    private JPanel nameAndEventPanel;
    private JMenuItem openRunMenuItem;
    private JTabbedPane outputTabbedPane;
    private JMenuItem pastedMenuItem;
    private JMenuItem prefsMenuItem;
    private JLabel projectLabel;
    private JCheckBoxMenuItem propExtentsCheckBoxMenuItem;
    private JMenuItem propMenuItem;
    private JMenuItem publishMenuItem;
    private JMenuItem removeSourceMenuItem;
    private JMenuItem renameMenuItem;
    private JButton runCancelButton;
    private JMenuItem saveAnimMenuItem;
    private JMenuItem saveGEMenuItem;
    private JMenuItem saveTSMenuItem;
    private JComboBox siteComboBox;
    private JMenuItem smoothBathyMenuItem;
    private JComboBox<String> sourceComboBox;
    private JMenuItem sslBathyMenuItem;
    private JMenuItem subsampleBathyMenuItem;
    private JMenuItem upDownMenuItem;
    private JMenuItem viewLogMenuItem;
    private JMenu viewMenu;
    private JPanel wavePanel;

    // END FIELDS

    /**
     * Creates new SiftShare
     */
    public SiftShare(SplashScreen splashScreen) {

        // Assigned first because the anonymous listeners created below reach the frame through
        // mainApp.
        mainApp = this;
        
        // error if Java too old
        if (checkJavaVersion() < 1.8f) {
            // checkJavaVersion returns 0 when it can't parse the version, so that case also ends
            // here. For example "1.7" gives 1.7 < 1.8 and exits with status 11, while "1.8" or
            // "17" pass.
            JOptionPane.showMessageDialog(
                    null,
                    "ComMIT requires Java version 1.8 or greater to run.\n(http://www.java.com/download/)",
                    "Newer Java Required", JOptionPane.WARNING_MESSAGE);
            System.exit(11);
        }
        splashScreen.setInfoString("Initializing...");

        // The icons are loaded before initComponents because it puts modelStartIcon on the run
        // button.
        modelStopIcon = new ImageIcon(getClass().getResource(
                "images/Stop16.gif"));
        modelStartIcon = new ImageIcon(getClass().getResource(
                "images/Play16.gif"));

        initComponents();

        // Needs modelLogTextArea and modelProgressBar, which exist only after initComponents.
        outputMessages = new OutputMessageHandler(modelLogTextArea,
                modelProgressBar);

        // do a custom exit
        WindowListener l = new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                log.info("Detected window closing event, calling closeApp().");
                // closeApp can veto the exit when the user declines. The frame then stays open,
                // because the close operation remains do-nothing.
                if (closeApp()) {
                    System.exit(0);
                } else {
                    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                }

            }

        };
        this.addWindowListener(l);

        // set up SystemPrefs
        preferences = SiftShare.getPreferences();
        // Built on the shared preferences node; it is also registered below for currentSite and
        // openSites events.
        prefsDialog = new PrefsDialog(this, true, preferences);

        // unpack etc files
        try {
            // The bundled console logging configuration is copied to the etc directory and loaded
            // before the file handler is added. readConfiguration resets the LogManager, which
            // would otherwise remove a handler attached earlier.
            CMIUtil.unpackFile(this,
                    "maplayers/cmiConsoleLogging.conf",
                    new File(CMIUtil.etcDirName), 
                    "cmiConsoleLogging.conf");
            try (FileInputStream cfgStream = new FileInputStream(new File(CMIUtil.etcDirName,"cmiConsoleLogging.conf"))) {
                LogManager.getLogManager().readConfiguration(cfgStream);
            }
            // Rotating log file: commit0.log is the file being written, each file is capped at
            // 1024*500 bytes, three generations are kept, and an existing file is appended to on
            // restart.
            fh = new FileHandler(CMIUtil.etcDirName + File.separator
                    + "commit%g.log", 1024 * 500, 3, true);
            fh.setFormatter(new SimpleFormatter());
            // The file handler's level comes from CMIUtil.logLevel; setLogLevel can change it
            // later.
            fh.setLevel(Level.parse(CMIUtil.logLevel));
            log.addHandler(fh);
        } catch (IOException e) {
            // On failure fh stays null, which setLogLevel tolerates, and startup continues.
            e.printStackTrace();
        }

        // The logger passes every level, so filtering is done by each handler's own level.
        log.setLevel(Level.ALL);
        log.info("\n\n\nStarting ComMIT ver: "+VERSION+"\n\n");
        log.info("\nComMIT app dir: " + CMIUtil.baseDirName
                + "\nComMIT etc dir: " + CMIUtil.etcDirName
                + "\nComMIT grids dir: " + CMIUtil.gridsDirName
                + "\nComMIT scratch dir: " + CMIUtil.workingDirName
                + "\nComMIT MOST exe: " + CMIUtil.MOST_EXEC 
                + "\nProDB global: "+CMIUtil.propGlobal);

        // The propagation database is a shared singleton that logs through this same logger.
        PropagationDatabase propdb = PropagationDatabase.getInstance();
        propdb.setLogger(log);

        // currentSite is fired by setCurrentSite and by the paste, rename and import-sources
        // handlers. openSites is fired by openSite, closeSite, close-all and rename.
        addPropertyChangeListener("currentSite", prefsDialog);
        addPropertyChangeListener("openSites", prefsDialog);
        
        //preload these into memory so no delay later
        TideGaugeClient.getGaugeLocations(this);
        File f;
        try {
            // Country and basin outlines are unpacked from the jar into the etc directory and
            // loaded once. A failure is only logged, and the application starts without them.
            f = CMIUtil.unpackFile(this,
                    "maplayers/countryReducedAKandHI.kml",
                    new File(CMIUtil.etcDirName), 
                    "countryReducedAKandHI.kml");
            CountryBoundaries.loadCountries(f);
    
            f = CMIUtil.unpackFile(this,
                    "maplayers/basin.kml",
                    new File(CMIUtil.etcDirName), 
                    "basin.kml");
            BasinBoundaries.loadBasins(f);
            
            f = CMIUtil.unpackFile(this,
                    "maplayers/ngdcEvents2022.txt",
                    new File(CMIUtil.etcDirName), 
                    "ngdcEvents2022.txt");
        } catch (IOException ex) {
            log.log(Level.WARNING, "Error unpacking country/basin/NGDC event files", ex);
        }

        // setup eventEditor panel
        CMIUtil.DEBUG = DEBUG;
        EventEditor2.DEBUG = DEBUG;

        eventEditor = new EventEditor2();

        /* get static resources and build map layer */
        try {
            File testFile = null;

            // The background image spans x from 0 to 360 and y from -90 to 90, since the rectangle
            // is given as origin (0, -90) with width 360 and height 180.
            eventEditor.setBackgroundImage(
                    this.getClass().getResource("images/world_all_4096x2048comp.jpg"),
                    new Rectangle2D.Double(0, -90, 360, 180));
            // The gzip resource is unpacked under a name without .gz. The two shoreline NetCDF
            // files are then added as land masses with the numbers 1 and 16.
            testFile = CMIUtil.unpackFile(this,
                    "images/wdb_borders_i.b.gz",
                    new File(CMIUtil.etcDirName), 
                    "wdb_borders_i.b");
            eventEditor.setBorders(testFile.toURI().toURL());
            testFile = CMIUtil.unpackFile(this,
                    "maplayers/gshhs_c.nc",
                    new File(CMIUtil.etcDirName), 
                    "gshhs_c.nc");
            eventEditor.addLandMass(testFile, 1);
            testFile = CMIUtil.unpackFile(this,
                    "maplayers/gshhs_f.nc",
                    new File(CMIUtil.etcDirName), 
                    "gshhs_f.nc");
            eventEditor.addLandMass(testFile, 16);

        } catch (IOException ex) {
            log.log(Level.WARNING, "Error", ex);
        }
        // Sets the initial map state before the editor is placed in eePanel. updateEventEditorSite
        // later moves the map for each site, and with no site it returns to zoomTo(190, 10)
        // followed by zoom(10).
        eventEditor.setEditMode(1); // initial mode
        eventEditor.setLogger(log);
        eventEditor.setMaxZoomLevel(31);
        eventEditor.setMinZoomLevel(6);
        eventEditor.zoomTo(200, 0);
        eventEditor.zoom(10); // initial map layout
        eventEditor.setPropFolder(CMIUtil.propDirName);
        eventEditor.plotPlaces(true);
        eePanel.add(eventEditor, BorderLayout.CENTER);

        // Downloader for the MOST executable. startStopModelProcess and PropagationUpdateWorker
        // each set its completion callback just before they use it.
        MED = new MostExecDownloader(this, prefsDialog);

        // update ActiveSourceCombo
        addPropertyChangeListener("currentSite", this);
        // SiftShare handles its own currentSite and sourceSwitched events in propertyChange, next
        // to the panels registered below.
        addPropertyChangeListener("sourceSwitched", this);

        // add other panels and listen for updates
        sicPanel = new SICImagePanel();
        // Each result panel is placed in its tab and subscribes to the site events it needs, to
        // model events, and to tab changes of outputTabbedPane.
        icPanel.add(sicPanel, BorderLayout.CENTER);
        addPropertyChangeListener("currentSite", sicPanel);
        addPropertyChangeListener("sourceSwitched", sicPanel);
        addModelListener(sicPanel);
        outputTabbedPane.addChangeListener(sicPanel);

        mostExtremaPanel = new MostExtremaPanel();
        maxWaveOuterPanel.add(mostExtremaPanel, BorderLayout.CENTER);
        addPropertyChangeListener("currentSite",
                mostExtremaPanel.getSMaxImagePanel());
        addPropertyChangeListener("sourceSwitched",
                mostExtremaPanel.getSMaxImagePanel());
        addModelListener(mostExtremaPanel.getSMaxImagePanel());
        outputTabbedPane.addChangeListener(mostExtremaPanel.getSMaxImagePanel());

        // listen for site changes here
        sBathyPanel = new SBathyGridsPanel();
        sBathyPanel.setGridSelectorControl(bathyGridSelector);
        gridPanel.add(sBathyPanel, BorderLayout.CENTER);
        addPropertyChangeListener("currentSite", sBathyPanel);
        outputTabbedPane.addChangeListener(sBathyPanel);

        mostResultsPanel = new MostResultsPanel();
        wavePanel.add(mostResultsPanel, BorderLayout.CENTER);
        addPropertyChangeListener("currentSite", mostResultsPanel);
        addPropertyChangeListener("sourceSwitched", mostResultsPanel);
        addPropertyChangeListener("sourceScenario", mostResultsPanel);
        addModelListener(mostResultsPanel);
        outputTabbedPane.addChangeListener(mostResultsPanel);

        mostInputScrollPane.getViewport().add(mostInputPanel);
        addPropertyChangeListener("currentSite", mostInputPanel);

        // Added after the panels, so among the listeners registered in this constructor it is the
        // last to receive each model event.
        addModelListener(new SiftShareModelListener());

        // set up OS X specific stuff
        platformSpecificUI();

        // pack computes preferred sizes, and setBounds below then replaces size and position with
        // the stored window bounds. On a first launch these default to 1150 by 900 at 0,0.
        pack();

        // init window location, etc
        int windowX = preferences.getInt("WINDOW_X", 0);
        int windowY = preferences.getInt("WINDOW_Y", 0);
        int windowWidth = preferences.getInt("WINDOW_WIDTH", 1150);
        int windowHeight = preferences.getInt("WINDOW_HEIGHT", 900);

        log.info("Setting app bounds: " + windowX + " " + windowY + " "
                + windowWidth + " " + windowHeight);
        setBounds(new Rectangle(windowX, windowY, windowWidth, windowHeight));

        // Restores the results split-pane divider saved by closeApp; the default is 600.
        mostResultsPanel.setSplitPanePosition(preferences.getInt("SPLIT_POS",
                600));

        // The constructor loads no sites itself. main then calls updateEventEditor, whose worker
        // opens the previous model sites when it finishes, and the editor's action events are
        // routed to actionPerformed.
        splashScreen.setInfoString("Opening model run...");

        //for plotting
        eventEditor.addActionListener(this);

    } // end constructor

    /**
     * re-open all the model sites that were open last session
     */
    private void openPreviousModels() {
        // Reopens each stored directory and collects failures as HTML lines, so they appear
        // together in one dialog at the end.
        log.log(Level.FINE, "Opening previous Model Runs");
        Iterable<Path> odirs =
                prefsDialog.getOpenModelDirectories();
        StringBuilder errors = new StringBuilder();
        SiteInfo lastSite = null;
        for (Path p : odirs) {
            try {
                // A path that is not a directory is reported but not opened; an IOException from
                // SiteInfo adds its message instead.
                if (Files.isDirectory(p)) {
                    openSite(new SiteInfo(p));
                } else {
                    errors.append(p).append(" does not appear to be a model run directory.<br>");
                }
            } catch (IOException ex) {
                errors.append(ex.getMessage()).append("<br>");
            }
        }

        //start last model site, or most recent startup model site
        File sf = prefsDialog.getStartupModelDirectory();
        // The startup directory is matched against the open sites with File.equals. If none
        // matches but it is a model run directory, a new SiteInfo is built, and setCurrentSite
        // opens it.
        if (sf != null) {
            for (SiteInfo si : getOpenSites()) {
                if (sf.equals(si.getSiteDirectory())) {
                    lastSite = si;
                    break;
                }
            }
            if (lastSite == null && ModelRunFileView.isModelRunDirectory(sf)) {
                try {
                    lastSite = new SiteInfo(sf);
                } catch (IOException ex) {
                    errors.append(ex.getMessage()).append("<br>");
                }
            }
        }

        // With no startup site, the forced call still fires currentSite. setCurrentSite falls back
        // to the first open site; with none it fires null to null, which Component delivers
        // because it suppresses only equal non-null values.
        if (lastSite == null) {
            setCurrentSite(null, true);
        } else {
            setCurrentSite(lastSite);
        }

        if (errors.length() > 0) {
            log.log(Level.SEVERE, errors.toString());
            // The header and closing tag turn the collected lines into one HTML message for the
            // dialog.
            errors.insert(0, "<html>Error loading models:<p>");
            errors.append("</html>");
            JOptionPane.showMessageDialog(this, errors.toString(),
                    "Error loading models", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * bring up the help box at first launch
     */
    private void showInitialHelp() {
        // The flag is cleared and saved before the manual opens, so the help shows only on the
        // first launch, even if opening the PDF fails.
        if (CMIUtil.firstTimeUser) {
            CMIUtil.firstTimeUser = false;
            prefsDialog.savePrefs();
            showHelp();
        }
    }

    /**
     * check if online version newer than this one, notify and allow download via browser
     */
    private void checkForComMITUpdate() {
        // When working offline, no server check is made.
        if (CMIUtil.workOffline) {
            return;
        }
        String ver = "";
        try {
            // Fetches a properties file from the configured server and reads its ComMIT.revision
            // entry. The connect step is bounded at 5000 ms.
            URL u = new URL(CMIUtil.commitServerAddress
                    + "/download/ComMIT.update.properties");
            Properties props = new Properties();
            URLConnection con = u.openConnection();
            con.setConnectTimeout(5000);
            try (InputStream in = con.getInputStream()) {
                props.load(in);
            }
            ver = props.getProperty("ComMIT.revision");
        } catch (IOException | IllegalArgumentException ex) {
            log.log(Level.WARNING, "Couldn't check ComMITServer for update properties", ex);
            return;
        }

        // A missing or empty revision shows nothing, and so does one that compareVersion does not
        // rank as newer.
        if (ver!=null && !ver.equals("")) {
            if (compareVersion(ver)<=0) { return; }
            log.info("ComMITServer has newer version of ComMIT ("+ver+").");
               // Option 0 is "Now". "Later", or closing the dialog (-1), does nothing.
               Object[] opts = { "Now", "Later" };
               int ret = JOptionPane.showOptionDialog(this, 
                       "New version of "+ "ComMIT"+" is available ("+ver+
                       "), download?\nClicking \"Now\" will open a browser to download page...",
                       "Download Update?",
                       JOptionPane.YES_NO_OPTION,
                       JOptionPane.QUESTION_MESSAGE,
                       null,
                       opts,
                       opts);
               if (ret == 0) {
                   try {
                // Browser errors are ignored, since the dialog has already told the user an update
                // exists.
                Desktop.getDesktop().browse(new URI("https://models.example/app"));
            } catch (URISyntaxException | IOException e) {
                //eat it
            }
               }
           

        }
    }
    
    /*
     * version should be X.Y.Z with an optional qualifier after Z
     * return > 0 if server version greater than current
     * test each major.minor.subminor in sequence, return 1 if server is greater
     * if current qualifier is there and all above is the same, return 1
     */
    private int compareVersion(String ver) {
        // Returns 0 for identical strings and for anything not made of three dot-separated parts,
        // e.g. a server "1.9" against "1.8.6".
        int cmp = 0;
        if (ver.compareTo(VERSION)==0) { return 0; }
        String[] varrS = ver.split("\\.");
        String[] varr = VERSION.split("\\.");
        if (varrS.length != 3 || varr.length != 3) {
            log.info("ComMIT version not in standard format, server: "+ver+" this VERSION: "+VERSION);
            return 0;
        }
        int major = 0; int majorS = 0;
        int minor = 0; int minorS = 0;
        int subminor = 0; int subminorS = 0;
        String qualifier = ""; String qualifierS = "";
        try {
            major = Integer.parseInt(varr[0]);
            majorS= Integer.parseInt(varrS[0]);
            minorS = Integer.parseInt(varrS[1]);
            minor = Integer.parseInt(varr[1]);
            // Splitting on digit runs isolates a trailing qualifier. "6b" splits into "" and "b",
            // so the qualifier is "b" and removing it leaves 6; a plain "6" yields at most one
            // element and no qualifier.
            String[] sma = varr[2].split("\\d+");
            if (sma.length>1) { qualifier = sma[1]; } // after the numeric part
            subminor = Integer.parseInt(varr[2].replaceAll(qualifier, ""));
            sma = varrS[2].split("\\d+");
            if (sma.length>1) { qualifierS = sma[1]; }
            subminorS = Integer.parseInt(varrS[2].replaceAll(qualifierS, ""));
        } catch (NumberFormatException nfe) {
            // A part that still isn't numeric, e.g. "x.8.6", is logged and ranks the server
            // version as not newer.
            log.info("Can't parse version, server: "+ver);
            return 0;
        }
        
        // Parts are compared from most significant down, and the server wins at the first larger
        // part only while all earlier parts are equal. For example, server 1.9.0 against 1.8.6
        // gives 1 at the minor step, while server 1.8.5 against 1.8.6 gives 0.
        if (majorS>major) { 
            cmp = 1;
        } else if (majorS==major && minorS>minor) { 
            cmp = 1; 
        } else if (majorS==major && minorS==minor && subminorS>subminor) {
            cmp = 1; 
        } else if (majorS==major && minorS==minor && subminorS==subminor && qualifier.length()>0) { 
            cmp = 1; 
        }

        return cmp;
    }

    /**
     * check the version of the running Java, we require v1.8 and greater
     * @return the Java specification version, or 0 if it can't be parsed
     */
    private static float checkJavaVersion() {
        try {
            // java.specification.version is "1.8" on Java 8 and a whole number such as "11" on
            // later releases; both forms parse as floats.
            float ver = Float.parseFloat(System.getProperty("java.specification.version"));
            return ver;
        } catch (NumberFormatException e) {
            log.severe("Can't parse Java version!");
        }

        return 0;
    }

    /**
     * set the logging level of app code
     * @param levelName 
     */
    public void setLogLevel(String levelName) {
        // Only the file handler's level changes; the logger itself stays at ALL. Nothing happens
        // if the handler was never created.
        if (fh!=null) { 
            fh.setLevel(Level.parse(levelName));
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        outputTabbedPane = new JTabbedPane();
        modelSetupPanel = new JPanel();
        JPanel modelSetupTopPanel = new JPanel();
        eePanel = new JPanel();
        mostInputScrollPane = new JScrollPane();
        JPanel modelSetupBottomPanel = new JPanel();
        modelLogPane = new JScrollPane();
        modelLogTextArea = new JTextArea();
        nameAndEventPanel = new JPanel();
        jLabel2 = new JLabel();
        jLabel4 = new JLabel();
        projectLabel = new JLabel();
        modelNameButton = new JButton();
        icPanel = new JPanel();
        jToolBar3 = new JToolBar();
        bathyGridPanel = new JPanel();
        gridPanel = new JPanel();
        jToolBar2 = new JToolBar();
        bathyGridSelector = new GridSelectorPanel();
        wavePanel = new JPanel();
        maxWaveOuterPanel = new JPanel();
        JPanel toolbarPanel = new JPanel();
        runCancelButton = new JButton();
        siteComboBox = new JComboBox();
        modelProgressBar = new JAnimatingProgressBar();
        sourceComboBox = new JComboBox<>();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        openRunMenuItem = new JMenuItem();
        closeRunMenuItem = new JMenuItem();
        closeAllMenuItem = new JMenuItem();
        createMenuItem = new JMenuItem();
        renameMenuItem = new JMenuItem();
        copyMenuItem = new JMenuItem();
        deleteMenuItem = new JMenuItem();
        importMenuItem = new JMenuItem();
        exportMenuItem = new JMenuItem();
        cleanMenuItem = new JMenuItem();
        JSeparator jSeparator1 = new JSeparator();
        saveAnimMenuItem = new JMenuItem();
        saveTSMenuItem = new JMenuItem();
        publishMenuItem = new JMenuItem();
        saveGEMenuItem = new JMenuItem();
        compositeMenuItem = new JMenuItem();
        JSeparator jSeparator2 = new JSeparator();
        addSourceMenuItem = new JMenuItem();
        pastedMenuItem = new JMenuItem();
        eventMenuItem = new JMenuItem();
        exportSourcesMenuItem = new JMenuItem();
        importSourcesMenuItem = new JMenuItem();
        eventRemoveMenuItem = new JMenuItem();
        removeSourceMenuItem = new JMenuItem();
        hazardMenuItem = new JMenuItem();
        hazardAssessmentMenuItem = new JMenuItem();
        customPropMenuItem = new JMenuItem();
        JSeparator jSeparator3 = new JSeparator();
        exitMenuItem = new JMenuItem();
        editMenu = new JMenu();
        prefsMenuItem = new JMenuItem();
        propMenuItem = new JMenuItem();
        JPopupMenu.Separator jSeparator4 = new JPopupMenu.Separator();
        jMenu1 = new JMenu();
        sslBathyMenuItem = new JMenuItem();
        smoothBathyMenuItem = new JMenuItem();
        cropBathyMenuItem = new JMenuItem();
        subsampleBathyMenuItem = new JMenuItem();
        upDownMenuItem = new JMenuItem();
        leftRightMenuItem = new JMenuItem();
        longitudeMenuItem = new JMenuItem();
        invertMenuItem = new JMenuItem();
        adjustMenuItem = new JMenuItem();
        viewMenu = new JMenu();
        cflMenuItem = new JMenuItem();
        propExtentsCheckBoxMenuItem = new JCheckBoxMenuItem();
        helpMenu = new JMenu();
        contentsMenuItem = new JMenuItem();
        viewLogMenuItem = new JMenuItem();
        emailLogMenuItem = new JMenuItem();
        aboutMenuItem = new JMenuItem();

        // Closing is left to the constructor's WindowListener, which calls closeApp, so the frame
        // does not close by itself.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Replaced by a site-prefixed title, including the version, once a currentSite event
        // arrives.
        setTitle("ComMIT: Community Model Interface for Tsunami");

        outputTabbedPane.setOpaque(true);

        modelSetupPanel.setBackground(new Color(255, 255, 255));
        modelSetupPanel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

        modelSetupTopPanel.setOpaque(false);

        eePanel.setBackground(new Color(255, 255, 255));
        eePanel.setBorder(BorderFactory.createTitledBorder("Unit Sources"));
        eePanel.setLayout(new BorderLayout());

        mostInputScrollPane.setBorder(BorderFactory.createTitledBorder("Model Parameters"));
        mostInputScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        GroupLayout modelSetupTopPanelLayout = new GroupLayout(modelSetupTopPanel);
        modelSetupTopPanel.setLayout(modelSetupTopPanelLayout);
        modelSetupTopPanelLayout.setHorizontalGroup(
            modelSetupTopPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, modelSetupTopPanelLayout.createSequentialGroup()
                .add(eePanel, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(mostInputScrollPane, GroupLayout.PREFERRED_SIZE, 391, GroupLayout.PREFERRED_SIZE))
        );
        modelSetupTopPanelLayout.setVerticalGroup(
            modelSetupTopPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(mostInputScrollPane, GroupLayout.DEFAULT_SIZE, 323, Short.MAX_VALUE)
            .add(eePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        modelSetupBottomPanel.setBackground(Color.white);
        modelSetupBottomPanel.setOpaque(false);

        modelLogPane.setBorder(BorderFactory.createTitledBorder("Model output log"));

        modelLogTextArea.setEditable(false);
        modelLogTextArea.setColumns(20);
        modelLogTextArea.setRows(5);
        modelLogTextArea.setBorder(null);
        modelLogPane.setViewportView(modelLogTextArea);

        GroupLayout modelSetupBottomPanelLayout = new GroupLayout(modelSetupBottomPanel);
        modelSetupBottomPanel.setLayout(modelSetupBottomPanelLayout);
        modelSetupBottomPanelLayout.setHorizontalGroup(
            modelSetupBottomPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(modelLogPane)
        );
        modelSetupBottomPanelLayout.setVerticalGroup(
            modelSetupBottomPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(modelSetupBottomPanelLayout.createSequentialGroup()
                .add(modelLogPane, GroupLayout.DEFAULT_SIZE, 162, Short.MAX_VALUE)
                .addContainerGap())
        );

        jLabel2.setFont(new Font("Lucida Grande", 1, 13)); // NOI18N
        jLabel2.setText("Model Run:");

        jLabel4.setFont(new Font("Lucida Grande", 1, 13)); // NOI18N
        jLabel4.setText("Event:");

        projectLabel.setText("none");

        modelNameButton.setText("name");
        modelNameButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                modelNameButtonActionPerformed(evt);
            }
        });

        GroupLayout nameAndEventPanelLayout = new GroupLayout(nameAndEventPanel);
        nameAndEventPanel.setLayout(nameAndEventPanelLayout);
        nameAndEventPanelLayout.setHorizontalGroup(
            nameAndEventPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(nameAndEventPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(nameAndEventPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(nameAndEventPanelLayout.createSequentialGroup()
                        .add(jLabel2)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(modelNameButton))
                    .add(nameAndEventPanelLayout.createSequentialGroup()
                        .add(jLabel4)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(projectLabel)))
                .addContainerGap(688, Short.MAX_VALUE))
        );
        nameAndEventPanelLayout.setVerticalGroup(
            nameAndEventPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(nameAndEventPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(nameAndEventPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(modelNameButton))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(nameAndEventPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(projectLabel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout modelSetupPanelLayout = new GroupLayout(modelSetupPanel);
        modelSetupPanel.setLayout(modelSetupPanelLayout);
        modelSetupPanelLayout.setHorizontalGroup(
            modelSetupPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(nameAndEventPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(GroupLayout.TRAILING, modelSetupPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(modelSetupPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(modelSetupTopPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(modelSetupBottomPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        modelSetupPanelLayout.setVerticalGroup(
            modelSetupPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, modelSetupPanelLayout.createSequentialGroup()
                .add(nameAndEventPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(modelSetupTopPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(modelSetupBottomPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Other code relies on the tab indexes: 0 Model Setup, 1 Propagation Max Amp, 2 Grid
        // Bathymetry, 3 Results Animation, 4 Results Extrema. Inserting a tab shifts the indexes
        // used by the bathymetry and save handlers.
        outputTabbedPane.addTab("Model Setup", null, modelSetupPanel, "Set up model parameters and initial conditions");

        icPanel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        icPanel.setLayout(new BorderLayout());

        jToolBar3.setFloatable(false);
        jToolBar3.setRollover(true);
        jToolBar3.setMaximumSize(new Dimension(2700, 34));
        jToolBar3.setMinimumSize(new Dimension(160, 34));
        jToolBar3.setPreferredSize(new Dimension(100, 34));
        icPanel.add(jToolBar3, BorderLayout.PAGE_START);

        // Index 1; grid tools jump from here, or from index 0, to the bathymetry tab.
        outputTabbedPane.addTab("Propagation Max Amp", null, icPanel, "Maximum-amplitude plot of initial conditions drawn from the propagation database");

        bathyGridPanel.setBackground(Color.white);
        bathyGridPanel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        bathyGridPanel.setPreferredSize(new Dimension(0, 0));
        bathyGridPanel.setLayout(new BorderLayout());

        gridPanel.setLayout(new BorderLayout());

        jToolBar2.setFloatable(false);
        jToolBar2.setRollover(true);
        jToolBar2.setMaximumSize(new Dimension(2700, 34));
        jToolBar2.setMinimumSize(new Dimension(150, 34));
        jToolBar2.setPreferredSize(new Dimension(188, 34));

        jToolBar2.add(bathyGridSelector);
        gridPanel.add(jToolBar2, BorderLayout.PAGE_START);

        bathyGridPanel.add(gridPanel, BorderLayout.CENTER);

        // Index 2, selected by the bathymetry edit handlers before they change a grid.
        outputTabbedPane.addTab("Grid Bathymetry", bathyGridPanel);

        wavePanel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        wavePanel.setLayout(new BorderLayout());
        // Index 3, selected before saving animation frames or a KMZ file.
        outputTabbedPane.addTab("Results Animation", wavePanel);

        maxWaveOuterPanel.setBackground(Color.white);
        maxWaveOuterPanel.setPreferredSize(new Dimension(0, 0));
        maxWaveOuterPanel.setLayout(new BorderLayout());
        // Index 4, holding the extrema panel added by the constructor.
        outputTabbedPane.addTab("Results Extrema", maxWaveOuterPanel);

        getContentPane().add(outputTabbedPane, BorderLayout.CENTER);

        runCancelButton.setFont(runCancelButton.getFont().deriveFont(runCancelButton.getFont().getStyle() | Font.BOLD));
        // Starts in the "start" state; SiftShareModelListener swaps text and icon between start
        // and stop as runs begin and end.
        runCancelButton.setIcon(modelStartIcon);
        runCancelButton.setText("Start model");
        runCancelButton.setMinimumSize(new Dimension(145, 29));
        runCancelButton.setPreferredSize(new Dimension(145, 29));
        runCancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                runCancelButtonActionPerformed(evt);
            }
        });

        siteComboBox.setMaximumRowCount(28);
        // The placeholder is a String, not a SiteInfo, so choosing it makes
        // siteComboBoxActionPerformed open the file chooser; updateToolbarSite replaces this
        // model.
        siteComboBox.setModel(new DefaultComboBoxModel<String>(new String[] {"Open model site..."}));
        siteComboBox.setMaximumSize(new Dimension(300, 32767));
        siteComboBox.setRenderer(new ModelRunComboBoxRenderer());
        siteComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                siteComboBoxActionPerformed(evt);
            }
        });

        modelProgressBar.setMaximumSize(new Dimension(32767, 35));
        modelProgressBar.setMinimumSize(new Dimension(10, 35));
        modelProgressBar.setPreferredSize(new Dimension(146, 35));
        modelProgressBar.setStringPainted(true);

        sourceComboBox.setMaximumRowCount(28);
        // Uses the shared sorted model field, so propertyChange and the add and remove source
        // handlers edit the items this box shows.
        sourceComboBox.setModel(sourceComboBoxModel);
        sourceComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                sourceComboBoxActionPerformed(evt);
            }
        });

        GroupLayout toolbarPanelLayout = new GroupLayout(toolbarPanel);
        toolbarPanel.setLayout(toolbarPanelLayout);
        toolbarPanelLayout.setHorizontalGroup(
            toolbarPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(toolbarPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(runCancelButton, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(modelProgressBar, GroupLayout.DEFAULT_SIZE, 356, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(siteComboBox, GroupLayout.PREFERRED_SIZE, 289, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(sourceComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        toolbarPanelLayout.setVerticalGroup(
            toolbarPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(toolbarPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(toolbarPanelLayout.createParallelGroup(GroupLayout.CENTER)
                    .add(siteComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(runCancelButton, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                    .add(modelProgressBar, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
                    .add(sourceComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        getContentPane().add(toolbarPanel, BorderLayout.NORTH);

        fileMenu.setText("Model");

        // Shortcuts use the platform's menu modifier key from the default Toolkit.
        openRunMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        openRunMenuItem.setText("Open Model Site");
        openRunMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                openModelRunActionPerformed(evt);
            }
        });
        fileMenu.add(openRunMenuItem);

        closeRunMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        closeRunMenuItem.setText("Close Model Site");
        closeRunMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                closeRunMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(closeRunMenuItem);

        closeAllMenuItem.setText("Close All Model Sites");
        closeAllMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeAllMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(closeAllMenuItem);

        createMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        createMenuItem.setText("New Model Site");
        createMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                createMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(createMenuItem);

        renameMenuItem.setText("Rename Model Site");
        renameMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                renameMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(renameMenuItem);

        copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        copyMenuItem.setText("Copy Model Site...");
        copyMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                copyMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(copyMenuItem);

        deleteMenuItem.setText("Delete Model Site");
        deleteMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(deleteMenuItem);

        importMenuItem.setText("Import Model Site");
        importMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                importMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(importMenuItem);

        exportMenuItem.setText("Export Model Site");
        exportMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exportMenuItem);

        cleanMenuItem.setText("Clear Model Results...");
        cleanMenuItem.setToolTipText("Remove Model Run files (Inititial Condition, Images, or Model output)");
        cleanMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cleanMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(cleanMenuItem);
        fileMenu.add(jSeparator1);

        saveAnimMenuItem.setText("Save Animation Frames");
        saveAnimMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveAnimMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveAnimMenuItem);

        saveTSMenuItem.setText("Save Time Series as ASCII");
        saveTSMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                saveTSMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveTSMenuItem);

        publishMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.SHIFT_DOWN_MASK));
        publishMenuItem.setText("Publish Model Run (Tweb)");
        publishMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                publishMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(publishMenuItem);

        saveGEMenuItem.setText("Save as Google Earth File");
        saveGEMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                saveGEMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveGEMenuItem);

        compositeMenuItem.setText("Create Composite Wave File");
        compositeMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                compositeMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(compositeMenuItem);
        fileMenu.add(jSeparator2);

        addSourceMenuItem.setText("Add Source");
        addSourceMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addSourceMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(addSourceMenuItem);

        pastedMenuItem.setText("Set Source Solution/Combination");
        pastedMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                pastedMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(pastedMenuItem);

        eventMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.SHIFT_DOWN_MASK));
        eventMenuItem.setText("Add Event to Source");
        eventMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                eventMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(eventMenuItem);

        exportSourcesMenuItem.setText("Export Sources");
        exportSourcesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportSourcesMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exportSourcesMenuItem);

        importSourcesMenuItem.setText("Import Sources");
        importSourcesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                importSourcesMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(importSourcesMenuItem);

        eventRemoveMenuItem.setText("Remove Event from Source");
        eventRemoveMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                eventRemoveMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(eventRemoveMenuItem);

        removeSourceMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        removeSourceMenuItem.setText("Remove Source");
        removeSourceMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeSourceMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(removeSourceMenuItem);

        // Starts the chained run over every source of the current site; see
        // hazardMenuItemActionPerformed.
        hazardMenuItem.setText("Run All Sources");
        hazardMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                hazardMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(hazardMenuItem);

        hazardAssessmentMenuItem.setText("Hazard Assessment...");
        hazardAssessmentMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                hazardAssessmentMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(hazardAssessmentMenuItem);

        customPropMenuItem.setText("Create New Source (Custom Propagation Run)");
        customPropMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                customPropMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(customPropMenuItem);
        fileMenu.add(jSeparator3);

        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        // On macOS with the screen menu bar, platformSpecificUI removes this item and the
        // separator added just before it.
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        editMenu.setText("Edit");

        prefsMenuItem.setText("Preferences");
        prefsMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                prefsMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(prefsMenuItem);

        propMenuItem.setText("Update Local Propagation DB");
        propMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                propMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(propMenuItem);
        editMenu.add(jSeparator4);

        jMenu1.setText("Bathymetry");

        sslBathyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        sslBathyMenuItem.setText("Filter Bathymetry (SSL)");
        sslBathyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                sslBathyMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(sslBathyMenuItem);

        smoothBathyMenuItem.setText("Smooth Bathymetry");
        smoothBathyMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                smoothBathyMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(smoothBathyMenuItem);

        cropBathyMenuItem.setText("Crop Bathymetry");
        cropBathyMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                cropBathyMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(cropBathyMenuItem);

        subsampleBathyMenuItem.setText("Subsample Bathymetry");
        subsampleBathyMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                subsampleBathyMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(subsampleBathyMenuItem);

        upDownMenuItem.setText("Flip Bathymetry Up/Down");
        upDownMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                upDownMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(upDownMenuItem);

        leftRightMenuItem.setText("Flip Bathymetry Left/Right");
        leftRightMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                leftRightMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(leftRightMenuItem);

        longitudeMenuItem.setText("Shift Longitude");
        longitudeMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                longitudeMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(longitudeMenuItem);

        invertMenuItem.setText("Invert Bathymetry ( mult. by -1.0 )");
        invertMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                invertMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(invertMenuItem);

        adjustMenuItem.setText("Adjust Vertical Datum");
        adjustMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                adjustMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(adjustMenuItem);

        editMenu.add(jMenu1);

        menuBar.add(editMenu);

        viewMenu.setText("View");

        cflMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        cflMenuItem.setText("Grid information (CFL)");
        cflMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cflMenuItemActionPerformed(evt);
            }
        });
        viewMenu.add(cflMenuItem);

        propExtentsCheckBoxMenuItem.setText("Show Propagation Grid Extents");
        propExtentsCheckBoxMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                propExtentsCheckBoxMenuItemActionPerformed(evt);
            }
        });
        viewMenu.add(propExtentsCheckBoxMenuItem);

        menuBar.add(viewMenu);

        helpMenu.setText("Help");

        contentsMenuItem.setText("Help");
        contentsMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                contentsMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(contentsMenuItem);

        viewLogMenuItem.setText("View log file");
        viewLogMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                viewLogMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(viewLogMenuItem);

        emailLogMenuItem.setText("Email log file to ComMIT Team");
        emailLogMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                emailLogMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(emailLogMenuItem);

        aboutMenuItem.setText("About ComMIT");
        aboutMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        pack();
    }//GEN-END:initComponents

    private void propExtentsCheckBoxMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_propExtentsCheckBoxMenuItemActionPerformed
        // When checked, sources are coloured by propagation grid extent in a background worker,
        // since this may open one remote file per zone. When unchecked, the default colour is
        // restored at once on the calling thread.
        if (propExtentsCheckBoxMenuItem.isSelected()) {
            IndeterminateProgressMonitor pm = new IndeterminateProgressMonitor(
                    this, "checking propagation grid extents...");
            pm.setAlwaysOnTop(true);
            pm.setVisible(true);
            SwingWorker propExtentWorker = new SwingWorker() {

                @Override
                public Object construct() {
                    showPropExtents();
                    return null;
                }

                @Override
                public void finished() {
                    // The monitor closes when the worker ends, including when showPropExtents
                    // returns early after an interrupt.
                    pm.closeMe();
                }
            };
            pm.setSwingWorker(propExtentWorker);
            propExtentWorker.start();
        } else {
            hidePropExtents();
        }
    }//GEN-LAST:event_propExtentsCheckBoxMenuItemActionPerformed

    private void propMenuItemActionPerformed(ActionEvent evt) {
        // DATABASE_LOC is a comma-separated list. It is copied into an ArrayList because
        // Arrays.asList is fixed-size and the iterator below removes entries.
        List<String> dbLocNames = new ArrayList<>(Arrays.asList(CMIUtil.DATABASE_LOC.split(",")));

        StringBuilder sb = new StringBuilder();
        for (Iterator<String> it = dbLocNames.iterator(); it.hasNext();) {
            // Entries starting with "http" are dropped, leaving local folders and the "(default
            // server)" marker. For example, "(default server),/data/prop" plus an https entry
            // lists two lines, and only /data/prop is updated.
            if (it.next().startsWith("http")){
                it.remove();
            }
        }

        for (String s: dbLocNames) {
            sb.append(s).append("\n");
        }

        int result = JOptionPane.showConfirmDialog(this,
                "Check all local propagation database folders:\n"+
                sb.toString()+
                "for new/changed propagation files?",
                "Updating Local Propagation DB",
                JOptionPane.YES_NO_OPTION);

        if (result==JOptionPane.YES_OPTION) {
            IndeterminateProgressMonitor pm = new IndeterminateProgressMonitor(
                    this, "updating local Propagation DB (info_sz.dat) files ...");
            pm.setLocation(getLocation().x + 30, getLocation().y + 50);
            pm.setAlwaysOnTop(true);
            pm.setVisible(true);
            SwingWorker propWorker = new SwingWorker() {
                @Override
                public Object construct() {
                    for (String s: dbLocNames) {
                        // The default-server marker appears in the confirmation text but is
                        // skipped here, so only local folders have their info_sz.dat rebuilt.
                        if (!s.equals("(default server)")) {
                            CMIUtil.updateInfoSZ(s, mainApp);
                        }
                    }
                    return null;
                }

                @Override
                public void finished() {
                    // After the folders are refreshed the whole unit-source list is reloaded, and
                    // the worker's finished step also runs openPreviousModels again.
                    updateEventEditor(true);
                    pm.closeMe();
                }
            };
            pm.setSwingWorker(propWorker);

            propWorker.start();
        }

    }

    private void saveGEMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveGEMenuItemActionPerformed
        // Switches to Results Animation (index 3) before writing from the result panels that
        // WriteKMZfile receives.
        outputTabbedPane.setSelectedIndex(3);
        // first check if if needs creation
        if (saveGEDialog == null) {
            // The dialog is created on first use and then reused.
            saveGEDialog = new SaveGEDialog(this, true);
            saveGEDialog.setLocationRelativeTo(this);
        }
        saveGEDialog.setNumberOutputSteps(mostResultsPanel.getTimeStepCount());
        // The menu item is enabled only while a site is open (see propertyChange), so
        // getCurrentSite is non-null here.
        saveGEDialog.setName(getCurrentSite().getName());
        saveGEDialog.setVisible(true);
        // Return status 1 means the dialog was confirmed; any other status leaves everything
        // unchanged.
        if (saveGEDialog.getReturnStatus() == 1) {
            repaint(); // flush gui updates before potentially long kmz write
            // Animation is stopped and tab-change updates of the results panel are ignored during
            // the write; finished turns updates back on and shows topography again.
            mostResultsPanel.stopAnimation();
            mostResultsPanel.setIgnoreUpdates(true); //ignore animation tab changes
            final IndeterminateProgressMonitor pm = new IndeterminateProgressMonitor(
                    this, "saving as Google Earth file...");
            pm.setLocation(getLocation().x + 30, getLocation().y + 50);
            pm.setAlwaysOnTop(true);
            pm.setVisible(true);
            SwingWorker animWorker = new SwingWorker() {

                @Override
                public Object construct() {
                    SourceScenario ss = CMIUtil.currentSiteInfo.getSourceScenario();
                    SeismicEvent se = null;
                    // Projects and events are optional, and without a scenario a null seismic
                    // event is passed on.
                    if (ss!=null) { se = ss.getSeismicEvent(); }
                    saveGEDialog.WriteKMZfile(pm, eventEditor.getActiveSourceCombo(), mostExtremaPanel,
                            sBathyPanel, mostResultsPanel, outputTabbedPane, se);
                    return null;
                }

                @Override
                public void finished() {
                    mostResultsPanel.getSAnimPanel().showTopography(true);
                    mostResultsPanel.setIgnoreUpdates(false);
                    pm.closeMe();
                }
            };
            pm.setSwingWorker(animWorker);
            animWorker.start();
        }

    }//GEN-LAST:event_saveGEMenuItemActionPerformed

    private void pastedMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_pastedMenuItemActionPerformed
        // A return value of 1 means the dialog was accepted.
        int retval = PasteInversionDialog.showDialog(this, true);
        if (retval==1) {
            SiteInfo si = getCurrentSite();
            if (si!=null) {
                LinkedHashSet<SourceCombo> sourceSet = PasteInversionDialog.getSourceSet();
                // A single combination becomes the map's active selection and is centred. With
                // several, each is added to the site as a new source, and the previously active
                // source name is then restored.
                if (sourceSet.size()==1) {
                    eventEditor.setActive(sourceSet.iterator().next());
                    eventEditor.jumpTo("to Selected");
                } else {
                    String sname = si.getActiveSourceName();
                    // add new sources to the model run sources 
                    for (SourceCombo sc : sourceSet) { si.addSource(sc.getSourceNames()); }
                    si.setSource(sname);
                    // A null old value makes the event fire even though the site object is
                    // unchanged, so listeners rebuild the source list.
                    firePropertyChange("currentSite", null, si);
                }
            }                
        }
    }//GEN-LAST:event_pastedMenuItemActionPerformed

    private void saveTSMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveTSMenuItemActionPerformed
        mostResultsPanel.saveTimeseries();
    }//GEN-LAST:event_saveTSMenuItemActionPerformed

    private void saveAnimMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveAnimMenuItemActionPerformed
        // Shows tab 3 first, since saveAllImages works on the results animation panel.
        outputTabbedPane.setSelectedIndex(3);
        IndeterminateProgressMonitor pm = new IndeterminateProgressMonitor(
                this, "saving animation...");
        pm.setLocation(getLocation().x + 30, getLocation().y + 50);
        pm.setAlwaysOnTop(true);
        pm.setVisible(true);
        SwingWorker animWorker = new SwingWorker() {

            @Override
            public Object construct() {
                mostResultsPanel.saveAllImages();
                return null;
            }

            @Override
            public void finished() {

                pm.closeMe();
            }
        };
        pm.setSwingWorker(animWorker);
        animWorker.start();
    }//GEN-LAST:event_saveAnimMenuItemActionPerformed

    private void copyMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_copyMenuItemActionPerformed
        // Copying needs at least one open site to choose from.
        if (openSites.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "There are no Model Runs to copy.\nPlease create new Model Run.",
                    "No runs to copy", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        CopySiteDialog copyDlg = new CopySiteDialog(this, openSites);
        copyDlg.setSelectedSite(getCurrentSite());
        copyDlg.setVisible(true);
        // After a copy, any running model is stopped and the copy, added to the sorted open list
        // by openSite, becomes current.
        if (copyDlg.getReturnStatus() == 1
                || copyDlg.getNewSite() != null) {
            if (mostModelRunner != null && mostModelRunner.isRunning()) {
                mostModelRunner.stop();
            }
            setCurrentSite(openSite(copyDlg.getNewSite()));
        }

    }//GEN-LAST:event_copyMenuItemActionPerformed

    private void cflMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cflMenuItemActionPerformed
        if (openSites.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "There are no grids to view.\nPlease create new Model Run.",
                    "No grids to view", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // A new frame is built on each request. The field keeps the latest one, so propertyChange
        // can close it when the site changes.
        gif = new GridInfoFrame(getCurrentSite());
        gif.setLocationRelativeTo(this);
        gif.setVisible(true);
    }//GEN-LAST:event_cflMenuItemActionPerformed

    private void eventMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_eventMenuItemActionPerformed
        doEventDialog(false);
    }//GEN-LAST:event_eventMenuItemActionPerformed

    private void updateModelOutputLog(SiteInfo si) {
        // Clears the log view first, so a null site or a missing log file leaves it empty.
        modelLogTextArea.setText("");

        if (si != null) {
            try {
                // The log name combines site and active source; for site hilo with source
                // source002 it reads output_hilo_source002.lis in the site directory.
                FileReader mfr = new FileReader(new File(
                        si.getSiteDirectory(), String.format(
                                "output_%s_%s.lis",
                                si.getName(),
                                si.getActiveSourceName())));
                BufferedReader br = new BufferedReader(mfr);
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    modelLogTextArea.append(inputLine + "\n");
                }
                mfr.close();
                br.close();
            } catch (IOException e) {
                // object not present
            }
        }
        // Moving the caret to the end scrolls the view to the newest lines.
        modelLogTextArea.setCaretPosition(modelLogTextArea.getDocument().getLength());
    }

    /**
     * add the crop regions for this site such that they appear grey in the EventEditor
     * @param site
     * @param replace replace the previous/existing crop sources with these
     */
    private void addEESiteSources(SiteInfo site, boolean replace) {
        log.fine("adding sources from site: " + site.getName());
        // With replace false, the site's cropped sources are drawn on top of those already shown,
        // as modelUpdate does during setup.
        if (replace) { eventEditor.removeCroppedSources(); }

        File infoFile = new File(site.getSiteDirectory(),"info_sz.dat");
        try {
            // Only a readable info_sz.dat in the site directory is used; without one, nothing is
            // added for this site.
            if (infoFile.canRead()) { //local model, read file directly
                FileInputStream is = new FileInputStream(infoFile);
                try {
                    eventEditor.useCroppedSources(is);
                } finally {
                    is.close();
                }
            }
        } catch (IOException ex) {
            log.warning(ex.getMessage());
        }
    }

    private void updateEventEditorSite(SiteInfo site) {
        if (site != null) {
            eventEditor.drawSitesOn();
            try {
                // Grids 1, 2 and 3 are the A, B and C grids, drawn under the site name. Because
                // all three share one try, a grid that can't be read stops the ones after it.
                eventEditor.setGridA(site.getBathyGrid(1).getGridBox(),
                        site.getName());
                eventEditor.setGridB(site.getBathyGrid(2).getGridBox(),
                        site.getName());
                eventEditor.setGridC(site.getBathyGrid(3).getGridBox(),
                        site.getName());
                eventEditor.drawSitesOn();
            } catch (IOException e) {
                log.warning(e.getMessage());
            }
            // The site's A-grid region becomes the editor's default region, and any old epicentre
            // mark is cleared before it may be redrawn below.
            eventEditor.setDefaultRegion(site.getAGridRegion());
            eventEditor.plotMark(false);
            addEESiteSources(site, true);

            // The site's stored source text is resolved against the loaded unit sources. If that
            // gives no sources and the site has a location, an empty selection at magnitude 8.2 is
            // set; otherwise the editor's selection is left alone.
            SourceCombo sc = eventEditor.
                    getSourceComboFromString(site.getSourceNamesAndSlips());
            if (sc.getNumberOfSources()>0) {
                eventEditor.setActive(sc);
            } else if (site.getLocation() != null) {
                eventEditor.setActive(new SourceCombo());
                eventEditor.setMagnitude(8.2);
            }
            // Only event scenarios, not projects, get an epicentre mark.
            if (site.getSourceScenario()!=null &&
                    !site.getSourceScenario().getSeismicEvent().isProject()) {
                double lon = site.getSourceScenario().getSeismicEvent().getLongitude();
                double lat = site.getSourceScenario().getSeismicEvent().getLatitude();
                eventEditor.setEpicenter(lon,lat);
                eventEditor.plotMark(true);
            }
        } else {
            // No site: site overlays and cropped sources are hidden, the selection is cleared at
            // magnitude 7.5, and the map returns to its default view.
            eventEditor.drawSitesOff();
            eventEditor.removeCroppedSources();
            eventEditor.setActive(new SourceCombo());
            eventEditor.setMagnitude(7.5);
            eventEditor.zoomTo(190, 10);
            eventEditor.zoom(10);
        }
        // The event label is blank when there is no scenario, while updateModelSourceScenario
        // writes "none" in the same case.
        projectLabel.setText(site != null && site.getSourceScenario()!=null ?
                site.getSourceScenario().getSeismicEvent().toString() :
                    "");
    }

    private void updateToolbarSite(SiteInfo site) {
        //model site combo
        if (openSites.isEmpty()) {
            // With no open site, the combo holds only a placeholder string, which
            // siteComboBoxActionPerformed treats as a request to open a site.
            siteComboBox.setModel(new DefaultComboBoxModel<String>(new String[] {"Open model site.."}));
        } else {
            // The model is rebuilt from openSites on every call, so it matches the sorted open
            // list.
            DefaultComboBoxModel<SiteInfo> cbm = new DefaultComboBoxModel<>();
            for(SiteInfo s : openSites) {
                cbm.addElement(s);
            }
            
            siteComboBox.setModel(cbm);
        }

        // setSelectedItem fires siteComboBoxActionPerformed; selecting only when the item differs
        // avoids a redundant switch to the site already shown.
        if (site!=null && !site.equals(siteComboBox.getSelectedItem())) {
            siteComboBox.setSelectedItem(site);
        }

        outputMessages.setStoppedProgressBar(site);
    }

    /**
     * set visible the preferences dialog window
     */
    public void showPrefsDialog() {
        // Refreshed before each showing. It is also reached from the macOS Preferences menu
        // through platformSpecificUI.
        prefsDialog.refresh();
        prefsDialog.setLocationRelativeTo(this);
        prefsDialog.setVisible(true);
    }

    private void prefsMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_prefsMenuItemActionPerformed
        showPrefsDialog();
    }//GEN-LAST:event_prefsMenuItemActionPerformed

    private void deleteMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteMenuItemActionPerformed
        if (openSites.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "There are no runs to delete.\nPlease create new Model Run.",
                    "No runs to delete", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        DeleteSiteDialog deleteSiteDialog = new DeleteSiteDialog(this,
                getOpenSites());
        deleteSiteDialog.setSelectedSite(getCurrentSite());
        deleteSiteDialog.setVisible(true);

        // The current site is reset only if it was the one deleted. setCurrentSite(null) keeps it
        // while it is still in openSites, otherwise takes the first open site, or none.
        if (deleteSiteDialog.getReturnStatus() == 1
                && getCurrentSite() != null
                && getCurrentSite().equals(deleteSiteDialog.getDeletedSite())) {
            setCurrentSite(null);
        }
    }//GEN-LAST:event_deleteMenuItemActionPerformed

    private void createMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_createMenuItemActionPerformed

        // The wizard uses the map's land masses and opens at the main window's corner with size
        // 1250 by 550. A null result changes nothing.
        NewModelRunWizard modelRunWizard = new NewModelRunWizard(eventEditor.getMap().getLandMasses());
        Rectangle rec = getBounds();
        SiteInfo siteInfo = modelRunWizard.showWizard(new Rectangle(rec.x, rec.y, 1250, 550));
        if (siteInfo != null) {
            openSite(siteInfo);
            setCurrentSite(siteInfo);
        }
    }//GEN-LAST:event_createMenuItemActionPerformed

    /**
     * set visible the about dialog window
     */
    public void showAboutDialog() {
        // Also called by name from the macOS About menu; see platformSpecificUI.
        AboutDialog aboutDialog = new AboutDialog(this, false);
        aboutDialog.setLocationRelativeTo(this);
        aboutDialog.setVisible(true);
    }

    private void aboutMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
        showAboutDialog();
    }//GEN-LAST:event_aboutMenuItemActionPerformed

    private void contentsMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_contentsMenuItemActionPerformed
        showHelp();
    }//GEN-LAST:event_contentsMenuItemActionPerformed

    private void exitMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exitMenuItemActionPerformed
        // Exits only if closeApp agrees.
        if (closeApp()) {
            System.exit(0);
        }
    }//GEN-LAST:event_exitMenuItemActionPerformed

    private void cleanMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cleanMenuItemActionPerformed
        if (openSites.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "There are no open model sites to clear.",
                    "No sites to clear", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Result files are closed and the animation timer stopped before the dialog may delete
        // files, and any all-sources run is ended.
        mostResultsPanel.closeFiles(); //in case it is showing something, also disable the animation timer
        runningAllSources = false;
        ClearModelRunDialog clearModelRunDialog = new ClearModelRunDialog(this,
                openSites, mostModelRunner);
        clearModelRunDialog.setSelectedSite(getCurrentSite());
        clearModelRunDialog.setLocationRelativeTo(this);
        clearModelRunDialog.setVisible(true);

        // On confirmation, every ModelListener gets a stop event with status 200 for the current
        // site, so views drop the cleared results, and the map's cropped sources are reread.
        if (clearModelRunDialog.getReturnStatus() == 1) {

            //model is gone
            for (ModelListener ml : modelListeners) {
                ml.modelStopped(new ModelEvent(getCurrentSite(),
                        200, 0));
            }
            addEESiteSources(getCurrentSite(), true);
        }
    }//GEN-LAST:event_cleanMenuItemActionPerformed

    /**
     * get the application Preferences for storing global settings and
     * place to store open models, etc. between sessions
     * @return the application Preferences
     */
    public static Preferences getPreferences() {
        return Preferences.userNodeForPackage(SiftShare.class);
    }

    private void publishMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_publishMenuItemActionPerformed
        if (getCurrentSite() == null) {
            // Message type 2 is JOptionPane.WARNING_MESSAGE.
            JOptionPane.showMessageDialog(this, "There are no runs to publish.\nPlease create a new Model Run.", "No runs to publish", 2);
            return;
        }
        if (getCurrentSite().getSourceScenario() == null) {
            JOptionPane.showMessageDialog(
                    this,
                    "You must open a project or event before publishing.\nPlease select Model->Open Event or Open Project, and then restart the Model Run.", "No event selected", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Publishing needs at least one output timestep.
        if (getCurrentSite().getTimestepsAvailable()<=0) {
            JOptionPane.showMessageDialog(
                    this,
                    "This run has no model output available.\nPlease run the model before publishing.", "No model output", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A partial run may still be published once the user confirms; any running model is
        // stopped first, as the message says.
        if (getCurrentSite().getTimestepsAvailable() < getCurrentSite().getNumberOutputTimesteps() ) {
            String message = "This model has not completed running.\nModel will be stopped: press Start to continue after uploading.\nAre you sure you want to publish incomplete model?\n";
            String title = "Incomplete Model";
            int doUpload = JOptionPane.showConfirmDialog(this, message , title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if ( doUpload == JOptionPane.NO_OPTION) {
                return;
            } else {
                if (mostModelRunner != null && mostModelRunner.isRunning()) {
                    mostModelRunner.stop();
                }
            }
        }
        // The upload dialog is chosen from the server address text. It is the Tweb variant when
        // the address contains "tweb" or "tweet" in any case, or "8888" anywhere after the first
        // character, so an address with port 8888 picks TwebUploadDialog.
        boolean isTweb = (CMIUtil.tsunamiCastAddress.toLowerCase().indexOf("tweb")>=0 ||
                CMIUtil.tsunamiCastAddress.indexOf("8888")>0 ||
                CMIUtil.tsunamiCastAddress.toLowerCase().indexOf("tweet")>=0);
        JDialog uploadDialog = isTweb ? new TwebUploadDialog(this, getCurrentSite()) :
            new UploadDialog(this, getCurrentSite());
        uploadDialog.setLocationRelativeTo(this);
        uploadDialog.setVisible(true);
    }//GEN-LAST:event_publishMenuItemActionPerformed

    private void runCancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_runCancelButtonActionPerformed
        startStopModelProcess();
    }

    /**
     * stop the running model, or check the sources and start the modelRunner,
     * adding a LinCombModule when the linear combination is not up to date
     */
    public void startStopModelProcess() {
        // The same button stops and starts. A running model is stopped, and an all-sources run
        // ends with it.
        if (mostModelRunner != null && mostModelRunner.isRunning()) {
            mostModelRunner.stop();
            if (runningAllSources) { runningAllSources = false; }
        } else {
            if (getCurrentSite() == null) {
                JOptionPane.showMessageDialog(this,
                        "No model run is open. Please open or create a model run before launching.",
                        "No model run open",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // unitsource selection check
            if (eventEditor.getActiveSourceCombo().getNumberOfSources() < 1) {
                // During an all-sources run, a source without unit sources is skipped. On the last
                // entry the run ends; otherwise the next entry is selected later on the event
                // queue, and its combo action switches the source and, through sourceSwitched,
                // calls this method again.
                if (runningAllSources) {
                    log.info("Running all sources, and no unit source selected for this source, skipping: "
                            + getCurrentSite().getActiveSourceName());
                    int numSources = sourceComboBox.getItemCount();
                    if (sourceComboBox.getSelectedIndex() + 1 == numSources) {
                        runningAllSources = false;
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                sourceComboBox.setSelectedIndex(sourceComboBox
                                        .getSelectedIndex() + 1);
                            }
                        });
                    }
                    return;
                }

                // not doing all sources, but still need a source
                outputTabbedPane.setSelectedComponent(modelSetupPanel);
                // The setup tab is shown first, so the user sees the map where unit sources are
                // picked.
                JOptionPane.showMessageDialog(this,
                        "You must select at least one source", "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Loops until the MOST executable exists. "Download" (index 0, equal to YES_OPTION)
            // starts the downloader, which calls this method again when done, and returns.
            // "Specify location" (1) opens the preferences dialog and checks again. Cancel or
            // closing the dialog returns without starting.
            while (!(new File(CMIUtil.MOST_EXEC)).isFile()) {
                String[] buttons = {"Download", "Specify location",
                                "Cancel"};
                int result = JOptionPane.showOptionDialog(this,
                        "The MOST model executable is not found.\n\n"+
                        "You can download it, or manually specify the executable location.",
                        "MOST model not available",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null, buttons, buttons[0]);
                if (result==JOptionPane.YES_OPTION) {
                    MED.setCompletionCallback(new Runnable() {

                        public void run() {
                            startStopModelProcess();
                        }
                    });
                    MED.downloadMOST();
                    return;
                }
                if (result==1) {
                    prefsDialog.setLocationRelativeTo(this);
                    prefsDialog.setVisible(true);
                } else {
                    return;
                }
            }

            log.log(Level.INFO, "\n\n"
                    + "Starting Model Run: " + getCurrentSite()
                    + " with soln: " + getCurrentSite().getSourceNamesAndSlips()
                    + "\n\n");
            // The runner receives the shared listener list, so SiftShareModelListener and the
            // panels get its start, update and stop events.
            mostModelRunner = new ModelRunner(getCurrentSite(), modelListeners);
                        
            // add a LinCombModule which is responsible for checking for
            // and/or creating the linCoh.nc file for this SourceCombo
            LinCombModule linco = new LinCombModule(getCurrentSite(),
                    eventEditor.getActiveSourceCombo(), modelListeners);

            boolean cleanExistingResults = true; //default for first execution and running all sources
            // The linear-combination file is rebuilt first only when it doesn't match the active
            // combination's source names. In that case existing results are cleaned.
            if (!linco.isLinCoUpToDate(eventEditor.getActiveSourceCombo().getSourceNames())) {
                mostModelRunner.setLinearCombinator(linco);
            } else {
                linco = null;
                // During an all-sources run with an up-to-date combination, existing results are
                // kept.
                if (runningAllSources) {
                    cleanExistingResults = false;
                } else { //normal model start with valid linco nc
                    // With a restart file the user chooses. "Continue Run" (0) keeps results.
                    // "Start Over" (1) deletes the restart and output files and cleans. "Cancel"
                    // (2), or closing the dialog, drops the runner without starting it.
                    if (getCurrentSite().getRestartFile() != null) {
                        String[] opts = { "Continue Run", "Start Over", "Cancel" };
                        int r = JOptionPane.showOptionDialog(
                                mainApp,
                                "Do you want to continue the model at the time the last run stopped,\n"
                                + "or start over at the beginning?",
                                "Use Model Restart?",
                                JOptionPane.DEFAULT_OPTION,
                                JOptionPane.QUESTION_MESSAGE,
                                null,
                                opts,
                                opts[0]);
                        if (r==2 || r==JOptionPane.CLOSED_OPTION) {
                            mostModelRunner = null;
                            return;
                        } else {
                            cleanExistingResults = r==1 ? true : false;
                        }
                        if (cleanExistingResults) {
                            getCurrentSite().getRestartFile().delete();
                            getCurrentSite().getSiftOutputFile().delete();
                        }
                    }                    
                }
            }

            // Cleans according to the choices above, then starts the runner; an attached linear
            // combination runs as part of that start.
            CMIUtil.cleanMostOutput(getCurrentSite(), cleanExistingResults, false, cleanExistingResults, false);
            mostModelRunner.start();
        }

    }

    public ModelRunner getModelRunner() { return mostModelRunner; }

    private void siteComboBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_siteComboBoxActionPerformed
        Object selectedObj = siteComboBox.getSelectedItem();
        // The placeholder string entry means no site is chosen, so the open dialog is shown
        // instead.
        if (!(selectedObj instanceof SiteInfo)) {
            openModelRunActionPerformed(evt);
        } else {

            SiteInfo si = (SiteInfo)selectedObj;
            // Switching to a different site while MOST runs needs confirmation. Declining
            // reselects the current site; that selection re-enters this handler, and
            // setCurrentSite returns early.
            if (mostModelRunner != null && mostModelRunner.isRunning()
                    && si != getCurrentSite()) {
                int result = JOptionPane.showConfirmDialog(
                        this,
                        String
                        .format(
                                "MOST is currently running the %s model.\n"
                                        + "Do you wish to cancel the run and switch to\n"
                                        + "the %s Model Run?",
                                getCurrentSite().getName(), si.getName()),
                                "Model Running", JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                if (result != JOptionPane.YES_OPTION) {
                    siteComboBox.setSelectedItem(getCurrentSite());
                    return;
                }
                runningAllSources = false;
                mostModelRunner.stop();
            }
            // Map source events are ignored during the switch; setCurrentSite turns listening back
            // on before it returns.
            ignoreEventEditorSourceChanges();
            setCurrentSite(si);
        }
    }//GEN-LAST:event_siteComboBoxActionPerformed

    private void openModelRunActionPerformed(ActionEvent evt) {//GEN-FIRST:event_openModelRunActionPerformed
        // Starts in the working directory and allows several selections. The loop shows the
        // chooser again when a plain folder was picked, so the user can browse into it.
        JFileChooser modelChooser = new JFileChooser(CMIUtil.workingDirName);
        boolean reopen = true;
        modelChooser.setFileView(new ModelRunFileView());
        modelChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        modelChooser.setFileFilter(ModelRunFileView.getModelRunFileFilter());
        modelChooser.setMultiSelectionEnabled(true); //allow multi selection
        modelChooser.setDialogTitle("Open Model Site");
        while (reopen) {
            SiteInfo firstSite = null;
            if (modelChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                for (File f : modelChooser.getSelectedFiles()) {
                    if (ModelRunFileView.isModelRunDirectory(f)) {
                        try {
                            SiteInfo newSite = openSite(new SiteInfo(f));
                            if (firstSite == null) { firstSite = newSite; }
                        } catch (IOException ex) {
                            JOptionPane.showMessageDialog(this,
                                    "Error loading model:\n" + ex.getMessage(),
                                    "Error loading models", JOptionPane.ERROR_MESSAGE);
                        }
                        reopen = false;
                    } else {
                        // not a model run, browse into it
                        if (firstSite==null) {
                            // A non-model folder is entered only if no site was opened yet in this
                            // pass; e.g. selecting one plain folder reopens the chooser inside it.
                            modelChooser.setCurrentDirectory(f);
                            reopen = true;
                        }
                    }
                }
                // Only the first site opened successfully becomes current; the others are just
                // added to the open list.
                if (firstSite!=null) {
                    if (mostModelRunner != null && mostModelRunner.isRunning()
                            && firstSite != getCurrentSite()) {
                        int result = JOptionPane.showConfirmDialog(
                                this,
                                String
                                .format(
                                        "MOST is currently running the %s model.\n"
                                                + "Do you wish to cancel the run and switch to\n"
                                                + "the %s Model Site?",
                                                getCurrentSite().getName(),
                                                firstSite.getName()),
                                                "Model Running", JOptionPane.YES_NO_OPTION,
                                                JOptionPane.QUESTION_MESSAGE);
                        // Declining keeps the newly opened sites in the list but leaves the
                        // current site in place.
                        if (result != JOptionPane.YES_OPTION) {
                            return;
                        } else {
                            mostModelRunner.stop();
                        }
                    }
                    setCurrentSite(firstSite);
                }
            } else {
                reopen = false;
            }
        }
    }//GEN-LAST:event_openModelRunActionPerformed

    private void closeRunMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeRunMenuItemActionPerformed
        if (getCurrentSite() == null) return;
        // closeSite asks for confirmation if this site's model is running.
        closeSite(getCurrentSite(), true);
    }//GEN-LAST:event_closeRunMenuItemActionPerformed

    private void smoothBathyMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_smoothBathyMenuItemActionPerformed
        if (getCurrentSite() == null) { return; }
        // The tool follows later site changes. Tab 2 is shown only when the setup or
        // initial-condition tab is selected; tabs 3 and 4 stay as they are.
        BathySmoothTool bt = new BathySmoothTool(this, getCurrentSite());
        addPropertyChangeListener("currentSite", bt);
        currentGridTool = bt;
        switch (outputTabbedPane.getSelectedIndex()) {
        case 0: // setup tab
        case 1: // initial condition tab
            outputTabbedPane.setSelectedIndex(2);
            break;
        }
        currentGridTool.setVisible(true);
    }//GEN-LAST:event_smoothBathyMenuItemActionPerformed

    private void importMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_importMenuItemActionPerformed
        final JFileChooser chooser = new JFileChooser(new File(CMIUtil.workingDirName));
        chooser.setFileFilter(new SimpleFileFilter("zip", "Zipped Model Run File"));
        chooser.setDialogTitle("Import Model Site");

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            log.log(Level.INFO, "Importing Model Run from {0}", f);
            if (f != null && f.exists()) {
                try {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // A null directory opens nothing; otherwise the imported site is opened and
                    // made current.
                    File sitedir = CMIUtil
                            .importModelRun(new FileInputStream(f));
                    if (sitedir != null) {
                        SiteInfo site = new SiteInfo(sitedir);
                        log.log(Level.INFO, "imported new Model Run: {0}", site.getName());
                        openSite(site);
                        setCurrentSite(site);
                    }
                    setCursor(Cursor.getDefaultCursor());
                } catch (IOException ioe) {
                    // The wait cursor is reset on both the success path and the error path.
                    setCursor(Cursor.getDefaultCursor());
                    log.log(Level.WARNING, "Error importing Model Site from zip file", ioe);
                    JOptionPane.showMessageDialog(this, "Error importing Model Run: \n"
                            + ioe.getMessage());
                }
            }
        }
    }//GEN-LAST:event_importMenuItemActionPerformed

    private void exportMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exportMenuItemActionPerformed
        SiteInfo site = getCurrentSite();

        if (site == null) { return; }

        final JFileChooser chooser = new JFileChooser(new File(CMIUtil.workingDirName));
        chooser.setFileFilter(new SimpleFileFilter("zip","Zipped Model Run File"));
        chooser.setSelectedFile(new File(CMIUtil.workingDirName, site.getName()+".zip"));
        chooser.setDialogTitle("Export Model Site");
        log.log(Level.INFO, "Exporting Model Run: {0} to zip file", site.getName());

        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            try {
                // The archive holds one folder named after the site, with the model input file,
                // the three grid files and, if present, model_info.xml. A missing required file
                // raises an IOException, which is reported in a dialog.
                ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
                try {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    addZipEntry(new File(site.getSiteDirectory(), "most3_facts_nc.in"),
                            site.getName()+"/"+"most3_facts_nc.in", zos);
                    addZipEntry(new File(site.getSiteDirectory(), site.getGridName(1)),
                            site.getName()+"/"+site.getGridName(1), zos);
                    addZipEntry(new File(site.getSiteDirectory(), site.getGridName(2)),
                            site.getName()+"/"+site.getGridName(2), zos);
                    addZipEntry(new File(site.getSiteDirectory(), site.getGridName(3)),
                            site.getName()+"/"+site.getGridName(3), zos);
                    //this is optional
                    File mif = new File(site.getSiteDirectory(), "model_info.xml");
                    if (mif.exists()) {
                        addZipEntry(mif, site.getName()+"/model_info.xml", zos);
                    } else {
                        log.log(Level.WARNING, "No model_info.xml file, not including in export!");
                    }
                } finally {
                    // finally restores the cursor and closes the archive even when an entry fails.
                    setCursor(Cursor.getDefaultCursor());
                    zos.close();
                }
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(this, "Error exporting Model Run: \n"
                        + ioe.getMessage());
                log.log(Level.WARNING, "", ioe);
            }
        }
}//GEN-LAST:event_exportMenuItemActionPerformed

    private void upDownMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_upDownMenuItemActionPerformed
        SiteInfo site = getCurrentSite();

        if (site == null) { return; }

        // Shows the bathymetry tab and preselects the grid on display. The selector returns 1 to
        // 3, hence the index gridShowing - 1.
        outputTabbedPane.setSelectedIndex(2);
        int gridShowing = bathyGridSelector.getSelectedGrid();

        String[] opt = { "A-Grid: " + site.getGridName(1),
                "B-Grid: " + site.getGridName(2),
                "C-Grid: " + site.getGridName(3) };
        String s = (String) JOptionPane.showInputDialog(
                this,
                "Flip selected grid up/down:\n",
                "Edit Bathymetry Grid",
                JOptionPane.PLAIN_MESSAGE,
                null,
                opt,
                opt[gridShowing - 1]);

        // Null or empty means the dialog was cancelled.
        if ((s != null) && (s.length() > 0)) {
            log.info("Flipping grid up/down: " + s);
            try {
                if (s.startsWith("A-Grid")) {
                    // The flipped grid replaces the stored one, and the loaded grids are then
                    // cleared so views reload them.
                    site.setBathyGrid(1, site.getBathyGrid(1).flipUpDown());
                } else if (s.startsWith("B-Grid")){
                    site.setBathyGrid(2, site.getBathyGrid(2).flipUpDown());
                } else {
                    site.setBathyGrid(3, site.getBathyGrid(3).flipUpDown());
                }
                site.clearLoadedBathymetryGrids();
            } catch (IOException ioe) {
                log.log(Level.WARNING, "Error writing grid file", ioe);
            }
            // Changing bathymetry invalidates results. Output is cleaned, every ModelListener gets
            // a status-200 stop for the current site, and the map's cropped sources are reread.
            CMIUtil.cleanMostOutput(site, true, false, true);

            //model is gone
            for (ModelListener ml : modelListeners) {
                ml.modelStopped(new ModelEvent(getCurrentSite(),
                        200, 0));
            }
            addEESiteSources(getCurrentSite(), true);
        }
    }//GEN-LAST:event_upDownMenuItemActionPerformed

    private void leftRightMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_leftRightMenuItemActionPerformed
        SiteInfo site = getCurrentSite();
        
        if (site == null) { return; }
        
        // Same flow as the up/down flip, with a horizontal flip applied to the chosen grid.
        outputTabbedPane.setSelectedIndex(2);
        int gridShowing = bathyGridSelector.getSelectedGrid();

        String[] opt = { "A-Grid: " + site.getGridName(1),
                "B-Grid: " + site.getGridName(2),
                "C-Grid: " + site.getGridName(3) };
        String s = (String) JOptionPane.showInputDialog(
                this,
                "Flip selected grid left/right:\n",
                "Edit Bathymetry Grid",
                JOptionPane.PLAIN_MESSAGE,
                null,
                opt,
                opt[gridShowing - 1]);

        if ((s != null) && (s.length() > 0)) {
            log.info("Flipping grid left/right: " + s);
            try {
                if (s.startsWith("A-Grid")) {
                    site.setBathyGrid(1, site.getBathyGrid(1).flipLeftRight());
                } else if (s.startsWith("B-Grid")){
                    site.setBathyGrid(2, site.getBathyGrid(2).flipLeftRight());
                } else {
                    site.setBathyGrid(3, site.getBathyGrid(3).flipLeftRight());
                }
                site.clearLoadedBathymetryGrids();
            } catch (IOException ioe) {
                log.log(Level.WARNING, "Error writing grid file", ioe);
            }
            // Results from the old grid are cleaned and listeners told the model stopped, exactly
            // as after a vertical flip.
            CMIUtil.cleanMostOutput(site, true, false, true);

            //model is gone
            for (ModelListener ml : modelListeners) {
                ml.modelStopped(new ModelEvent(getCurrentSite(),
                        200, 0));
            }
            addEESiteSources(getCurrentSite(), true);
        }
    }//GEN-LAST:event_leftRightMenuItemActionPerformed

    private void invertMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_invertMenuItemActionPerformed
        SiteInfo site = getCurrentSite();
        
        if (site == null) { return; }
        
        // Same flow as the flips; the chosen grid's values are multiplied by -1.0.
        outputTabbedPane.setSelectedIndex(2);
        int gridShowing = bathyGridSelector.getSelectedGrid();

        String[] opt = { "A-Grid: " + site.getGridName(1),
                "B-Grid: " + site.getGridName(2),
                "C-Grid: " + site.getGridName(3) };
        String s = (String) JOptionPane.showInputDialog(
                this,
                "Invert selected grid (multiply by -1.0):\n",
                "Edit Bathymetry Grid",
                JOptionPane.PLAIN_MESSAGE,
                null,
                opt,
                opt[gridShowing - 1]);

        if ((s != null) && (s.length() > 0)) {
            log.info("Inverting grid (bath x -1.0): " + s);
            try {
                if (s.startsWith("A-Grid")) {
                    site.setBathyGrid(1, site.getBathyGrid(1).invert());
                } else if (s.startsWith("B-Grid")){
                    site.setBathyGrid(2, site.getBathyGrid(2).invert());
                } else {
                    site.setBathyGrid(3, site.getBathyGrid(3).invert());
                }
                site.clearLoadedBathymetryGrids();
            } catch (IOException ioe) {
                log.log(Level.WARNING, "Error writing grid file", ioe);
            }
            // The inverted grid invalidates the results in the same way as the flips.
            CMIUtil.cleanMostOutput(site, true, false, true);

            //model is gone
            for (ModelListener ml : modelListeners) {
                ml.modelStopped(new ModelEvent(getCurrentSite(),
                        200, 0));
            }
            addEESiteSources(getCurrentSite(), true);
        }
    }//GEN-LAST:event_invertMenuItemActionPerformed

    private void eventRemoveMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_eventRemoveMenuItemActionPerformed
        SiteInfo si = getCurrentSite();
        if (si!=null) {
            // The old scenario is kept for the event's old value. The site's sources are resynced
            // from the map's active selection, and mostResultsPanel gets the sourceScenario
            // change.
            SourceScenario ss = si.getSourceScenario();
            si.setSourceScenario(null);
            si.setSourceNamesAndSlips(eventEditor.getActiveSourceCombo().getSourceNames());
            eventEditor.plotMark(false);
            firePropertyChange("sourceScenario", ss, null);
        }
    }//GEN-LAST:event_eventRemoveMenuItemActionPerformed

    private void cropBathyMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cropBathyMenuItemActionPerformed
        if (getCurrentSite() == null) { return; }
        // Same pattern as smoothing: the crop tool becomes currentGridTool, follows site changes,
        // and may bring up tab 2.
        BathyCropTool bct = new BathyCropTool(this, getCurrentSite());
        addPropertyChangeListener("currentSite", bct);
        currentGridTool = bct;
        switch (outputTabbedPane.getSelectedIndex()) {
        case 0: // setup tab
        case 1: // initial condition tab
            outputTabbedPane.setSelectedIndex(2);
            break;
        }
        currentGridTool.setVisible(true);
    }//GEN-LAST:event_cropBathyMenuItemActionPerformed

    private void modelNameButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_modelNameButtonActionPerformed
        // After a site loads, the button shows the site's directory name. "name" is only the
        // initial text, and while it shows, clicking opens nothing.
        if (!modelNameButton.getText().equals("name")) {
            try {
                Desktop.getDesktop().open(new File(modelNameButton.getText()));
            } catch (IOException ex) {
                log.warning("Can't find model run folder: "+modelNameButton.getText());
            }
        }
    }//GEN-LAST:event_modelNameButtonActionPerformed

    private void compositeMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_compositeMenuItemActionPerformed
        // The dialog is created once; each showing passes in the current open sites.
        if (compositeMaxDialog == null) {
            compositeMaxDialog = new CompositeMaxDialog(this, true);
            compositeMaxDialog.setLocationRelativeTo(this);
        }
        compositeMaxDialog.addModelRuns(openSites);
        compositeMaxDialog.setVisible(true);
    }//GEN-LAST:event_compositeMenuItemActionPerformed

    private void adjustMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_adjustMenuItemActionPerformed
        if (getCurrentSite() == null) { return; }
        // Besides site changes, this tool listens for "selectedGrid" events fired on this frame.
        BathyVerticalAdjust bva = new BathyVerticalAdjust(this, getCurrentSite());
        addPropertyChangeListener("currentSite", bva);
        addPropertyChangeListener("selectedGrid", bva);
        switch (outputTabbedPane.getSelectedIndex()) {
        case 0: // setup tab
        case 1: // initial condition tab
            outputTabbedPane.setSelectedIndex(2);
            break;
        }
        bva.setVisible(true);
    }//GEN-LAST:event_adjustMenuItemActionPerformed

    private void subsampleBathyMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_subsampleBathyMenuItemActionPerformed
        if (getCurrentSite() == null) { return; }
        // Same registration as the vertical adjust tool: site changes and "selectedGrid" events.
        BathySubsample bss = new BathySubsample(this, getCurrentSite());
        addPropertyChangeListener("currentSite", bss);
        addPropertyChangeListener("selectedGrid", bss);
        switch (outputTabbedPane.getSelectedIndex()) {
        case 0: // setup tab
        case 1: // initial condition tab
            outputTabbedPane.setSelectedIndex(2);
            break;
        }
        bss.setVisible(true);
    }//GEN-LAST:event_subsampleBathyMenuItemActionPerformed

    private void customPropMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_customPropMenuItemActionPerformed
        // The wait cursor stays until openCustomPropWindow runs from the download callback and
        // resets it.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        PropRunPanel.downloadGrids(this, new Runnable() {
            public void run() {
                openCustomPropWindow();
            }
        });
    }//GEN-LAST:event_customPropMenuItemActionPerformed

    /**
     * open the custom propagation frame if the propagation grids were downloaded
     */
    public void openCustomPropWindow() {

        // Opens only if the propagation grids exist after the download; otherwise it reports a
        // network problem.
        if (PropRunPanel.downloadGridsExist()) {
            propRunFrame = new JFrame();
            propRunPanel = new PropRunPanel(propRunFrame, prefsDialog);
            propRunFrame.setTitle("Custom Propagation");
            propRunFrame.getContentPane().add(propRunPanel);
            propRunFrame.setSize(1150, 930);
            propRunFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            // Closing the frame cancels its model runs, checks open sites for out-of-date cached
            // custom propagation files, reloads the unit sources, and disposes the frame.
            WindowListener l = new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                    propRunPanel.cancelModels();
                    checkForLocalPropRunUpdates(propRunFrame);
                    updateEventEditor(true);
                    propRunFrame.dispose();
                }
            };
            propRunFrame.addWindowListener(l);
            propRunPanel.findPropRuns();
            propRunFrame.setLocationRelativeTo(this);
            propRunFrame.setVisible(true);
        } else {
            JOptionPane
                    .showMessageDialog(
                            this,
                            "Unable to download Propagation bathymetry\n"
                                    + "Please check your network connection and try again.",
                            "Error", JOptionPane.ERROR_MESSAGE);
            log.log(Level.SEVERE, "Downloaded prop bathy grids don't exist!");
        }
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    }

    private void emailLogMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_emailLogMenuItemActionPerformed
        final String msg = "To the ComMIT Team:\n\nI'm attaching the log file "
            + "'commit0.log' to this email because I'm having problems.  Please help!\n\n"
            + "From, a ComMIT User";
        final String url = "mailTo:support@mail.example?subject=";
        try {
            // Opens the etc directory, where commit0.log is the file being written, so the user
            // can attach it.
            JOptionPane.showMessageDialog(this,
                    "Please email support@mail.example the file \"commit0.log\"");
            Desktop.getDesktop().open(new File(CMIUtil.etcDirName));
        } catch (IOException ex) {
            log.log(Level.WARNING, "Can't send log email.", ex);
        }
    }//GEN-LAST:event_emailLogMenuItemActionPerformed

    private void sslBathyMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_sslBathyMenuItemActionPerformed
        SiteInfo site = getCurrentSite();
        
        if (site == null) { return; }
        
        outputTabbedPane.setSelectedIndex(2);
        int gridShowing = bathyGridSelector.getSelectedGrid();

        String[] opt = { "A-Grid: " + site.getGridName(1),
                "B-Grid: " + site.getGridName(2),
                "C-Grid: " + site.getGridName(3) };
        String s = (String) JOptionPane.showInputDialog(
                this,
                "Filter selected grid with SSL filter:\n",
                "Edit Bathymetry Grid",
                JOptionPane.PLAIN_MESSAGE,
                null,
                opt,
                opt[gridShowing - 1]);

        if ((s != null) && (s.length() > 0)) {
            log.info("Applying SSFilt to selected grid: " + s);
            try {
                if (s.startsWith("A-Grid")) {
                    site.setBathyGrid(1, site.getBathyGrid(1).ssfilt());
                } else if (s.startsWith("B-Grid")){
                    site.setBathyGrid(2, site.getBathyGrid(2).ssfilt());
                } else {
                    site.setBathyGrid(3, site.getBathyGrid(3).ssfilt());
                }
                site.clearLoadedBathymetryGrids();
            } catch (IOException ioe) {
                log.log(Level.WARNING, "Error writing grid file", ioe);
            }
            CMIUtil.cleanMostOutput(site, true, false, true);

            //model is gone
            for (ModelListener ml : modelListeners) {
                ml.modelStopped(new ModelEvent(getCurrentSite(),
                        200, 0));
            }
            //update the EE crop map polys
            addEESiteSources(getCurrentSite(), true);
        }
}//GEN-LAST:event_sslBathyMenuItemActionPerformed

    private void closeAllMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeAllMenuItemActionPerformed
        log.info("Closing all open Model Sites.");
        // A running model is always stopped, after a notice rather than a confirmation.
        if (mostModelRunner != null && mostModelRunner.isRunning()) {
            JOptionPane.showMessageDialog(this,
                    "MOST is currently running.\n"+
                    "Stopping model and closing all Model Sites",
                    "Model running", JOptionPane.WARNING_MESSAGE);
            mostModelRunner.stop();
        }
        // Clearing first leaves setCurrentSite(null) no fallback, so the current site becomes null
        // and a currentSite event fires.
        openSites.clear();
        firePropertyChange("openSites", null, openSites);
        setCurrentSite(null);
    }//GEN-LAST:event_closeAllMenuItemActionPerformed

    private void viewLogMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_viewLogMenuItemActionPerformed
        try {
            // commit0.log is the active generation of the rotating file handler.
            Desktop.getDesktop().open(new File(CMIUtil.etcDirName,"commit0.log"));
        } catch (IOException ioe) {
            log.log(Level.WARNING, "Error opening log file", ioe);
        }
    }//GEN-LAST:event_viewLogMenuItemActionPerformed

    private void hazardMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_hazardMenuItemActionPerformed
        int response = JOptionPane
                .showConfirmDialog(this,
                        "Do you wish to run all sources\n"
                                + "(This may take quite some time)",
                        "Run all Sources", JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            log.info("\n\nRunning All Sources!\n\n");
            if (mostModelRunner != null && mostModelRunner.isRunning()) {
                mostModelRunner.stop();
            }
            // Setting the flag and then selecting the first source starts the chain. The combo
            // action switches the source even when it is already active, sourceSwitched calls
            // startStopModelProcess, and each modelStopped moves to the next entry.
            runningAllSources = true;
            sourceComboBox.setSelectedIndex(0);
        }
    }//GEN-LAST:event_hazardMenuItemActionPerformed

    private void hazardAssessmentMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_hazardAssessmentMenuItemActionPerformed
        new HazardDialog(this, false, this).setVisible(true);
    }//GEN-LAST:event_hazardAssessmentMenuItemActionPerformed

    private void addSourceMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addSourceMenuItemActionPerformed
        if (getCurrentSite() == null) { return; }
        if (askToStopModelRun()) {
            // The site creates and returns the new source name. The map's selection is cleared
            // without writing back, and selecting the name in the combo makes it active through
            // sourceComboBoxActionPerformed.
            String sname = CMIUtil.currentSiteInfo.addSource("");
            ignoreEventEditorSourceChanges();
            eventEditor.clearActiveSources();
            listenForEventEditorSourceChanges();
            sourceComboBox.addItem(sname);
            sourceComboBox.setSelectedItem(sname);
        }
}//GEN-LAST:event_addSourceMenuItemActionPerformed

    private void removeSourceMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeSourceMenuItemActionPerformed
        if (getCurrentSite() == null) { return; }
        if (askToStopModelRun()) {
            // Output is cleaned before removal. The combo then selects another entry, and
            // sourceSwitched with that name refreshes the map and views.
            CMIUtil.cleanMostOutput(CMIUtil.currentSiteInfo, true, false, true);
            String sname = sourceComboBox.getSelectedItem().toString();
            CMIUtil.currentSiteInfo.removeSource(sname);
            sourceComboBox.removeItem(sname);
            String namenew = (String)sourceComboBox.getSelectedItem();
            firePropertyChange("sourceSwitched", sname, namenew);
        }
    }//GEN-LAST:event_removeSourceMenuItemActionPerformed

    private void sourceComboBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_sourceComboBoxActionPerformed
        //check for clearing the current run, then set the SiteInfo active source
        if (sourceComboBox.getSelectedIndex() == -1) { return; } //listener still called with -1 during 'clear'
        if (resettingSourceComboBoxModel) { return; } // while clearing sources, ignore index value change
        String sname = (String)sourceComboBox.getSelectedItem();
        String snameOld = CMIUtil.currentSiteInfo.getActiveSourceName();
        // Reselecting the active source only recentres the map. During an all-sources run it
        // continues, so selecting entry 0 when it is already active still starts the first run.
        if (sname.equals(snameOld)) {
            // ignore selection changes that won't do anything useful
            eventEditor.jumpTo("to Selected");
            if (!runningAllSources) { return; }
        }
        // If the user keeps a running model, the combo is set back to the active source; that
        // reselection re-enters here and stops at the equal-name check.
        if (askToStopModelRun()) {
            log.log(Level.FINE, "SiftShare is setting source to: {0}", sname);
            CMIUtil.currentSiteInfo.setSource(sname);
            firePropertyChange("sourceSwitched", null, sname);
        } else {
            // reset the combobox back to what it was
            sourceComboBox.setSelectedItem(CMIUtil.currentSiteInfo.getActiveSourceName());
        }
    }//GEN-LAST:event_sourceComboBoxActionPerformed

    private void renameMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_renameMenuItemActionPerformed
        if (getCurrentSite() == null) { return; }
        ModelRenameDialog diag = new ModelRenameDialog(this, true, getCurrentSite().getName());
        // Both events use a null old value so they fire, letting the site combo and listeners show
        // the new name.
        if (diag.getReturnStatue()==1) {
            try {
                getCurrentSite().renameSite(diag.getName());
                modelNameButton.setText(getCurrentSite().getDirName());
                firePropertyChange("openSites", null, openSites);
                firePropertyChange("currentSite", null, getCurrentSite());
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Couldn't rename Model, please try again",
                        "Error renameing Model", JOptionPane.WARNING_MESSAGE);
                log.log(Level.SEVERE, "Cant rename model site!", ex);
            }
        }
}//GEN-LAST:event_renameMenuItemActionPerformed

    private void longitudeMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_longitudeMenuItemActionPerformed
        if (getCurrentSite() == null) { return; }
        // Same registration as the adjust tool; this one shifts the longitudes of the chosen grid.
        BathyLonsTool bva = new BathyLonsTool(this, getCurrentSite());
        addPropertyChangeListener("currentSite", bva);
        addPropertyChangeListener("selectedGrid", bva);
        switch (outputTabbedPane.getSelectedIndex()) {
        case 0: // setup tab
        case 1: // initial condition tab
            outputTabbedPane.setSelectedIndex(2);
            break;
        }
        bva.setVisible(true);
    }//GEN-LAST:event_longitudeMenuItemActionPerformed

    private void importSourcesMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_importSourcesMenuItemActionPerformed
        final SiteInfo site = getCurrentSite();
        if (site == null) { return; }
        final JFileChooser chooser = new JFileChooser(new File(CMIUtil.workingDirName));
        chooser.setFileFilter(new SimpleFileFilter(".xml","XML file of ComMIT sources"));
        chooser.setSelectedFile(new File(CMIUtil.workingDirName, site.getName()+"_Sources.xml"));
        chooser.setDialogTitle("Import Site Sources");
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            log.log(Level.INFO, "Importing sources from xml file: {0}", f.getPath());
            if (f != null && f.exists()) {
                try {
                    String activeSource = site.getActiveSourceName(); //active changed after import!
                    site.importSourcesXMLFile(f);
                    site.setSource(activeSource); //reset active source as it was before import
                    // Null old value, so listeners rebuild the source list from the imported
                    // sources.
                    firePropertyChange("currentSite", null, site);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Couldn't import Sources from xml file", e);
                    JOptionPane.showMessageDialog(this, "Error importing Sources from xml: \n"
                            + e.getMessage());
                }
            }
        }
}//GEN-LAST:event_importSourcesMenuItemActionPerformed

    private void exportSourcesMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exportSourcesMenuItemActionPerformed
        final SiteInfo site = getCurrentSite();
        if (site == null) { return; }
        final JFileChooser chooser = new JFileChooser(new File(CMIUtil.workingDirName));
        chooser.setFileFilter(new SimpleFileFilter(".xml","XML file of ComMIT sources"));
        chooser.setSelectedFile(new File(CMIUtil.workingDirName, site.getName()+"_Sources.xml"));
        chooser.setDialogTitle("Export Site Sources");
        log.log(Level.INFO, "Exporting sources from Model Run {0} to xml file", site.getName());

        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            // The chooser's default file name is the site name followed by _Sources.xml in the
            // working directory.
            site.exportSourcesXMLFile(f);
        }
    }//GEN-LAST:event_exportSourcesMenuItemActionPerformed

    
    /**
     * Returns true when no model is running or the user agreed to stop it; agreeing also ends an
     * all-sources run. Returns false only when the user keeps the run.
     */
    private boolean askToStopModelRun() {
        boolean ret = true;
        if (mostModelRunner != null && mostModelRunner.isRunning()) {
            int result = JOptionPane.showConfirmDialog(this,
                    String.format("MOST is currently running the model with source %s.\n" +
                    "Do you wish to stop the run and switch to another source?",
                    getCurrentSite().getActiveSourceName()),
                    "Model Running", JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (result == JOptionPane.YES_OPTION) {
                if (mostModelRunner!=null) {
                    runningAllSources = false;
                    mostModelRunner.stop();
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }

    private static void addZipEntry(File f, String name, ZipOutputStream zos) throws IOException {
        // Copies the file in 1024-byte chunks into a new entry with the given name. The input is
        // closed even if writing fails, and the zip stream stays open for the caller.
        byte[] buf = new byte[1024];
        int len;
        FileInputStream fis = new FileInputStream(f);
        try {
            zos.putNextEntry(new ZipEntry(name));
            while ((len = fis.read(buf)) > 0) {
                zos.write(buf, 0, len);
            }
            zos.closeEntry();
        } finally {
            fis.close();
        }
    }

    /**
     * Live list; changing it directly fires no openSites event.
     */
    public ArrayList<SiteInfo> getOpenSites() { return openSites; }
    /**
     * The current site is held in CMIUtil.currentSiteInfo, not in a field of this class.
     */
    public SiteInfo getCurrentSite() { return CMIUtil.currentSiteInfo; }
    public void setCurrentSite(SiteInfo si) {
        setCurrentSite(si, false);
    }
    
    /**
     * forceNotify makes the currentSite event fire even when si is already current; the public
     * overload passes false.
     */
    private void setCurrentSite(SiteInfo si, boolean forceNotify) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Map source events are ignored for the whole switch, and listening is turned back on
        // before either return.
        ignoreEventEditorSourceChanges();
        // A null request keeps the current site while it is still open, else falls back to the
        // first open site, else stays null.
        if (si == null) {
            if (openSites.contains(getCurrentSite())) {
                si = getCurrentSite();
            } else if (!openSites.isEmpty()) {
                si = openSites.get(0);
            }
        }
        // Same site, by identity or equals: only the map is recentred and no event is fired.
        if (!forceNotify && (si == getCurrentSite() || (si != null && si.equals(getCurrentSite())))){
            eventEditor.jumpToCurrentSite();
            listenForEventEditorSourceChanges();
            setCursor(Cursor.getDefaultCursor());
            return;
        }
        log.log(Level.INFO,"\n\nSetting current site to {0}\n\n",si);
        // openSite returns the instance already in openSites when an equal one exists, so the
        // stored current site is that shared instance.
        si = openSite(si);
        // The outgoing site's loaded bathymetry grids are cleared before the switch.
        if (CMIUtil.currentSiteInfo != null) {
            CMIUtil.currentSiteInfo.clearLoadedBathymetryGrids();
        }
        SiteInfo oldSite = CMIUtil.currentSiteInfo;
        CMIUtil.currentSiteInfo = si;
        // Goes to every currentSite listener, including this frame's propertyChange, which
        // rebuilds the toolbar, menus and map.
        firePropertyChange("currentSite", oldSite, CMIUtil.currentSiteInfo);
        listenForEventEditorSourceChanges();
        setCursor(Cursor.getDefaultCursor());
    }

    private SiteInfo openSite(SiteInfo site) {
        SiteInfo osite = null;
        // A null site returns null without touching the list.
        if (site!=null) {
            for (SiteInfo s : openSites) { //maybe already open?
                if (s.equals(site)) {
                    osite = s;
                    break;
                }
            }
            // A new site is appended, the list re-sorted, and openSites fired with a null old
            // value so the event is delivered.
            if (osite == null) { //really new site, add it
                openSites.add(site);
                osite = site;
                Collections.sort(openSites);
                firePropertyChange("openSites", null, openSites);
            }
            return osite;
        }
        return osite;
    }

    /**
     * close the given site
     * @param site
     * @param confirmIfRunning if true, then show a dialog asking confirmation when its model is running
     * @return false if a model was running and the user elected to not close
     */
    public boolean closeSite(SiteInfo site, boolean confirmIfRunning) {
        // Only when the running model belongs to this site: with confirmIfRunning, Cancel aborts,
        // while OK or no confirmation stops the model.
        if (mostModelRunner != null && mostModelRunner.isRunning() &&
                site.equals(mostModelRunner.getModelSite())) {
            if (confirmIfRunning &&
                    JOptionPane.showConfirmDialog(this,
                    "MOST is currently running.\n"+
                    "You must stop the model run before closing.",
                    "Model running", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) == JOptionPane.CANCEL_OPTION) {
                return false;
            }
            mostModelRunner.stop();
        }
        openSites.remove(site);
        firePropertyChange("openSites", null, openSites);
        // If the closed site was current, setCurrentSite(null) now picks the first remaining open
        // site, or none.
        if (site.equals(getCurrentSite())) {
            setCurrentSite(null);
        }
        return true;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String pn = evt.getPropertyName();
        log.log(Level.INFO,"SiftShare recd propertyChange evt: " + pn +" from: "+evt.getSource());
        // Any event from the current site while a model runs is treated as a parameter change. The
        // model is stopped and nothing else happens, so even numberOutputTimesteps from that site
        // does not refresh the toolbar during a run.
        if (evt.getSource() == getCurrentSite() && mostModelRunner != null
                && mostModelRunner.isRunning()) {
            JOptionPane.showMessageDialog(this, "Changing the MOST parameters requires re-running the Model.\n" +
                    "Please re-run the model by clicking \"Start\"\n",
                    "Model running ... parameters changed", JOptionPane.WARNING_MESSAGE);
            runningAllSources = false;
            mostModelRunner.stop();
            return;
        } else if (evt.getSource() == this && "currentSite".equals(pn)) {
            // For currentSite from this frame, the frame's listener moves from the old site to the
            // new one, so only the current site's own events arrive here.
            SiteInfo oldsi = (SiteInfo)evt.getOldValue();
            SiteInfo si = (SiteInfo) evt.getNewValue();

            if (oldsi != null) {
                oldsi.removePropertyChangeListener(this);
            }
            boolean siteOpen = (si!=null);
            setTitle((siteOpen ? si.getName()+": " : "") +
                    WINDOW_TITLE_TEXT
            );
            modelNameButton.setText(siteOpen ? si.getDirName() : "none");
            // The flag stops sourceComboBoxActionPerformed from acting on the selection events
            // that removeAllItems and addItem produce during the rebuild.
            resettingSourceComboBoxModel = true;
            sourceComboBox.removeAllItems();
            if (siteOpen) {
                Set<String> snames = si.getSourceNames();
                for(String n : snames) {
                    sourceComboBox.addItem(n);
                }
                sourceComboBox.setSelectedItem(si.getActiveSourceName());
            } else {
                sourceComboBox.addItem("add a source");
            }
            resettingSourceComboBoxModel = false;

            // Menu items that need a site are enabled only while one is open.
            saveAnimMenuItem.setEnabled(siteOpen);
            saveGEMenuItem.setEnabled(siteOpen);
            saveTSMenuItem.setEnabled(siteOpen);
            cleanMenuItem.setEnabled(siteOpen);
            closeRunMenuItem.setEnabled(siteOpen);
            copyMenuItem.setEnabled(siteOpen);
            publishMenuItem.setEnabled(siteOpen);
            saveAnimMenuItem.setEnabled(siteOpen);
            cflMenuItem.setEnabled(siteOpen);
            smoothBathyMenuItem.setEnabled(siteOpen);
            exportMenuItem.setEnabled(siteOpen);
            eventMenuItem.setEnabled(siteOpen);
            hazardAssessmentMenuItem.setEnabled(siteOpen);
            runCancelButton.setEnabled(siteOpen);

            // A grid information frame left open for the old site is closed.
            if (gif != null)
                gif.closeFrame();

            updateEventEditorSite(si);
            eventEditor.jumpToCurrentSite();
            updateModelOutputLog(si);
            //update the combobox and progress bar
            updateToolbarSite(si);
            
            modelSetupPanel.repaint();
            // Subscribes to the new site's events, which the first branch and the
            // numberOutputTimesteps branch handle.
            if (si != null) si.addPropertyChangeListener(this);
        } else if ("numberOutputTimesteps".equals(pn) || "openSites".equals(pn)) {
            // Rebuilds the site combo and progress bar for the current site.
            updateToolbarSite(getCurrentSite());
        } else if ("sourceSwitched".equals(pn)) {
            // The site already holds the new active source. Map edits are ignored while the editor
            // is set to it, then the log, event mark and progress bar are refreshed.
            SiteInfo si = CMIUtil.currentSiteInfo;
            log.info("sourceSwitched: "+si.getActiveSourceName()+" inv: "+si.getSourceNamesAndSlips());
            listenForSourceChanges = false;
            eventEditor.setActive(si.getSourceNamesAndSlips());
            eventEditor.jumpToFromCB("to Selected");
            updateModelOutputLog(si);
            updateModelSourceScenario();
            outputMessages.setStoppedProgressBar(si);
            listenForSourceChanges = true;
            if (runningAllSources) { startStopModelProcess(); } // continue with the next source
        } else if ("sourceScenario".equals(pn)) { //event loaded to site
            updateModelSourceScenario();
        }

    }

    public void updateModelSourceScenario() {
        // Requires a current site, since getCurrentSite is dereferenced at once.
        SourceScenario ss = getCurrentSite().getSourceScenario();
        if (ss!=null) {
            log.info(ss.toString());
            double lon = ss.getSeismicEvent().getLongitude();
            double lat = ss.getSeismicEvent().getLatitude();
            eventEditor.setEpicenter(lon,lat);
            eventEditor.plotMark(true);
            projectLabel.setText(ss.getSeismicEvent().toString());
        } else {
            log.info("No SourceScenario for this source");
            eventEditor.plotMark(false);
            projectLabel.setText("none");
        }
    }

    public void listenForEventEditorSourceChanges() {
        log.info("Listening for EventEditor source changes");
        // Also called at the end of each site switch and database reload to reopen the gate closed
        // by ignoreEventEditorSourceChanges.
        listenForSourceChanges = true;
    }

    public void ignoreEventEditorSourceChanges() {
        log.info("Ignoring EventEditor source changes");
        listenForSourceChanges = false;
    }

    // gets called by the EventEditor, for 'sources changed' event
    @Override
    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        log.log(Level.INFO,"in SiftShare.actionPerformed, actionCommand: {0}", actionCommand);
        // Only the editor's "sources changed" command is handled, and only while listening is on.
        if (actionCommand.equals("sources changed") && listenForSourceChanges) {
            if (getCurrentSite() == null) { return; } //no site loaded
            // If an output file exists (the one getOutputFile(3) returns), the user confirms first
            // because results would be lost. A running model changes the warning text and is
            // stopped on yes.
            if (getCurrentSite().getOutputFile(3).exists()) {
                String msg = "This Model Run has Model Results!\nChanging the Unit Sources will delete Model Results\nContinue changing the Unit Source combination?";
                Boolean running = false;
                // Listening stays off during the dialog and the possible restore below, so source
                // events raised meanwhile are ignored.
                listenForSourceChanges = false;
                if (mostModelRunner!=null && mostModelRunner.isRunning()) {
                    running = true;
                    msg = "This Model Run is currently running!\nChanging the Unit Sources will stop the model\nContinue changing the Unit Source combination?";
                }
                int result = JOptionPane.showConfirmDialog(this, msg, "Warning",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (result==JOptionPane.YES_OPTION) {
                    //set site to new sources
                    getCurrentSite().setSourceNamesAndSlips(eventEditor.getActiveSourceCombo().getSourceNames());
                    if (running) { mostModelRunner.stop(); }
                    CMIUtil.cleanMostOutput(getCurrentSite(), true, false, true, false);
                    //model is gone
                    for (ModelListener ml : modelListeners) {
                        ml.modelStopped(new ModelEvent(getCurrentSite(),
                                200, 0));
                    }
                } else {
                    //leave previous sources
                    eventEditor.setActive(getCurrentSite().getSourceNamesAndSlips());
                }
                // The initial-condition image is reread whichever way the user answered.
                sicPanel.readGrid();
                listenForSourceChanges = true;

            } else {
                // With no results yet, the site silently takes the editor's combination.
                listenForSourceChanges = false;
                getCurrentSite().setSourceNamesAndSlips(eventEditor.getActiveSourceCombo().getSourceNames());
                listenForSourceChanges = true;
            }
        }
    }


    public void updateEventEditor(boolean showProgressMonitor) {
        // The unit-source reload runs in PropagationUpdateWorker; with a monitor, its note shows
        // which database is being read.
        PropagationUpdateWorker eventEditorWorker = new PropagationUpdateWorker();
        if (showProgressMonitor) {
            IndeterminateProgressMonitor pm = new IndeterminateProgressMonitor(
                    this, "Updating propagation database...        ");
            eventEditorWorker.setProgressMonitor(pm);
            pm.setAlwaysOnTop(true);
            pm.setVisible(true);
            pm.setSwingWorker(eventEditorWorker);
        }
        eventEditorWorker.start();
    }

    /**
     * read the DATABASE_LOC property and return the list of locations to use
     * @return the list of db server addresses, empty if none configured
     */
    private List<String> updateDatabaseLocs() {
        log.info("\n\nStarting update Database\n\n");
        List<String> dbLocs;
        // An empty DATABASE_LOC gives an empty list, so no database is read. Otherwise the
        // comma-split entries come back as a fixed-size list.
        if (CMIUtil.DATABASE_LOC.length() != 0) {
            dbLocs = Arrays.asList(CMIUtil.DATABASE_LOC.split(","));
            for (String db: dbLocs) {
                if (!db.startsWith("http") && !db.equalsIgnoreCase("(default server)")) {
                }
            }
        } else {
           dbLocs = Collections.emptyList();
        }
        return dbLocs;
    }

    private Stack<Color> getColorStack() {
        // Colours pop in reverse order of pushing: yellow first, then magenta and dark green, with
        // tan last. After all ten are used, showPropExtents falls back to white.
        Stack<Color> colorStack = new Stack<>();
        colorStack.push(new Color(204, 153, 51)); // tan

        colorStack.push(new Color(255, 153, 51)); // orange
        colorStack.push(new Color(204, 255, 102)); // green

        colorStack.push(new Color(0, 0, 0)); // black

        colorStack.push(new Color(204, 255, 255)); // cyan
        colorStack.push(new Color(153, 0, 153)); // purple

        colorStack.push(new Color(255, 41, 102)); // hot pink
        colorStack.push(new Color(0, 153, 51)); // dark green

        colorStack.push(new Color(204, 51, 255)); // magenta

        colorStack.push(new Color(255, 255, 102)); // yellow

        return colorStack;
    }

    /**
     * Background reload of the unit-source databases. It clears the editor's sources, adds local
     * custom propagation outputs, reads each configured database, rebuilds the current site's map
     * state, preloads earthquake events and checks for a MOST update; finished then reopens the
     * previous sites.
     */
    private class PropagationUpdateWorker extends SwingWorker {

        private IndeterminateProgressMonitor pm = null;
        private ListIterator<String> dbiter;
        /**
         * Thread reading the current database, joined by loadUnitSources. dbthreadError brings
         * back its IOException, or the interrupt that ended the wait.
         */
        private Thread dbthread = null;
        private Exception dbthreadError = null;
        PropagationUpdateWorker() {
        }

        public void setProgressMonitor(IndeterminateProgressMonitor pm) {
            this.pm = pm;
        }
        
        private void doReadDb(String dbaddr) {
            // Cleared before each read, so an earlier location's error isn't taken for this one.
            dbthreadError = null;
            try {
                log.info("loading infosz from server, global: "+CMIUtil.propGlobal);
                eventEditor.addDatabaseLocation(dbaddr, CMIUtil.propGlobal);
            } catch (IOException ex) {
                dbthreadError = ex;
            }        
        }
        
        private void loadUnitSources() {
            dbiter = updateDatabaseLocs().listIterator();
            while(dbiter.hasNext()) {
                String dbloc = dbiter.next();
                // The "(default server)" marker maps to the configured server address plus
                // "/compressed/", unless the address already contains "/compressed"; a server
                // address S becomes S + "/compressed/".
                boolean isComMITServer = dbloc.equals("(default server)");
                final String dbaddr = isComMITServer ?
                        CMIUtil.commitServerAddress + (CMIUtil.commitServerAddress.contains("/compressed")?"" : "/compressed/" )
                        : dbloc;
                // Offline mode skips the default server and https locations but still reads local
                // folders and plain http addresses.
                if (CMIUtil.workOffline && (dbaddr.startsWith("https:") || isComMITServer)) {
                    continue;
                }
                if (pm != null) {
                    pm.setNoteLabel(dbaddr + (dbaddr.endsWith("/") ? "" : "/")+
                            "info_sz.dat");
                }
                //DB read is in separate thread so we can be interrupted and bring up the
                // dialog to select commit server address only if an error happens
                dbthread = new Thread(new Runnable() {
                    public void run() {
                        doReadDb(dbaddr);
                    }
                }, dbloc);
                // Joined at once, so databases are read one at a time. An interrupt of this worker
                // stops the wait, is recorded as the error, and interrupts the reader.
                dbthread.start();
                try {
                    dbthread.join();
                } catch (InterruptedException ex) {
                    dbthreadError = ex;
                    dbthread.interrupt();
                    dbthread = null;
                }
                // Clearing a pending interrupt here keeps it from breaking the next location's
                // join.
                Thread.interrupted(); //reset the interrupt status
                // Only a failure of the default server offers server selection; errors at other
                // locations are dropped. The progress monitor is hidden while the selector is
                // open.
                if (dbthreadError != null && isComMITServer) {
                    //pop up server selection (error mode)
                    if (pm != null) {
                        pm.setVisible(false);
                    }
                    ComMITServerSelector serverDlg = new ComMITServerSelector(
                            mainApp, CMIUtil.commitServerAddress,
                            CMIUtil.workOffline);
                    serverDlg.setErrorMode(true);
                    serverDlg.setLocationRelativeTo(mainApp);
                    serverDlg.setVisible(true);
                    if (pm != null) {
                        pm.setVisible(true);
                    }

                    String newServer = serverDlg.getSelectedServerAddress();
                    if (newServer== null) {
                        //User cancelled selection, don't load
                    } else {
                        // A chosen address is saved, and previous() steps back so the loop reads
                        // the marker again, rebuilding its address from
                        // CMIUtil.commitServerAddress. A cancelled selection moves on to the next
                        // location.
                        prefsDialog.setComMITServerAddress(newServer, serverDlg.getWorkOffline());
                        dbiter.previous(); //back up so we can read again
                    }
                }
            }
        }
        
        @Override
        public Object construct() {
            // The previous active combination is saved as text, for comparison after the reload.
            String prev_sc = eventEditor.getActiveSourceCombo().getSourceNames();
            ignoreEventEditorSourceChanges();
            eventEditor.clearUnitSources();
            // The local info_sz.dat in the propagation folder is deleted before that folder's
            // custom outputs are added again.
            new File(CMIUtil.propDirName + File.separator + "info_sz.dat").delete();
            addPropfolderUnitSources();

            loadUnitSources();
            
            // With a current site, its map state is rebuilt. If resolving the old text against the
            // new sources gives different text, some unit sources are gone, so the
            // initial-condition panel is cleared and the user warned.
            if (getCurrentSite() != null) {
                updateEventEditorSite(getCurrentSite());
                SourceCombo sc = eventEditor.getSourceComboFromString(prev_sc);
                if (!sc.getSourceNames().equals(prev_sc)) { //units changed from last site->ee
                    log.warning("database changed, initial condition must be re-calculated for this site.");
                    sicPanel.clearData();
                    JOptionPane.showMessageDialog(pm.getParent(),
                            "One or more of the unit sources selected is no longer available from the source databases",
                            "Unit source database changed", JOptionPane.WARNING_MESSAGE);
                }
            }
            // Extents are redrawn only if the option is on and the frame is visible.
            if (propExtentsCheckBoxMenuItem.isSelected() && isVisible()) {
                showPropExtents();
            }

            if (pm != null) {
                pm.setNoteLabel("Parsing Earthquake Events");
            }
            OpenEventDialog.loadQuakeEvents(); //preload events

            //check version of MOST executable and download
            if (pm!=null) { pm.setNoteLabel("Checking for MOST model update"); }
            // Shown after a successful MOST download started by the check below.
            MED.setCompletionCallback(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(mainApp,
                            "The MOST model was successfully updated.",
                            "Update completed",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            });
            MED.initialCheckForMostUpdate(mainApp, 0);
            return null;
        }

        @Override
        public void finished() {
            // Runs after every reload, not only at startup; openSite matches sites already open,
            // so they are not duplicated.
            openPreviousModels();
            listenForEventEditorSourceChanges();
            if (pm != null) { pm.closeMe(); }
            modelSetupPanel.repaint();
        }
    }


    private void addPropfolderUnitSources() {
        File dir = new File(CMIUtil.propDirName);
        File[] files = dir.listFiles();
        // A missing or unreadable propagation folder adds nothing and leaves the editor's sources
        // unchanged.
        if (files == null) return;
        int numAdded = 0;
        ArrayList<String> filesNotAdded = new ArrayList<>();

        Color customColor = new Color(255, 255, 0); // yellow
        //add a UnitSource if the ha,ua,va files for the hydrograph are all there
        PropagationDatabase propdb = PropagationDatabase.getInstance();
        for (File f: files) {
            String fileName = f.getPath();
            // A source needs all three files: for xha.nc, xua.nc and xva.nc must also exist.
            if (fileName.endsWith("ha.nc")) {
                if (new File(fileName.replaceAll("ha.nc", "ua.nc")).exists()
                        && new File(fileName.replaceAll("ha.nc", "va.nc")).exists()) {
                    UnitSource us = null;
                    try {
                        NetcdfFile ncf = NetcdfFile.open(fileName);
                        Attribute att = null;
                        // Files with an IC_Deformation_file attribute are named from their
                        // attributes as zone code, row and column; zone code "ab", row 12 and
                        // column "a" give "ab12a". The row may be stored as text or as a number.
                        // Files without that attribute are built from the file alone.
                        att = ncf.findGlobalAttribute("IC_Deformation_file");
                        if (att != null) {
                            us = new UnitSource(fileName);
                            att = ncf.findGlobalAttribute("Source_Zone_Code");
                            if (att!=null) { us.setZoneCode(att.getStringValue()); }
                            att = ncf.findGlobalAttribute("Source_Zone_Name");
                            if (att!=null) { us.setZone(att.getStringValue()); }
                            att = ncf.findGlobalAttribute("Source_Row");
                            int row = -999;
                            if (att.isString()) { row = Integer.parseInt(att.getStringValue()); }
                            else { row = att.getNumericValue().intValue(); }
                            us.setNameNumber(row);

                            att = ncf.findGlobalAttribute("Source_Column");
                            String col = att.getStringValue();
                            us.setNameLetter(col);

                            us.setName(String.format("%s%d%s",us.getZoneCode(), us.getNameNumber(), us.getNameLetter()));

                            us.parseName();
                        } else {
                            us = new UnitSource(new File(fileName));
                        }
                        ncf.close();
                        // Every custom source found here is drawn yellow.
                        us.setRGB(customColor.getRGB());
                        log.info("Custom Prop output found, adding: "+us.toString());
                        numAdded++;
                        propdb.addUnitSource(us);
                    } catch (IOException ioe) {
                        log.log(Level.WARNING, "Error creating Unitsource.", ioe);
                        filesNotAdded.add(fileName);
                    }
                }
            }

        }
        log.info("Files added to PropDB: "+numAdded);
        // Files that couldn't be read are listed together in one warning.
        if (filesNotAdded.size()>0) {
            StringBuffer sb = new StringBuffer();
            String comma = "";
            for (String s: filesNotAdded) { sb.append(comma);sb.append(s);comma = ", "; }
            log.warning("Files NOT added to PropDB: "+sb.toString());
        }
        // The editor receives the whole propagation database list, not just the files added here.
        eventEditor.setSources(propdb.getUnitSources());
    }

    public void checkForLocalPropRunUpdates(JFrame frame) {
        log.info("Checking for local Propagation updates");
        boolean foundone = false;
        ArrayList<SiteInfo> outOfDateSites = new ArrayList<>();
        // Each open site's folder is scanned for files that start with "cu" and end with "ha.nc".
        // A site is listed once for each out-of-date file.
        for (SiteInfo si: getOpenSites()) {
            //check each cropped custom propagation file in the site folder against its source
            File[] fa = si.getSiteDirectory().listFiles();
            if (fa == null) continue;
            for (int i=0;i<fa.length;i++) {
                final String fname = fa[i].getName();
                if (fname.startsWith("cu") && fname.endsWith("ha.nc")) {
                    if (!isCurrent(fa[i])) {
                        foundone = true;
                        outOfDateSites.add(si);
                        log.fine("Found outOfDate prop cache for site: "+si);
                    }
                }
            }
        }

        if (foundone) {
            int ret = JOptionPane.showConfirmDialog(frame,
                    "Some Model Runs have cached local Custom Propagation Runs\n"+
                    "that are out-of-date.  Clear these and use the new ones?",
                    "Use new Custom Propagation Runs?",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            // On yes, any running model is stopped and each listed site's output is cleaned. Every
            // ModelListener then gets a status-200 stop for the current site, and the map's
            // cropped sources are reread.
            if (ret==JOptionPane.YES_OPTION) {
                if (mostModelRunner!=null && mostModelRunner.isRunning()) {
                    mostModelRunner.stop();
                }
                for (SiteInfo si : outOfDateSites) {
                    CMIUtil.cleanMostOutput(si, true, true, true);
                }
                //model is gone
                for (ModelListener ml : modelListeners) {
                    ml.modelStopped(new ModelEvent(getCurrentSite(),
                            200, 0));
                }
                addEESiteSources(getCurrentSite(), true);
            }
        }

    }

    /**
     * return true if the given croppedPropFile seismic params and time length
     * match the propagation file it was cropped from
     * @param croppedPropFile
     */
    public boolean isCurrent(File croppedPropFile) {
        boolean retval = true;
        NetcdfFile ncCrop = null;
        NetcdfFile ncProp = null;
        try {
            // The cropped file names its source in the croppedfrom attribute. Both files are
            // closed in finally, including on the early return.
            ncCrop = NetcdfFile.open(croppedPropFile.getPath());
            ncProp = NetcdfFile.open(ncCrop.findGlobalAttribute("croppedfrom").getStringValue());
            // A source without Source_Length counts as a custom deformation run and is always
            // reported as out of date.
            if (ncProp.findGlobalAttribute("Source_Length")==null) {
                log.info("Found a custom deformation propagation run, updating inundation models that depend on it.");
                return false;
            }
            // Each seismic attribute must be equal in both files, and the time dimensions must
            // have the same length. A mismatch sets false, but the checks go on.
            if (!ncProp.findGlobalAttribute("Source_Length").equals(
                    ncCrop.findGlobalAttribute("Source_Length"))) {
                retval = false;
            }
            if (!ncProp.findGlobalAttribute("Source_Width").equals(
                    ncCrop.findGlobalAttribute("Source_Width"))) {
                retval = false;
            }
            if (!ncProp.findGlobalAttribute("Source_Longitude").equals(
                    ncCrop.findGlobalAttribute("Source_Longitude"))) {
                retval = false;
            }
            if (!ncProp.findGlobalAttribute("Source_Latitude").equals(
                    ncCrop.findGlobalAttribute("Source_Latitude"))) {
                retval = false;
            }
            if (!ncProp.findGlobalAttribute("Dip").equals(
                    ncCrop.findGlobalAttribute("Dip"))) {
                retval = false;
            }
            if (!ncProp.findGlobalAttribute("Rake").equals(
                    ncCrop.findGlobalAttribute("Rake"))) {
                retval = false;
            }
            if (!ncProp.findGlobalAttribute("Strike").equals(
                    ncCrop.findGlobalAttribute("Strike"))) {
                retval = false;
            }
            if (!ncProp.findGlobalAttribute("Slip").equals(
                    ncCrop.findGlobalAttribute("Slip"))) {
                retval = false;
            }
            if (!ncProp.findGlobalAttribute("Depth").equals(
                    ncCrop.findGlobalAttribute("Depth"))) {
                retval = false;
            }
            if ((NCUtil.findNcDimension(ncProp, "time")).getLength()!=
            	(NCUtil.findNcDimension(ncCrop, "time")).getLength()) {
                retval = false;
            }

        } catch (IOException | NullPointerException ex) {
            retval = false;
            log.log(Level.WARNING, "Error checking seismic params for cropped file", ex);
        } finally {
            try {
                if (ncProp != null) { ncProp.close(); }
            } catch (IOException ex) {
                log.log(Level.FINE, "Error closing propagation file", ex);
            }
            try {
                if (ncCrop != null) { ncCrop.close(); }
            } catch (IOException ex) {
                log.log(Level.FINE, "Error closing cropped file", ex);
            }
        }
        return retval;
    }

    private void showPropExtents() {
        //1) make PropGrid for each extent, use unique color for each
        //2) color each UnitSource by its extent
        log.info("Checking UnitSources for grid extent in EE");
        String zone = "";
        Color currentColor = new Color(255, 255, 255); // white
        NetcdfFile nc;
        Stack<Color> colorStack = getColorStack();

        // The sorted copy is walked in order, and a grid lookup runs each time the zone differs
        // from the previous source's zone.
        List<UnitSource> sources = new ArrayList<>();
        sources.addAll(eventEditor.getSources());
        Collections.sort(sources);

        eventEditor.clearPropGrids();
        eventEditor.drawGrids(true);
        eventEditor.jumpTo("World");
        for (UnitSource aSource : sources) {
            // Cropped sources are skipped and keep their colour.
            if (aSource.isCropped()) {
                continue;
            }

            // The grid is fetched only when the zone changes; following sources of the same zone
            // take the current colour.
            if (!aSource.getZone().equals(zone)) {

                zone = aSource.getZone();
                // http is rewritten to https before the file is opened.
                String URLName = aSource.getFileName().replaceAll("http:", "https:");
                try {
                	PropGrid pg;
                    // Files on a compressed server are asked for their extents as properties:
                    // xmin, ymin, xmax, ymax, xsize and ysize. Other remote files open through
                    // DODS, local ones directly, and their coordinates are read from the file.
                    if (URLName.startsWith("http") && URLName.contains("/compressed/")) {
                    	log.info(URLName);
                        Properties pgprop = new Properties();
                        try (InputStream pgis = new URL(URLName+"?global="+
                                (CMIUtil.propGlobal ? "true" : "false")+"&extents=true").openStream()) {
                            pgprop.load(pgis);
                        }
                        double minLon = Double.parseDouble(pgprop.getProperty("xmin"));
                        double minLat = Double.parseDouble(pgprop.getProperty("ymin"));
                        double maxLon = Double.parseDouble(pgprop.getProperty("xmax"));
                        double maxLat = Double.parseDouble(pgprop.getProperty("ymax"));
                        int numLon = Integer.parseInt(pgprop.getProperty("xsize"));
                        int numLat = Integer.parseInt(pgprop.getProperty("ysize"));
                        pg = new PropGrid(minLon, maxLon, minLat, maxLat, numLon, numLat);
                    }
                    else
                    {
                    	if (URLName.startsWith("https:") || URLName.startsWith("dods:")) {
                    		nc = new DODSNetcdfFile(URLName);
                    	} else {
                    		nc = NetcdfFile.open(URLName);
                    	}

                    	try {
                    		PropFileReaderBase pfr = new PropFileReaderBase(nc);
                    		pg = new PropGrid(pfr.getLongitudeCoordinates(), pfr
                    				.getLatitudeCoordinates());
                    	} finally {
                    		nc.close();
                    	}
                    }
                    // -9999 marks a grid with no colour yet. addPropGrid returns -9999 for extents
                    // not seen before, otherwise the colour of the equal grid already added.
                    pg.setRGB(-9999); //init
                    log.log(Level.FINE, "checking Propagation Grid extents for zone: {0}: {1}",
                            new Object[] {zone, pg});

                    // if an equal extent already exists, reuse its color, else use a new color
                    int testColor = eventEditor.addPropGrid(pg);
                    if (testColor == -9999) { // new grid, set new color
                        // Unique extents take the next colour from the stack.
                        log.fine("added new PropGrid (extents are unique)");
                        // get next color
                        currentColor = colorStack.empty() ? new Color(255,
                                255, 255) : colorStack.pop(); // white when colors run out
                        pg.setRGB(currentColor.getRGB());
                    } else {
                        currentColor = new Color(testColor);
                    }
                    aSource.setRGB(currentColor.getRGB());
                } catch (Exception ex) {
                    log.log(Level.WARNING, "Error opening Propagation file:"
                            + URLName + " to check grid size", ex);
                }

                // Checked after each zone, so cancelling the worker ends the scan; interrupted()
                // also clears the flag.
                if (Thread.interrupted()) {
                    return;
                }
                eventEditor.repaint();
            } else {
                aSource.setRGB(currentColor.getRGB());
            }
        }

    }

    private void hidePropExtents() {
        ArrayList<UnitSource> sources = eventEditor.getSources();
        for (UnitSource aSource : sources) {
            // Every source is reset to one fixed opaque colour, and grid outlines are hidden.
            aSource.setRGB(0xffe1e1e1);
        }
        eventEditor.drawGrids(false);
    }

    /**
     * show the ComMIT pdf help file
     */
    private void showHelp() {
        String ver = VERSION.trim();
        // The manual name uses the version cut at the first "a" or "b"; "1.8.6b2" gives
        // ComMITManual1.8.6.pdf. The file is unpacked into etc on each call and opened with the
        // system viewer.
        if (ver.contains("a")) {
        	ver = ver.substring(0, ver.indexOf("a"));
        }
        if (ver.contains("b")) {
        	ver = ver.substring(0, ver.indexOf("b"));
        }

        File f = new File(CMIUtil.etcDirName, "ComMITManual"+ver+".pdf");
        try {
            CMIUtil.unpackFile(this, "html/ComMITManual"+ver+".pdf",
                    new File(CMIUtil.etcDirName), f.getName());
            Desktop.getDesktop().open(f);
        } catch (IOException ex) {
            log.log(Level.WARNING, "Can't open the help file: "+f.getPath(), ex);
            JOptionPane.showMessageDialog(this,
                    "Can't open PDF file, please install Adobe Acrobat",
                    "Error opening Help document", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Prepare to exit the Application: confirm if needed, stop a running model
     * and save the preferences
     * @return false if the user chose not to exit
     */
    public boolean closeApp() {
        boolean modelRunning = (mostModelRunner != null && mostModelRunner
                .isRunning());
        // A dialog appears when the user chose to confirm exits or a model is running. The
        // always-ask choice is kept in memory and in preferences, whatever the answer.
        if (CMIUtil.showExitDialog || modelRunning) {
        	String msg = (modelRunning)? String.format("A model is still running. ") : "";
            final AlwaysAskYesNoDialog aad = new AlwaysAskYesNoDialog(mainApp,
                    true, msg+"Do you really want to exit?", "Exit confirmation", "EXIT_DIALOG");
            int result = aad.showDialog();
            CMIUtil.showExitDialog = aad.alwaysAsk();
            preferences.putBoolean("EXIT_DIALOG", aad.alwaysAsk());
            // Any answer other than 1 cancels the exit.
            if (result != 1){
                return false;
            }
        }
        if (modelRunning && mostModelRunner != null) {
        	mostModelRunner.stop(); 
        }

        // Window bounds and split position are stored for the next start, when the constructor
        // reads them.
        preferences.putInt("WINDOW_X", getX());
        preferences.putInt("WINDOW_Y", getY());
        preferences.putInt("WINDOW_WIDTH", getWidth());
        preferences.putInt("WINDOW_HEIGHT", getHeight());
        preferences.putInt("SPLIT_POS", mostResultsPanel.getSplitPanePosition());

        prefsDialog.savePrefs();

        log.info("\nClosing ComMIT application.\n");
        return true;
    }

    public boolean addModelListener(ModelListener me) {
        // Listeners added here also reach later runs, because startStopModelProcess passes this
        // list to each new ModelRunner.
        return modelListeners.add(me);
    }

    public boolean removeModelListener(ModelListener me) {
        return modelListeners.remove(me);
    }

    public AbstractGridTool getCurrentGridTool() {
        return currentGridTool;
    }

    /**
     * Set up any OS-specific User Interface idioms
     */
    private void platformSpecificUI() {
        // Runs only on macOS with the screen menu bar turned on. Quit, About and Preferences then
        // call closeApp, showAboutDialog and showPrefsDialog, looked up by name, so renaming any
        // of them makes this throw and only log a warning.
        if (System.getProperty("os.name").toLowerCase().startsWith("mac os x")
                && "true"
                .equals(System.getProperty("apple.laf.useScreenMenuBar"))) {

            try {
                OSXAdapter.setQuitHandler(this,
                        getClass().getDeclaredMethod("closeApp", (Class[]) null));
                OSXAdapter.setAboutHandler(this,
                        getClass().getDeclaredMethod("showAboutDialog",
                        (Class[]) null));
                OSXAdapter.setPreferencesHandler(this,
                        getClass().getDeclaredMethod("showPrefsDialog",
                        (Class[]) null));
                helpMenu.remove(aboutMenuItem);
                editMenu.remove(prefsMenuItem);
                fileMenu.remove(exitMenuItem);
                // Removing Exit leaves its separator last in the menu; the separator is dropped as
                // well when other items remain.
                int mcc = fileMenu.getMenuComponentCount()-1;
                if (mcc > 0 && fileMenu.getMenuComponent(mcc) instanceof JSeparator) {
                    fileMenu.remove(mcc);
                }

            } catch (Exception e) {
                log.log(Level.WARNING, "Error configuring Mac OS X user interface: {0}", e.getMessage());
            }
        }
        // set window icon
        try {
            // getResource returns null for a missing icon; the resulting exception is caught and
            // the default icon stays.
            setIconImage(Toolkit.getDefaultToolkit().getImage(
                    getClass().getResource("images/ComMITIcon.gif")));
        } catch (NullPointerException e) {
            // eat exception and let java draw default icon
        }
    }

    /**
     * Open the Event dialog and apply the selected event to the current source.
     * If requested in the dialog, a copy of the current model run is created
     * for the selected event first.
     *
     * @param projectMode passed to the OpenEventDialog
     */
    private void doEventDialog(boolean projectMode) {
        if (getCurrentSite() == null) { return; }
        OpenEventDialog dlg = new OpenEventDialog(this, getCurrentSite(), projectMode, eventEditor);
        dlg.setSelectedScenario(getCurrentSite().getSourceScenario());
        dlg.setVisible(true);
        // Any return status other than 1 cancels.
        if (dlg.getReturnStatus()!=1) { return; }
        SourceScenario ss = dlg.getSelectedSourceScenario();

        if (ss!=null) {
            if (dlg.getCreateModelRun()) {
                try {
                    log.info("Creating new Model Run from 'Add Event' dialog");
                    // With "create model run" the current site is copied under a new name. The
                    // text after the last underscore is dropped, but only if that underscore is
                    // past index 1, and the event's simple source name is appended; site hilo_a
                    // with simple name X gives hilo_X.
                    String basename = getCurrentSite().getName();
                    int idx = basename.lastIndexOf('_');
                    if (idx>1) { 
                        basename = basename.substring(0, idx);
                    }
                    basename = basename+"_"+
                            SourceCombo.getSimpleName(ss.getSourceNamesAndSlips());
                    String newSiteName = basename;
                    HashSet<String> siteNames = new HashSet<>();
                    for(SiteInfo si : openSites) {
                    	siteNames.add(si.getName().toLowerCase());
                    }
                    
                    int count = 0;
                    // Names must be unique among open sites, ignoring case. A clash appends _ver1,
                    // _ver2 and so on, so if hilo_X is taken the copy becomes hilo_X_ver1.
                    while (siteNames.contains(newSiteName.toLowerCase())) {
                        ++count;
                        newSiteName = String.format("%s_ver%d", basename, count);
                    }
                    SiteInfo si = SiteInfo.copySite(getCurrentSite(), 
                            new File(CMIUtil.workingDirName), newSiteName);
                    if (mostModelRunner != null && mostModelRunner.isRunning()) {
                        mostModelRunner.stop();
                    }
                    // The copy becomes current before the event is applied, so the steps below
                    // change the copy.
                    setCurrentSite(openSite(si));
                }
                catch (IOException ex) {
                    log.log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(this,
                            "Could not create new model run:\n\n" + ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            ignoreEventEditorSourceChanges(); //keep EE from jumping around while updating

            //if the unit sources are different, wipe out last results
            try {
                // Results are discarded only when the event's combination differs from the site's.
                // A database lookup failure skips the comparison and keeps the results.
                SourceCombo projectSC = new SourceCombo(ss.getSourceNamesAndSlips(),
                        PropagationDatabase.getInstance());
                SourceCombo currentSC = new SourceCombo(getCurrentSite().getSourceNamesAndSlips(),
                        PropagationDatabase.getInstance());
                if (!currentSC.equals(projectSC)) {
                    if (mostModelRunner != null && mostModelRunner.isRunning()) {
                        mostModelRunner.stop();
                    }
                    CMIUtil.cleanMostOutput(getCurrentSite(), true, false, true);
                    //model is gone
                    for (ModelListener ml : modelListeners) {
                        ml.modelStopped(new ModelEvent(getCurrentSite(),
                                200, 0));
                    }
                }
            } catch (PropagationDatabaseException pde) {
                log.warning("Can't get SourceCombo from propdb...");
            }

            ignoreEventEditorSourceChanges();
            // The site stores the event's combination and scenario, then listeners, the map marker
            // and the label are updated to match.
            getCurrentSite().setSourceNamesAndSlips(ss.getSourceNamesAndSlips());
            getCurrentSite().setSourceScenario(ss);

            firePropertyChange("sourceScenario", null, ss);
            eventEditor.setActive(ss.getSourceNamesAndSlips());

            double lon = ss.getSeismicEvent().getLongitude();
            double lat = ss.getSeismicEvent().getLatitude();
            eventEditor.setEpicenter(lon,lat);
            eventEditor.plotMark(true);
            projectLabel.setText(ss.getSeismicEvent().toString());

            //center the new active source
            eventEditor.jumpToFromCB("to Selected");
            sicPanel.readGrid();

            listenForEventEditorSourceChanges();
        }
    }

    /**
     * Listener class to receive update messages from the MOST model running
     * processes and update the appropriate components of the App GUI
     */
    private class SiftShareModelListener implements ModelListener {

        /**
         * Status of the last update received, 100 before any arrives. A status-201 stop for the
         * current site while this is 100 is reported as a setup error rather than a MOST error.
         */
        private int lastStatus = 100;

        @Override
        public void modelStarted(final ModelEvent me) {
            CMIUtil.runOnDispatchThread(new Runnable() {

                @Override
                public void run() {
                    log.log(Level.FINE, "SiftShareModelListener.modelStarted: {0}", me);
                    // Events for sites other than the current one are ignored.
                    if (!me.getSourceModel().equals(getCurrentSite())) {
                        return;
                    }
                    modelLogTextArea.setText("");
                    // The log view and progress bar restart for the new run.
                    outputMessages.updateProgressBar(null, 0, 0);
                    modelLogUpdate(me);
                    runCancelButton.setText("Stop model");
                    runCancelButton.setIcon(modelStopIcon);
                }
            });
        }

        @Override
        public void modelStopped(final ModelEvent me) {

            CMIUtil.runOnDispatchThread(new Runnable() {

                @Override
                public void run() {
                    log.log(Level.FINE, "SiftShareModelListener.modelStopped: {0}", me);
                    // cleared before any message box, whose event loop may start the next model
                    mostModelRunner = null;
                    // The button is reset for any site, but log and progress only for the current
                    // one.
                    runCancelButton.setText("Start model");
                    runCancelButton.setIcon(modelStartIcon);
                    siteComboBox.repaint(); //combobox must get 'stopped' icon
                    if (me.getSourceModel().equals(getCurrentSite())) { //keep focus on active site
                        outputMessages.setStoppedProgressBar(getCurrentSite());
                        modelLogUpdate(me);
                    }
                    // Status 201 ends an all-sources run and shows an error dialog. It is a setup
                    // error if the last update had status 100 and the site is current, otherwise a
                    // MOST error.
                    if (me.getStatus() == 201) {
                    	runningAllSources = false;
                        if (lastStatus == 100
                                && me.getSourceModel().equals(getCurrentSite())) {
                            JOptionPane.showMessageDialog(mainApp,
                                    "An error occurred while setting up the model:\n\n" + me.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(mainApp,
                                    "The MOST model returned an error:\n\n" + me.getMessage(),
                                    "MOST Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }

                    // During an all-sources run the next combo entry is selected, which switches
                    // the source and starts its run through sourceSwitched; after the last entry
                    // the run ends.
                    if (runningAllSources) {
                    	int numSources = sourceComboBox.getItemCount();
                    	if (sourceComboBox.getSelectedIndex() + 1 == numSources) {
                    		runningAllSources = false;
                    	} else {
                    		sourceComboBox.setSelectedIndex(sourceComboBox.getSelectedIndex() + 1);
                    	}

                    }

                }
            });
        }

        @Override
        public void modelUpdate(final ModelEvent me) {
            CMIUtil.runOnDispatchThread(new Runnable() {

                @Override
                public void run() {
                    log.log(Level.FINE, "SiftShareModelListener.modelUpdate: {0}", me);
                    if (!me.getSourceModel().equals(getCurrentSite())) {
                        return;
                    }
                    modelLogUpdate(me);
                    // Status-100 updates make the bar indeterminate and add the site's cropped
                    // sources to the map. Other statuses show progress as timesteps done out of
                    // the site's output step count.
                    if (me.getStatus() == 100) {
                        outputMessages.indeterminateProgressBar(me.getMessage());
                        addEESiteSources((SiteInfo)me.getSourceModel(), false);
                    } else {
                        outputMessages.updateProgressBar(me.getMessage(),
                                me.getTimesteps(),
                                me.getSourceModel().getNumberOutputTimesteps());
                    }
                    lastStatus = me.getStatus();
                }
            });
        } // end modelUpdate

        /**
         * append any log text from the ModelEvent to the text area
         * @param me
         */
        private void modelLogUpdate(ModelEvent me) {
            if (me.getLogText() != null) {
                modelLogTextArea.append(me.getLogText());
                modelLogTextArea.setCaretPosition(modelLogTextArea.getDocument()
                        .getLength());
            }
        }

    }

    public static void createLinComb(String siteDir, String sourceNamesAndSlips) throws IOException {
        // Builds the combination from the text against the propagation database. The
        // linear-combination file is created on this thread only if the existing one is not up to
        // date. Database and creation errors are rethrown as IOException, and main then exits with
        // status 4.
        SiteInfo si = new SiteInfo(new File(siteDir));
        SourceCombo sc = null;
        try {
            sc = new SourceCombo(sourceNamesAndSlips, PropagationDatabase.getInstance());
            LinCombModule lcm = new LinCombModule(si, sc, null); //don't need model listener
            if (lcm.isLinCoUpToDate(sc.getSourceNames())) {
                log.log(Level.INFO, "linCoh.nc file already exists for SourceCombo {0}.", sc.getSourceNames());
            } else {
                lcm.createLinComb(); //run this locally on current thread
                log.info("\n\nSuccessfully created linComb files!!\n\n");
            }
        } catch (PropagationDatabaseException ex) {
            throw new IOException(ex);
        } catch (LinCombModule.LinCombException ex) {
            throw new IOException(ex);
        }
    }


    public static void runModelRun(SiteInfo si, String sourceNamesAndSlips) throws IOException {
        log.info("Running MOST for site: "+si+" with invsion: "+sourceNamesAndSlips+" source: "+si.getActiveSourceName());
        // Headless run: output is cleaned and settings loaded, and the runner gets a
        // linear-combination module that runs as part of the start.
        CMIUtil.cleanMostOutput(si, true, false, true, true);
        List<ModelListener> ml = new ArrayList<>();
        ml.add(new CommandLineModelListener());
        si.loadSettings(true);
        ModelRunner mmr = new ModelRunner(si, ml);
        //add a linCombModule
        try {
            SourceCombo sc = new SourceCombo(sourceNamesAndSlips,
                        PropagationDatabase.getInstance());
            LinCombModule lcm = new LinCombModule(si, sc, null); //don't need model listener
            mmr.setLinearCombinator(lcm);
        } catch (PropagationDatabaseException pde) {
            log.severe("Error accessing PropDB class for SourceCombo");
            throw new IOException(pde);
        }
        mmr.start(); //this will run the LinCombModule
        // Polls once a second until the runner stops; an interrupt ends the wait early. The extra
        // second afterwards gives the remaining threads time to finish.
        while (mmr.isRunning()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {
                break;
            } //main thread interrupted
        }
        try {
            Thread.sleep(1000); //wait for threads to finish
        } catch (InterruptedException ie) {}
    }
    /**
     * main method, starts the application or runs the command line mode
     */
    public static void main(String[] args) {

        //setup arg variables
        String snas = "";
        String siteDir = "";
        String dblocs = "https://models.example/app/compressed";
        boolean execute = false;
        boolean verbose = false;
        int sourceNum = 1;
        // Only println(String) is filtered: lines beginning with "SLF4J" are dropped from standard
        // error, and other output passes through.
        final java.io.PrintStream filterOut = new PrintStream(System.err){
            // suppress SLF4J messages
            @Override
            public void println(String l) {
                if (!l.startsWith("SLF4J")) {
                    super.println(l);
                }
            }
        };
        System.setErr(filterOut);

        //get initial settings out of user prefs for the command line invocations
        Preferences prefs = Preferences.userRoot().node("/gov/priretec/tsunami/cmi");
        // Reads the same preferences node as getPreferences, so command-line runs use the GUI's
        // directories and MOST executable, with defaults under user.dir/ComMIT.
        CMIUtil.baseDirName = prefs.get("BASEDIR",
                System.getProperty("user.dir")+File.separator+"ComMIT");
        CMIUtil.workingDirName = prefs.get("WORKINGDIR",
                CMIUtil.baseDirName+File.separator+"scratch");
        CMIUtil.MOST_EXEC = prefs.get("MOST_EXEC",
        		CMIUtil.baseDirName+File.separator+"bin"+File.separator+"most3_facts_nc_null");
        CMIUtil.MOST_REV = prefs.getInt("MOST_REV", 0);
        
        double maxLat=-9999,minLat=-9999,maxLon=-9999,minLon=-9999;
        // Flags: -d or -debug turns on FINER console logging; -l gives the solution text, and its
        // presence selects command-line mode; -m the site folder under the working directory; -p
        // one database location; -e runs MOST instead of only building the combination; -n the
        // source number; -v verbose; -x four bounds. A value flag given last without its value is
        // ignored.
        for (int i=0;i<args.length;i++) {
            if (args[i].equals("-d") || args[i].equals("-debug")) {
                CMIUtil.DEBUG=true;
                log.setLevel(Level.FINER);
                ConsoleHandler ch = new ConsoleHandler();
                ch.setLevel(Level.FINER);
                log.addHandler(ch);
            }
            if (args[i].equals("-l") && args.length>i+1) { snas = args[i+1]; }
            if (args[i].equals("-m") && args.length>i+1) { siteDir = args[i+1]; }
            if (args[i].equals("-p") && args.length>i+1) { dblocs = args[i+1]; }
            if (args[i].equals("-e") ) { execute = true; }
            if (args[i].equals("-n") && args.length>i+1) {
                try {
                    // A non-number leaves sourceNum at 1; continue only skips the remaining flag
                    // tests for this argument.
                    sourceNum = Integer.parseInt(args[i+1]);
                } catch (NumberFormatException e1) {
                    continue;
                }                
            }
            if (args[i].equals("-v") ) { verbose = true; }
            if (args[i].equals("-x") && args.length>i+4) {
                try {
                    minLon = Double.parseDouble(args[i+1]);
                    maxLon = Double.parseDouble(args[i+2]);
                    minLat = Double.parseDouble(args[i+3]);
                    maxLat = Double.parseDouble(args[i+4]);
                    System.out.println("minLon: "+minLon);
                } catch (NumberFormatException e1) { 
                    continue;
                }                
            }

        }

        // Command-line mode sets the single database location, opens the site, and sets source
        // "source%03d" (-n 7 gives source007) and the solution text. It then runs MOST or only
        // builds the combination, exiting with 0 on success or 4 on an I/O error.
        if (!snas.equals("")) { //command line mode
            ArrayList<String> dblist = new ArrayList<>();
            dblist.add(dblocs);
            try {
                PropagationDatabase.getInstance().setDatabaseLocations(dblist, CMIUtil.propGlobal);
                SiteInfo si = new SiteInfo(new File(CMIUtil.workingDirName, siteDir));
                log.info("Opening site: "+si.getDirName());
                CMIUtil.currentSiteInfo = si;
                CMIUtil.currentSiteInfo.setSource(String.format("source%03d", sourceNum));
                CMIUtil.currentSiteInfo.setSourceNamesAndSlips(snas);
                if (execute) {
                    runModelRun(si, snas);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                } else { //just create the linco file
                    createLinComb(si.getDirName(),
                            snas);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(4);
            }
            System.exit(0);
        }

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            log.log(Level.WARNING, "Error setting system look and feel ", e);
        }
        // The splash runs in its own thread and shows the constructor's progress messages.
        SplashScreen ss = new SplashScreen("images/splash_lapalma.png", VERSION);
        new Thread(ss).start();

        // The US default locale applies to formatting for the rest of the run.
        Locale.setDefault(Locale.US);

        SiftShare siftShare = null;
        try {
            siftShare = new SiftShare(ss);
            final SiftShare share = siftShare;
            log.info("setting visible");
            siftShare.setVisible(true);
            // Startup order: the frame is shown, help is offered on first launch, the database
            // reload starts (it later reopens the previous sites), the splash closes, and the
            // server is checked for a newer version.
            siftShare.showInitialHelp();
            siftShare.updateEventEditor(true);
            ss.close();
            ss = null;
            siftShare.checkForComMITUpdate();

        } catch (OutOfMemoryError oe) {
            // Running out of memory is reported on the splash, on standard error and in a dialog
            // before exiting with -1; other exceptions are only logged before the same exit.
            log.log(Level.SEVERE,"OutOfMemoryError in top-level SiftShare", oe);
            String msg = "ComMIT has run out of memory (heap space).\n\nIf "+
                    "ComMIT was run from the command line, make sure the command was:\n"+
                    "java -Xmx1500m -jar ComMIT.jar";
            if (ss != null) { ss.setInfoString(msg); }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {}
            if (ss!= null) { ss.close(); ss=null; }
            System.err.println(msg);
            JOptionPane.showMessageDialog(null, msg,
                    "Out of memory", JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        } catch (Exception e1) {
            log.log(Level.SEVERE,"Exception caught in top-level SiftShare", e1);
            System.exit(-1);
        }
    }
    // END MAIN

}
