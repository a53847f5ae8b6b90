package gov.priretec.tsunami.cmi;

import static gov.priretec.tsunami.cmi.MainWindowJobsTest.button;
import static gov.priretec.tsunami.cmi.MainWindowJobsTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.tsunami.stubs.modelserver.ModelServer;
import gov.priretec.tsunami.websift.ee.EventEditor2;
import gov.priretec.tsunami.websift.propdb.PropGrid;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.SourceCombo;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import ucar.nc2.NetcdfFile;

/** The model server jobs of the main window, against the model server stand-in (https) on a free loopback port. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModelServerWindowTest {

    @TempDir
    static Path tmp;
    static ModelServer server;
    /**
     * The same Properties object is handed to the server, and test 2 changes the revision in it to
     * get an update offer.
     */
    static final Properties update = new Properties();
    static String base;
    static SiftShare app;
    static EventEditor2 ee;
    static final PropagationDatabase db = PropagationDatabase.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // Home and preferences are redirected before the app starts, so its settings and files
        // land in the temporary folder.
        System.setProperty("user.home", tmp.toString());
        System.setProperty("java.util.prefs.userRoot", tmp.resolve("prefs").toString());
        // MouseEvent is loaded before any window exists, for the same toolkit-lock reason given in
        // ModelSetupWindowTest.
        Class.forName(MouseEvent.class.getName());
        update.setProperty("ComMIT.revision", SiftShare.VERSION);
        File data = tmp.resolve("server").toFile();
        // Port 0 lets the OS pick a free port, which is read back with getPort to build the base
        // address.
        server = new ModelServer(0, data, update, true);
        server.start();
        base = "https://127.0.0.1:" + server.getPort() + "/ComMIT";
        // the trust-store flags the stand-in prints, for both the JDK's and cdm's HTTP clients
        System.setProperty("javax.net.ssl.trustStore", new File(data, "stand-in.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // A context initialised with null managers takes the default trust managers, which read
        // the trust-store properties set just above. Installing it as the default for SSLContext
        // and HttpsURLConnection makes later connections use it, even if a default context was
        // created earlier in the run.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, null, null);
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Starting as a first start keeps settings left by other test classes from steering the
        // start-up.
        SiftShare.getPreferences().putBoolean("FIRSTTIME", true);
        SiftShare.getPreferences().put("OPEN_SITE_DIRS", ""); // no site another class left open, so each reload can end
        app = new SiftShare(new SplashScreen("images/splash_lapalma.png", SiftShare.VERSION));
        SwingUtilities.invokeAndWait(() -> app.setVisible(true));
        ee = find(app, EventEditor2.class);
        // Network access is switched on here; ModelSetupWindowTest sets this flag offline and
        // resets it when it closes.
        CMIUtil.workOffline = false;
    }

    @AfterAll
    static void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> app.dispose());
        server.stop();
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Polls up to 600 times, 100 ms apart, for about 60 s. A result counts once it is non-null and
     * not Boolean.FALSE, so one Callable can return either an object or a boolean condition. When
     * a boolean is used, the value returned is Boolean.TRUE.
     */
    static <T> T await(Callable<T> c) throws Exception {
        for (int i = 0; i < 600; i++) {
            T t = c.call();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** the showing dialog with a component of the given text */
    static Dialog dialog(String text) throws Exception {
        // Only showing dialogs match, either by their title or by a button whose text equals the
        // given text.
        return await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && (text.equals(((Dialog) w).getTitle())
                        || find(w, Component.class, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) != null)) {
                    return (Dialog) w;
                }
            }
            return null;
        });
    }

    static JMenuItem menu(String text) {
        return MainWindowJobsTest.menuItem(app, text);
    }

    /**
     * Depth-first walk in component order; the wizard test addresses fields by their position in
     * this order. A JTextField is collected but never descended into.
     */
    static List<JTextField> fields(Container c, List<JTextField> out) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField) {
                out.add((JTextField) child);
            } else if (child instanceof Container) {
                fields((Container) child, out);
            }
        }
        return out;
    }

    /** the propagation grids drawn on the map, each source coloured as its grid once that was read */
    static Collection<PropGrid> showExtents() throws Exception {
        // If drawing is already ticked, it is unticked first so the click further down turns it on
        // again and rereads the grids.
        JMenuItem item = menu("Show Propagation Grid Extents");
        if (item.isSelected()) {
            edt(item::doClick);
        }
        // Every source is reset to RGB -1 so the await below can tell when all of them have been
        // coloured again by a fresh read of the grids.
        for (UnitSource us : ee.getSources()) {
            us.setRGB(-1);
        }
        edt(item::doClick);
        await(() -> ee.getSources().stream().allMatch(us -> us.getRGB() != -1));
        // propGridSet is a private field of the map, read by reflection and copied into a new list
        // before it is returned.
        Field f = ee.getMap().getClass().getDeclaredField("propGridSet");
        f.setAccessible(true);
        return new ArrayList<>((Collection<PropGrid>) f.get(ee.getMap()));
    }

    @Test
    @Order(1)
    void whenTheServerIsDownTheUserPointsTheProgramAtAnotherAndTheCatalogueLoads() throws Exception {
        // Opening and closing a ServerSocket on port 0 yields a loopback port with nothing
        // listening, so the default server address cannot be reached.
        try (ServerSocket s = new ServerSocket(0)) {
            CMIUtil.commitServerAddress = "http://127.0.0.1:" + s.getLocalPort() + "/ComMIT";
        }
        CMIUtil.DATABASE_LOC = "(default server)";
        db.clearUnitSources();
        // The reload fails to reach the server, so the app asks for another server; the dialog is
        // found by its "Alternate server:" button.
        app.updateEventEditor(true);
        Dialog selector = dialog("Alternate server:");
        edt(() -> {
            button(selector, "Alternate server:").doClick();
            find(selector, JTextField.class).setText(base);
            button(selector, "OK").doClick();
        });
        await(() -> db.getUnitSource("xz4a"));
        assertEquals(8, db.getUnitSources().size());
        assertTrue(db.getUnitSource("xz2b").getFileName().startsWith(base + "/compressed/"));
        // The address typed into the dialog is stored in preferences as the server for later
        // starts.
        assertEquals(base, SiftShare.getPreferences().get("COMMITSERVER", ""));
        await(() -> ee.getSources().size() == 8);
    }

    @Test
    @Order(2)
    void theStartUpCheckOffersANewerRevisionOnly() throws Exception {
        // The check is private, so it is called through reflection. It runs on its own thread
        // because the question it may show is modal and would block the caller.
        Method check = SiftShare.class.getDeclaredMethod("checkForComMITUpdate");
        check.setAccessible(true);
        Runnable run = () -> {
            try {
                check.invoke(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
        // With the server reporting the app's own revision, the check should end by itself within
        // 10 s, with no question left open.
        Thread same = new Thread(run);
        same.start();
        same.join(10000);
        assertFalse(same.isAlive(), "a question for the same revision");
        // Raising the revision in the shared properties makes the server report 1.9.0, and the
        // question must name it.
        update.setProperty("ComMIT.revision", "1.9.0");
        Thread t = new Thread(run);
        t.start();
        Dialog question = dialog("Download Update?");
        String text = String.valueOf(find(question, JOptionPane.class).getMessage());
        // Answering "Later" closes the question so the check thread can end before the join.
        edt(() -> button(question, "Later").doClick());
        t.join(10000);
        assertTrue(text.contains("(1.9.0)"), text);
    }

    @Test
    @Order(3)
    void theNewModelSiteWizardFetchesItsGridsFromTheServer() throws Exception {
        // invokeLater is used because the wizard is modal; invokeAndWait would not return until
        // the wizard closed.
        SwingUtilities.invokeLater(() -> menu("New Model Site").doClick());
        Dialog wizard = dialog("New Model Site");
        // One row each for grids A, B and C: west, east, south, north and resolution. For grid C,
        // 0.8 degree at 6 arc-seconds gives 0.8 × 3600 / 6 = 480 intervals, or 481 points.
        String[][] grids = {{"203", "213", "6", "20", "120"}, {"207", "211", "10", "16", "30"},
            {"209.4", "210.2", "12.8", "13.3", "6"}};
        edt(() -> {
            List<JTextField> f = fields(wizard, new ArrayList<>());
            f.get(0).setText("xzsite");
            button(wizard, "Next >").doClick();
            for (int g = 0; g < 3; g++) {
                for (int k = 0; k < 5; k++) {
                    // Field 0 is the site name. Each grid then takes six fields and the first of
                    // each six is left as it is. For example, grid 1 with k = 0 writes field 1 + 6
                    // + 1 + 0 = 8.
                    f.get(1 + 6 * g + 1 + k).setText(grids[g][k]);
                }
            }
            button(wizard, "Finish").doClick();
        });
        // Once the progress bar reads "Done", Finish is pressed a second time to close the wizard.
        await(() -> "Done".equals(find(wizard, JProgressBar.class).getString()));
        edt(() -> button(wizard, "Finish").doClick());
        SiteInfo site = await(() -> app.getCurrentSite() != null && app.getCurrentSite().getName().equals("xzsite")
                ? app.getCurrentSite() : null);
        BathyGrid c = new BathyGrid(new File(site.getSiteDirectory(), "xzsite_C.most"));
        double[] x = c.getXArray(), y = c.getYArray();
        assertEquals(209.4, Arrays.stream(x).min().getAsDouble(), 1e-6);
        assertEquals(13.3, Arrays.stream(y).max().getAsDouble(), 1e-6);
        assertEquals(481, x.length); // 0.8 degree at 6 arc-seconds
    }

    @Test
    @Order(4)
    void thePropagationMaxAmpTabShowsTheServersMaximumOfTheCombination() throws Exception {
        SiteInfo site = app.getCurrentSite();
        SwingUtilities.invokeLater(() -> menu("Set Source Solution/Combination").doClick());
        // The paste dialog is found through its "Load from XML file" button, not its title.
        Dialog paste = dialog("Load from XML file");
        edt(() -> {
            find(paste, JTextField.class).setText("1.5*xz2b + 2.5*xz3b");
            button(paste, "OK").doClick();
        });
        // The site stores slips with three decimals and no spaces, so "1.5*xz2b + 2.5*xz3b"
        // becomes "1.500*xz2b+2.500*xz3b".
        await(() -> "1.500*xz2b+2.500*xz3b".equals(site.getSourceNamesAndSlips()));
        JTabbedPane tabs = find(app, JTabbedPane.class);
        // Selecting the tab makes the app fetch the combination's maximum file from the server
        // into the site folder.
        edt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Propagation Max Amp")));
        File max = new File(site.getSiteDirectory(), "linCo_source001h_max.nc");
        await(() -> max.isFile() && max.length() > 0);
        // The file is non-empty before the wait but may still be growing, so the test waits a
        // little longer before opening it.
        Thread.sleep(500);
        try (NetcdfFile nc = NetcdfFile.open(max.getPath())) {
            // Both combinations are parsed against the same database and compared as SourceCombo
            // objects rather than as raw strings.
            assertEquals(new SourceCombo(site.getSourceNamesAndSlips(), db),
                    new SourceCombo(nc.findGlobalAttribute("Source_Combination").getStringValue(), db));
            assertNotNull(nc.findVariable("max_height"));
            assertNotNull(nc.findVariable("travel_time"));
        }
        edt(() -> tabs.setSelectedIndex(0));
    }

    @Test
    @Order(5)
    void thePropagationGridExtentsComeFromTheServer() throws Exception {
        Collection<PropGrid> grids = showExtents();
        assertEquals(1, grids.size());
        PropGrid pg = grids.iterator().next();
        // the stand-in's regional grid, or its global one
        assertEquals(CMIUtil.propGlobal ? 0 : 190, pg.getMinLon(), 1e-6);
        assertEquals(CMIUtil.propGlobal ? -80 : -5, pg.getMinLat(), 1e-6);
    }

    @Test
    @Order(6)
    void aRemoteDatabaseAddedInPreferencesIsReadThroughOpendap() throws Exception {
        // The Preferences dialog is modal, so it is opened with invokeLater and then found by its
        // "Add Remote Server" button.
        SwingUtilities.invokeLater(() -> menu("Preferences").doClick());
        Dialog prefs = dialog("Add Remote Server");
        edt(() -> {
            DefaultListModel<?> list = (DefaultListModel<?>) find(prefs, JList.class).getModel();
            // Removing the default server leaves the remote address added below as the only
            // database.
            list.removeElement("(default server)");
            // Add Remote Server opens another modal dialog, so it is clicked later rather than
            // inside this event-thread call.
            SwingUtilities.invokeLater(() -> button(prefs, "Add Remote Server").doClick());
        });
        Dialog remote = dialog("Add Remote Propagation Database");
        edt(() -> {
            find(remote, JTextArea.class).setText(base + "/dods");
            button(remote, "OK").doClick();
        });
        // The database is cleared before OK, so the await below only sees sources loaded from the
        // remote address.
        db.clearUnitSources();
        edt(() -> button(prefs, "OK").doClick());
        UnitSource us = await(() -> db.getUnitSource("xz1a"));
        assertEquals(base + "/dods/xz1a_ha.nc", us.getFileName());
        // ac1a is a name from the local test folders; it must not come back now that only the
        // remote database is listed.
        assertNull(db.getUnitSource("ac1a"));
        await(() -> ee.getSources().size() == 8);
        // the reload ends by drawing the extents itself (still ticked); a second pass at once would share propGridSet
        await(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof IndeterminateProgressMonitor && w.isShowing()));
        Collection<PropGrid> grids = showExtents();
        assertEquals(1, grids.size());
        PropGrid pg = grids.iterator().next();
        // These are the regional grid bounds, reached this time through OPeNDAP rather than the
        // default server.
        assertEquals(190, pg.getMinLon(), 1e-6);
        assertEquals(-5, pg.getMinLat(), 1e-6);
        assertTrue(pg.getMaxLon() > 225 && pg.getMaxLat() > 30, pg.toString());
    }
}
