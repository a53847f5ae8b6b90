/*
 * Tide-gauge client of the model results. It keeps the NOS and IOC station lists in
 * {etc}/allGaugeLocsNOS.xml and {etc}/allGaugeLocsIOC.xml, fetching them from the gauge service
 * when they are missing or a week old, and reads them in the background (getGaugeLocations,
 * getGaugeLocsParsed). It picks the stations inside a grid, fetches a station's sea-level record
 * from a day before to a day after an event (kept under {etc}/gaugedata and parsed by
 * TideGaugeDataParser into cm against hours since the event) and removes the tide from a record:
 * detideType 1 subtracts a least-squares fit of the TideConstituents harmonics, 2 subtracts a
 * two-hour running mean, 0 leaves it; despiking drops points far from their neighbours' median.
 *
 * The gauge service is a setting (preference GAUGESERVER, field gaugeServerAddress), like the
 * other server addresses. It answers
 *   <address>?query=stationlist&provider=IOC|NOS  with the station list XML of that provider, and
 *   <address>?query=data&provider=IOC|NOS&code=<id>&timestart=<UTC>&timestop=<UTC>&format=xml
 *   with <data><sample><stime>yyyy-MM-dd HH:mm:ss</stime><slevel>metres</slevel><sensor/></sample>...
 */
package gov.priretec.tsunami.cmi;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.prefs.Preferences;

public class TideGaugeClient {

    /** 0 = no detiding, 1 = harmonic, 2 = low-pass filter residual */
    public static int detideType = 1;
    public static String gaugeServerAddress = Preferences.userNodeForPackage(SiftShare.class)
            .get("GAUGESERVER", "https://www.ioc-sealevelmonitoring.org/service.php");
    private static final Map<String, TideStationMetadata> gaugeLocs = new ConcurrentHashMap<String, TideStationMetadata>();
    private static volatile boolean gaugeLocsParsed = false;
    private static final long LIST_MAX_AGE = 7L * 24 * 3600 * 1000;
    private static final double HOURS_BEFORE = 24.0, HOURS_AFTER = 24.0;

    /** Loads the station lists in a background thread; getGaugeLocsParsed tells when done. */
    public static void getGaugeLocations(Component parent) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                loadGaugeLocations();
            }
        }, "gauge locations");
        t.setDaemon(true);
        t.start();
    }

    static void loadGaugeLocations() {
        gaugeLocsParsed = false;
        gaugeLocs.clear();
        for (String provider : new String[]{"NOS", "IOC"}) {
            File f = new File(CMIUtil.etcDirName, "allGaugeLocs" + provider + ".xml");
            if (!CMIUtil.workOffline && (!f.exists() || System.currentTimeMillis() - f.lastModified() > LIST_MAX_AGE)) {
                try {
                    download(gaugeServerAddress + "?query=stationlist&provider=" + provider, f);
                } catch (IOException ex) {
                    SiftShare.log.log(Level.WARNING, "Can't get the " + provider + " tide gauge station list", ex);
                }
            }
        }
        if (new File(CMIUtil.etcDirName, "allGaugeLocsNOS.xml").exists()) {
            new TideGaugeLocsParserNOS().parseGaugeLocs(gaugeLocs);
        }
        if (new File(CMIUtil.etcDirName, "allGaugeLocsIOC.xml").exists()) {
            new TideGaugeLocsParserIOC().parseGaugeLocs(gaugeLocs);
        }
        gaugeLocsParsed = true;
    }

    public static boolean getGaugeLocsParsed() {
        return gaugeLocsParsed;
    }

    /** The stations inside the grid, in TideStationMetadata order. */
    public static ArrayList<TideStationMetadata> getStationMetadata(BathyGrid cGrid) {
        ArrayList<TideStationMetadata> result = new ArrayList<TideStationMetadata>();
        if (cGrid == null) {
            return result;
        }
        for (TideStationMetadata t : gaugeLocs.values()) {
            double[] ll = t.getLonLat();
            if (cGrid.contains(ll[0], ll[1]) || cGrid.contains(ll[0] - 360.0, ll[1])) {
                result.add(t);
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * The station's record around the event, one GaugeLine a sensor; empty when it can't be had.
     */
    public static HashMap<String, GaugeLine> readGaugeData(Component parent, TideStationMetadata station,
            long eventTimeMillis) {
        String provider = (station.getProvider() == TideStationMetadata.NOS) ? "NOS" : "IOC";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String start = sdf.format(new Date(eventTimeMillis - (long) (HOURS_BEFORE * 3600000)));
        String stop = sdf.format(new Date(eventTimeMillis + (long) (HOURS_AFTER * 3600000)));
        File dir = new File(CMIUtil.etcDirName, "gaugedata");
        File f = new File(dir, provider + "_" + station.getGaugeID().replaceAll("\\W", "_") + "_"
                + start.replaceAll("\\D", "") + ".xml");
        try {
            if (!f.exists() || (!CMIUtil.workOffline
                    && f.lastModified() < eventTimeMillis + (long) (HOURS_AFTER * 3600000))) {
                dir.mkdirs();
                try {
                    download(gaugeServerAddress + "?query=data&provider=" + provider + "&code="
                            + URLEncoder.encode(station.getGaugeID(), "UTF-8")
                            + "&timestart=" + start + "&timestop=" + stop + "&format=xml", f);
                } catch (IOException ex) {
                    if (!f.exists()) {
                        throw ex;
                    }
                    SiftShare.log.log(Level.WARNING, "Can't refresh tide gauge data for " + station, ex);
                }
            }
            TideGaugeDataParser p = new TideGaugeDataParser();
            p.parseGaugeData(station, f, eventTimeMillis);
            return p.getGaugeLines();
        } catch (IOException ex) {
            SiftShare.log.log(Level.WARNING, "Can't get tide gauge data for " + station, ex);
            return new HashMap<String, GaugeLine>();
        }
    }

    private static void download(String address, File f) throws IOException {
        SiftShare.log.info("Downloading " + address);
        HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
        con.setConnectTimeout(20000);
        con.setReadTimeout(60000);
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + con.getResponseCode() + " from " + address);
        }
        File tmp = new File(f.getPath() + ".part");
        try (InputStream in = con.getInputStream()) {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A new line with the tide removed as detideType says, and spikes dropped if asked; null when
     * there is no data.
     */
    public static GaugeLine detideGaugeData(GaugeLine raw, boolean despike) {
        if (raw == null || raw.getXArray().length < 2) {
            return null;
        }
        double[] t = raw.getXArray(), h = raw.getYArray();
        int n = 0;
        double[] tt = new double[t.length], hh = new double[t.length];
        for (int i = 0; i < t.length; i++) {
            if (!Double.isNaN(h[i]) && !Double.isNaN(t[i])) {
                tt[n] = t[i];
                hh[n++] = h[i];
            }
        }
        tt = Arrays.copyOf(tt, n);
        hh = Arrays.copyOf(hh, n);
        if (despike) {
            boolean[] keep = spikeFree(hh);
            int m = 0;
            for (int i = 0; i < n; i++) {
                if (keep[i]) {
                    tt[m] = tt[i];
                    hh[m++] = hh[i];
                }
            }
            tt = Arrays.copyOf(tt, m);
            hh = Arrays.copyOf(hh, m);
        }
        double[] trend = null;
        if (detideType == 1) {
            trend = harmonicFit(tt, hh);
        } else if (detideType == 2) {
            trend = runningMean(tt, hh, 2.0);
        }
        if (trend != null) {
            for (int i = 0; i < hh.length; i++) {
                hh[i] -= trend[i];
            }
        }
        GaugeLine line = new GaugeLine();
        line.setData(tt, hh);
        line.setFile(raw.getFile());
        return line;
    }

    /** Least-squares fit of a mean, a linear trend and the TideConstituents harmonics. */
    private static double[] harmonicFit(double[] t, double[] h) {
        TideConstituents[] tc = TideConstituents.values();
        int k = 2 + 2 * tc.length, n = t.length;
        if (n <= k) {
            return runningMean(t, h, 2.0);
        }
        double[][] a = new double[k][k + 1];
        double[] row = new double[k];
        for (int i = 0; i < n; i++) {
            basis(t[i], tc, row);
            for (int r = 0; r < k; r++) {
                for (int c = 0; c < k; c++) {
                    a[r][c] += row[r] * row[c];
                }
                a[r][k] += row[r] * h[i];
            }
        }
        // a small ridge keeps constituents that a short record can't tell apart solvable
        double trace = 0;
        for (int r = 0; r < k; r++) {
            trace += a[r][r];
        }
        for (int r = 0; r < k; r++) {
            a[r][r] += 1e-9 * trace / k;
        }
        double[] x = solve(a);
        double[] fit = new double[n];
        for (int i = 0; i < n; i++) {
            basis(t[i], tc, row);
            for (int c = 0; c < k; c++) {
                fit[i] += x[c] * row[c];
            }
        }
        return fit;
    }

    private static void basis(double t, TideConstituents[] tc, double[] row) {
        row[0] = 1.0;
        row[1] = t;
        for (int j = 0; j < tc.length; j++) {
            double w = 2.0 * Math.PI * tc[j].freq * t;
            row[2 + 2 * j] = Math.cos(w);
            row[3 + 2 * j] = Math.sin(w);
        }
    }

    /** Gaussian elimination with partial pivoting on an augmented k x (k+1) matrix. */
    private static double[] solve(double[][] a) {
        int k = a.length;
        for (int p = 0; p < k; p++) {
            int max = p;
            for (int r = p + 1; r < k; r++) {
                if (Math.abs(a[r][p]) > Math.abs(a[max][p])) {
                    max = r;
                }
            }
            double[] tmp = a[p];
            a[p] = a[max];
            a[max] = tmp;
            for (int r = p + 1; r < k; r++) {
                double f = (a[p][p] == 0) ? 0 : a[r][p] / a[p][p];
                for (int c = p; c <= k; c++) {
                    a[r][c] -= f * a[p][c];
                }
            }
        }
        double[] x = new double[k];
        for (int r = k - 1; r >= 0; r--) {
            double s = a[r][k];
            for (int c = r + 1; c < k; c++) {
                s -= a[r][c] * x[c];
            }
            x[r] = (a[r][r] == 0) ? 0 : s / a[r][r];
        }
        return x;
    }

    /** Centred running mean over a window of the given width in hours. */
    private static double[] runningMean(double[] t, double[] h, double width) {
        double[] m = new double[h.length];
        int lo = 0, hi = 0;
        double sum = 0;
        for (int i = 0; i < h.length; i++) {
            while (hi < h.length && t[hi] <= t[i] + width / 2) {
                sum += h[hi++];
            }
            while (t[lo] < t[i] - width / 2) {
                sum -= h[lo++];
            }
            m[i] = sum / (hi - lo);
        }
        return m;
    }

    /** False for points more than five robust deviations from the median of their 6 neighbours. */
    private static boolean[] spikeFree(double[] h) {
        int n = h.length;
        double[] res = new double[n];
        for (int i = 0; i < n; i++) {
            int lo = Math.max(0, i - 3), hi = Math.min(n, i + 4);
            double[] w = new double[hi - lo - 1];
            for (int k = lo, m = 0; k < hi; k++) {
                if (k != i) {
                    w[m++] = h[k];
                }
            }
            Arrays.sort(w);
            res[i] = (w.length == 0) ? 0 : Math.abs(h[i] - (w[(w.length - 1) / 2] + w[w.length / 2]) / 2);
        }
        // the scale: the median deviation, but no less than the median step between samples
        double[] sorted = res.clone(), steps = new double[Math.max(n - 1, 0)];
        for (int i = 0; i + 1 < n; i++) {
            steps[i] = Math.abs(h[i + 1] - h[i]);
        }
        Arrays.sort(sorted);
        Arrays.sort(steps);
        double scale = Math.max((n == 0) ? 0 : sorted[n / 2], (n < 2) ? 0 : steps[steps.length / 2]);
        boolean[] keep = new boolean[n];
        for (int i = 0; i < n; i++) {
            keep[i] = scale == 0 || res[i] <= 5 * 1.4826 * scale;
        }
        return keep;
    }
}
