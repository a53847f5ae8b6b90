/*
 * Runs the Model Setup menu jobs in order on one application instance through its own menu
 * handlers. @BeforeAll writes three unit sources into a temporary folder and appends one
 * earthquake to the events file. It creates a site in the working folder and lists it as open,
 * then adds the folder through Preferences; that reloads the sources and opens the site. The
 * ordered tests share that site: sources are picked, added, pasted, imported and removed, an event
 * is attached and removed, sources make an XML round trip and friction is edited. Each test checks
 * SiteInfo and model_info.xml. Modal dialogs are answered by onDialog, a background poller that
 * acts on the event thread once the dialog shows.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.tsunami.websift.ee.EventEditor2;
import gov.priretec.tsunami.websift.ee.MapCanvas;
import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The Model Setup jobs, through the main window's own handlers, on a local propagation folder set in Preferences. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModelSetupWindowTest {

    @TempDir
    static Path tmp;
    static SiftShare app;
    static EventEditor2 ee;
    static SiteInfo site;
    /**
     * The real home is captured at class load, before start-up changes it, and put back in
     * close().
     */
    static final String HOME = System.getProperty("user.home");

    @BeforeAll
    static void startWithPropagationFolder() throws Exception {
        System.setProperty("user.home", tmp.toString());
        System.setProperty("java.util.prefs.userRoot", tmp.resolve("prefs").toString());
        // load MouseEvent before any window exists: its first load takes the toolkit lock
        Class.forName(MouseEvent.class.getName());
        File prop = tmp.resolve("props").toFile();
        prop.mkdir();
        // Three sources are written, each placed by its last two arguments; the map clicks in test
        // 1 depend on the first two positions lying inside the zoomed window.
        LinCombModuleTest.writeSource(prop, 1, 1.0, 145.0, 0.0);
        LinCombModuleTest.writeSource(prop, 2, 2.0, 145.0, 2.0);
        LinCombModuleTest.writeSource(prop, 3, 3.0, 146.5, 1.0);

        SiftShare.getPreferences().putBoolean("FIRSTTIME", true); // a first start, even if another test set the prefs root
        app = new SiftShare(new SplashScreen("images/splash_lapalma.png", SiftShare.VERSION));
        SwingUtilities.invokeAndWait(() -> app.setVisible(true));
        ee = MainWindowJobsTest.find(app, EventEditor2.class, t -> true);
        // The site is made before Preferences is used and listed in OPEN_SITE_DIRS, so the reload
        // opens it as the current site.
        site = ModelRuns.site(new File(CMIUtil.workingDirName), "setup");
        SiftShare.getPreferences().put("OPEN_SITE_DIRS", site.getSiteDirectory().getPath());
        // an Mw 7.8 quake beside unit source ac1a
        Files.writeString(Path.of(CMIUtil.etcDirName, "ngdcEvents2022.txt"), "\n" + String.join("\t", "9", "2010", "2", "3", "4", "5",
                "6", "4", "1", "7.8", "", "", "", "\"TESTLAND\"", "TESTLAND", "0.2", "145.1", "1") + "\n", StandardOpenOption.APPEND);
        // Offline mode keeps the reload to the local folder.
        CMIUtil.workOffline = true;
        // Preferences › Propagation Database: add the folder and OK, which reloads the unit sources
        onDialog(JList.class, list -> {
            ((javax.swing.DefaultListModel<String>) list.getModel()).add(0, prop.getPath());
            MainWindowJobsTest.button(SwingUtilities.getWindowAncestor(list), "OK").doClick();
        });
        // The handler is armed before the click because Preferences is modal: invokeAndWait
        // returns only after OK has closed it.
        SwingUtilities.invokeAndWait(() -> menu("Preferences").doClick());
        // Waits up to 300 × 100 ms, about 30 s, for the reload to open a site.
        for (int i = 0; i < 300 && app.getCurrentSite() == null; i++) {
            Thread.sleep(100);
        }
        // An empty event-thread call lets events already queued by the reload run first.
        SwingUtilities.invokeAndWait(() -> { });
        // The site the app opened replaces the object built above, so tests see the instance the
        // window edits.
        site = app.getCurrentSite();
        assertNotNull(site);
        assertNotNull(PropagationDatabase.getInstance().getUnitSource("ac3a"));
    }

    @AfterAll
    static void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> app.dispose());
        System.setProperty("user.home", HOME);
        CMIUtil.workOffline = false;
    }

    static JMenuItem menu(String text) {
        return MainWindowJobsTest.menuItem(app, text);
    }

    /** once a dialog holding a component of the type shows, runs act on it on the event thread */
    static <T> void onDialog(Class<T> type, Consumer<T> act) {
        // Polls up to 200 times, 50 ms apart, for about 10 s. If no showing dialog holds such a
        // component by then, it gives up without acting.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    T c = w instanceof Dialog && w.isShowing() ? MainWindowJobsTest.find(w, type) : null;
                    if (c != null) {
                        // act runs on the event thread, queued behind the modal dialog's own event
                        // loop, and the poller stops after the first match.
                        SwingUtilities.invokeLater(() -> act.accept(c));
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
        // The thread is a daemon, so a poller still waiting does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** double-clicks the middle of a unit source on the map */
    static void pick(String source) {
        MapCanvas map = ee.getMap();
        UnitSource us = PropagationDatabase.getInstance().getUnitSource(source);
        Rectangle2D.Double ext = map.getWindowExtents();
        // Longitude and latitude are mapped linearly onto the canvas, with y flipped because
        // screen y grows downward. With extents 142..148 by -2..4 on a 600 × 600 canvas, longitude
        // 145 and latitude 0 land at x = 3/6 × 600 = 300 and y = (4 − 0)/6 × 600 = 400.
        int x = (int) Math.round((us.getLongitude() - ext.x) / ext.width * map.getWidth());
        int y = (int) Math.round((ext.y + ext.height - us.getLatitude()) / ext.height * map.getHeight());
        // A click count of 2 makes this a double-click.
        map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 2, false));
    }

    static String modelInfo() throws Exception {
        return Files.readString(site.getSiteDirectory().toPath().resolve("model_info.xml"));
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    @Test
    @Order(1)
    void sourcesPickedOnTheMapWithAnAlphaAreStoredInTheSite() throws Exception {
        edt(() -> {
            // The window 142..148 E by -2..4 N is meant to keep the picked sources on screen for
            // pick().
            ee.zoomTo(142, 148, -2, 4);
            pick("ac1a");
            pick("ac2a");
            JTable table = MainWindowJobsTest.find(ee, JTable.class);
            assertEquals(2, table.getRowCount());
            // Column 2 holds the slip. The value 2.5 is stored as "2.500*ac1a+…", which the next
            // checks expect in the site and in model_info.xml.
            assertTrue(table.editCellAt(0, 2));
            ((JTextField) table.getEditorComponent()).setText("2.5");
            assertTrue(table.getCellEditor().stopCellEditing());
        });
        assertEquals(ee.getActiveSourceCombo().getSourceNames(), site.getSourceNamesAndSlips());
        assertTrue(site.getSourceNamesAndSlips().startsWith("2.500*ac1a+"), site.getSourceNamesAndSlips());
        assertTrue(modelInfo().contains(site.getSourceNamesAndSlips()), modelInfo());
    }

    @Test
    @Order(2)
    void sourcesAreAddedSwitchedPastedAndRemoved() throws Exception {
        String first = site.getSourceNamesAndSlips();
        // Add Source makes an empty source002 the active source.
        edt(() -> menu("Add Source").doClick());
        assertEquals("source002", site.getActiveSourceName());
        assertEquals(0, ee.getActiveSourceCombo().getNumberOfSources());

        // Armed before the menu call, because the paste dialog is modal and the call below returns
        // only after it closes.
        onDialog(JTextField.class, field -> {
            field.setText("1.5*ac3a");
            MainWindowJobsTest.button(SwingUtilities.getWindowAncestor(field), "OK").doClick();
        });
        edt(() -> menu("Set Source Solution/Combination").doClick());
        assertEquals("1.500*ac3a", site.getSourceNamesAndSlips());

        // The combo box is found as the one whose first item is source001.
        JComboBox<?> sources = MainWindowJobsTest.find(app, JComboBox.class, c -> "source001".equals(c.getItemAt(0)));
        edt(() -> sources.setSelectedItem("source001"));
        assertEquals("source001", site.getActiveSourceName());
        assertEquals(first, ee.getActiveSourceCombo().getSourceNames());

        // two combinations from an assessment file become two more sources
        File xml = tmp.resolve("assessment.xml").toFile();
        Files.writeString(xml.toPath(), "<a>\n<inversion>2*ac1a</inversion>\n<inversion>3*ac2a+1*ac3a</inversion>\n</a>\n");
        // The chooser handler is armed from inside the paste-dialog handler, just before "Load
        // from XML file" opens the chooser modally. That click returns once the chooser is
        // approved, and OK then closes the paste dialog.
        onDialog(JTextField.class, field -> {
            onDialog(JFileChooser.class, fc -> {
                fc.setSelectedFile(xml);
                fc.approveSelection();
            });
            MainWindowJobsTest.button(SwingUtilities.getWindowAncestor(field), "Load from XML file").doClick();
            MainWindowJobsTest.button(SwingUtilities.getWindowAncestor(field), "OK").doClick();
        });
        edt(() -> menu("Set Source Solution/Combination").doClick());
        // Two existing sources plus two inversions make 4, and the active source stays source001.
        assertEquals(4, site.getSourceNames().size());
        assertEquals("source001", site.getActiveSourceName());
        assertEquals("2.000*ac1a", site.getSourceAndSlip("source003"));

        edt(() -> sources.setSelectedItem("source003"));
        // With source003 selected, Remove Source drops it from the site and from model_info.xml,
        // leaving 3.
        edt(() -> menu("Remove Source").doClick());
        assertEquals(3, site.getSourceNames().size());
        assertFalse(modelInfo().contains("source003"), modelInfo());
    }

    @Test
    @Order(3)
    void anEventIsAttachedAndRemoved() throws Exception {
        // Selects the first event whose first scenario has a non-empty combination, then OK
        // attaches it to the active source.
        onDialog(JList.class, events -> {
            for (int i = 0; i < events.getModel().getSize(); i++) {
                SeismicEvent se = (SeismicEvent) events.getModel().getElementAt(i);
                if (!se.getScenarioList().isEmpty() && !se.getScenarioList().get(0).getSourceNamesAndSlips().isEmpty()) {
                    events.setSelectedIndex(i);
                    break;
                }
            }
            MainWindowJobsTest.button(SwingUtilities.getWindowAncestor(events), "OK").doClick();
        });
        edt(() -> menu("Add Event to Source").doClick());
        assertNotNull(site.getSourceScenario());
        // The greedy pattern strips everything up to the last "*". For example, "2.000*ac1a"
        // becomes "ac1a".
        assertEquals("ac1a", site.getSourceScenario().getSourceNamesAndSlips().replaceAll(".*\\*", ""));
        assertEquals(site.getSourceScenario().getSourceNamesAndSlips(), site.getSourceNamesAndSlips());
        assertTrue(modelInfo().contains("<eventID>"), modelInfo());

        String snas = site.getSourceNamesAndSlips();
        edt(() -> menu("Remove Event from Source").doClick());
        assertNull(site.getSourceScenario());
        // Removing the event keeps the combination it set on the source.
        assertEquals(snas, site.getSourceNamesAndSlips());
        assertFalse(modelInfo().contains("<eventID>"), modelInfo());
    }

    @Test
    @Order(4)
    void sourcesAreExportedAndImportedAsXml() throws Exception {
        int before = site.getSourceNames().size();
        // both choosers propose <scratch>/<site>_Sources.xml
        onDialog(JFileChooser.class, JFileChooser::approveSelection);
        edt(() -> menu("Export Sources").doClick());
        Path xml = Path.of(CMIUtil.workingDirName, "setup_Sources.xml");
        assertTrue(Files.readString(xml).contains(site.getSourceNamesAndSlips()));

        onDialog(JFileChooser.class, JFileChooser::approveSelection);
        edt(() -> menu("Import Sources").doClick());
        // Importing adds the exported sources to the existing ones, so the count doubles.
        assertEquals(2 * before, site.getSourceNames().size(), Files.readString(xml) + modelInfo());
    }

    @Test
    @Order(5)
    void editedModelParametersAreWrittenToTheInputFile() throws Exception {
        MOSTInputPanel panel = MainWindowJobsTest.find(app, MOSTInputPanel.class);
        edt(() -> {
            // The friction field is found as the text field whose text equals the site's current
            // friction value.
            JTextField friction = MainWindowJobsTest.find(panel, JTextField.class, f -> f.getText().equals(String.valueOf(site.getFriction())));
            friction.setText("0.0042");
            MainWindowJobsTest.button(panel, "Apply").doClick();
        });
        assertEquals(0.0042, site.getFriction());
        // A new SiteInfo read from the site folder checks that the value was written out, not just
        // set in memory.
        assertEquals(0.0042, new SiteInfo(site.getSiteDirectory()).getFriction());
    }
}
