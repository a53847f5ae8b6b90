/*
 * Drives the TWeb upload dialog end to end against a local upload server that accepts one user and
 * password. A wrong password must bring up a second login dialog with a 'not valid' message, and
 * the correct one must reach the upload dialog. Pressing Upload with an entered name must then
 * store the run's time-series file and give the model that name. The static etc directory and
 * service address are swapped in for the test and restored in the finally block, where the server
 * is also stopped. Dialogs appear asynchronously after invokeLater, so each is found by polling
 * the open windows.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.tsunami.stubs.upload.UploadServer;
import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.propdb.SourceScenario;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 29: Publish Model Run's TWeb dialog asks for a sign-in, asks again after a wrong password, and uploads the run. */
class PublishDialogWindowTest {

    /** the first showing window that p accepts, waited for up to 20 s */
    private static Window window(Predicate<Window> p) throws InterruptedException {
        // 200 rounds with a 100 ms sleep give the 20 s limit, and the predicate is tested again
        // each round, so it can also wait on state such as a button becoming enabled.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && p.test(w)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such window");
    }

    /**
     * Sets the user name in the text field that is not a password field, sets the password and
     * presses OK, all inside invokeAndWait so the components are touched only on the event thread.
     */
    private static void signIn(Window login, String password) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MainWindowJobsTest.find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText("alice");
            MainWindowJobsTest.find(login, JPasswordField.class).setText(password);
            MainWindowJobsTest.button(login, "OK").doClick();
        });
    }

    @Test
    void signsInAgainAfterAWrongPasswordAndUploadsTheRunWithItsTimeSeries(@TempDir Path tmp) throws Exception {
        Class.forName(MouseEvent.class.getName());
        // The server is built with port 0, and the port actually used is read back through getPort
        // when the address is formed.
        UploadServer server = new UploadServer(0, tmp.resolve("store").toFile(), "alice", "secret");
        server.start();
        String etc = CMIUtil.etcDirName, address = CMIUtil.tsunamiCastAddress;
        try {
            CMIUtil.etcDirName = tmp.toString();
            // The temporary etc directory gets a console logging config at INFO level before
            // anything reads from it.
            Files.writeString(tmp.resolve("cmiConsoleLogging.conf"), ".level = INFO\n");
            CMIUtil.tsunamiCastAddress = "http://127.0.0.1:" + server.getPort() + "/tweb";
            SiteInfo site = ModelRuns.site(tmp.toFile(), "hilo");
            SeismicEvent event = new SeismicEvent(8.1, 145, 1);
            event.setName("ev1");
            site.setSourceScenario(new SourceScenario("t42", event, "1.5*ki_001_a", SourceScenario.Type.UNSPECIFIED));
            // Gives the site a sift output file and a grid 3 amplitude file, so the upload has a
            // time series to build.
            PublishModelRunTest.writeRunOutput(site);

            SwingUtilities.invokeLater(() -> new TwebUploadDialog(null, site).setVisible(true));
            Window login = window(w -> w instanceof TsunamicastLoginDialog);
            signIn(login, "wrong");
            // The second login has to be a new window, not the first dialog still showing.
            Window again = window(w -> w instanceof TsunamicastLoginDialog && w != login);
            assertTrue(MainWindowJobsTest.find(again, JLabel.class, l -> l.getText().contains("not valid")).isShowing());
            signIn(again, "secret");
            Window upload = window(w -> w instanceof TwebUploadDialog);
            AbstractButton button = MainWindowJobsTest.button(upload, "Upload");
            // Uses the poller only as a wait: the predicate ignores the window and holds until
            // Upload is enabled.
            window(w -> button.isEnabled());
            SwingUtilities.invokeAndWait(() -> MainWindowJobsTest.find(upload, JTextField.class).setText("Hilo Bay"));
            SwingUtilities.invokeAndWait(button::doClick);
            // The completion message is taken to be any showing window that contains a
            // JOptionPane.
            Window done = window(w -> MainWindowJobsTest.find((Container) w, JOptionPane.class) != null);
            SwingUtilities.invokeAndWait(() -> MainWindowJobsTest.button(done, "OK").doClick());
            // The stored name joins the event name, the scenario number without its 't' and the
            // site name, and the stored file must be larger than the local sift output because it
            // also holds the time series.
            assertTrue(Files.size(tmp.resolve("store/ev1_42_hilo_siftTS.nc")) > Files.size(site.getSiftOutputFile().toPath()));
            TsunamicastClient c = TsunamicastClient.get(new URL(CMIUtil.tsunamiCastAddress));
            c.setLogin("alice", "secret".toCharArray());
            // Grid 1 of the looked-up model carries the name typed into the dialog.
            assertEquals("Hilo Bay", c.lookupModel(site).get(1).name, "the model takes the entered name");
        } finally {
            server.stop();
            CMIUtil.etcDirName = etc;
            CMIUtil.tsunamiCastAddress = address;
        }
    }
}
