/*
 * Drives one SiftShare main window through its own menu items, starting from a first start in a
 * temporary home folder, and checks the files and preferences that each job leaves behind. The
 * tests run in @Order sequence and share static state: the app, its Preferences node, the
 * propagation folder prop, and the sites made by earlier tests. For example, copy2 from test 1 is
 * exported in test 2, and crescent's flipped grid B from test 3 is looked for again in test 6.
 * Dialog answers are scheduled before the click. press, choose, type and pickGrid each start a
 * daemon thread that waits for a window title and then acts on that window on the event thread,
 * while menu blocks in invokeAndWait until the handler returns.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import ucar.nc2.NetcdfFile;

/** The site, bathymetry and housekeeping jobs of the main window, through its own menu handlers. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowJobsTest {

    @TempDir
    static Path tmp;
    static SiftShare app;
    static Preferences prefs;
    static File prop;
    /**
     * Read once at class load, before firstStart repoints user.home, so that close can restore the
     * original value.
     */
    static final String HOME = System.getProperty("user.home");

    @BeforeAll
    static void firstStart() throws Exception {
        // Must be set before SiftShare is constructed, because the assert below expects the base
        // folder to be tmp/ComMIT.
        System.setProperty("user.home", tmp.toString());
        // Points the file-based preferences store at tmp so that the window's saved settings land
        // in the test folder.
        System.setProperty("java.util.prefs.userRoot", tmp.resolve("prefs").toString());
        Class.forName(MouseEvent.class.getName()); // before any window: its first load takes the toolkit lock
        prefs = SiftShare.getPreferences();
        prefs.putBoolean("FIRSTTIME", true); // a first start, also when another test set the prefs root
        // The asserts that follow check what this first start set up: the ComMIT base folder, the
        // unpacked hiloGridC grid and the crescent sample run.
        app = new SiftShare(new SplashScreen("images/splash_lapalma.png", SiftShare.VERSION));
        SwingUtilities.invokeAndWait(() -> app.setVisible(true));
        CMIUtil.firstTimeUser = false; // as main does once the first start showed the manual
        assertEquals(tmp.resolve("ComMIT").toString(), CMIUtil.baseDirName);
        assertTrue(new File(CMIUtil.gridsDirName, "hiloGridC").isFile());
        File crescent = new File(CMIUtil.workingDirName, "crescent");
        assertTrue(ModelRunFileView.isModelRunDirectory(crescent), "sample run unpacked");

        // prop becomes a local propagation folder holding one unit source. In offline mode,
        // DATABASE_LOC lists this folder first, followed by the default server entry.
        prop = tmp.resolve("props").toFile();
        prop.mkdir();
        LinCombModuleTest.writeSource(prop, 1, 1.0);
        CMIUtil.workOffline = true;
        CMIUtil.DATABASE_LOC = prop.getPath() + ",(default server)";
        // the sites left open last time reopen once the unit sources are loaded
        prefs.put("OPEN_SITE_DIRS", crescent.getPath());
        prefs.put("CURRENT_SITE_DIR", crescent.getPath());
        // updateEventEditor(true) begins loading the unit sources and reopening the stored sites.
        // awaitCatalogue then waits for its progress window to close before the current site is
        // checked.
        SwingUtilities.invokeAndWait(() -> app.updateEventEditor(true));
        awaitCatalogue();
        assertEquals("crescent", app.getCurrentSite().getName());
    }

    @AfterAll
    static void close() throws Exception {
        // Static CMIUtil flags outlive this class in the same JVM, so offline mode and the current
        // site are reset along with user.home.
        SwingUtilities.invokeAndWait(() -> app.dispose());
        System.setProperty("user.home", HOME);
        CMIUtil.workOffline = false;
        CMIUtil.currentSiteInfo = null;
    }

    /**
     * Matches the first component of the given type, in the same search order as the
     * three-argument form.
     */
    static <T> T find(Container c, Class<T> type) {
        return find(c, type, t -> true);
    }

    /**
     * Depth-first and pre-order: a component is tested before its children, and the first match in
     * child order wins. Returns null when nothing matches.
     */
    static <T> T find(Container c, Class<T> type, Predicate<T> p) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && p.test(type.cast(child))) {
                return type.cast(child);
            }
            T t = child instanceof Container ? find((Container) child, type, p) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * The label must equal the text exactly, with case counted, so a prefix is not enough.
     */
    static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** clicks the menu item on the event thread; returns once its handler (and any modal dialog) is done */
    static void menu(String text) throws Exception {
        // invokeAndWait only returns after doClick and any modal dialog it opened have finished,
        // so every dialog answer must be scheduled before this call.
        SwingUtilities.invokeAndWait(menuItem(app, text)::doClick);
    }

    /** the window's menu item of that text, searched level by level */
    static JMenuItem menuItem(SiftShare app, String text) {
        // A breadth-first queue over the menu tree, so items of top-level menus are found before
        // those of nested submenus.
        List<MenuElement> todo = new ArrayList<>(List.of(app.getJMenuBar().getSubElements()));
        while (!todo.isEmpty()) {
            MenuElement m = todo.remove(0);
            // JMenu extends JMenuItem, so it is excluded here; a menu title with the same text as
            // an item is skipped and only a leaf item is clicked.
            if (m instanceof JMenuItem && !(m instanceof JMenu) && text.equals(((JMenuItem) m).getText())) {
                return (JMenuItem) m;
            }
            todo.addAll(List.of(m.getSubElements()));
        }
        // Fails the test at once instead of handing null to the caller.
        throw new AssertionError("no menu item " + text);
    }

    /**
     * Only JDialog and JFrame titles are read; any other window gets "" and matches only an empty
     * title. The match is by prefix, so "CAUTION" finds any title beginning with it.
     */
    static Window showing(String title) {
        for (Window w : Window.getWindows()) {
            String t = w instanceof JDialog ? ((JDialog) w).getTitle() : w instanceof JFrame ? ((JFrame) w).getTitle() : "";
            if (w.isShowing() && t.startsWith(title)) {
                return w;
            }
        }
        return null;
    }

    /** waits for the unit-source load (and the reopening of the sites) to end */
    static void awaitCatalogue() throws InterruptedException {
        // Up to 300 checks at 100 ms intervals, about 30 seconds. If no such window is showing at
        // the first check, the method returns at once.
        for (int i = 0; i < 300 && showing("Updating propagation") != null; i++) {
            Thread.sleep(100);
        }
        // Fails if the progress window is still open after about 30 seconds.
        assertEquals(null, showing("Updating propagation"));
    }

    static Window window(String title) throws InterruptedException {
        // 200 polls at 50 ms intervals give about 10 seconds before null is returned.
        for (int i = 0; i < 200; i++) {
            Window w = showing(title);
            if (w != null) {
                return w;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** once a window with the title shows, runs act on it on the event thread */
    static void onWindow(String title, Consumer<Window> act) {
        // The wait runs on its own thread because the test thread is about to block in menu's
        // invokeAndWait. The invokeLater action is still run by the nested event loop of the modal
        // dialog.
        Thread t = new Thread(() -> {
            try {
                Window w = window(title);
                if (w != null) {
                    SwingUtilities.invokeLater(() -> act.accept(w));
                }
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        // A daemon thread, so a window that never appears cannot hold the JVM open.
        t.setDaemon(true);
        t.start();
    }

    static void press(String title, String button) {
        onWindow(title, w -> button(w, button).doClick());
    }

    /**
     * The selection is set in the form the chooser's multi-selection mode expects.
     * approveSelection then closes the chooser as if its approve button had been pressed.
     */
    static void choose(String title, File f) {
        onWindow(title, w -> {
            JFileChooser fc = find(w, JFileChooser.class, c -> true);
            if (fc.isMultiSelectionEnabled()) {
                fc.setSelectedFiles(new File[]{f});
            } else {
                fc.setSelectedFile(f);
            }
            fc.approveSelection();
        });
    }

    /**
     * Fills the first text field found in depth-first order, then presses the named button.
     */
    static void type(String title, String text, String button) {
        onWindow(title, w -> {
            find(w, JTextField.class, c -> true).setText(text);
            button(w, button).doClick();
        });
    }

    /** answers a JOptionPane choice of grid A, B or C */
    static void pickGrid(int g) {
        onWindow("Edit Bathymetry Grid", w -> {
            find(w, JComboBox.class, c -> true).setSelectedIndex(g - 1);
            button(w, "OK").doClick();
        });
    }

    static SiteInfo site(SiftShare app, String name) {
        // get() throws NoSuchElementException when no open site has that name.
        return app.getOpenSites().stream().filter(s -> s.getName().equals(name)).findFirst().get();
    }

    static void show(String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> app.setCurrentSite(site(app, name)));
    }

    static File dir(String site) {
        // Every site folder sits directly under the working folder.
        return new File(CMIUtil.workingDirName, site);
    }

    @Test
    @Order(1)
    void sitesAreCopiedRenamedSwitchedClosedAndOpened() throws Exception {
        // The name answer is scheduled first because the menu click below blocks until the copy
        // dialog closes.
        type("Copy Model Site", "copy1", "Copy");
        menu("Copy Model Site...");
        assertEquals("copy1", app.getCurrentSite().getName());
        // The copy holds its own file for crescent's grid C.
        assertTrue(new File(dir("copy1"), "crescentGridC").isFile());

        type("Rename Model Site", "copy2", "Rename");
        menu("Rename Model Site");
        // Renaming moves the folder: copy1 no longer exists, and the current site now points to
        // copy2.
        assertFalse(dir("copy1").exists());
        assertEquals(dir("copy2"), app.getCurrentSite().getSiteDirectory());

        // The site selector is taken to be the first combo box whose first item is a SiteInfo.
        JComboBox<?> sites = find(app, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof SiteInfo);
        SwingUtilities.invokeAndWait(() -> sites.setSelectedItem(site(app, "crescent")));
        assertEquals("crescent", app.getCurrentSite().getName());

        menu("Close Model Site");
        // Closing crescent leaves copy2 as the only open site, and OPEN_SITE_DIRS is rewritten to
        // hold just its path.
        assertEquals(1, app.getOpenSites().size());
        assertEquals(dir("copy2").getPath(), prefs.get("OPEN_SITE_DIRS", ""));

        choose("Open Model Site", dir("crescent"));
        menu("Open Model Site");
        // Opening crescent's folder makes it current again, and the count of open sites returns to
        // 2.
        assertEquals("crescent", app.getCurrentSite().getName());
        assertEquals(2, app.getOpenSites().size());
    }

    @Test
    @Order(2)
    void sitesAreExportedDeletedImportedAndCleared() throws Exception {
        // Export acts on the current site, so copy2 is made current first.
        show("copy2");
        File zip = tmp.resolve("copy2.zip").toFile();
        choose("Export Model Site", zip);
        menu("Export Model Site");
        try (ZipFile z = new ZipFile(zip)) {
            // The zip holds 5 entries stored under a copy2/ folder.
            assertEquals(5, z.size());
            assertNotNull(z.getEntry("copy2/model_info.xml"));
        }

        // Deleting asks twice, first in the delete dialog and then in a CAUTION warning. Each
        // answer thread waits for its own title independently.
        press("Delete Model Site", "Delete");
        press("CAUTION", "OK");
        menu("Delete Model Site");
        assertFalse(dir("copy2").exists());
        assertEquals(1, app.getOpenSites().size());

        choose("Import Model Site", zip);
        menu("Import Model Site");
        // Importing the zip recreates copy2 and makes it current.
        assertEquals("copy2", app.getCurrentSite().getName());
        assertTrue(new File(dir("copy2"), "crescentGridB").isFile());

        // Dummy files named like model output; Clear must delete them and keep model_info.xml.
        String[] output = {"copy2_source001_sift.nc", "copy2_source001_runup_ha.nc", "output_copy2_source001.lis"};
        for (String n : output) {
            Files.writeString(new File(dir("copy2"), n).toPath(), "x");
        }
        press("Clear Model Run Data", "Clear Model Run Data Now");
        press("CAUTION", "OK");
        menu("Clear Model Results...");
        for (String n : output) {
            assertFalse(new File(dir("copy2"), n).exists(), n);
        }
        assertTrue(new File(dir("copy2"), "model_info.xml").isFile());
    }

    @Test
    @Order(3)
    void bathymetryGridsAreExportedInspectedAndEdited() throws Exception {
        show("crescent");
        SiteInfo site = app.getCurrentSite();
        // Tab index 2 is opened so that the SBathyGridsPanel searched for next is on screen.
        SwingUtilities.invokeAndWait(() -> find(app, JTabbedPane.class, t -> true).setSelectedIndex(2));
        SBathyGridsPanel panel = find(app, SBathyGridsPanel.class, p -> true);
        File nc = tmp.resolve("a.nc").toFile(), tif = tmp.resolve("a.tif").toFile(), png = tmp.resolve("a.png").toFile();
        choose("Save as NetCDF", nc);
        // Each save is called directly on the panel on the event thread, and its chooser answer is
        // scheduled just before the call.
        SwingUtilities.invokeAndWait(panel::saveAsNetCDF);
        choose("Save as GeoTIFF", tif);
        SwingUtilities.invokeAndWait(panel::saveAsGeoTIFF);
        choose("Save image", png);
        SwingUtilities.invokeAndWait(panel::saveImageToFile);
        try (NetcdfFile f = NetcdfFile.open(nc.getPath())) {
            assertEquals(31, f.findVariable("lon").getShape()[0]);
        }
        // With 31 longitudes, 31*31*4 = 3844 bytes is the size of a 31 by 31 grid of 4-byte
        // values, and the GeoTIFF must be larger than that.
        assertTrue(tif.length() > 31 * 31 * 4 && png.length() > 0);

        menu("Grid information (CFL)");
        Window info = window("Grid Information");
        // The information window must hold a text area that names crescentGridC and reports the
        // CFL timestep.
        assertTrue(find(info, JTextArea.class, a -> a.getText().contains("crescentGridC")).getText()
                .contains("Maximum timestep (CFL condition)"));
        SwingUtilities.invokeAndWait(info::dispose);

        // grid B is not the one shown
        double[] z = site.getBathyGrid(2).getZArray().clone();
        // Grid B's depths were copied before the flip so they can be compared afterwards; the grid
        // choice is scheduled before the menu click blocks.
        pickGrid(2);
        menu("Flip Bathymetry Left/Right");
        // The flip saves a new file, so grid 2's name becomes crescentGridBlr.most.
        assertEquals("crescentGridBlr.most", site.getGridName(2));
        assertEquals(z[z.length - 1], site.getBathyGrid(2).getZArray()[30], 1e-9);

        menu("Crop Bathymetry");
        Window crop = window("Bathymetry Crop Tool");
        // The "Save changes?" answer is scheduled before Crop is pressed, because that press runs
        // inside the blocking invokeAndWait below.
        press("Save changes?", "Yes");
        SwingUtilities.invokeAndWait(() -> {
            List<JFormattedTextField> f = new ArrayList<>();
            // The predicate adds each field and then returns false, so find never stops early and
            // f collects every formatted field in depth-first order.
            find(crop, JFormattedTextField.class, t -> !f.add(t));
            f.get(0).setValue(235.0);
            f.get(1).setValue(235.5);
            button(crop, "Crop").doClick();
        });
        // Cropping writes grid A to a new file named crescentGridA_ver01.corr.
        assertEquals("crescentGridA_ver01.corr", site.getGridName(1));
        double[] lons = site.getBathyGrid(1).getXArray();
        assertEquals(9, lons.length); // 235.05 ... 235.45
        // Nine longitudes from 235.05 to 235.45 are spaced (235.45 - 235.05) / 8 = 0.05 apart.
        assertEquals(235.45, lons[8], 1e-9);
        SwingUtilities.invokeAndWait(crop::dispose);
    }

    @Test
    @Order(4)
    void updatingTheLocalPropagationDbIndexesNewFiles() throws Exception {
        // A second unit source is written into prop; the update must add its entry to info_sz.dat.
        LinCombModuleTest.writeSource(prop, 2, 2.0);
        press("Updating Local Propagation DB", "Yes");
        menu("Update Local Propagation DB");
        Path index = prop.toPath().resolve("info_sz.dat");
        String text = "";
        // The index is written in the background, so it is read up to 100 times at 100 ms
        // intervals until ac2a appears. A read that fails while the file is being written is tried
        // again.
        for (int i = 0; i < 100 && !text.contains("ac2a,"); i++) {
            Thread.sleep(100);
            try {
                text = Files.readString(index);
            } catch (java.io.IOException e) {
                // being written again
            }
        }
        assertTrue(text.contains("ac1a,") && text.contains("ac2a,"), text);
    }

    @Test
    @Order(5)
    void helpUnpacksTheManualAndAboutShowsTheVersion() throws Exception {
        press("Error opening Help document", "OK"); // no PDF viewer on this machine
        menu("Help");
        // The manual is unpacked into the etc folder even though opening it fails.
        assertTrue(new File(CMIUtil.etcDirName, "ComMITManual1.8.6.pdf").isFile());
        menu("About ComMIT");
        Window about = window("About");
        assertNotNull(find(about, javax.swing.JLabel.class, l -> l.getText().contains(SiftShare.VERSION)));
        SwingUtilities.invokeAndWait(about::dispose);
    }

    @Test
    @Order(6)
    void preferencesAreSavedAndReadBackAtTheNextStart() throws Exception {
        // The dialog is answered by editing it. The field containing /tweb gets a new server
        // address, the field holding 120 is set to 200, Use Global PropDB is pressed, and prop is
        // put first in the list.
        onWindow("ComMIT Preferences", w -> {
            find(w, JTextField.class, t -> t.getText().contains("/tweb")).setText("http://127.0.0.1:8890/tweb");
            find(w, JFormattedTextField.class, t -> Integer.valueOf(120).equals(t.getValue())).setValue(200);
            button(w, "Use Global PropDB").doClick();
            ((javax.swing.DefaultListModel<String>) find(w, javax.swing.JList.class, l -> true).getModel()).add(0, prop.getPath());
            button(w, "OK").doClick();
        });
        menu("Preferences");
        awaitCatalogue(); // OK loads the unit sources again and reopens the sites
        assertEquals("http://127.0.0.1:8890/tweb", prefs.get("TSUNAMICASTSERVER", ""));
        assertEquals(200, prefs.getInt("MAX_ARROWS", 0));

        // The static copies are set to other values so that the new PrefsDialog must read them
        // back from prefs; the asserts below show that this happened.
        CMIUtil.tsunamiCastAddress = "";
        CMIUtil.maxNumArrows = 0;
        CMIUtil.propGlobal = true;
        SwingUtilities.invokeAndWait(() -> new PrefsDialog(app, true, prefs).dispose());
        assertEquals("http://127.0.0.1:8890/tweb", CMIUtil.tsunamiCastAddress);
        assertEquals(200, CMIUtil.maxNumArrows);
        assertFalse(CMIUtil.propGlobal);
        // DATABASE_LOC begins with prop because prop was placed first in the list.
        assertTrue(CMIUtil.DATABASE_LOC.startsWith(prop.getPath()));
        // the next start imports the sample run again but keeps the edited one
        assertTrue(Files.readString(dir("crescent").toPath().resolve("most3_facts_nc.in")).contains("crescentGridBlr.most"));

        // With the exit dialog off, closeApp returns without asking. Closing stores the window
        // width in prefs.
        CMIUtil.showExitDialog = false;
        SwingUtilities.invokeAndWait(() -> assertTrue(app.closeApp()));
        assertEquals(app.getWidth(), prefs.getInt("WINDOW_WIDTH", 0));
    }
}
