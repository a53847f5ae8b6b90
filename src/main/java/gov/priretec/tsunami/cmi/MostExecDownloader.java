/*
 * Fetches a properties file from the update server and uses it to download the MOST executable
 * (inundation or propagation variant) and its support libraries for the current OS and
 * architecture. getUpdateProperties loads the server data, findPlatformValue picks the most
 * platform-specific entry, and doDownloadMOST starts one pmWorker thread per file. Each worker
 * writes to a temp file, installs it under the bin directory, records the path and revision in
 * CMIUtil and saves prefs. initialCheckForMostUpdate compares the server revision with the
 * installed one and asks the user before downloading. The static mosttype selects the variant and
 * must be set before doDownloadMOST runs.
 */
package gov.priretec.tsunami.cmi;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

public class MostExecDownloader {
  public static final String UPDATE_URL_ENV_VAR = "COMMIT_UPDATE_URL";
  //updateURL is used by recheckUpdateServer() to force recheck update server for new download url
  public static final int MOST_INUN = 0;
  public static final int MOST_PROP = 1;

  /**
   * Static, so it is shared by every instance; each pmWorker copies it when constructed, so later
   * changes do not affect a download already started.
   */
  private static int mosttype = MOST_INUN;

  private Component parentComp = null;
  private PrefsDialog prefsDialog = null;

  /**
   * Set once download threads have started, not when they finish; once true,
   * initialCheckForMostUpdate does nothing.
   */
  private boolean checkCompleted = false;
  private Properties updateProperties = null;
  private URL updateURL = null;
  private String osname = null;
  private String osarch = null;
  /**
   * Run on the event dispatch thread after the main executable (revision >= 0) installs
   * successfully; support-library downloads never trigger it.
   */
  private Runnable successCallback;

  public MostExecDownloader(Component comp) {
    this(comp, null);
  }

  public MostExecDownloader(Component comp, PrefsDialog pd) {
    if (pd != null) prefsDialog = pd;
    parentComp = comp;
  }

  /**
   * Returns the cached result only when both fields are set; otherwise it queries the server
   * again.
   */
  public Properties getUpdateProperties() {
    if (updateProperties != null && updateURL != null) {
      return updateProperties;
    }
    ArrayList<URL> updateURLS = new ArrayList<>();
    try {

      // An environment override replaces both default URLs; for example, the version-specific file
      // resolves to .../download/ComMIT.update.1.8.6.properties.
      if (System.getenv(UPDATE_URL_ENV_VAR) != null) {
        updateURLS.add(new URL(System.getenv(UPDATE_URL_ENV_VAR)));
      } else {
        // add the default
        updateURLS.add(new URL(CMIUtil.commitServerAddress + "/download/ComMIT.update.properties"));
        // add the version-specific url
        updateURLS.add(
            new URL(
                String.format(
                    CMIUtil.commitServerAddress + "/download/ComMIT.update.%s.properties",
                    "1.8.6".split(" ")[0])));
      }
    } catch (MalformedURLException ex) {
      SiftShare.log.log(Level.SEVERE, null, ex);
    }

    Properties props = new Properties();
    // All URLs load into one Properties object, so keys from a later file override an earlier one,
    // and updateURL ends as the last URL that loaded. A failed connection is skipped silently,
    // which can leave props empty and updateURL null.
    for (URL u : updateURLS) {
      try {
        URLConnection con = u.openConnection();
        con.setConnectTimeout(5000);
        try (InputStream in = con.getInputStream()) {
          props.load(in);
        }
        updateURL = u;
      } catch (IOException e) {

      }
    }
    return props;
  }

  /**
   * Sets the variant before the shared download path and turns any IOException into a message
   * dialog instead of propagating it.
   */
  public void downloadMOST() {
    try {
      mosttype = MOST_INUN;
      doDownloadMOST();
    } catch (IOException ex) {
      SiftShare.log.log(Level.WARNING, "Download error", ex);
      JOptionPane.showMessageDialog(
          null,
          String.format("An error occurred while downloading the MOST executable:\n%s", ex.getMessage()));
    }
  }

  public void downloadMOSTProp() {
    try {
      mosttype = MOST_PROP;
      doDownloadMOST();
    } catch (IOException ex) {
      SiftShare.log.log(Level.WARNING, "Download error", ex);
      JOptionPane.showMessageDialog(
          null,
          String.format("An error occurred while downloading the MOST executable:\n%s", ex.getMessage()));
    }
  }

  /**
   * Lazily caches the OS name and architecture, then returns the first key found from most to
   * least specific, with placeholders expanded. Returns null when no key matches.
   */
  private String findPlatformValue(Properties props, String baseName) {
    if (osarch == null) {
      osarch = System.getProperty("os.arch");
    }
    if (osname == null) {
      osname = System.getProperty("os.name");
      // Only the first word of os.name is used, since some os names on Windows are "long" and
      // would prevent matching the property.
      osname = osname.split(" ", 2)[0];
      // On Linux, the os.arch value is replaced with the result of uname, which is i386 unless
      // x86_64 is reported.
      if (osname.equals("Linux")) {
        osarch = getLinuxArch();
      }
    }

    // Assumed: props != null
    //          baseName is a valid String
    // Most specific to least specific
    String[] keys = {baseName + "." + osname + "." + osarch, baseName + "." + osname, baseName};
    for (String k : keys) {
      String v = props.getProperty(k);
      if (v != null) {
        // Substitution
        // Pattern is {variable}
        Pattern subp = Pattern.compile("\\{(.+?)\\}");
        // The matcher is rebuilt after every replacement and scans from the start, so a
        // substituted value containing another {name} is expanded as well; an undefined name
        // becomes an empty string.
        for (Matcher m = subp.matcher(v); m.find(); m = subp.matcher(v)) {
          v = m.replaceFirst(props.getProperty(m.group(1), ""));

        }
        return v;
      }
    }
    return null;
  }

  private void doDownloadMOST() throws IOException {
    Properties prop = getUpdateProperties();

    SiftShare.log.info("Updating for os.name: " + osname + "  os.arch: " + osarch);
    // An empty property set or a null updateURL means no server answered.
    if (!prop.isEmpty() && updateURL != null) {

      String mostExec = "";

      if (mosttype == MOST_INUN) {
        mostExec = findPlatformValue(prop, "MOST.exec");
      } else if (mosttype == MOST_PROP) {
        mostExec = findPlatformValue(prop, "MOSTDB.exec");
      }

      String mostLibs = findPlatformValue(prop, "MOST.libs");
      boolean unixish = ((osname != null) && (osname.startsWith("Linux") || osname.startsWith("Mac")));
      int revnum = getLatestMOSTRevision(prop, mosttype);

      if (mostExec == null) {
        String msg =
            String.format(
                "No MOST executable is currently available for your\noperating system (%s) and architecture (%s).",
                osname, osarch);
        throw new IOException(msg);
      }

      // The executable path is resolved relative to the properties file's URL, so relative entries
      // are fetched from the same server directory.
      URL mostExecURL = new URL(updateURL, mostExec);
      SiftShare.log.info("downloading MOST executable: " + mostExecURL.toString());

      Thread downloadThread = new Thread(new pmWorker(new URL(updateURL, mostExec), new File(mostExec).getName(), revnum, unixish));
      downloadThread.start();

      // mostLibs is a semi-colon separated list of support library files to download
      if (mostLibs != null) {
        for (String sl : mostLibs.split(";")) {
          File supportLib = new File(sl);
          // Support libraries get revision -1 and no chmod, so they do not change the recorded
          // revision or fire the completion callback.
          Thread slThread = new Thread(new pmWorker(new URL(updateURL, sl), supportLib.getName(), -1, false));
          slThread.start();
        }
      }

      checkCompleted = true;


    } else {
      throw new IOException("Could not get ComMIT update information from the server. Check your Internet connection.");
    }
  }

  /**
   * Downloads a single file on its own thread, showing a ProgressMonitor parented to parentComp.
   */
  private class pmWorker implements Runnable {

    URL durl;
    String mostExec;
    boolean isLinux;
    int revnum;
    int type = mosttype;

    public pmWorker(URL d, String m, int r, boolean i) {
      durl = d;
      mostExec = m;
      isLinux = i;
      revnum = r;
    }

    public void run() {

      SiftShare.log.info("in MostExecDownloader.writeMOST (pmWorker thread)");

      boolean can = false;

      try {
        File f = new File(CMIUtil.baseDirName + File.separator + "bin" + File.separator + mostExec);
        // The download goes to a temp file in the same bin directory, so an interrupted or
        // cancelled download never overwrites the existing executable.
        File tmpFile = File.createTempFile("mostExec", null, new File(CMIUtil.baseDirName, "bin"));
        tmpFile.deleteOnExit();

        HttpURLConnection uc = (HttpURLConnection) durl.openConnection();
        uc.setConnectTimeout(7000);
        uc.connect();
        // The content length sets the progress maximum; it may be -1 when the server does not send
        // one.
        int downloadSize = uc.getContentLength();
        ProgressMonitor pm = new ProgressMonitor(
            parentComp, "Downloading MOST Executable", "", 0, downloadSize
        );
        pm.setMillisToDecideToPopup(200);

        int nread = 0;
        int c;
        byte[] buffer = new byte[1024];
        try (InputStream is = uc.getInputStream();
            FileOutputStream out = new FileOutputStream(tmpFile)) {
          while ((c = is.read(buffer)) != -1) {
            if (c > 0) {
              nread += c;
              pm.setProgress(nread);
            }
            // Cancelling deletes the partial temp file and sets the flag, so the install steps
            // below are skipped.
            if (!pm.isCanceled()) {
              out.write(buffer, 0, c);
            } else {
              is.close();
              out.close();
              tmpFile.delete();
              can = true;
              break;
            }
          }
        } finally {
          pm.close();
        }

        if (!can) {
          // The old file is deleted before the rename.
          f.delete();
          tmpFile.renameTo(f);
          if (isLinux) {
            Runtime.getRuntime().exec(new String[] {"/bin/chmod", "+x", f.getPath()});
          }

          // Only the main executable (revnum >= 0) updates the path and revision in CMIUtil, using
          // the variant captured in type.
          if (revnum >= 0) {
            if (type == MOST_INUN) {
              CMIUtil.MOST_EXEC = f.getPath();
              CMIUtil.MOST_REV = revnum;
            } else if (type == MOST_PROP) {
              CMIUtil.MOSTProp_EXEC = f.getPath();
              CMIUtil.MOSTProp_REV = revnum;
            }
          }
          if (prefsDialog != null) {
            prefsDialog.savePrefs();
          }
          pm.close();
          System.gc();
          SiftShare.log.info(durl.toString() + "\n" + "Downloaded file: " + mostExec + ", number ints read in download: " + nread);
        } else {
          SiftShare.log.info("download cancelled: " + mostExec);
        }
      } catch (IOException e) {
        JOptionPane.showMessageDialog(parentComp, "Unable to download MOST\n\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        SiftShare.log.log(Level.WARNING, "Error downloading MOST executable", e);
        return;
      }

      if (revnum >= 0 && successCallback != null) {
          SwingUtilities.invokeLater(successCallback);
      }
    }
  }

  /**
   * Defaults to "i386"; if several uname lines match, the last matching line decides.
   */
  private String getLinuxArch() {
    String result = "i386";
    Runtime rt = Runtime.getRuntime();
    String inputLine;
    Process proc;
    BufferedReader br;

    try {
      proc = rt.exec("uname -i");
      br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      while ((inputLine = br.readLine()) != null) {
        if (inputLine.indexOf("i386") >= 0) {
          result = "i386";
        } else if (inputLine.indexOf("x86_64") >= 0) {
          result = "x86_64";
        }
      }
    } catch (IOException e) {
      SiftShare.log.log(Level.WARNING, "error", e);
    }
    return result;
  }

  /**
   * Clears the cache so the next getUpdateProperties call queries the server again.
   */
  public void recheckUpdateServer() {
    updateProperties = null;
    updateURL = null;
  }

  public boolean isCheckCompleted() {
    return checkCompleted;
  }

  public int getLatesteMOSTRevision() {
    return getLatestMOSTRevision(MOST_INUN);
  }

  public int getLatestMOSTRevision(int type) {
    return getLatestMOSTRevision(getUpdateProperties(), type);
  }

  /**
   * Any type other than MOST_INUN reads the MOSTDB key; a missing or non-numeric revision gives
   * -1.
   */
  public int getLatestMOSTRevision(Properties props, int type) {
    try {
      String v = "";
      if (type == MOST_INUN) {
        v = findPlatformValue(props, "MOST.revision");
      } else {
        v = findPlatformValue(props, "MOSTDB.revision");
      }
      return Integer.parseInt(v != null ? v : "-1");
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  /**
   * Skipped when offline or after a download has started. An update is offered only when the
   * server revision is strictly greater than the installed one.
   */
  public void initialCheckForMostUpdate(final Component dlgparent, final int type) {

    if (CMIUtil.workOffline || isCheckCompleted()) return;

    final int mostrev = getLatestMOSTRevision(type);

    final int hasrev;
    final String m;
    if (type == MOST_INUN) {
      mosttype = MOST_INUN;
      hasrev = CMIUtil.MOST_REV;
      m = "MOST";
    } else {
      mosttype = MOST_PROP;
      hasrev = CMIUtil.MOSTProp_REV;
      m = "Propagation MOST";
    }

    SiftShare.log.info(String.format(
        "Latest version of " + m + " is %d; current local version is %d",
        mostrev, hasrev
    ));

    if (mostrev > hasrev) {
      final Runnable uithread = new Runnable() {
        public void run() {
          String msg = String.format("A new version of " + m + " (revision %d) is available.\n" +
              "You are currently running revision %d.\n\nDownload update?", mostrev, hasrev);
          int result = JOptionPane.showConfirmDialog(
              dlgparent, msg, "MOST Update Available", JOptionPane.YES_NO_OPTION,
              JOptionPane.QUESTION_MESSAGE
          );
          if (result == JOptionPane.YES_OPTION) {
            if (type == MOST_INUN) {
              downloadMOST();
            } else {
              downloadMOSTProp();
            }
          }
        }
      };
      // The confirmation dialog must run on the event dispatch thread: it runs directly if already
      // there, otherwise it is queued.
      if (SwingUtilities.isEventDispatchThread()) {
        uithread.run();
      } else {
        SwingUtilities.invokeLater(uithread);
      }
    }
  }

  public void setCompletionCallback(Runnable runnable) {
    this.successCallback = runnable;
  }
}
