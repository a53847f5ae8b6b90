/*
 * Stand-in for the tide-gauge service (setting GAUGESERVER, TideGaugeClient.gaugeServerAddress):
 * a plain JDK HTTP server on loopback with a few made-up stations inside the sample grids
 * (Phuket, Hilo, Crescent City) and one far away. On any path it answers
 *   ?query=stationlist&provider=IOC  the IOC station list (stationlist/station/Code, Location, lat, lon)
 *   ?query=stationlist&provider=NOS  the NOS one (stations/station@ID,name, parameter "Water Level", lat, long)
 *   ?query=data&provider=IOC|NOS&code=<id>&timestart=<UTC>&timestop=<UTC>  (yyyy-MM-ddTHH:mm[:ss])
 *     the station's sea-level record in IOC XML (data/sample/stime, slevel, sensor).
 * The record is worked out from four tidal constituents plus a small decaying wave that reaches
 * the station some hours after the event, taken as the middle of the requested window; the "prs"
 * sensor has an occasional spike. Start: TideGaugeServer <port>.
 */
package gov.priretec.tsunami.stubs.gauge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class TideGaugeServer {

    /** a made-up station; tide amplitudes (m) and phases (rad) for M2, S2, K1, O1 */
    record Station(String code, String name, boolean nos, double lon, double lat, double[] amp,
            double[] phase, double arrivalHours) {
    }

    static final List<Station> STATIONS = List.of(
            new Station("phuk", "Phuket Ao Chalong (made up)", false, 98.33, 7.85,
                    new double[]{0.80, 0.35, 0.25, 0.12}, new double[]{0.3, 1.1, 2.0, 2.6}, 1.8),
            new Station("hilo", "Hilo Bay (made up)", false, -155.05, 19.73,
                    new double[]{0.24, 0.07, 0.18, 0.11}, new double[]{1.4, 2.2, 0.5, 5.9}, 5.2),
            new Station("9400001", "Hilo Wharf (made up)", true, -155.07, 19.76,
                    new double[]{0.23, 0.07, 0.18, 0.10}, new double[]{1.5, 2.3, 0.6, 6.0}, 5.3),
            new Station("9400002", "Crescent City (made up)", true, -124.20, 41.75,
                    new double[]{0.75, 0.20, 0.40, 0.25}, new double[]{4.0, 4.6, 3.1, 1.2}, 9.5),
            new Station("9400003", "Crescent City Weather (made up)", true, -124.21, 41.74,
                    null, null, 0),
            new Station("farx", "Far Away Atoll (made up)", false, -10.0, -30.0,
                    new double[]{0.5, 0.2, 0.1, 0.1}, new double[]{0, 0, 0, 0}, 20));

    /** periods in hours of M2, S2, K1, O1 */
    private static final double[] PERIODS = {12.4206, 12.0, 23.9345, 25.8193};
    private static final long MAX_WINDOW = 10L * 24 * 3600 * 1000;

    private final HttpServer http;

    public TideGaugeServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: TideGaugeServer <port>");
            System.exit(2);
        }
        TideGaugeServer s = new TideGaugeServer(Integer.parseInt(args[0]));
        s.start();
        System.out.println("tide-gauge stand-in at http://127.0.0.1:" + s.getPort() + "/");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean nos = "NOS".equalsIgnoreCase(q.get("provider"));
        try {
            if ("stationlist".equals(q.get("query"))) {
                send(ex, 200, nos ? nosStationList() : iocStationList());
            } else if ("data".equals(q.get("query"))) {
                Station st = STATIONS.stream().filter(s -> s.code.equals(q.get("code")) && s.nos == nos
                        && s.amp != null).findFirst().orElse(null);
                long start = time(q.get("timestart")), stop = time(q.get("timestop"));
                if (st == null) {
                    send(ex, 404, "no sea-level station " + q.get("code") + "\n");
                } else if (stop <= start || stop - start > MAX_WINDOW) {
                    send(ex, 400, "time window must be positive and at most 10 days\n");
                } else {
                    send(ex, 200, record(st, start, stop));
                }
            } else {
                send(ex, 400, "query must be stationlist or data\n");
            }
        } catch (ParseException e) {
            send(ex, 400, "bad or missing time: " + e.getMessage() + "\n");
        }
    }

    static String iocStationList() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stationlist>\n");
        for (Station s : STATIONS) {
            if (!s.nos) {
                sb.append(String.format(Locale.ROOT, "<station><Code>%s</Code><Location>%s</Location>"
                        + "<lat>%.4f</lat><lon>%.4f</lon></station>%n", s.code, s.name, s.lat, s.lon));
            }
        }
        return sb.append("</stationlist>\n").toString();
    }

    static String nosStationList() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stations>\n");
        for (Station s : STATIONS) {
            if (s.nos) {
                sb.append(String.format(Locale.ROOT, "<station ID=\"%s\" name=\"%s\"><metadata>"
                        + "<location><lat>%.4f</lat><long>%.4f</long></location></metadata>"
                        + "<parameter name=\"Air Temperature\"/>%s</station>%n", s.code, s.name, s.lat, s.lon,
                        s.amp == null ? "" : "<parameter name=\"Water Level\"/>"));
            }
        }
        return sb.append("</stations>\n").toString();
    }

    /** one-minute samples of the "prs" sensor and two-minute samples of the "rad" sensor */
    static String record(Station s, long start, long stop) {
        SimpleDateFormat f = format("yyyy-MM-dd HH:mm:ss");
        // The event, and with it the wave's arrival, is placed at the midpoint of the requested
        // window, so asking for another window moves the wave and changes the level given for the
        // same instant. A real gauge's record gives one value per sample time whatever window is
        // requested.
        long event = start + (stop - start) / 2;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n");
        long first = (start + 59999) / 60000 * 60000;
        for (long t = first; t <= stop; t += 60000) {
            double level = level(s, t, event);
            long minute = t / 60000;
            double prs = level + 0.01 * Math.sin(minute * 1.7) + (minute % 97 == 0 ? 1.5 : 0);
            sample(sb, f.format(t), prs, "prs");
            if (minute % 2 == 0) {
                sample(sb, f.format(t), level + 0.01 * Math.cos(minute * 2.3), "rad");
            }
        }
        return sb.append("</data>\n").toString();
    }

    /** sea level (m) at time t: tide about a 2 m datum plus the wave arriving after the event */
    static double level(Station s, long t, long event) {
        double h = t / 3.6e6, sea = 2.0;
        for (int k = 0; k < PERIODS.length; k++) {
            sea += s.amp[k] * Math.cos(2 * Math.PI * h / PERIODS[k] - s.phase[k]);
        }
        double since = (t - event) / 3.6e6 - s.arrivalHours;
        if (since > 0) {
            sea += 0.3 * Math.exp(-since / 1.5) * Math.sin(2 * Math.PI * since / 0.4);
        }
        return sea;
    }

    private static void sample(StringBuilder sb, String time, double level, String sensor) {
        sb.append(String.format(Locale.ROOT, "<sample><stime>%s</stime><slevel>%.4f</slevel><sensor>%s</sensor></sample>%n",
                time, level, sensor));
    }

    private static long time(String s) throws ParseException {
        if (s == null) {
            throw new ParseException("time missing", 0);
        }
        return format(s.length() > 16 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd'T'HH:mm").parse(s).getTime();
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                        p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "text/xml; charset=UTF-8" : "text/plain");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
