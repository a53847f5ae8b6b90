package gov.priretec.tsunami.cmi;

import gov.priretec.tsunami.websift.propdb.PropagationDatabase;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The program's settings (filled from the preferences by PrefsDialog.loadPrefs, with the same
 * defaults here so that command-line mode works without that dialog) and its file helpers.
 */
public class CMIUtil {

    private static final Logger log = Logger.getLogger("gov.priretec.tsunami");

    public static boolean DEBUG = false;
    public static boolean firstTimeUser = true;
    public static boolean workOffline = false;

    public static String baseDirName = System.getProperty("user.dir") + File.separator + "ComMIT";
    public static String workingDirName = baseDirName + File.separator + "scratch";
    public static String gridsDirName = baseDirName + File.separator + "grids";
    public static String publishDirName = baseDirName + File.separator + "publish";
    public static String etcDirName = baseDirName + File.separator + "etc";
    public static String propDirName = baseDirName + File.separator + "prop";

    public static String MOST_EXEC = baseDirName + File.separator + "bin" + File.separator + "most3_facts_nc_null";
    public static int MOST_REV = 0;
    public static String MOSTProp_EXEC = baseDirName + File.separator + "bin" + File.separator + "most_db_null";
    public static int MOSTProp_REV = 0;

    public static String commitServerAddress = "https://sift.pmel.priretec.gov/ComMIT";
    public static String tsunamiCastAddress = "https://nctr.pmel.priretec.gov/tweb";
    public static String DATABASE_LOC = propDirName + "," + "(default server)";
    public static boolean propGlobal = true;

    public static boolean showExitDialog = true;
    public static String logLevel = "INFO";
    public static int maxNumArrows = 120;
    public static int graphicsres = 1;

    public static boolean useProxy = false;
    public static String proxyServer = "";
    public static int proxyPort = 80;
    public static String proxyUserName = "";
    public static String proxyPass = "";

    /** the model run shown in the main window */
    public static SiteInfo currentSiteInfo = null;

    public static final DecimalFormat dfxx = new DecimalFormat("0.00");
    public static final DecimalFormat dfxxxx = new DecimalFormat("0.0000");

    /**
     * Copies the class-path resource next to the caller's class into destDir/destName, gunzipping
     * a resource whose name ends in .gz; an existing file is kept.
     */
    public static File unpackFile(Object caller, String resource, File destDir, String destName)
            throws IOException {
        File dest = new File(destDir, destName);
        if (dest.exists()) {
            return dest;
        }
        InputStream in = caller.getClass().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("Resource not found: " + resource);
        }
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            in.close();
            throw new IOException("Can't create folder " + destDir.getPath());
        }
        try (InputStream is = resource.endsWith(".gz") ? new GZIPInputStream(in) : in) {
            Files.copy(is, dest.toPath());
        }
        return dest;
    }

    /** Clears the active source's results; the linear-combination files go with the source files. */
    public static void cleanMostOutput(SiteInfo site, boolean outputFiles, boolean sourceFiles,
            boolean images) {
        cleanMostOutput(site, outputFiles, sourceFiles, images, sourceFiles);
    }

    /**
     * Deletes files of the site's active source: the MOST output files, the cropped unit-source
     * files (those of the inversion and those in the site's info_sz.dat, and that index), the
     * animation images, and the linear-combination initial condition linCo_&lt;source&gt;{h,u,v}.nc.
     */
    public static void cleanMostOutput(SiteInfo site, boolean outputFiles, boolean sourceFiles,
            boolean images, boolean linCoFiles) {
        if (site == null) {
            return;
        }
        File dir = site.getSiteDirectory();
        String src = site.getActiveSourceName();
        if (outputFiles) {
            File[] files = dir.listFiles(new MostFileFilter(src));
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
            deleteFile(new File(dir, "output_" + site.getName() + "_" + src + ".lis"));
        }
        if (sourceFiles) {
            Set<String> names = new LinkedHashSet<>();
            Matcher m = Pattern.compile("\\*\\s*([^-+*\\s]+)").matcher(site.getSourceNamesAndSlips());
            while (m.find()) {
                names.add(m.group(1));
            }
            File info = new File(dir, "info_sz.dat");
            if (info.isFile()) {
                try (BufferedReader br = new BufferedReader(new FileReader(info))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (!line.startsWith("#") && line.indexOf(',') > 0) {
                            names.add(line.substring(0, line.indexOf(',')).trim());
                        }
                    }
                } catch (IOException ex) {
                    log.log(Level.WARNING, "Can't read " + info.getPath(), ex);
                }
            }
            for (String us : names) {
                for (String v : new String[]{"ha", "ua", "va"}) {
                    deleteFile(new File(dir, us + v + ".nc"));
                    deleteFile(new File(dir, us + "_comp_" + v + ".nc"));
                }
            }
            deleteFile(info);
        }
        if (images) {
            deleteDir(new File(dir, "images"));
        }
        if (linCoFiles) {
            String h = site.getFullLincoFilename();
            deleteFile(new File(h));
            deleteFile(new File(h.replaceAll("h\\.nc$", "u.nc")));
            deleteFile(new File(h.replaceAll("h\\.nc$", "v.nc")));
            deleteFile(new File(site.getFullLincoMaxFilename()));
        }
    }

    /** @return true when the file is gone afterwards, also when it never existed */
    public static boolean deleteFile(File f) {
        return !f.exists() || f.delete();
    }

    /** Deletes a folder with everything in it; true when it is gone afterwards. */
    public static boolean deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDir(f);
                } else {
                    f.delete();
                }
            }
        }
        return deleteFile(dir);
    }

    public static void copyFile(File src, File dst) throws IOException {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return the path of f relative to baseDir (such as "hiloGridA", or "../grids/hiloGridA"),
     * or its absolute path when there is no relative one
     */
    public static String getRelativePath(File baseDir, File f) throws IOException {
        Path base = baseDir.getCanonicalFile().toPath();
        Path p = f.getCanonicalFile().toPath();
        if (base.getRoot() == null || !base.getRoot().equals(p.getRoot())) {
            return p.toString();
        }
        return base.relativize(p).toString();
    }

    /**
     * Unzips an exported model run (entries &lt;site&gt;/...) into the working folder.
     *
     * @return the model run folder, or null if the zip held none
     */
    public static File importModelRun(InputStream zip) throws IOException {
        if (zip == null) {
            throw new IOException("No model run to import");
        }
        File work = new File(workingDirName);
        Path workPath = work.getCanonicalFile().toPath();
        File siteDir = null;
        try (ZipInputStream zis = new ZipInputStream(zip)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                Path p = workPath.resolve(e.getName()).normalize();
                if (!p.startsWith(workPath) || p.equals(workPath)) {
                    continue;
                }
                Path top = workPath.resolve(workPath.relativize(p).getName(0));
                if (siteDir == null) {
                    siteDir = top.toFile();
                }
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    Files.createDirectories(p.getParent());
                    Files.copy(zis, p); // a model run already there is kept: FileAlreadyExistsException
                }
            }
        }
        return (siteDir != null && siteDir.isDirectory()) ? siteDir : null;
    }

    /**
     * Re-indexes a local propagation folder: dir/info_sz.dat is written again from its *ha.nc
     * files by the propagation database.
     */
    public static void updateInfoSZ(String dir, Component parent) {
        File info = new File(dir, "info_sz.dat");
        if (!deleteFile(info)) {
            log.log(Level.WARNING, "Can't replace {0}", info.getPath());
        }
        PropagationDatabase db = PropagationDatabase.getInstance();
        db.setIndexFile(info);
        deleteFile(info); // setIndexFile wrote what was known: without an index the scan reads dir again
        db.scanPropFiles(new String[]{dir});
        db.setIndexFile(info);
    }

    /** @return s with the first letter of every word in upper case */
    public static String capitalize(String s) {
        StringBuilder sb = new StringBuilder(s);
        for (int i = 0; i < sb.length(); i++) {
            if (i == 0 || Character.isWhitespace(sb.charAt(i - 1))) {
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
            }
        }
        return sb.toString();
    }

    /** Runs r now when on the event dispatch thread, else later on it. */
    public static void runOnDispatchThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /** ESC closes the dialog as its window close button does. */
    public static void installEscapeCloseOperation(final JDialog d) {
        String key = "closeOnEscape";
        d.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
        d.getRootPane().getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
            }
        });
    }

    public static boolean isProxyEnabled() {
        return useProxy;
    }

    /** Turns the HTTP(S) proxy of the whole program on or off, from the proxy fields. */
    public static void setProxyEnabled(boolean on) {
        useProxy = on;
        String[] schemes = {"http", "https"};
        if (on && proxyServer != null && !proxyServer.isEmpty()) {
            for (String s : schemes) {
                System.setProperty(s + ".proxyHost", proxyServer);
                System.setProperty(s + ".proxyPort", String.valueOf(proxyPort));
            }
        } else {
            for (String s : schemes) {
                System.clearProperty(s + ".proxyHost");
                System.clearProperty(s + ".proxyPort");
            }
        }
        if (on && proxyUserName != null && !proxyUserName.isEmpty()) {
            final String user = proxyUserName;
            final char[] pass = (proxyPass != null ? proxyPass : "").toCharArray();
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY
                            ? new PasswordAuthentication(user, pass) : null;
                }
            });
        } else {
            Authenticator.setDefault(null);
        }
    }

    public static void setProxy(String server, int port, String user, String password) {
        proxyServer = server != null ? server : "";
        proxyPort = port;
        proxyUserName = user != null ? user : "";
        proxyPass = password != null ? password : "";
        setProxyEnabled(useProxy);
    }

    /**
     * Accepts the MOST netCDF output files of one source, &lt;site&gt;_&lt;source&gt;_runup*_{ha,ua,va}.nc,
     * _sift.nc and _restart.nc; with "" the legacy files without a source part.
     */
    public static class MostFileFilter implements FileFilter {

        private static final String OUTPUT = "_(runup[A-Z]?_(ha|ua|va)|sift|restart)\\.nc";
        private final Pattern pattern;
        private final Pattern sourced = Pattern.compile(".*_source\\d+" + OUTPUT);
        private final boolean legacy;

        public MostFileFilter(String sourceName) {
            legacy = sourceName == null || sourceName.isEmpty();
            pattern = Pattern.compile(".+" + (legacy ? "" : "_" + Pattern.quote(sourceName)) + OUTPUT);
        }

        @Override
        public boolean accept(File f) {
            String n = f.getName();
            return f.isFile() && pattern.matcher(n).matches()
                    && !(legacy && sourced.matcher(n).matches());
        }
    }
}
