/*
 * Requests pass through one synchronized handler, so the in-memory model and run lists change for
 * one request at a time. The handler reads the whole body and checks the Authorization header
 * before anything else, then routes on the method and on the part of the path after api/1/. Models
 * and runs get the list size plus one as their id, so ids start at 1 and follow creation order. A
 * model's TWeb path and code come from walking its parent chain up to grid 1: grid 3 under grid 2
 * under grid 1 gives fm1/1/2/3 and code fm1. A missing model or run answers 404; any other runtime
 * or I/O failure answers 400.
 */
package gov.priretec.tsunami.stubs.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the forecast upload server (the TSUNAMICASTSERVER setting) that Model › Publish
 * Model Run sends a finished run to: a plain JDK HTTP server on loopback that keeps forecast
 * models (nested grids 1..3) and model runs in memory and writes the uploaded files into its
 * storage folder. Any path ending in api/1/ is served, so the program's address may be
 * http://127.0.0.1:&lt;port&gt;/tweb (TWeb flavour) or e.g. http://127.0.0.1:&lt;port&gt;/forecast
 * (Tsunamicast flavour). Every request must carry HTTP Basic credentials for the one user it
 * accepts, else it is refused with 401.
 * <p>
 * Tsunamicast flavour: GET forecastmodel/?extent&amp;mostversion&amp;xresolution&amp;yresolution
 * (Accept application/xml) lists the first matching model as XML; POST forecastmodel/ and
 * POST modelrun/ take an &lt;object&gt; XML body and answer 201 with the new resource's absolute
 * URL in Location; POST modelrun/&lt;id&gt;/siftfile/&lt;name&gt; stores the body as
 * &lt;storage&gt;/&lt;name&gt;.
 * <p>
 * TWeb flavour: GET forecastmodel/?...[&amp;parent=] (Accept text/html) answers 200 with
 * Location &lt;name&gt;:&lt;code&gt;/&lt;id&gt;[/&lt;id&gt;...] or 404; POST forecastmodel?... (all
 * in the query) answers 201 with Location &lt;code&gt;/&lt;id&gt;[/&lt;id&gt;...];
 * POST upload/&lt;event&gt;/&lt;solution&gt;/&lt;code&gt;?model=... stores the body as
 * &lt;storage&gt;/&lt;event&gt;_&lt;solution&gt;_&lt;model&gt;_siftTS.nc and records a model run.
 * <p>
 * Start: {@code UploadServer <port> <storage folder> <user> <password>}.
 */
public final class UploadServer {

    private static final String API = "/api/1/";
    private static final Pattern MODEL_PATH = Pattern.compile(".*forecastmodel/(\\d+)/?");
    private static final Pattern RUN_FILE = Pattern.compile("modelrun/(\\d+)/siftfile/([^/]+)");
    private static final Pattern UPLOAD = Pattern.compile("upload/([^/]+)/([^/]+)/([^/]+)");

    /** one grid of a forecast model; grid 1 has no parent */
    private record Model(int id, Model parent, Map<String, String> params) {
        /** the TWeb resource path: code/id of grid 1, then one /id per finer grid */
        String twebUri() {
            return parent == null ? "fm" + id + "/" + id : parent.twebUri() + "/" + id;
        }

        String code() {
            return parent == null ? "fm" + id : parent.code();
        }

        boolean matches(Map<String, String> search) {
            for (String key : new String[]{"extent", "mostversion", "xresolution", "yresolution"}) {
                if (!String.valueOf(search.get(key)).equals(params.get(key))) {
                    return false;
                }
            }
            return true;
        }
    }

    private record Run(int id, Model model, String inversion) {
    }

    private final HttpServer http;
    private final File storage;
    private final String authorization;
    private final List<Model> models = new ArrayList<>();
    private final List<Run> runs = new ArrayList<>();

    public UploadServer(int port, File storage, String user, String password) throws IOException {
        this.storage = storage;
        storage.mkdirs();
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: UploadServer <port> <storage folder> <user> <password>");
            System.exit(2);
        }
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        server.start();
        System.out.println("Upload server on http://127.0.0.1:" + server.getPort()
                + "/tweb (TWeb) or any other path (Tsunamicast), files in " + server.storage);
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

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"forecast upload\"");
                send(ex, 401, "sign-in required");
                return;
            }
            String path = ex.getRequestURI().getPath();
            int api = path.indexOf(API);
            if (api < 0) {
                send(ex, 404, "no api/1/ in " + path);
                return;
            }
            String apiRoot = path.substring(0, api + API.length());
            String resource = path.substring(api + API.length());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            boolean post = ex.getRequestMethod().equals("POST");
            String accept = String.valueOf(ex.getRequestHeaders().getFirst("Accept"));
            Matcher m;
            if (!post && resource.equals("forecastmodel/")) {
                lookup(ex, apiRoot, query, accept.contains("text/html"));
            } else if (post && resource.equals("forecastmodel") && !query.isEmpty()) {
                Model model = create(query);
                ex.getResponseHeaders().set("Location", model.twebUri());
                send(ex, 201, model.twebUri());
            } else if (post && resource.equals("forecastmodel/")) {
                Model model = create(xmlObject(body));
                created(ex, apiRoot + "forecastmodel/" + model.id() + "/");
            } else if (post && resource.equals("modelrun/")) {
                Map<String, String> fields = xmlObject(body);
                Run run = addRun(model(fields.get("model")), fields.get("inversion"));
                created(ex, apiRoot + "modelrun/" + run.id() + "/");
            } else if (post && (m = RUN_FILE.matcher(resource)).matches()) {
                int id = Integer.parseInt(m.group(1));
                if (runs.stream().noneMatch(r -> r.id() == id)) {
                    throw new NoSuchElementException("no model run " + id);
                }
                store(ex, body, m.group(2));
            } else if (post && (m = UPLOAD.matcher(resource)).matches()) {
                String code = m.group(3);
                Model model = models.stream().filter(g -> g.parent() == null && g.code().equals(code))
                        .findFirst().orElseThrow(() -> new NoSuchElementException("no model " + code));
                addRun(model, "event " + m.group(1) + " solution " + Integer.parseInt(m.group(2)));
                store(ex, body, m.group(1) + "_" + m.group(2) + "_" + query.get("model") + "_siftTS.nc");
            } else {
                send(ex, 404, "not found: " + ex.getRequestMethod() + " " + resource);
            }
        } catch (NoSuchElementException e) {
            send(ex, 404, e.getMessage());
        } catch (RuntimeException | IOException e) {
            send(ex, 400, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    /** TWeb: 200 with Location name:uri, or 404; Tsunamicast: XML list of the first match */
    private void lookup(HttpExchange ex, String apiRoot, Map<String, String> search, boolean tweb)
            throws IOException {
        String parent = search.get("parent");
        Model found = models.stream()
                .filter(g -> g.matches(search) && (parent == null || g.parent() == model(parent)))
                .findFirst().orElse(null);
        if (tweb) {
            if (found == null) {
                send(ex, 404, "model not found");
            } else {
                ex.getResponseHeaders().set("Location", found.params().get("name") + ":" + found.twebUri());
                send(ex, 200, "model found");
            }
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><objects>");
        if (found != null) {
            xml.append("<object><id>").append(found.id()).append("</id><name>")
                    .append(escape(found.params().get("name"))).append("</name><resource_uri>")
                    .append(apiRoot).append("forecastmodel/").append(found.id())
                    .append("/</resource_uri><gridfile>").append(found.code()).append("</gridfile>");
            if (found.parent() != null) {
                xml.append("<parent>").append(apiRoot).append("forecastmodel/")
                        .append(found.parent().id()).append("/</parent>");
            }
            xml.append("</object>");
        }
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        send(ex, 200, xml.append("</objects></response>").toString());
    }

    private Model create(Map<String, String> params) {
        for (String key : new String[]{"extent", "xresolution", "yresolution", "name"}) {
            if (params.get(key) == null) {
                throw new IllegalArgumentException("missing " + key);
            }
        }
        String parent = params.get("parent");
        Model model = new Model(models.size() + 1, parent == null ? null : model(parent), params);
        models.add(model);
        return model;
    }

    private Run addRun(Model model, String inversion) {
        Run run = new Run(runs.size() + 1, model, inversion);
        runs.add(run);
        return run;
    }

    /** the model named by a Tsunamicast path (.../forecastmodel/3/) or a TWeb uri (fm1/1/3) */
    private Model model(String ref) {
        Matcher m = MODEL_PATH.matcher(ref);
        for (Model g : models) {
            if (m.matches() ? g.id() == Integer.parseInt(m.group(1)) : g.twebUri().equals(ref)) {
                return g;
            }
        }
        throw new NoSuchElementException("no forecast model " + ref);
    }

    private void store(HttpExchange ex, byte[] body, String name) throws IOException {
        File file = new File(storage, name.replaceAll("[^A-Za-z0-9._-]", "_"));
        Files.write(file.toPath(), body);
        send(ex, 201, "stored " + file.getName() + " (" + body.length + " bytes)");
    }

    private void created(HttpExchange ex, String path) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        ex.getResponseHeaders().set("Location", "http://" + host + path);
        send(ex, 201, path);
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** the child elements of an &lt;object&gt; body, by tag */
    private static Map<String, String> xmlObject(byte[] body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    fields.put(n.getNodeName(), n.getTextContent());
                }
            }
        } catch (Exception e) {
            throw new IOException("bad XML body: " + e.getMessage());
        }
        return fields;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
