/*
 * Drives the results panel end to end. It starts a local TideGaugeServer, points TideGaugeClient
 * at it, builds a three-grid site with gauges inside the C grid and opens MostResultsPanel on that
 * grid. Through the time-series strip's popup menu it reads the offered sensors and switches
 * despiking and detiding, measuring how far the drawn gauge line spreads in chosen time windows.
 * user.home, the preferences root, etcDirName and the server address are changed for the test, and
 * the finally block puts user.home, etcDirName and the server address back.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.pmel.sgt.CartesianGraph;
import gov.priretec.pmel.sgt.JPane;
import gov.priretec.pmel.sgt.Layer;
import gov.priretec.tsunami.stubs.gauge.TideGaugeServer;
import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 24: the Results Animation time-series strip offers the C grid's tide gauges and draws their record. */
class GaugeComparisonWindowTest {

    /**
     * Set by popup on the event thread and read afterwards on the test thread; invokeAndWait
     * orders the two.
     */
    private JPopupMenu menu;

    /** spread (max - min) of the drawn gauge line between the two times in hours */
    private static double spread(JPane pane, double from, double to) {
        GaugeLine l = null;
        for (Component c : pane.getComponents()) {
            if ("tsgauge".equals(c.getName())) {
                // Takes the data of the layer named "tsgauge". If no such layer exists, l stays
                // null.
                l = (GaugeLine) ((CartesianGraph) ((Layer) c).getGraph()).getRenderer().getData();
            }
        }
        // Starts inverted, so the first sample inside the window sets both bounds. With no sample
        // in the window the result is -Double.MAX_VALUE - Double.MAX_VALUE, which is negative
        // infinity.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < l.getXArray().length; i++) {
            if (l.getXArray()[i] >= from && l.getXArray()[i] <= to) {
                min = Math.min(min, l.getYArray()[i]);
                max = Math.max(max, l.getYArray()[i]);
            }
        }
        return max - min;
    }

    /** right-clicks the strip and picks the item (null: only opens the menu) */
    private void popup(JPane pane, String item) throws Exception {
        // All menu work runs on the event thread, and menu is reset so that an earlier menu is not
        // reused.
        SwingUtilities.invokeAndWait(() -> {
            menu = null;
            // A right-button press at (20, 20) with popupTrigger set is the event that opens the
            // strip's menu.
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK,
                    20, 20, 1, true, MouseEvent.BUTTON3));
            for (Window w : Window.getWindows()) {
                // Keeps the first showing window that holds a JPopupMenu, because later windows
                // are skipped once menu is set.
                menu = w.isShowing() && menu == null ? MainWindowJobsTest.find(w, JPopupMenu.class) : menu;
            }
            if (item != null) {
                MainWindowJobsTest.find(menu, JMenuItem.class, m -> item.equals(m.getText())).doClick();
            }
            // Hides the menu so the next popup call opens a new one.
            menu.setVisible(false);
        });
    }

    @Test
    void cGridGaugesAreOfferedAndDrawnDetidedAndDespiked(@TempDir Path tmp) throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.toString());
        System.setProperty("java.util.prefs.userRoot", tmp.resolve("prefs").toString());
        Class.forName(MouseEvent.class.getName());
        // Port 0 lets the server take any free port, which is read back through getPort.
        TideGaugeServer server = new TideGaugeServer(0);
        server.start();
        // Saved so the finally block can restore them.
        String etc = CMIUtil.etcDirName, address = TideGaugeClient.gaugeServerAddress;
        JFrame frame = new JFrame();
        try {
            CMIUtil.etcDirName = tmp.toString();
            // Lets the client contact the gauge server.
            CMIUtil.workOffline = false;
            TideGaugeClient.gaugeServerAddress = "http://127.0.0.1:" + server.getPort() + "/service.php";
            File g = tmp.resolve("grids").toFile();
            g.mkdirs();
            SiteInfo site = SiteInfo.createNewSite("hilo", tmp.toFile(), new String[]{
                ModelRuns.grid(g, "hiloA", 203, 18, 9, 9, 2).getPath(),
                ModelRuns.grid(g, "hiloB", 204.5, 19.3, 9, 9, 8).getPath(),
                ModelRuns.grid(g, "hiloC", 204.9, 19.7, 9, 9, 80).getPath()}); // holds gauges 9400001 and hilo
            TideGaugeClient.getGaugeLocations(null);
            // Gauge locations load in the background, so this polls every 100 ms for up to 10 s
            // until they are parsed and the site lists at least two tide stations.
            for (int i = 0; i < 100 && (!TideGaugeClient.getGaugeLocsParsed()
                    || site.getTideStationMetadata().size() < 2); i++) {
                Thread.sleep(100);
            }
            SeismicEvent event = new SeismicEvent(8.1, 207.7, 14.7);
            event.setTime(2011, 2, 11, 5, 46, 24);
            site.setSourceScenario(new SourceScenario("n1", event, "1.0*xz1a", SourceScenario.Type.SEISMIC));

            MostResultsPanel results = new MostResultsPanel();
            SwingUtilities.invokeAndWait(() -> {
                frame.add(results);
                frame.setSize(900, 700);
                frame.setVisible(true);
                // Hands the site to the panel through its property listener, then presses the C
                // grid's button to show that grid's results.
                results.propertyChange(new PropertyChangeEvent(this, "currentSite", null, site));
                MainWindowJobsTest.button(results, "C").doClick();
            });
            // The strip is the JPane inside the panel's STSPanel.
            JPane pane = MainWindowJobsTest.find(MainWindowJobsTest.find(results, STSPanel.class), JPane.class);

            popup(pane, null);
            List<String> sensors = new ArrayList<>();
            for (Component c : menu.getComponents()) {
                if (c instanceof JRadioButtonMenuItem && ((JMenuItem) c).getText().startsWith("IOC_")) {
                    sensors.add(((JMenuItem) c).getText());
                }
            }
            // Both gauges inside the C grid, each with a pressure and a radar sensor, in this menu
            // order.
            assertEquals(List.of("IOC_9400001_prs", "IOC_9400001_rad", "IOC_hilo_rad", "IOC_hilo_prs"), sensors);
            // With the default detiding, spikes before the event still spread the line by more
            // than 50.
            assertTrue(spread(pane, -20, 4) > 50, "harmonic detiding leaves the spikes");
            popup(pane, "Despike data");
            // With despiking on, the line between -20 and 4 h spreads by less than 6, while
            // 5.5..7.5 h still spreads by more than 30.
            assertTrue(spread(pane, -20, 4) < 6, "tide and spikes removed before the wave");
            assertTrue(spread(pane, 5.5, 7.5) > 30, "the wave after the event stays");
            // Turning detiding off brings the tide back, and the spread before the event grows
            // past 50 again.
            popup(pane, "Detide None");
            assertTrue(spread(pane, -20, 4) > 50, "the raw record keeps the tide");
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
            server.stop();
            System.setProperty("user.home", home);
            CMIUtil.etcDirName = etc;
            TideGaugeClient.gaugeServerAddress = address;
        }
    }
}
