/*
 * Runs one MOST model for a site on its own thread and reports its progress to listeners. run()
 * sends a start event, then optionally builds the linear-combination input, then launches the MOST
 * executable in the site directory. A daemon timer polls the output timestep count and the .lis
 * log until the process exits. At the end, the exit code, any error line found in the log and the
 * cancel flag decide a single final stop event. stop() can be called from another thread. It sets
 * the cancel flag and writes the TERM_FILENAME file, but it does not destroy the process itself.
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

/**
 * Basic tsunami model run module. Launches a MOST model run, and monitors its progress.
 * Can be stopped/cancelled at will.
 *
 */
public class ModelRunner implements Runnable {

    private final SiteInfo runningSite;
    private final Iterable<ModelListener> listeners;
    /**
     * Set only by run() once the launch succeeds, and cleared back to null after the process
     * exits.
     */
    private Process mostProc;
    private Thread mythread;
    private LinCombModule linearCombinator;
    /**
     * Set by stop() or by an interrupt while waiting. It forces final status 202 unless a log
     * error was found.
     */
    private boolean modelCancelled = false;
    /**
     * number of milliseconds between Model output dir polling
     */
    public static final int POLLING_RATE = 1000;
    public static final String TERM_FILENAME = "shootmenow";
    /**
     * The error gobbler's outputOccurred flag and errorString are read by the timer task on every
     * poll.
     */
    private StreamGobbler mostErrorGobbler;
    private StreamGobbler mostOutputGobbler;

    public ModelRunner(SiteInfo site, Iterable<ModelListener> listeners) {
        this.runningSite = site;
        // A null listener collection is replaced by an empty list, so the notify loops need no
        // null checks.
        this.listeners = listeners != null ? listeners : Collections.<ModelListener>emptyList();
        SiftShare.log.info("Creating ModelRunner for site: " + site.getName() + " source: " + site.getActiveSourceName());
    }

    /**
     * Start the model in a new thread and return that thread.
     */
    public Thread start() {
        mythread = new Thread(this, this.getClass().getSimpleName() + ": " + runningSite.getName());
        mythread.start();
        return mythread;
    }

    /**
     * Signal the listeners that model status has changed.
     */
    protected void notifyModelUpdate(ModelEvent event) {
        // Listeners are called on whichever thread calls this, either the runner thread or the
        // result timer's thread, so a slow listener delays polling.
        for (ModelListener ml : listeners) {
            ml.modelUpdate(event);
        }
    }

    /**
     * Signal the listeners that the model has started.
     */
    protected void notifyModelStart(ModelEvent event) {
        for (ModelListener ml : listeners) {
            ml.modelStarted(event);
        }
    }

    /**
     * Signal the listeners that the model has stopped.
     */
    protected void notifyModelStop(ModelEvent event) {
        for (ModelListener ml : listeners) {
            ml.modelStopped(event);
        }
    }

    /**
     * Always sends a start event first. Every path that does not return early ends with exactly
     * one stop event from this method. The timer task may also send its own stop event earlier.
     */
    public void run() {
        ModelEvent startEv = new ModelEvent(runningSite, 100);
        startEv.setLogText(String.format("Starting model %s\n", runningSite.getName()));
        notifyModelStart(startEv);

        // On failure generateSources has already sent a stop event, so the model is never
        // launched.
        if (!generateSources()) {
            return;
        }

        // launch MOST
        try {
            SiftShare.log.entering("ModelRunner", "run");
            // remove any terminate-message file
            if (!CMIUtil.deleteFile(new File(this.runningSite.getSiteDirectory(), TERM_FILENAME))) {
                throw new IOException("Can't delete terminate (shootmenow) file; is the model run directory read-only?");
            }
            System.gc();
            runningSite.loadSettings(true);

            ModelEvent ev = new ModelEvent(runningSite, 100);
            ev.setMessage("Launching MOST\n");
            ev.setLogText("Launching MOST\n");
            notifyModelUpdate(ev);

            Runtime rt = java.lang.Runtime.getRuntime();
            // With site "hilo" and source "s1" this gives "<MOST_EXEC> hilo_s1 linCo_s1 ./ t".
            // Runtime.exec splits the string on whitespace, so a name containing spaces would
            // become extra arguments.
            String runString = String.format("%s %s linCo_%s ./ t", CMIUtil.MOST_EXEC,
                    runningSite.getName() + "_" + runningSite.getActiveSourceName(),
                    runningSite.getActiveSourceName());
            SiftShare.log.log(Level.INFO, "Starting MOST for model {0}: {1}",
                    new Object[]{runningSite.getName(), runString});

            // The working directory is the site directory, so the relative "./" argument and the
            // output files resolve there.
            mostProc = rt.exec(runString, setupEnvironment(CMIUtil.MOST_EXEC), runningSite.getSiteDirectory());
        } catch (IOException ex) {
            String msg = "Error starting MOST: " + ex.getMessage();
            // On a launch failure listeners get a 201 stop event and no process or timer is
            // created.
            ModelEvent errev = new ModelEvent(runningSite, 201, runningSite.getTimestepsAvailable());
            SiftShare.log.log(Level.SEVERE, msg, ex);
            errev.setLogText(msg);
            errev.setMessage(msg);
            notifyModelStop(errev);
            return;
        }

        // Both streams are drained on their own threads so the child cannot stall on a full output
        // pipe. The error gobbler also records any stderr output for the monitor.
        mostErrorGobbler = new StreamGobbler(mostProc.getErrorStream(), "MOSTERR");
        mostErrorGobbler.start();
        mostOutputGobbler = new StreamGobbler(mostProc.getInputStream(), "MOSTOUT");
        mostOutputGobbler.start();

        // setup the result monitor to run periodically
        MostResultMonitor resultMonitor = new MostResultMonitor();
        // The timer is a daemon, so it does not keep the JVM alive. Its first poll runs
        // immediately (delay 0), and then one runs every POLLING_RATE milliseconds.
        Timer resultTimer = new Timer(resultMonitor.getClass().getSimpleName() + ": " + runningSite.getName(), true);
        resultTimer.schedule(resultMonitor, 0, POLLING_RATE);

        // block here
        try {
            mostProc.waitFor();
        } catch (InterruptedException ex) {
            // An interrupt of the runner thread counts as a cancel. The process is destroyed, and
            // further interrupts are ignored until it has actually ended, so exitValue() below
            // always has a value to read.
            modelCancelled = true;
            mostProc.destroy();
            while (true) {
                try {
                    mostProc.waitFor();
                    break;
                } catch (InterruptedException ie) {
                    // keep waiting for the destroyed process to end
                }
            }
        }

        // This is safe because waitFor() has returned by this point.
        int exitval = mostProc.exitValue();
        SiftShare.log.info("Model stopped, exit value: " + exitval);
        mostProc = null;
        resultTimer.cancel();
        // Timer.cancel() stops future polls only. This explicit call picks up log text and
        // timesteps written after the last scheduled poll. checkOutputLog is synchronized, so it
        // cannot interleave with a poll that is still running.
        resultMonitor.run();    // one more update to read the last entries in the logs, etc
        mostErrorGobbler.requestStop();
        mostOutputGobbler.requestStop();

        // The status given here is a placeholder. The switch below always overwrites it.
        ModelEvent stopev = new ModelEvent(runningSite, 200, runningSite.getTimestepsAvailable());

        String logtxt = resultMonitor.checkOutputLog();
        resultMonitor.closeLog();

        String exittxt = ""; // exit value translation
        // Exit codes 0 to 2 give status 200, code 3 gives 202, and codes 4 to 18 and any unknown
        // code give 201.
        switch (exitval) {
            case (0):
                exittxt = "\nModel completed normally.\n";
                stopev.status = 200;
                break;
            case (1):
                exittxt = "\nModel run cancelled.\n";
                stopev.status = 200;
                break;
            case (2):
                exittxt = "\nModel caught TERM signal.\n";
                stopev.status = 200;
                break;
            case (3):
                exittxt = "\nNo model arguments, printing Usage.\n";
                stopev.status = 202;
                break;
            case (4):
                exittxt = "\nError: Can't find most3_facts_nc.in parameter file.\n";
                stopev.status = 201;
                break;
            case (5):
                exittxt = "\nError: Can't parse 'runup' parameter in most3_facts_nc.in file.\n";
                stopev.status = 201;
                break;
            case (6):
                exittxt = "\nError: A/B-grid steps not an integer multiple of output time step.\n";
                stopev.status = 201;
                break;
            case (7):
                exittxt = "\nError: Can't parse bathymetry file.\n";
                stopev.status = 201;
                break;
            case (8):
                exittxt = "\nError: bathymetry file too large.\n";
                stopev.status = 201;
                break;
            case (9):
                exittxt = "\nError: bathymetry files overlap.\n";
                stopev.status = 201;
                break;
            case (10):
                exittxt = "\nError: local deformation regridding error.\n";
                stopev.status = 201;
                break;
            case (11):
                exittxt = "\nError: zero-grid (propdb) regridding error.\n";
                stopev.status = 201;
                break;
            case (12):
                exittxt = "\nError: initial condition wave too small. No output produced\n";
                stopev.status = 201;
                break;
            case (13):
                exittxt = "\nError: C-grid blowup error (exceeded user-defined max wave).\n";
                stopev.status = 201;
                break;
            case (14):
                exittxt = "\nError: B-grid blowup error (exceeded user-defined max wave).\n";
                stopev.status = 201;
                break;
            case (15):
                exittxt = "\nError: A-grid blowup error (exceeded user-defined max wave).\n";
                stopev.status = 201;
                break;
            case (16):
                exittxt = "\nError: no _sift.nc file running from restart.\n";
                stopev.status = 201;
                break;
            case (17):
                exittxt = "\nWarning: reached end of forcing file...\n";
                stopev.status = 201;
                break;
	        case (18):
		        exittxt = "\nError: error initializing CUDA - no card or not enough memory.\n";
		        stopev.status = 201;
		        break;
            default:
                stopev.status = 201;
                exittxt = String.format("\nModel exited with code %d.\n", exitval);
                break;
        }
        // New log text replaces the exit explanation in the log, but the explanation still becomes
        // the message. For example, exit 0 with no new log text logs "\nModel completed
        // normally.\nModel hilo ended.\n".
        logtxt = (null != logtxt ? logtxt : exittxt) + String.format("Model %s ended.\n", runningSite.getName());
        stopev.setLogText(logtxt);
        stopev.setMessage(exittxt);

        // A log line matching the error pattern overrides any exit code. Otherwise a cancel turns
        // even exit code 0 into status 202.
        if (null != resultMonitor.errorMessage) {
            stopev.status = 201;
            stopev.setMessage(resultMonitor.errorMessage);
        } else if (modelCancelled) {
            stopev.status = 202;
        }
        notifyModelStop(stopev);
        SiftShare.log.exiting("ModelRunner", "run");
    }

    /**
     * stop the running model and prevent linear combination from starting
     */
    public void stop() {
        // The flag is set first, so the final status reflects the cancel even if writing the file
        // fails.
        modelCancelled = true;
        FileWriter fw = null;
        try {
            // FileWriter creates or truncates the file in the site directory. run() removes it
            // again before the next launch.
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
        // Cancelling is requested whenever a combinator is set, whether or not createLinComb has
        // started.
        if (linearCombinator != null) {
            linearCombinator.cancel();
        }
    }

    /**
     * true if the model is currently executing
     */
    public boolean isRunning() {
        // This is false before start() and after run() returns, including the early returns on
        // failure.
        return mythread != null && mythread.isAlive();
    }

    /**
     * return the running model's site
     */
    public SiteInfo getModelSite() {
        return runningSite;
    }

    /**
     * Write sources to linear combination input
     *
     * @return true if everything went ok
     */
    private boolean generateSources() {
        // With no combinator there is nothing to generate. An update event is sent and true is
        // returned.
        boolean rv = true;
        if (linearCombinator != null) {
            try {
                linearCombinator.createLinComb();
            } catch (LinCombModule.LinCombException ex) {
                // The stop status comes from the exception rather than a fixed code.
                ModelEvent mev = new ModelEvent(runningSite, ex.getModelEventStatus(), runningSite.getTimestepsAvailable());
                mev.setMessage(ex.getMessage());
                mev.setLogText(ex.getMessage());
                notifyModelStop(mev);
                rv = false;
            }
        } else {
            // ok to continue, just use currently existing FF-init condition
            ModelEvent me = new ModelEvent(runningSite, 100);
            me.setLogText("Initial Condition is up to date.\n");
            notifyModelUpdate(me);
        }
        return rv;
    }

    /**
     * Modify the MOST environment
     */
    private String[] setupEnvironment(String mostexec) {
        SiftShare.log.info("os.name: " + System.getProperty("os.name"));
        // A non-null environment array replaces the inherited environment entirely. The child gets
        // only the library path variable set here, or no variables at all on other systems.
        if (System.getProperty("os.name").startsWith("Mac OS")) {
            return new String[]{"DYLD_LIBRARY_PATH=" + new File(mostexec).getParent()};
        } else if (System.getProperty("os.name").toLowerCase().startsWith("linux")) {
            return new String[]{"LD_LIBRARY_PATH=/usr/local/netcdf/lib"};
        } else {
            return new String[]{};
        }
    }

    /**
     * Set up a linear combinator for local source gen
     */
    void setLinearCombinator(LinCombModule linco) {
        // This must be called before start(), because generateSources reads the field once at the
        // beginning of run().
        linearCombinator = linco;
    }

    /**
     * Monitors Most progress by polling the model output directory
     */
    private class MostResultMonitor extends TimerTask {

        /**
         * Starts at 0, so the first poll reports an update as soon as any output step exists.
         */
        private int lastTsCount = 0;
        private FileReader logReader = null;
        /**
         * Finds a line containing "error" followed by a non-word character. The greedy prefix
         * makes group 1 start at the last such "error" on that line: "Fatal error: bad grid"
         * yields "error: bad grid".
         */
        private final Pattern errp = Pattern.compile("^.*(error\\W.*)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        /**
         * Read by run() after the final poll to override the stop status and message.
         */
        public String errorMessage = null;
        /**
         * Makes sure stderr output produces only one stop event, however many polls see it.
         */
        private boolean errorReported = false;

        public MostResultMonitor() {
        }

        /**
         * Synchronized with checkOutputLog so the reader is not closed while a read is in progress
         * on the timer thread.
         */
        private synchronized void closeLog() {
            if (null != this.logReader) {
                try {
                    this.logReader.close();
                } catch (IOException e) {
                    SiftShare.log.log(Level.WARNING, "error", e);
                }
            }
        }

        public void run() {
            // check for MOST error
            if (mostErrorGobbler.outputOccurred && !errorReported) {
                errorReported = true;
                ModelEvent evt = new ModelEvent(runningSite, 201, runningSite.getTimestepsAvailable());
                evt.setMessage(String.format("MOST error: %s\n", mostErrorGobbler.errorString));
                evt.setLogText(String.format("MOST error: %s\n", mostErrorGobbler.errorString));
                SiftShare.log.log(Level.SEVERE, "MOST error: " + mostErrorGobbler.errorString);
                notifyModelStop(evt);
            }

            // check for output step update
            String logtext = checkOutputLog();
            int tsCount = runningSite.getTimestepsAvailable();
            // An event is sent only when the step count changed or new log text appeared.
            if (tsCount != lastTsCount || null != logtext) {
                ModelEvent evt = new ModelEvent(runningSite, 101, tsCount);
                if (evt.status == 101) {
                    evt.setMessage(String.format("%s running: output step %d of %d",
                            evt.getSourceModel().getName(),
                            evt.getTimesteps(),
                            evt.getSourceModel().getNumberOutputTimesteps()));
                }
                if (null != logtext) {
                    evt.setLogText(logtext);
                }
                notifyModelUpdate(evt);
                lastTsCount = tsCount;
            }
        }

        /**
         * Returns only the text appended since the previous call, because the reader stays open
         * between calls. Returns null when the log does not exist yet or nothing new has been
         * written.
         */
        public synchronized String checkOutputLog() {
            String logText = null;
            try {
                // The reader is opened lazily, once the log file exists. Until then every call
                // returns null.
                if (null == this.logReader) {
                    File logf = new File(runningSite.getSiteDirectory(), "output_" +
                            runningSite.getName() + "_" + runningSite.getActiveSourceName() + ".lis");
                    if (!logf.exists()) {
                        return null;
                    }
                    this.logReader = new FileReader(logf);
                }
                // ready() is used so that polling never blocks waiting for more log output.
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

                // check the text for any obvious error messages
                Matcher errm = errp.matcher(logText);
                // Only the first matching line in each new chunk is taken. A later chunk with a
                // match overwrites the earlier message.
                if (errm.find()) {
                    this.errorMessage = errm.group(1);
                }
            } catch (IOException ioe) {
                // After an IOException, null is returned unless text had already been read.
                SiftShare.log.log(Level.WARNING, "error", ioe);
            }
            return logText;
        }
    }
}
