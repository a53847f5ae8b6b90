/*
 * Runs the MOST propagation executable as a child process on its own thread. It feeds the process
 * the site's input file on standard input and reports progress and completion to listeners as
 * ModelEvent objects. run() starts two StreamGobbler readers: the stderr one is checked for error
 * output, and the stdout one copies into the site's output file. It then schedules a
 * MostResultMonitor that polls every POLLING_RATE milliseconds for stderr output, new timesteps
 * and new log text. When the process exits, the monitor runs once more, the exit code is mapped to
 * a status, and a final stop event is sent; stop() and interruption set the shared modelCancelled
 * flag that run() reads for that final status.
 */
package gov.priretec.tsunami.cmi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropRunner implements Runnable
{
    private final PropInfo runningSite;
  private final Iterable<ModelListener> listeners;
  /**
   * Set by run() when the process is launched and reset to null once it has exited.
   */
  private Process mostProc;
  private Thread mythread;
  /**
   * Set by stop() or by interrupting the run thread; the final status becomes 202 unless the
   * output log held an error line.
   */
  private boolean modelCancelled = false;

  /**
   * Period of the result monitor timer, in milliseconds.
   */
  public static final int POLLING_RATE = 500;
  /**
   * Name of the marker file stop() writes into the run directory.
   */
  public static final String TERM_FILENAME = "shootmenow";

  public PropRunner(PropInfo site, Iterable<ModelListener> listeners)
  {
    this.runningSite = site;
    // A null listener collection becomes an empty list, so the notify loops need no null check.
    this.listeners = (listeners != null) ? listeners : Collections.<ModelListener>emptyList();

  }

  public Thread start()
  {
    // The thread is named after the class and site, so it can be told apart from other runs in
    // thread dumps.
    mythread = new Thread(this, this.getClass().getSimpleName() + ": " + runningSite.getName());
    mythread.start();
    return mythread;
  }

  /**
   * Listeners are called synchronously on the caller's thread, which for progress updates is the
   * monitor's timer thread.
   */
  protected void notifyModelUpdate(ModelEvent event)
  {
    for (ModelListener ml: listeners)
    {
      ml.modelUpdate(event);
    }
  }

  protected void notifyModelStart(ModelEvent event)
  {
    for (ModelListener ml: listeners)
    {
      ml.modelStarted(event);
    }
  }

  protected void notifyModelStop(ModelEvent event)
  {
    for (ModelListener ml: listeners)
    {
      ml.modelStopped(event);
    }
  }

  public void run()
  {
      // Status codes as used in this class: 100 for start and launch, 101 for progress, 200 for a
      // normal end, 201 for errors, 202 for cancellation or an input parse error.
      ModelEvent startEv = new ModelEvent(runningSite, 100);
      startEv.setLogText(String.format("Starting prop model %s\n", runningSite.getName()));
      notifyModelStart(startEv);

      // kick off the model binary
      BufferedReader br = null;
      PrintWriter pw = null;
      try
      {
        SiftShare.log.entering("PropRunner", "run");
        ModelEvent ev = new ModelEvent(runningSite, 100);
        ev.setMessage("Launching MOST Propagation\n");
        ev.setLogText("Launching MOST Propagation\n");
        notifyModelUpdate(ev);

        Runtime rt = Runtime.getRuntime();
        SiftShare.log.log(Level.INFO, "Starting MOST Prop for {0} using {1} in directory {2}", new Object[]{runningSite.getName(), CMIUtil.MOSTProp_EXEC, CMIUtil.propDirName});
        // The environment array replaces the inherited environment entirely, so the child sees
        // only the variables setupEnvironment returns.
        mostProc = rt.exec(CMIUtil.MOSTProp_EXEC, setupEnvironment(CMIUtil.MOSTProp_EXEC), new File(CMIUtil.propDirName));
        // TODO stderr.txt also?

        // The error stream of MOST is read by a gobbler on another thread.
        // The result monitor checks during each polling interval whether
        // any error output has occurred and reports it to the listeners.
        mostErrorGobbler = new StreamGobbler(mostProc.getErrorStream(), "MOSTERR");
        mostErrorGobbler.start();

        // The general output of MOST is read by another gobbler, which
        // copies the lines it pulls in into the most.out log file.
        mostOutputGobbler = new StreamGobbler(mostProc.getInputStream(), "MOSTOUT", new FileOutputStream(new File(runningSite.getMostDotOut())));
        mostOutputGobbler.start();

        // The input file is copied line by line into the process's standard input, flushing each
        // line so the process can read it at once.
        br = new BufferedReader(new FileReader(runningSite.getMostDotIn()));
        pw = new PrintWriter(mostProc.getOutputStream());
          String line;
          while ((line = br.readLine()) != null)
          {
            pw.println(line);
            pw.flush();
          }
      }
      catch (IOException ex)
      {
        String msg = "Error starting MOST: " + ex.getMessage();
        // On a launch or input-copy failure a 201 stop event is sent and run() returns without
        // starting the monitor.
        ModelEvent errev = new ModelEvent(runningSite, 201, runningSite.getTimestepsAvailable());
        SiftShare.log.log(Level.SEVERE, msg, ex);
        errev.setLogText(msg);
        errev.setMessage(msg);
        // The process is destroyed and the readers stopped only when the process was actually
        // created.
        if (mostProc != null)
        {
          mostProc.destroy();
          if (mostErrorGobbler != null) mostErrorGobbler.requestStop();
          if (mostOutputGobbler != null) mostOutputGobbler.requestStop();
        }
        notifyModelStop(errev);
        return;

      }
      finally
      {
        // Closing the writer closes the process's standard input, which tells it no more input is
        // coming.
        if (br != null && pw != null)
        {
          try
          {
            br.close();
            pw.close();
          }
          catch (IOException ex) {
          }
        }
      }

      // setup the monitoring thread
      MostResultMonitor resultMonitor = new MostResultMonitor();
      // The timer thread is a daemon, so it cannot keep the JVM alive, and the first poll runs
      // immediately.
      Timer resultTimer = new Timer(resultMonitor.getClass().getSimpleName() + ": " + runningSite.getName(), true);
      resultTimer.schedule(resultMonitor, 0, POLLING_RATE);

      // wait for MOST to die
      int exitval = -1;
      try
      {
        // If the run thread is interrupted while waiting, the process is destroyed and exitval
        // stays -1.
        exitval = mostProc.waitFor();
      }
      catch (InterruptedException ex)
      {
        this.modelCancelled = true;
        mostProc.destroy();
      }
      SiftShare.log.info("Model stopped, exit value: " + exitval);

      this.mostProc = null;

      // Model is kaput. Make sure the thread is stopped and the
      // stream are closed..
      resultTimer.cancel();
      resultMonitor.run();
      mostErrorGobbler.requestStop();
      mostOutputGobbler.requestStop();

      // wind down, display some messages
      ModelEvent stopev = new ModelEvent(runningSite, 200, runningSite.getTimestepsAvailable());
      // Returns only text not yet read by earlier polls, or null if there is none.
      String logtxt = resultMonitor.checkOutputLog();
      if (resultMonitor.logReader != null)
      {
        try
        {
          resultMonitor.logReader.close();
        }
        catch (IOException ex) {
        }
      }
      String exittxt = "";

      // For example, exit code 4 gives status 201 with the bathymetry message, and -1 after an
      // interruption falls to the default case.
      switch (exitval)
      {
        case 0:
          exittxt = "\nModel completed normally.\n";
          stopev.status = 200;
          break;
        case 1:
          exittxt = "\nModel run cancelled normally.\n";
          stopev.status = 200;
          break;

        case 2:
          exittxt = "\nModel caught TERM signal.\n";
          stopev.status = 200;
          break;
        case 3:
          stopev.status = 202;
          exittxt = "\nError parsing model input file.\n";
          break;
        case 4:
          stopev.status = 201;
          exittxt = "\nError reading bathymetry file.\n";
          break;
        case 5:
          stopev.status = 201;
          exittxt = "\nError creating deformation.\n";
          break;
        case 6:
          stopev.status = 201;
          exittxt = "\nError reading netcdf restart file.\n";
          break;
        case 7:
          stopev.status = 201;
          exittxt = "\nError initializing netcdf output files.\n";
          break;
        case 8:
          stopev.status = 201;
          exittxt = "\nError writing to netcdf output files.\n";
          break;
        default:
          stopev.status = 201;
          exittxt = String.format("\nModel exited with code %d.\n", exitval);
          break;
      }

      // New log text replaces the exit text: with no new text and exit code 0 the log reads "Model
      // completed normally." followed by "Model <name> ended.".
      logtxt = ((logtxt != null) ? logtxt : exittxt) + String.format("Model %s ended.\n", runningSite.getName());
      stopev.setLogText(logtxt);

      // An error line found in the output log overrides both the exit-code status and
      // cancellation.
      if (resultMonitor.errorMessage != null)
      {
        stopev.status = 201;
        stopev.setMessage(resultMonitor.errorMessage);
      }
      else if (this.modelCancelled)
      {
        stopev.status = 202;
      }
      notifyModelStop(stopev);
      SiftShare.log.exiting("ModelRunner", "run");
  }

  // stop() asks the model to stop running by writing a shootmenow file
  // in the run directory, which the modeling process picks up during
  // execution.
  public void stop()
  {
    // Setting this first means even a clean exit (code 0) is reported as 202.
    this.modelCancelled = true;
    FileWriter fw = null;

    try
    {
      // The marker file goes in the same directory the process was started in; a failure to write
      // it is only logged.
      fw = new FileWriter(new File(CMIUtil.propDirName, TERM_FILENAME));
      fw.write("now");
    }
    catch (Exception ex)
    {
      SiftShare.log.log(Level.WARNING, "error writing shootmenow file", ex);

    }
    finally
    {
      try
      {
        if (fw != null)
        {
          fw.close();
        }
        System.gc();
      }
      catch (IOException ioe)
      {
      }
    }
  }

  /**
   * Reflects the runner thread, not the process, and is false before start() is called.
   */
  public boolean isRunning()
  {
    return (this.mythread != null && this.mythread.isAlive());
  }

  public PropInfo getModelInfo()
  {
    return this.runningSite;
  }
  /**
   * Return a list of environment variables. For MacOS, the library path is
   * set to the directory of the executable (for native libs adjacent to it).
   *
   * @param mostexec name of executable
   * @return array of env. variables
   */
  private String[] setupEnvironment(String mostexec)
  {
    SiftShare.log.info("os.name: " + System.getProperty("os.name"));
    // On macOS the library path is the executable's parent directory.
    if (System.getProperty("os.name").startsWith("Mac OS"))
    {
      // strip filename to obtain parent directory
      return new String[]
              {
                "DYLD_LIBRARY_PATH=" + new File(mostexec).getParent()
              };
    }
    else if (System.getProperty("os.name").toLowerCase().startsWith("linux"))
    {
      // On Linux a fixed NetCDF library directory is used.
      return new String[]
              {
                "LD_LIBRARY_PATH=" + "/usr/local/netcdf/lib"
              };
    }
    // Other systems get an empty environment.
    return new String[]
            {
            };
  }

  /**
   * Watches the MOST output log (if available) and the error stream for error messages
   * to display.
   */
  private class MostResultMonitor extends TimerTask
  {
    /**
     * Timestep count from the previous poll, used to send updates only on change.
     */
    private int lastTsCount = 0;
    /**
     * Opened lazily once the output file exists and kept open, so each check reads only new text;
     * run() closes it at the end.
     */
    private FileReader logReader = null;
    /**
     * Captures from "error" plus one non-word character to the end of that line, ignoring case;
     * "Fatal ERROR: bad grid" yields "ERROR: bad grid".
     */
    private final Pattern errp = Pattern.compile("^.*(error\\W.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Holds the first match of the latest chunk that had one; it is never reset to null.
     */
    public String errorMessage = null;
    /**
     * Ensures the stderr stop event is sent only once per run.
     */
    private boolean errorReported = false;


    public void run()
    {
      // check first to see if anything has gone wrong
      if (mostErrorGobbler.outputOccurred && !errorReported)
      {
        errorReported = true;
        // this is an error condition. Write out to all listeners that something not good happened
        ModelEvent evt = new ModelEvent(runningSite, 201, runningSite.getTimestepsAvailable());
        evt.setMessage(String.format("MOST error: %s\n", mostErrorGobbler.errorString));
        evt.setLogText(String.format("MOST error: %s\n", mostErrorGobbler.errorString));
        SiftShare.log.log(Level.SEVERE, "MOST error: " + mostErrorGobbler.errorString);
        notifyModelStop(evt);
      }
      String logtext = checkOutputLog();
      int tsCount = runningSite.getTimestepsAvailable();
      // With a previous count of 3, a count of 3 and no new text, nothing is sent.
      if ( (tsCount != lastTsCount || logtext != null) )
      {
        ModelEvent evt = new ModelEvent(runningSite, 101, tsCount);
        evt.setMessage(String.format("%s running: output step %d of %d",
                evt.getSourceModel().getName(), evt.getTimesteps(), evt.getSourceModel().getNumberOutputTimesteps()));
        if (logtext != null)
        {
          evt.setLogText(logtext);
        }
        notifyModelUpdate(evt);
        lastTsCount = tsCount;
      }
    }

    /**
     * Synchronized because both the timer thread and the run thread at shutdown call it.
     */
    public synchronized String checkOutputLog()
    {
      String logText = null;
      try
      {
        if (logReader == null)
        {
          File logf = new File(runningSite.getMostDotOut());
          if (!logf.exists())
          {
            return null;
          }
          else
          {
            logReader = new FileReader(logf);
          }

        }
        // block on read, but only if data is expected to actually
        // be available
        if (!logReader.ready()) return null;
        StringBuilder readBuf = new StringBuilder(1024);
        char[] inBuf = new char[1024];
        while (logReader.ready())
        {
          int chread = logReader.read(inBuf);
          readBuf.append(inBuf, 0, chread);
        }
        if (readBuf.length() > 0)
        {
          logText = readBuf.toString();
          Matcher errm = errp.matcher(logText);
          // Only the first error match in the newly read chunk is kept.
          if (errm.find())
          {
            errorMessage = errm.group(1);
          }
        }

      }
      catch (IOException ioe)
      {
        SiftShare.log.log(Level.WARNING, "error", ioe);
      }
      return logText;
    }
  }
  private StreamGobbler mostErrorGobbler;
  private StreamGobbler mostOutputGobbler;
}
