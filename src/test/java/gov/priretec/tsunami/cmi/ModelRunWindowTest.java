/*
 * Drives the model-run features of the main window end to end against a local ModelServer that
 * serves MOST launchers. It covers the MOST update download, starting and stopping a run, running
 * all sources, result exports, a composite file, a model error report, a custom propagation source
 * and hazard assessments. The tests run in @Order sequence and share the static app, server and
 * site, so later tests depend on the outputs of runAllSources and on the site settings that
 * earlier tests changed. Dialogs are answered by daemon threads started before the click that
 * opens them. waitFor polls a condition and then flushes the event queue before asserting.
 */
package gov.priretec.tsunami.cmi;

import static gov.priretec.tsunami.cmi.MainWindowJobsTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.tsunami.stubs.modelserver.ModelServer;
import gov.priretec.tsunami.stubs.most.Launchers;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The model run jobs from the main window, against the model server and MOST stand-ins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModelRunWindowTest {

    @TempDir
    static Path tmp;
    static ModelServer server;
    static SiftShare app;
    static SiteInfo site;

    @BeforeAll
    static void startWithModelServer() throws Exception {
        System.setProperty("user.home", tmp.toString());
        System.setProperty("java.util.prefs.userRoot", tmp.resolve("prefs").toString());
        Class.forName(MouseEvent.class.getName());
        // serverProperties decides which launchers and revisions the server offers.
        server = new ModelServer(0, tmp.resolve("server").toFile(), serverProperties());
        server.start();
        // FIRSTTIME makes the constructor perform the first-start setup.
        SiftShare.getPreferences().putBoolean("FIRSTTIME", true);
        app = new SiftShare(new SplashScreen("images/splash_lapalma.png", SiftShare.VERSION));
        SwingUtilities.invokeAndWait(() -> app.setVisible(true));
        CMIUtil.workOffline = false;
        // Online mode, with the ComMIT server address pointing at the local server's port.
        CMIUtil.commitServerAddress = "http://127.0.0.1:" + server.getPort() + "/ComMIT";
        File g = tmp.resolve("grids").toFile();
        g.mkdirs();
        site = SiteInfo.createNewSite("runs", new File(CMIUtil.workingDirName), new String[]{
            ModelRuns.grid(g, "gridA", 204, 18, 9, 9, 2).getPath(),
            ModelRuns.grid(g, "gridB", 205, 19, 9, 9, 4).getPath(),
            ModelRuns.grid(g, "gridC", 205.5, 19.5, 9, 9, 8).getPath()});
        // 120 steps of 60 s with output every 20 give 6 output steps, the count that later tests
        // assert.
        steps(60, 120, 20);
        site.setSourceNamesAndSlips("1.0*xz1b+1.0*xz2b");
        // The site now has two sources: source001 is the xz1b+xz2b combination, and source002 is
        // 2.0*xz3a.
        site.addSource("2.0*xz3a");
        // Stored so that this site is the one reopened when the unit sources reload.
        SiftShare.getPreferences().put("OPEN_SITE_DIRS", site.getSiteDirectory().getPath());
        // Preferences › OK reloads the unit sources from the server, which then offers its MOST
        answer("OK", "OK");
        answer("new version of MOST", "Yes");
        answer("successfully updated", "OK");
        // invokeAndWait blocks until the preferences dialog has been answered.
        SwingUtilities.invokeAndWait(() -> menu("Preferences").doClick());
        // Waits up to 60 s for a current site and an executable MOST download. site is then
        // switched to the window's own instance, so later setters change the site that the window
        // runs.
        waitFor(() -> app.getCurrentSite() != null && new File(CMIUtil.MOST_EXEC).canExecute(), 60);
        site = app.getCurrentSite();
    }

    static Properties serverProperties() {
        Properties p = new Properties();
        p.setProperty("ComMIT.revision", "1.8.6");
        p.setProperty("MOST.exec", Launchers.INUNDATION);
        // MOST.revision 2 is the value that the first test expects in MOST_REV.
        p.setProperty("MOST.revision", "2");
        p.setProperty("MOSTDB.exec", Launchers.PROPAGATION);
        p.setProperty("MOSTDB.revision", "1");
        return p;
    }

    @AfterAll
    static void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> app.dispose());
        server.stop();
    }

    /**
     * Sets both the A-grid and the B-grid step counts to 1.
     */
    static void steps(double dt, int total, int out) {
        site.setTimeStep(dt);
        site.setTotalNumberTimeStep(total);
        site.setNumberTimeStepsAGrid(1);
        site.setNumberTimeStepsBGrid(1);
        site.setNumberTimeStepsBetweenOutput(out);
    }

    static void waitFor(BooleanSupplier done, int seconds) throws Exception {
        // seconds * 10 polls at 100 ms intervals.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // The empty invokeAndWait runs any event-thread work queued before the condition turned
        // true, so the final check sees it finished.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(done.getAsBoolean(), "timed out");
    }

    static JMenuItem menu(String text) {
        return MainWindowJobsTest.menuItem(app, text);
    }

    /** presses the button once a dialog shows whose buttons or message hold the text */
    static void answer(String text, String button) {
        // Up to 1200 polls at 50 ms, about 60 seconds. A JOptionPane matches on its message, while
        // any other dialog matches on a button labelled exactly with the text. The thread stops
        // after one click.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 1200; i++) {
                for (Window w : Window.getWindows()) {
                    // Only showing dialogs are searched; frames are skipped.
                    if (!(w instanceof Dialog) || !w.isShowing()) continue;
                    JOptionPane op = find(w, JOptionPane.class);
                    boolean has = op != null ? String.valueOf(op.getMessage()).contains(text)
                            : find(w, AbstractButton.class, b -> text.equals(b.getText())) != null;
                    AbstractButton b = find(w, AbstractButton.class, x -> button.equals(x.getText()));
                    if (has && b != null) {
                        // The click is posted to the event thread rather than run on this polling
                        // thread.
                        SwingUtilities.invokeLater(b::doClick);
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static boolean logShows(String text) {
        // True when any text area in the main window contains the text.
        return find(app, JTextArea.class, a -> a.getText().contains(text)) != null;
    }

    static AbstractButton startButton() {
        // The run button is found by the " model" ending, which both "Start model" and "Stop
        // model" share.
        return find(app, AbstractButton.class, b -> b.getText().endsWith(" model"));
    }

    @Test
    @Order(1)
    void theMostUpdateIsDownloaded() {
        assertEquals(2, CMIUtil.MOST_REV);
        // The launcher is stored under its Launchers name in the bin folder of the base folder.
        assertEquals(new File(CMIUtil.baseDirName, "bin/" + Launchers.INUNDATION), new File(CMIUtil.MOST_EXEC));
    }

    @Test
    @Order(2)
    void startThenStop() throws Exception {
        // 40000 one-second steps with output at every step make a run long enough to stop partway
        // through.
        steps(1, 40000, 1);
        SwingUtilities.invokeAndWait(() -> startButton().doClick());
        // Two available output steps show that the run is under way before it is stopped.
        waitFor(() -> site.getTimestepsAvailable() >= 2, 60);
        assertEquals("Stop model", startButton().getText());
        SwingUtilities.invokeAndWait(() -> startButton().doClick());
        // After stopping, the button returns to "Start model" and the log mentions the cancel.
        waitFor(() -> "Start model".equals(startButton().getText()) && logShows("cancel"), 30);
        assertTrue(site.getTimestepsAvailable() < 40000);
    }

    @Test
    @Order(3)
    void runAllSources() throws Exception {
        steps(60, 120, 20);
        // The confirmation is scheduled before the menu click blocks.
        answer("run all sources", "Yes");
        SwingUtilities.invokeAndWait(() -> menu("Run All Sources").doClick());
        File second = new File(site.getSiteDirectory(), "runs_source002_sift.nc");
        // Done when source002's sift file exists and the app no longer holds a ModelRunner.
        waitFor(() -> second.isFile() && app.getModelRunner() == null, 120);
        assertTrue(new File(site.getSiteDirectory(), "runs_source001_sift.nc").isFile());
        // 120 / 20 = 6 output steps.
        assertEquals(6, site.getTimestepsAvailable());
        assertTrue(logShows("Model completed normally."));
    }

    /** once a file chooser shows, picks the file and approves it */
    static void choose(File f) {
        // Waits up to 60 s for a dialog containing a JFileChooser, then selects and approves the
        // file on the event thread. A failure is rethrown as a RuntimeException on the daemon
        // thread.
        Thread c = new Thread(() -> {
            try {
                waitFor(() -> showing(JFileChooser.class) != null, 60);
                SwingUtilities.invokeAndWait(() -> {
                    JFileChooser fc = showing(JFileChooser.class);
                    fc.setSelectedFile(f);
                    fc.approveSelection();
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        c.setDaemon(true);
        c.start();
    }

    @Test
    @Order(4)
    void resultsAreAnimatedShownAndSaved() throws Exception {
        File out = tmp.resolve("saved").toFile();
        out.mkdir();
        MostResultsPanel results = find(app, MostResultsPanel.class);
        SwingUtilities.invokeAndWait(() -> find(results, AbstractButton.class, b -> "Currents".equals(b.getText())).doClick());
        // After Currents is clicked, the panel must offer a Hide button.
        assertNotNull(find(results, AbstractButton.class, b -> "Hide".equals(b.getText())));
        SwingUtilities.invokeAndWait(() -> menu("Save Animation Frames").doClick());
        // Frame 6 of grid A in the site's images folder is the last of the 6 output steps.
        waitFor(() -> new File(site.getSiteDirectory(), "images/gridA0006.png").isFile(), 60);

        File ts = new File(out, "ts.txt");
        choose(ts);
        SwingUtilities.invokeLater(() -> menu("Save Time Series as ASCII").doClick());
        waitFor(() -> ts.length() > 0, 30);
        // The series file must hold 6 lines that do not begin with #, one for each output step.
        assertEquals(6, Files.readAllLines(ts.toPath()).stream().filter(l -> !l.startsWith("#")).count());

        SwingUtilities.invokeAndWait(() -> find(app, javax.swing.JTabbedPane.class).setSelectedIndex(4));   // Results Extrema
        SMaxImagePanel extrema = find(app, SMaxImagePanel.class);
        String[] items = {"Save as ASCII Raster file", "Save as GeoTiff Raster file", "Save as Image"};
        String[] names = {"max.asc", "max.tif", "max.png"};
        for (int k = 0; k < 3; k++) {
            File f = new File(out, names[k]);
            String item = items[k];
            choose(f);
            // A new popup menu is built and its item is clicked directly, without the popup being
            // shown.
            SwingUtilities.invokeLater(() -> find(extrema.createPopupMenu(), JMenuItem.class, m -> item.equals(m.getText())).doClick());
            waitFor(() -> f.length() > 0, 30);
        }
        // The ASCII raster must begin with the ncols header line.
        assertTrue(Files.readString(new File(out, "max.asc").toPath()).startsWith("ncols"));

        File kmz = new File(out, "run.kmz");
        // Three answers are scheduled: the Maximum Amplitudes message, the KMZ file chooser, and
        // the options dialog, where the button starting with "Animation:" is pressed.
        answer("Maximum Amplitudes", "OK");
        choose(kmz);
        Thread t = new Thread(() -> {
            try {
                waitFor(() -> showing(javax.swing.JCheckBox.class) != null, 30);
                SwingUtilities.invokeAndWait(() -> find(SwingUtilities.getWindowAncestor(showing(javax.swing.JCheckBox.class)),
                        AbstractButton.class, b -> b.getText().startsWith("Animation:")).doClick());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        SwingUtilities.invokeLater(() -> menu("Save as Google Earth File").doClick());
        // frames returns 0 until doc.kml is in the archive, so waiting for 6 grid A frames also
        // waits for a complete KMZ.
        waitFor(() -> frames(kmz) >= 6, 60);
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(kmz)) {
            String kml = new String(z.getInputStream(z.getEntry("doc.kml")).readAllBytes());
            for (String image : new String[]{"maxWaveC", "maxWaveColorbarC"}) {
                // For the wave image and for its colorbar, the first east and west after the image
                // link are captured, and east must be greater than west.
                Matcher box = Pattern.compile(image + "\\.png</href>.*?<east>(.*?)</east>\\s*<west>(.*?)</west>", Pattern.DOTALL).matcher(kml);
                assertTrue(box.find(), kml);
                assertTrue(Double.parseDouble(box.group(1)) > Double.parseDouble(box.group(2)), box.group());
            }
        }
    }

    /** the animation frames in a complete KMZ with its doc.kml, else 0 */
    static long frames(File kmz) {
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(kmz)) {
            // A missing or unreadable archive counts as 0 frames.
            return z.getEntry("doc.kml") == null ? 0 : z.stream().filter(e -> e.getName().startsWith("images/gridA")).count();
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    @Test
    @Order(5)
    void compositeOverBothRuns() throws Exception {
        File tif = new File(CMIUtil.workingDirName, "both.tif");
        // One thread selects the first two list entries and presses OK, and a second thread
        // answers the file chooser; both are started before the menu click.
        Thread t = new Thread(() -> {
            try {
                waitFor(() -> showing(JList.class) != null, 30);
                SwingUtilities.invokeAndWait(() -> {
                    JList<?> list = showing(JList.class);
                    list.setSelectionInterval(0, 1);
                    find(SwingUtilities.getWindowAncestor(list), AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        Thread c = new Thread(() -> {
            try {
                waitFor(() -> showing(JFileChooser.class) != null, 60);
                SwingUtilities.invokeAndWait(() -> {
                    JFileChooser fc = showing(JFileChooser.class);
                    fc.setSelectedFile(tif);
                    fc.approveSelection();
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        c.setDaemon(true);
        c.start();
        SwingUtilities.invokeLater(() -> menu("Create Composite Wave File").doClick());
        waitFor(() -> tif.length() > 0, 60);
        waitFor(() -> showing(JList.class) == null, 10);          // the dialog closes once the file is written
    }

    static <T> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            T c = w instanceof Dialog && w.isShowing() ? find(w, type) : null;
            if (c != null) return c;
        }
        return null;
    }

    @Test
    @Order(6)
    void badInputShowsTheModelsError() throws Exception {
        site.setNumberTimeStepsAGrid(7);                  // not a divisor of the output step
        // A one-element array lets the event-thread lambda hand the dialog message back to the
        // test thread.
        String[] shown = new String[1];
        Thread t = new Thread(() -> {
            try {
                waitFor(() -> showing(JOptionPane.class) != null, 60);
                SwingUtilities.invokeAndWait(() -> {
                    JOptionPane op = showing(JOptionPane.class);
                    shown[0] = String.valueOf(op.getMessage());
                    SwingUtilities.getWindowAncestor(op).dispose();
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        SwingUtilities.invokeAndWait(() -> startButton().doClick());
        // The join waits up to 70 s, longer than the 60 s the watcher waits for the dialog.
        t.join(70000);
        assertNotNull(shown[0]);
        // The message must mention both the error and the A/B-grid setting.
        assertTrue(shown[0].contains("error") && shown[0].contains("A/B-grid"), shown[0]);
    }

    @Test
    @Order(7)
    void createNewSource() throws Exception {
        // a short run of custom source cu1a near the made-up trench, every 4th node of the Pacific grid
        Files.writeString(Path.of(CMIUtil.propDirName, "cu_001_a_.in"), String.join("\n", "Pacific", "20060823",
                "# Bathymetry filename:", new File(CMIUtil.gridsDirName, PropInfo.pacificFileName).getPath(),
                "20.0", "60.0", "60", "6", "0", "4", "0", "auto", "Test_Zone", "cu", "a", "1", "1", "1",
                "41", "21", "8.11", "4.49", "205.0", "15.0", "100.0", "50.0", "15.0", "90.0", "0.0", "1.0", "5.0") + "\n");
        // The download offer and the success message for the propagation MOST are answered in
        // advance.
        answer("new version of Propagation MOST", "Yes");
        answer("successfully updated", "OK");
        SwingUtilities.invokeAndWait(() -> menu("Create New Source (Custom Propagation Run)").doClick());
        // Waits for the Custom Propagation frame and for the downloaded propagation executable.
        waitFor(() -> propFrame() != null && new File(CMIUtil.MOSTProp_EXEC).canExecute(), 120);
        Frame f = propFrame();
        SwingUtilities.invokeAndWait(() -> find(f, AbstractButton.class, b -> "Start Propagation".equals(b.getText())).doClick());
        // The run is finished when the progress bar string reads step 11 of 11.
        waitFor(() -> String.valueOf(find(f, JProgressBar.class).getString()).contains("finished: step 11 of 11"), 120);
        assertNotNull(find(f, SPropAnimPanel.class).getMostGrid());
        // Closing the frame through a WINDOW_CLOSING event must register cu1a with the propagation
        // database and add it to info_sz.dat together with its _ha.nc path.
        SwingUtilities.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> PropagationDatabase.getInstance().getUnitSource("cu1a") != null, 60);
        waitFor(() -> index().contains("cu1a, " + new File(CMIUtil.propDirName, "cu_001_a_ha.nc")), 30);
    }

    /** opens Hazard Assessment on a copy of the site, loads two combinations and presses Run */
    static Window assess(String baseName, double minimumAmplitude) throws Exception {
        // The copy resets A-grid steps to 1, because badInputShowsTheModelsError left the site at
        // 7.
        SiteInfo base = SiteInfo.copySite(site, new File(CMIUtil.workingDirName), baseName);
        base.setNumberTimeStepsAGrid(1);
        base.setMinimumAmplitude(minimumAmplitude);
        SwingUtilities.invokeAndWait(() -> app.setCurrentSite(base));
        File sources = tmp.resolve("assessment.xml").toFile();
        // Two inversion entries, one per combination, so the assessment makes two site copies.
        Files.writeString(sources.toPath(), "<sources>\n  <inversion>1.0*xz1b+1.0*xz2b</inversion>\n"
                + "  <inversion>2.0*xz3a</inversion>\n</sources>\n");
        SwingUtilities.invokeAndWait(() -> menu("Hazard Assessment...").doClick());
        // Waits up to about 10 s for the dialog; the chooser answer is scheduled before Load
        // Sources is pressed.
        Window dialog = MainWindowJobsTest.window("Hazard Assessment");
        choose(sources);
        SwingUtilities.invokeAndWait(() -> find(dialog, AbstractButton.class, b -> "Load Sources".equals(b.getText())).doClick());
        SwingUtilities.invokeAndWait(() -> find(dialog, AbstractButton.class, b -> "Run".equals(b.getText())).doClick());
        return dialog;
    }

    static boolean complete(Window dialog) {
        // An assessment has finished once a label starting with "Assessment complete" is shown.
        return find(dialog, JLabel.class, l -> l.getText().startsWith("Assessment complete")) != null;
    }

    @Test
    @Order(8)
    void hazardAssessmentRunsACopyOfTheSitePerCombination() throws Exception {
        // Each combination gets its own copy, named haz_src01 and haz_src02.
        Window dialog = assess("haz", site.getMinimumAmplitude());
        waitFor(() -> complete(dialog), 120);
        // The copies store their combinations with three decimals.
        String[] combos = {"1.000*xz1b+1.000*xz2b", "2.000*xz3a"};
        for (int k = 1; k <= 2; k++) {
            String name = "haz_src0" + k;
            SiteInfo copy = MainWindowJobsTest.site(app, name);
            assertEquals(combos[k - 1], copy.getSourceNamesAndSlips());
            assertTrue(new File(copy.getSiteDirectory(), name + "_source001_sift.nc").isFile(), name);
            assertEquals(6, copy.getTimestepsAvailable());
            // No copy may keep the TERM_FILENAME file once its run has ended.
            assertFalse(new File(copy.getSiteDirectory(), ModelRunner.TERM_FILENAME).exists(), name);
        }
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test
    @Order(9)
    void afterACopyFailsTheNextCopyCanBeStoppedFromTheToolbar() throws Exception {
        // A long run, so that the second copy is still running when it is stopped.
        steps(1, 40000, 1);
        answer("returned an error", "OK");
        // the first combination's initial wave is 0.13 m and the second's 0.26 m
        Window dialog = assess("hazmin", 0.2);
        SiteInfo second = MainWindowJobsTest.site(app, "hazmin_src02");
        // Waits until the error dialog has been answered and the second copy has produced 2 output
        // steps.
        waitFor(() -> showing(JOptionPane.class) == null && second.getTimestepsAvailable() >= 2, 60);
        ModelRunner runner = app.getModelRunner();
        assertNotNull(runner);
        assertTrue(runner.isRunning());
        // The toolbar button stops the running copy, and the assessment still reports that it is
        // complete.
        SwingUtilities.invokeAndWait(() -> startButton().doClick());
        waitFor(() -> complete(dialog), 60);
        assertTrue(second.getTimestepsAvailable() < 40000);
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    static String index() {
        // Returns "" while the index is missing or cannot be read.
        try {
            return Files.readString(Path.of(CMIUtil.propDirName, "info_sz.dat"));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    static Frame propFrame() {
        // The custom propagation window is found by its exact title among the showing frames.
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && "Custom Propagation".equals(f.getTitle())) return f;
        }
        return null;
    }
}
