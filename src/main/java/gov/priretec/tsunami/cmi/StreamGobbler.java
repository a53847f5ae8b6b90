package gov.priretec.tsunami.cmi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the output or error stream of a child process on its own thread, so that the process
 * never blocks on a full pipe. Each line is logged under the stream's type and, if asked,
 * copied to a file; outputOccurred tells whether anything arrived, errorString holds the text.
 */
public class StreamGobbler extends Thread {

    private static final Logger log = Logger.getLogger("gov.priretec.tsunami");
    private static final int MAX_TEXT = 8192; // errorString keeps the last part of the text
    private final InputStream in;
    private final String type;
    private final OutputStream copyTo;
    private volatile boolean stopRequested = false;
    public volatile boolean outputOccurred = false;
    public volatile String errorString = "";

    public StreamGobbler(InputStream in, String type) {
        this(in, type, null);
    }

    public StreamGobbler(InputStream in, String type, OutputStream copyTo) {
        super("StreamGobbler " + type);
        this.in = in;
        this.type = type;
        this.copyTo = copyTo;
        setDaemon(true);
    }

    @Override
    public void run() {
        StringBuilder text = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while (!stopRequested && (line = br.readLine()) != null) {
                text.append(line).append('\n');
                if (text.length() > MAX_TEXT) {
                    text.delete(0, text.length() - MAX_TEXT);
                }
                errorString = text.toString();
                outputOccurred = true;
                log.log(Level.FINE, "{0}> {1}", new Object[]{type, line});
                if (copyTo != null) {
                    copyTo.write((line + System.lineSeparator()).getBytes());
                    copyTo.flush();
                }
            }
        } catch (IOException ex) {
            log.log(Level.FINE, type + " stream closed", ex);
        } finally {
            if (copyTo != null) {
                try {
                    copyTo.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /** Ends the reading once the stream has no more to give, and closes the copy. */
    public void requestStop() {
        stopRequested = true;
        try {
            join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
