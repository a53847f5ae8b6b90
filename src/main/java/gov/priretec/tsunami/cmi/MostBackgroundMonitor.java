/*
 * Watches a MOST run that this program did not launch and reports it to listeners. The constructor
 * records the current and total output timestep counts and schedules the instance on its own
 * daemon timer. Each tick compares the step count, marks the run as running once the count changes
 * and sends an update. When the count reaches the total, the timer is cancelled without a stop
 * event. stopModel() writes the TERM_FILENAME file and switches ticks to reading the .lis log. A
 * "finished" or "cancelled" line in that log stops the timer and sends a 202 stop event.
 */
package gov.priretec.tsunami.cmi;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MostBackgroundMonitor extends TimerTask {

    public static final int POLLING_RATE = 1000;
    private final SiteInfo runningSite;
    public static final String TERM_FILENAME = "shootmenow";
    private final Iterable<ModelListener> listeners;
    Timer resultTimer = null;
    /**
     * Starts at the count present at construction, so steps that already exist are not reported as
     * progress.
     */
    private int lastTsCount = 0;
    private int totalSteps = 0;
    private boolean isRunning = false;
    private boolean stopping = false;
    private FileReader logReader = null;
    /**
     * Matches any line containing "finished", or "cancelled" with the rest of that line, in any
     * case. "Run Cancelled by user" yields "Cancelled by user".
     */
    private final Pattern errp = Pattern.compile("^.*(finished|cancelled.*)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    public String errorMessage = null;

    public MostBackgroundMonitor(SiteInfo site, Iterable<ModelListener> listeners) {
        this.runningSite = site;
        this.listeners = listeners != null ? listeners : Collections.<ModelListener>emptyList();

        lastTsCount = this.runningSite.getTimestepsAvailable();
        totalSteps = this.runningSite.getNumberOutputTimesteps();

        resultTimer = new Timer("background Most run monitor: " + runningSite.getName(), true);
        // A TimerTask can be scheduled only once, so each instance monitors a single run. Polling
        // starts 500 ms after construction.
        resultTimer.schedule(this, 500, POLLING_RATE);
    }

    public void run() {
        // Once stopModel() has been called, timestep tracking stops and only the log is checked
        // for the end of the run.
        if (stopping) {
            checkOutputLog();
            return;
        }
        // check for (new) output step update
        int tsCount = runningSite.getTimestepsAvailable();
        // isRunning becomes true only after the count has changed at least once since
        // construction.
        if (tsCount != lastTsCount) {
            if (!isRunning) {
                SiftShare.log.info("\n\nFound MOST running in the background: " + runningSite.getName() + "\n");
            }
            isRunning = true;
            ModelEvent evt = new ModelEvent(runningSite, 101, tsCount);
            evt.setMessage(String.format("%s running: output step %d of %d", runningSite.getName(), tsCount, totalSteps));
            for (ModelListener ml : this.listeners) {
                ml.modelUpdate(evt);
            }
            lastTsCount = tsCount;
        }
        // If the run had already reached its total at construction, the first tick cancels the
        // timer.
        if (tsCount == totalSteps) {
            // finished, or very nearly so
            stop();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Closing and nulling the reader means a later checkOutputLog reopens the log from its start.
     */
    public void stop() {
        resultTimer.cancel();
        if (null != this.logReader) {
            try {
                this.logReader.close();
            } catch (IOException e) {
            }
            this.logReader = null;
        }
    }

    public void stopModel() {
        FileWriter fw = null;
        try {
            fw = new FileWriter(new File(this.runningSite.getSiteDirectory(), TERM_FILENAME));
            fw.write("now");
        } catch (Exception e) {
            SiftShare.log.log(Level.WARNING, "error writing shootmenow file", e);
        } finally {
            try {
                if (null != fw) {
                    fw.close();
                }
                System.gc();
            } catch (IOException e) {
            }
        }
        // This is set even when writing the file failed, so later ticks still switch to log
        // checking.
        stopping = true;
    }

    public String checkOutputLog() {
        String logText = null;
        try {
            if (null == this.logReader) {
                // This log name has no source suffix, so it is the file "output_<site>.lis".
                File logf = new File(runningSite.getSiteDirectory(), "output_" +
                        runningSite.getName() + ".lis");
                if (!logf.exists()) {
                    return null;
                }
                this.logReader = new FileReader(logf);
            }
            if (!this.logReader.ready()) {
                return null;
            }
            StringBuilder readBuf = new StringBuilder(1024);
            char[] inBuf = new char[1024];
            while (this.logReader.ready()) {
                int chread = this.logReader.read(inBuf);
                readBuf.append(inBuf, 0, chread);
            }
            if (readBuf.length() <= 0) {
                return null;
            }
            logText = readBuf.toString();

            // check the text for the run having finished or been cancelled
            Matcher errm = errp.matcher(logText);
            // On a match, stop() cancels the timer and closes the reader before listeners are
            // told, so no further ticks follow.
            if (errm.find()) {
                isRunning = false;
                stop();
                ModelEvent evt = new ModelEvent(runningSite, 202);
                evt.setMessage("Background model run stopped: " + runningSite.getName());
                for (ModelListener ml : this.listeners) {
                    ml.modelStopped(evt);
                }
            }
        } catch (IOException ioe) {
            SiftShare.log.log(Level.WARNING, "error", ioe);
        }
        return logText;
    }
}
