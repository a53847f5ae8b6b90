/*
 * Serves computed answers over HTTP, or over HTTPS when asked, on the loopback address only.
 * handle trims the /ComMIT/ prefix, sends each path to a builder that makes the reply from the
 * query and the made-up ocean, and maps FileNotFoundException to 404, IllegalArgumentException to
 * 400 and any other failure to 500. Builders that need a file write a temporary one in the data
 * folder, read it back and delete it. dods files are the exception: they are made once, under the
 * object's lock, and kept under a dods- name. Only a single bytes=a-b or bytes=a- range is
 * honoured, and any other Range gets the whole file with 200. create.most takes two calls for the
 * same URI: the first starts a pool task and answers 202 with a rounded-up percentage, and the
 * next waits for that task and sends the grid.
 */
package gov.priretec.tsunami.stubs.modelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import gov.priretec.tsunami.stubs.modelserver.MadeUpOcean.Grid;
import gov.priretec.tsunami.stubs.modelserver.MadeUpOcean.Source;
import gov.priretec.tsunami.stubs.most.Launchers;
import gov.priretec.tsunami.stubs.most.RecordFile;
import gov.priretec.tsunami.websift.propdb.CompressedPropFileWriter;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase.ModelVariable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import ucar.ma2.Array;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Stands in for the model server (the COMMITSERVER setting): a plain JDK HTTP server on
 * loopback that answers the program's requests under /ComMIT from the made-up ocean of
 * {@link MadeUpOcean}, computing every answer from the request:
 * compressed/info_sz.dat, compressed/&lt;source&gt;_{ha,ua,va}.nc (box or extents=true),
 * dods/info_sz.dat and dods/&lt;source&gt;_{ha,ua,va}.nc (a remote database of whole uncompressed files,
 * read by byte ranges as the OPeNDAP client stand-in reads them),
 * compressed/max?ts=..., bathymetry/create.most and create.netcdf, download/&lt;named grid&gt;[.gz]
 * download/ComMIT.update[.&lt;version&gt;].properties, and the launchers of the MOST model stand-ins
 * that those properties name (MOST.exec, MOSTDB.exec, revision 1 unless given).
 * <p>
 * Start: {@code ModelServer <port> <data folder> [https] [key=value ...]}; the key=value pairs are
 * the update properties (e.g. ComMIT.revision=1.9.0 MOST.revision=3200); ComMIT.revision defaults
 * to 1.8.6. Files it writes are made in the data folder and removed once sent (those of dods/ are kept). With {@code https}
 * it speaks TLS with a self-signed certificate for 127.0.0.1 kept in the data folder (made by the
 * JDK's keytool), which the program trusts through javax.net.ssl.trustStore; the program asks
 * https for the propagation extents whatever the server address says.
 */
public final class ModelServer {

    private static final String BASE = "/ComMIT/";

    /** the six named propagation grids: west, east, south, north, cell (degrees) */
    private static final Map<String, double[]> NAMED_GRIDS = Map.of(
            "glb4m_e1ice_SSL21_c4_20140417_corr.nc", new double[]{0, 360, -80, 80, 1},
            "pacific_4m_nocaribbean2.corr", new double[]{120, 295, -70, 65, 1},
            "indian_4m28.corr", new double[]{20, 125, -70, 30, 1},
            "atlantic_4m_20100601_ssl21_0360.corr", new double[]{260, 380, -70, 70, 1},
            "Caribbean_etopo1m_ssl20_corr30.most", new double[]{260, 300, 5, 35, 0.5},
            "Mediterranean_etopo2m_ssl19_corr30.most", new double[]{-6, 37, 30, 47, 0.5});

    /** grid of the remote (OPeNDAP) database under dods/: the regional grid, every 8th node */
    private static final Grid DODS = new Grid(MadeUpOcean.REGIONAL.x0(), MadeUpOcean.REGIONAL.y0(),
            MadeUpOcean.REGIONAL.cell() * 8, (MadeUpOcean.REGIONAL.nx() + 7) / 8, (MadeUpOcean.REGIONAL.ny() + 7) / 8);

    private static final String STORE = "stand-in.p12", STORE_PASS = "stand-in";

    private final HttpServer http;
    private final String scheme;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File dataDir;
    private final Properties update;
    /** bathymetry grids being made for create.most, by request */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    private record Job(AtomicInteger rowsDone, int rows, Future<byte[]> result) {
    }

    public ModelServer(int port, File dataDir, Properties update) throws IOException {
        this(port, dataDir, update, false);
    }

    public ModelServer(int port, File dataDir, Properties update, boolean https) throws IOException {
        this.dataDir = dataDir;
        this.update = update;
        dataDir.mkdirs();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        scheme = https ? "https" : "http";
        if (https) {
            HttpsServer tls = HttpsServer.create(address, 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(dataDir, STORE))));
            http = tls;
        } else {
            http = HttpServer.create(address, 0);
        }
        http.createContext(BASE, this::handle);
        http.setExecutor(pool);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ModelServer <port> <data folder> [ComMIT.revision=X.Y.Z] [MOST.revision=N] [key=value ...]");
            System.exit(2);
        }
        Properties update = new Properties();
        update.setProperty("ComMIT.revision", "1.8.6");
        // the MOST model stand-ins' launchers, served under download/
        update.setProperty("MOST.exec", Launchers.INUNDATION);
        update.setProperty("MOSTDB.exec", Launchers.PROPAGATION);
        update.setProperty("MOST.revision", "1");
        update.setProperty("MOSTDB.revision", "1");
        boolean https = false;
        for (int i = 2; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            if (args[i].equals("https")) https = true;
            else update.setProperty(kv[0], kv.length > 1 ? kv[1] : "");
        }
        File dataDir = new File(args[1]);
        ModelServer server = new ModelServer(Integer.parseInt(args[0]), dataDir, update, https);
        server.start();
        System.out.println("model server stand-in at " + server.scheme + "://127.0.0.1:" + server.getPort() + "/ComMIT");
        if (https) {
            System.out.println("start the program with -Djavax.net.ssl.trustStore=" + new File(dataDir, STORE).getAbsolutePath()
                    + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASS + " -Djavax.net.ssl.trustStoreType=PKCS12");
        }
    }

    /** TLS from the key store in the data folder, made with keytool the first time */
    private static SSLContext sslContext(File store) throws IOException {
        try {
            if (!store.isFile()) {
                Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", STORE_PASS, "-keypass", STORE_PASS).inheritIO().start();
                if (p.waitFor() != 0) throw new IOException("keytool could not make " + store);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                ks.load(in, STORE_PASS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASS.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("no TLS for the stand-in: " + e, e);
        }
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").substring(BASE.length());
            Map<String, String> q = query(ex.getRequestURI().getQuery());
            boolean global = "true".equals(q.get("global"));
            if (path.equals("compressed/info_sz.dat")) {
                send(ex, 200, infoSz(ex, "compressed/", global ? "global" : "regional",
                        global ? MadeUpOcean.GLOBAL : MadeUpOcean.REGIONAL).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("dods/info_sz.dat")) {
                send(ex, 200, infoSz(ex, "dods/", "remote", DODS).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("dods/")) {
                sendRange(ex, dodsFile(path.substring("dods/".length())));
            } else if (path.equals("compressed/max")) {
                send(ex, 200, maxFile(q.get("ts")));
            } else if (path.startsWith("compressed/")) {
                String file = path.substring("compressed/".length());
                Source s = MadeUpOcean.SOURCES.get(file.replaceFirst("_?[huv]a\\.nc$", ""));
                int variable = "huv".indexOf(file.charAt(Math.max(0, file.length() - 5)));
                if (s == null || !file.endsWith("a.nc") || variable < 0) throw new FileNotFoundException("no unit source file " + file);
                Grid grid = global ? MadeUpOcean.GLOBAL : MadeUpOcean.REGIONAL;
                if ("true".equals(q.get("extents"))) {
                    send(ex, 200, properties(Map.of("xmin", grid.x0(), "xmax", grid.lon(grid.nx() - 1),
                            "ymin", grid.y0(), "ymax", grid.lat(grid.ny() - 1), "xsize", grid.nx(), "ysize", grid.ny())));
                } else {
                    send(ex, 200, propagationFile(s, variable, grid, number(q, "xmin"), number(q, "xmax"),
                            number(q, "ymin"), number(q, "ymax")));
                }
            } else if (path.equals("bathymetry/create.most")) {
                createMost(ex, q);
            } else if (path.equals("bathymetry/create.netcdf")) {
                send(ex, 200, bathyNetcdf(boxGrid(q)));
            } else if (path.matches("download/ComMIT\\.update(\\..+)?\\.properties")) {
                send(ex, 200, properties(update));
            } else if (path.equals("download/" + Launchers.INUNDATION) || path.equals("download/" + Launchers.PROPAGATION)) {
                send(ex, 200, Launchers.script(path.substring(9)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("download/") && NAMED_GRIDS.containsKey(path.substring(9).replaceFirst("\\.gz$", ""))) {
                String name = path.substring(9).replaceFirst("\\.gz$", "");
                double[] b = NAMED_GRIDS.get(name);
                Grid grid = Grid.over(b[0], b[1], b[2], b[3], b[4]);
                byte[] body = name.endsWith(".nc") ? bathyNetcdf(grid) : bathyMost(grid, null);
                send(ex, 200, path.endsWith(".gz") ? gzip(body) : body);
            } else {
                throw new FileNotFoundException("no such resource: " + path);
            }
        } catch (FileNotFoundException e) {
            send(ex, 404, (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            send(ex, 400, (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, (e + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return q;
    }

    /** a number parameter; a trailing unit letter and a decimal comma are allowed */
    private static double number(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) throw new IllegalArgumentException("parameter " + key + " is required");
        try {
            return Double.parseDouble(v.replace(',', '.').replaceFirst("[a-zA-Z]$", ""));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("parameter " + key + " is not a number: " + v);
        }
    }

    /** the box and cell of a bathymetry request; cellsize in seconds (s), minutes (m) or degrees */
    private static Grid boxGrid(Map<String, String> q) {
        double cell = number(q, "cellsize");
        String unit = q.get("cellsize").trim();
        cell /= unit.endsWith("s") ? 3600. : unit.endsWith("m") ? 60. : 1.;
        double xmin = number(q, "xmin"), xmax = number(q, "xmax"), ymin = number(q, "ymin"), ymax = number(q, "ymax");
        if (cell <= 0 || xmax <= xmin || ymax <= ymin) throw new IllegalArgumentException("empty box or cell size");
        return Grid.over(xmin, xmax, ymin, ymax, cell);
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] properties(Map<?, ?> values) throws IOException {
        Properties p = new Properties();
        values.forEach((k, v) -> p.setProperty(k.toString(), v.toString()));
        StringWriter w = new StringWriter();
        p.store(w, "model server stand-in");
        return w.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] gzip(byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(body);
        }
        return bytes.toByteArray();
    }

    /** the index of the zone's unit sources in a folder, each file a full URL on this server */
    private String infoSz(HttpExchange ex, String folder, String what, Grid g) {
        String prefix = scheme + "://" + ex.getRequestHeaders().getFirst("Host") + BASE + folder;
        StringBuilder sb = new StringBuilder("# Propagation database metadata file\n");
        sb.append(String.format(Locale.ROOT, "# %s database of the model server stand-in, zone %s (%s), grid %.4f..%.4f E %.4f..%.4f N\n",
                what, MadeUpOcean.ZONE_CODE, MadeUpOcean.ZONE_NAME,
                g.x0(), g.lon(g.nx() - 1), g.y0(), g.lat(g.ny() - 1)));
        sb.append("# Name, Filename/URL, Long(deg), Lat(deg), Slip(m), Strike(deg), Dip(deg), Depth(km), Length(km), Width(km), Rake(deg)\n");
        for (Source s : MadeUpOcean.SOURCES.values()) {
            sb.append(String.format(Locale.ROOT, "%s, %s%s_ha.nc, %.6f, %.6f, %.1f, %.1f, %.1f, %.3f, %.1f, %.1f, %.1f\n",
                    s.name(), prefix, s.name(), s.lon(), s.lat(), Source.SLIP, Source.STRIKE, Source.DIP, s.depth(),
                    Source.LENGTH, Source.WIDTH, Source.RAKE));
        }
        return sb.toString();
    }

    /**
     * A file of the remote database: one variable of a unit source over the whole coarse grid in the
     * MOST propagation layout (lon, lat, time, ha [time][lat][lon]), made once into the data folder.
     */
    private synchronized File dodsFile(String file) throws IOException {
        Source s = MadeUpOcean.SOURCES.get(file.replaceFirst("_?[huv]a\\.nc$", ""));
        int variable = "huv".indexOf(file.charAt(Math.max(0, file.length() - 5)));
        if (s == null || !file.endsWith("a.nc") || variable < 0) throw new FileNotFoundException("no unit source file " + file);
        File f = new File(dataDir, "dods-" + file);
        if (f.isFile()) return f;
        File tmp = File.createTempFile(s.name(), ".nc", dataDir);
        String name = "huv".charAt(variable) + "a";
        float[][][] steps = new float[MadeUpOcean.TIME_STEPS][DODS.ny()][DODS.nx()];
        for (int j = 0; j < DODS.ny(); j++) {
            for (int i = 0; i < DODS.nx(); i++) {
                float[] series = MadeUpOcean.series(Map.of(s, 1.), variable, DODS.lon(i), DODS.lat(j));
                for (int k = 0; k < steps.length; k++) steps[k][j][i] = series == null ? RecordFile.MISSING : series[k];
            }
        }
        Map<String, Object> globals = new LinkedHashMap<>();
        globals.put("Source_Zone_Code", MadeUpOcean.ZONE_CODE);
        globals.put("Source_Zone_Name", MadeUpOcean.ZONE_NAME);
        globals.put("Source_Row", s.row());
        globals.put("Source_Column", s.column());
        try (RecordFile out = new RecordFile(tmp, false, axis(DODS.x0(), DODS.cell(), DODS.nx()),
                axis(DODS.y0(), DODS.cell(), DODS.ny()), name, variable == 0 ? "cm" : "cm/s", globals)) {
            double[] t = MadeUpOcean.times();
            for (int k = 0; k < t.length; k++) out.add(t[k], steps[k]);
        }
        if (!tmp.renameTo(f)) throw new IOException("can't keep " + f);
        return f;
    }

    /** a file whole, or the byte range asked for (206); HEAD gives its length */
    private static void sendRange(HttpExchange ex, File f) throws IOException {
        long len = f.length();
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(len));
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.matches("bytes=\\d+-\\d*")) {
            send(ex, 200, Files.readAllBytes(f.toPath()));
            return;
        }
        String[] ab = range.substring(6).split("-", -1);
        long a = Long.parseLong(ab[0]), b = ab[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(ab[1]));
        byte[] body = new byte[(int) Math.max(0, b - a + 1)];
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r")) {
            raf.seek(a);
            raf.readFully(body);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + len);
        send(ex, 206, body);
    }

    /** one variable of a unit source over the box (plus 2 cells each side) as a compressed propagation file */
    private byte[] propagationFile(Source s, int variable, Grid grid, double xmin, double xmax, double ymin, double ymax)
            throws IOException {
        double shift = xmin < 0 ? -360. : 0.;   // answer in the longitudes of the request
        Grid box = grid.cut(xmin - shift, xmax - shift, ymin, ymax);
        if (box == null) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "box %s..%s E %s..%s N is not inside the propagation grid of %s", xmin, xmax, ymin, ymax, s.name()));
        }
        File f = File.createTempFile(s.name(), ".nc", dataDir);
        try {
            CompressedPropFileWriter w = new CompressedPropFileWriter(f, ModelVariable.values()[variable]);
            w.setDimensions(axis(box.x0() + shift, box.cell(), box.nx()), axis(box.y0(), box.cell(), box.ny()), MadeUpOcean.times());
            w.addGlobalAttribute("Source_Zone_Code", MadeUpOcean.ZONE_CODE);
            w.addGlobalAttribute("Source_Zone_Name", MadeUpOcean.ZONE_NAME);
            w.addGlobalAttribute("Source_Row", s.row());
            w.addGlobalAttribute("Source_Column", s.column());
            w.addGlobalAttribute("Source_Longitude", s.lon());
            w.addGlobalAttribute("Source_Latitude", s.lat());
            w.addGlobalAttribute("Slip", Source.SLIP);
            w.addGlobalAttribute("Strike", Source.STRIKE);
            w.addGlobalAttribute("Dip", Source.DIP);
            w.addGlobalAttribute("Depth", s.depth());
            w.addGlobalAttribute("Source_Length", Source.LENGTH);
            w.addGlobalAttribute("Source_Width", Source.WIDTH);
            w.addGlobalAttribute("Rake", Source.RAKE);
            writeSeries(w, Map.of(s, 1.), variable, box);
            return Files.readAllBytes(f.toPath());
        } finally {
            f.delete();
        }
    }

    /** maximum amplitude and travel time of a weighted sum of sources such as 1.0*xz1a+2.5*xz2b */
    private byte[] maxFile(String ts) throws IOException {
        if (ts == null) throw new IllegalArgumentException("parameter ts is required");
        Map<Source, Double> weights = new LinkedHashMap<>();
        for (String term : ts.split("(?<!\\*)\\+|(?<!\\*)(?=-)")) {
            if (term.isBlank()) continue;
            String[] ws = term.split("\\*");
            boolean first = ws.length == 2 && ws[0].trim().matches("[-+]?[0-9.]+");
            Source s = ws.length == 2 ? MadeUpOcean.SOURCES.get(ws[first ? 1 : 0].trim()) : null;
            if (s == null) throw new FileNotFoundException("unknown unit source in " + term);
            weights.merge(s, Double.parseDouble(ws[first ? 0 : 1].trim()), Double::sum);
        }
        Grid r = MadeUpOcean.REGIONAL;
        Grid coarse = new Grid(r.x0(), r.y0(), r.cell() * 3, (r.nx() + 2) / 3, (r.ny() + 2) / 3);
        File f = File.createTempFile("max", ".nc", dataDir);
        try {
            CompressedPropFileWriter w = new CompressedPropFileWriter(f, ModelVariable.HA);
            w.setOutputTimeseriesVariable(false);
            w.setDimensions(axis(coarse.x0(), coarse.cell(), coarse.nx()), axis(coarse.y0(), coarse.cell(), coarse.ny()),
                    MadeUpOcean.times());
            w.addGlobalAttribute("Source_Combination", ts);
            writeSeries(w, weights, 0, coarse);
            return Files.readAllBytes(f.toPath());
        } finally {
            f.delete();
        }
    }

    private static void writeSeries(CompressedPropFileWriter w, Map<Source, Double> weights, int variable, Grid g)
            throws IOException {
        w.create();
        for (int j = 0; j < g.ny(); j++) {
            for (int i = 0; i < g.nx(); i++) {
                float[] series = MadeUpOcean.series(weights, variable, g.lon(i), g.lat(j));
                if (series != null) w.writeTimeseries(i, j, series);
            }
        }
        w.close();
    }

    private static double[] axis(double start, double cell, int n) {
        double[] a = new double[n];
        for (int i = 0; i < n; i++) a[i] = start + i * cell;
        return a;
    }

    /** answers 202 with the percentage done while the grid is made, then 200 with the MOST grid */
    private void createMost(HttpExchange ex, Map<String, String> q) throws Exception {
        Grid g = boxGrid(q);
        String key = ex.getRequestURI().toString();
        Job job = jobs.get(key);
        if (job == null) {
            AtomicInteger rows = new AtomicInteger();
            Future<byte[]> result = pool.submit(() -> bathyMost(g, rows));
            jobs.put(key, new Job(rows, g.ny(), result));
            while (rows.get() == 0 && !result.isDone()) Thread.sleep(5);   // the program takes 0 percent for a bad value
            send(ex, 202, ((rows.get() * 100 + g.ny() - 1) / g.ny() + " percent done\n").getBytes(StandardCharsets.UTF_8));
        } else {
            jobs.remove(key);
            send(ex, 200, job.result().get());
        }
    }

    /** MOST ASCII bathymetry: sizes, longitudes, latitudes north first, depth rows north first */
    private static byte[] bathyMost(Grid g, AtomicInteger rowsDone) {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        out.printf("%d %d%n", g.nx(), g.ny());
        for (int i = 0; i < g.nx(); i++) out.printf(Locale.ROOT, "%.6f%n", g.lon(i));
        for (int j = g.ny() - 1; j >= 0; j--) out.printf(Locale.ROOT, "%.6f%n", g.lat(j));
        for (int j = g.ny() - 1; j >= 0; j--) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < g.nx(); i++) {
                row.append(String.format(Locale.ROOT, "%.1f ", MadeUpOcean.depth(g.lon(i), g.lat(j))));
            }
            out.println(row.toString().trim());
            if (rowsDone != null) rowsDone.incrementAndGet();
        }
        out.flush();
        return sw.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** NetCDF bathymetry: lon, lat and the elevation z (positive up) [lat][lon] */
    private byte[] bathyNetcdf(Grid g) throws Exception {
        File f = File.createTempFile("bathy", ".nc", dataDir);
        try {
            NetcdfFileWriter nc = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, f.getPath());
            nc.addDimension(null, "lat", g.ny());
            nc.addDimension(null, "lon", g.nx());
            Variable lon = nc.addVariable(null, "lon", DataType.DOUBLE, "lon");
            Variable lat = nc.addVariable(null, "lat", DataType.DOUBLE, "lat");
            Variable z = nc.addVariable(null, "z", DataType.FLOAT, "lat lon");
            nc.create();
            nc.write(lon, Array.factory(axis(g.x0(), g.cell(), g.nx())));
            nc.write(lat, Array.factory(axis(g.y0(), g.cell(), g.ny())));
            ArrayFloat.D2 elev = new ArrayFloat.D2(g.ny(), g.nx());
            for (int j = 0; j < g.ny(); j++) {
                for (int i = 0; i < g.nx(); i++) elev.set(j, i, (float) -MadeUpOcean.depth(g.lon(i), g.lat(j)));
            }
            nc.write(z, elev);
            nc.close();
            return Files.readAllBytes(f.toPath());
        } finally {
            f.delete();
        }
    }
}
