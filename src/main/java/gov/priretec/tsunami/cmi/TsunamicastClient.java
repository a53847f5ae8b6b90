/*
 * Talks to a tsunamicast-style REST API over HTTP, exchanging XML for lookups and resource
 * creation and raw files for uploads. Static get caches one client per resolved API URL and picks
 * TwebClient or this class from the server URL. setLogin stores a Basic credential that
 * setupConnection attaches to every later request. apiGetStream and apiGetXML read resources,
 * apiPost creates them and returns the new resource path, and checkApiResponse turns HTTP status
 * codes into exceptions for all of them. The model workflow runs in order: lookupModel searches
 * grids 3 down to 1, createModels posts the missing ones from 1 up to 3, then createModelRuns
 * posts the runs and uploads the output file.
 */
package gov.priretec.tsunami.cmi;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Client class for the tsunamicast API.
 */
public class TsunamicastClient {

    protected final URL apiURL;
    private static final Logger log =
            Logger.getLogger(UploadDialog.class.getName());
    /**
     * One client per apiURL, shared by all callers of get, so a login set through one reference is
     * seen by every later get for the same server and path.
     */
    private static final Map<URL, TsunamicastClient> clients = 
            new HashMap<URL, TsunamicastClient>(4);
    /**
     * Ready-made Authorization header value; null means requests go out without one.
     */
    private String authorization = null;
    private String username = null;

    /**
     * Thrown when the server answers 401 or 403, or when requireLogin finds no credentials.
     */
    public class AuthorizationRequired extends Exception {
    }

    /**
     * Thrown on a 302 answer and carries the first Location header, so the caller can retry at the
     * new address.
     */
    public class Redirected extends Exception {

        private final String location;

        public Redirected(String newLocation) {
            location = newLocation;
        }

        public String getLocation() {
            return location;
        }
    }

    /**
     * Somewhat of factory method used for setting up the connection with TWeb
     */
    public static TsunamicastClient get(URL url) throws MalformedURLException {
        // Uses the default api path, so this call and get(url, "api/1/") share one cached client.
        return get(url, "api/1/");
    }

    /**
     * Somewhat of factory method used for setting up the connection with TWeb
     */
    public static TsunamicastClient get(URL url, String apiPath)
            throws MalformedURLException {
        TsunamicastClient c;

        // if server/web context doesn't end in '/', the relative URL to api
        // path would be wrong (if existed at all).  things will fail later.
        URL u = !url.getPath().endsWith("/") ? new URL(url.toString() + "/") : url;

        c = clients.get(new URL(u, apiPath));
        if (c == null) {
            // Chooses TwebClient when the URL contains twe in any letter case, or contains 8888
            // past its first character (such as a :8888 port); every other URL gets this base
            // class.
            boolean isTweb =
                    u.toString().toLowerCase().indexOf("twe") >= 0 ||
                    u.toString().indexOf("8888") > 0;
            c = isTweb
                    ? new TwebClient(u, apiPath)
                    : new TsunamicastClient(u, apiPath);
            clients.put(c.apiURL, c);
        }
        return c;
    }

    /**
     * Registers a client for the given service URL and api path, copying
     * the login of the given client.
     **/
    public static boolean put(String serviceUrl, String apiPath, TsunamicastClient c) {
        // Goes through get, so an existing cached client for that URL is reused and its
        // credentials are overwritten with those of c; a malformed URL is logged and reported as
        // false.
        try {
            
            URL u = new URL(serviceUrl);
            TsunamicastClient newClient = get(u, apiPath);
            newClient.authorization = c.authorization;
            newClient.username = c.username;
            return true;
        } catch (MalformedURLException mfe) {
            SiftShare.log.warning(mfe.toString());
        }
        return false;
    }

    protected TsunamicastClient(URL url) throws MalformedURLException {
        apiURL = new URL(url, "api/1/");
    }

    protected TsunamicastClient(URL url, String apiPath)
            throws MalformedURLException {
        apiURL = new URL(url, apiPath);
    }

    /**
     * The header is Basic plus the base64 of username:password. A null username or password clears
     * the header but still records the username, so requireLogin then fails.
     */
    public void setLogin(String username, char[] password) {
        this.username = username;
        this.authorization = 
                username != null && password != null
                ? "Basic " + Base64Coder.encode(username + ":" + String.copyValueOf(password))
                : null;
    }

    /**
     * Callers run this before write requests, so a missing login fails before any network call is
     * made.
     */
    public void requireLogin() throws AuthorizationRequired {
        if (username == null || authorization == null) {
            throw new AuthorizationRequired();
        }
    }

    public String getLogin() {
        return username;
    }

    /**
     * Sends and accepts the same media type; apiDataPost uses the three-argument form when the two
     * differ.
     */
    protected HttpURLConnection setupConnection(URL url, String contentType)
            throws IOException {
        return setupConnection(url, contentType, contentType);
    }

    private HttpURLConnection setupConnection(
            URL url, String contentType, String acceptType)
            throws IOException {
        HttpURLConnection api;

        // A non-HTTP scheme such as file: yields a connection that is not an HttpURLConnection,
        // and that case is reported as an IOException instead.
        try {
            api = (HttpURLConnection) url.openConnection();
        } catch (ClassCastException ex) {
            throw new IOException("Server URL must begin with http: or https:");
        }

        api.addRequestProperty("Content-Type", contentType);
        api.addRequestProperty("Accept", acceptType);
        api.addRequestProperty("User-Agent", "ComMIT/1.8.6");
        // The credential is sent only after setLogin was given both a username and a password.
        if (this.authorization != null) {
            api.addRequestProperty("Authorization", this.authorization);
        }
        return api;
    }
    
    /**
     * Returns a server-absolute path: apiURL path /app/api/1/ and event give /app/api/1/event/.
     * Replacing // collapses the doubled slash that appears when resourceName starts with one.
     */
    public String getResourceIndexURI(String resourceName) {
        return
                String.format("%s%s/", apiURL.getPath(), resourceName).
                replace("//", "/");
    }
    
    /**
     * Same scheme with an id: inversion and 42 give /app/api/1/inversion/42/, the form used as a
     * resource reference in createModelRuns.
     */
    public String getResourceURI(String resourceName, int id) {
        return
                String.format("%s%s/%d/", apiURL.getPath(), resourceName, id).
                replace("//", "/");
    }

    // useful for querying metadata about sift sources and such
    public InputStream apiGetStream(
            String urlFragment, Map<String, String> params)
            throws IOException, AuthorizationRequired, Redirected {
        // A fragment that starts with / replaces the whole path, so the resource paths returned by
        // apiPost can be passed here directly.
        URL url = new URL(apiURL, urlFragment);
        if (params != null) {
            StringBuilder sb = new StringBuilder(url.toString());
            String sep = "";

            // A question mark is added only when the URL has none yet. Keys and values are
            // form-encoded, so {q=a b} becomes ?q=a+b.
            if (sb.indexOf("?") < 0) {
                sb.append('?');
            }
            for (Map.Entry<String, String> p : params.entrySet()) {
                sb.append(sep).
                        append(URLEncoder.encode(p.getKey(), "UTF-8")).
                        append("=").
                        append(URLEncoder.encode(p.getValue(), "UTF-8"));
                sep = "&";
            }
            url = new URL(sb.toString());
        }
        SiftShare.log.info(url.toString());
        HttpURLConnection api = setupConnection(url, "application/xml");
        // Throws before the body is read on auth failures, redirects and error codes.
        checkApiResponse(api);

        return api.getInputStream();
    }

    private Document apiGetXML(
            String urlFragment, Map<String, String> params)
            throws IOException, AuthorizationRequired, Redirected {
        InputStream stream = apiGetStream(urlFragment, params);
        Document doc;
        // Any parse failure is rethrown as IOException, so callers handle only the API's three
        // exception types.
        try {
            // server responses must not pull in external entities
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setExpandEntityReferences(false);
            doc =
                    factory.
                    newDocumentBuilder().parse(stream);
        } catch (ParserConfigurationException ex) {
            log.log(Level.SEVERE, ex.toString(), ex);
            throw new IOException(ex);
        } catch (SAXException ex) {
            final String s = "Error parsing API response: ";
            log.log(Level.SEVERE, s, ex);
            throw new IOException(s + ex.getMessage());
        } finally {
            stream.close();
        }
        return doc;
    }

    /**
     * Decodes the whole stream as UTF-8 in 64 KiB chunks until read returns -1; a null stream
     * gives null rather than an empty string.
     */
    protected String readResponse(InputStream stream) throws IOException {
        if (stream == null)
            return null;
        Reader inrdr = 
                new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder response = new StringBuilder();
        char[] buf = new char[64 * 1024];
        while (true) {
            int chars = inrdr.read(buf);
            if (chars < 0) {
                break;
            }
            response.append(buf, 0, chars);
        }
        return response.toString();
    }

    // Shared response handling for GET and POST requests.
    protected void checkApiResponse(HttpURLConnection connection)
            throws AuthorizationRequired, Redirected, IOException {
        int responseCode = connection.getResponseCode();
        // These codes are checked before the generic >= 400 branch, so an auth failure raises
        // AuthorizationRequired, which callers can answer with a login prompt, rather than an
        // IOException.
        if (responseCode == 401 || responseCode == 403) {
            log.log(Level.WARNING, "Authorization requested by remote server");
            throw new AuthorizationRequired();
        } else if (responseCode == 302) {
            Map<String, List<String>> valueMap = connection.getHeaderFields();
            List<String> location = valueMap.get("Location");
            throw new Redirected(location.get(0));
        } else if (responseCode == 304) {
            log.fine("Event List not modified");
        }

        if (responseCode >= 400) {
            // Error bodies normally come from getErrorStream, with the input stream tried when
            // that is null. The body text becomes the exception message, for example Not found
            // (code 404).
            InputStream is = connection.getErrorStream();
            if (is == null) {
                is = connection.getInputStream();
            }
            String response = readResponse(is);
            log.log(Level.WARNING,
                    "Error response code received: {0}: {1}",
                    new Object[]{responseCode, response});
            throw new IOException(
                    String.format("%s (code %d)", response, responseCode));

        }

        log.log(Level.FINEST,
                "Successful response code received: {0}", responseCode);

    }

    // Sends the params as an XML object.  Used for creating resources; a
    // 201 response returns the path from the Location header of the new
    // resource, otherwise the response body is returned.
    protected String apiPost(String urlFragment, Map<String, String> params)
            throws IOException, AuthorizationRequired, Redirected {
        URL url = new URL(apiURL, urlFragment);
        try {
            Document outDoc =
                    DocumentBuilderFactory.newInstance().
                    newDocumentBuilder().newDocument();
            // Each param becomes a child of a single object element, so {name=x} is sent as
            // <object><name>x</name></object>; keys must therefore be valid XML element names.
            Element rootElt = outDoc.createElement("object");

            outDoc.appendChild(rootElt);

            for (Map.Entry<String, String> p : params.entrySet()) {
                Element subElt = outDoc.createElement(p.getKey());
                subElt.appendChild(outDoc.createTextNode(p.getValue()));
                rootElt.appendChild(subElt);
            }

            Transformer transformer =
                    TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            DOMSource source = new DOMSource(outDoc);

            log.log(Level.INFO, "Sending POST request to {0}", url);
            HttpURLConnection api = this.setupConnection(url, "application/xml");
            // Output must be enabled before getOutputStream is called, and the body must be
            // written before checkApiResponse reads the status, which completes the request.
            api.setDoOutput(true);
            transformer.transform(source, new StreamResult(api.getOutputStream()));
            this.checkApiResponse(api);

            if (api.getResponseCode() == 201) {
                String s = api.getHeaderField("Location");
                if (s == null) {
                    throw new IOException("Expected Location: header from Tsunamicast API not found");
                }
                return new URL(s.trim()).getPath();
            } else {
                return readResponse(api.getInputStream());
            }
        } catch (TransformerException ex) {
            throw new IOException(ex);
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex);
        }
    }

    /* just a convenience method */
    protected String apiDataPost(String urlFragment, File inFile, String contentType)
            throws IOException, AuthorizationRequired, Redirected {
        return apiDataPost(urlFragment, inFile, contentType, contentType);
    }

    protected String apiDataPost(String urlFragment, File inFile,
            String contentType, String acceptType)
            throws IOException, AuthorizationRequired, Redirected {
        // Both channels start as null so the finally block closes only what was actually opened.
        FileChannel inCh = null;
        WritableByteChannel outCh = null;
        try {
            inCh = new FileInputStream(inFile).getChannel();
            URL url = new URL(apiURL, urlFragment);
            HttpURLConnection api = this.setupConnection(url, contentType, acceptType);
            api.setDoOutput(true);
            outCh = Channels.newChannel(api.getOutputStream());
            // Copies the whole file from position 0 into the request body before the status is
            // checked.
            inCh.transferTo(0, inCh.size(), outCh);
            this.checkApiResponse(api);
            return readResponse(api.getInputStream());
        } finally {
            if (inCh != null) {
                inCh.close();
            }
            if (outCh != null) {
                outCh.close();
            }
        }
    }

    /**
     * Returns one response for each of grid indices 3, 2 and 1. Each response keeps its request
     * map m, including the parent entry when one was known, so createModels can reuse it to post a
     * grid that the lookup did not find.
     */
    public Map<Integer,TsunamicastModelResponse> lookupModel(SiteInfo model)
            throws IOException, AuthorizationRequired, Redirected {
        String parenturi = null;
        Map<Integer, TsunamicastModelResponse> responses =
                new HashMap<Integer, TsunamicastModelResponse>(4);

        // Grids are looked up from index 3 down to 1, passing each found
        // parent on to the next request.
        for (int gidx = 3; gidx >= 1; --gidx) {
            BathyGrid grd = model.getBathyGrid(gidx);
            Map<String, String> m = gridSearchRequest(grd);
            if (parenturi != null) {
                m.put("parent", parenturi);
            }
            Document rdoc = apiGetXML("forecastmodel/", gridSearchRequest(grd));
            TsunamicastModelResponse response = new TsunamicastModelResponse(rdoc, m);
            responses.put(gidx, response);
            // The parent this grid's response reports goes into the request map of the next, lower
            // index; a missing parent element leaves it null.
            parenturi = response.parent;
        }

        return responses;
    }

    /**
     * Expects modeldata entries for indices 1 to 3, as produced by lookupModel, and a name for
     * every grid whose resourceuri is null. Grids are handled from 1 upward so each grid's path,
     * whether new or existing, becomes the parent of the next. New paths are written back into the
     * modeldata entries.
     */
    public void createModels(SiteInfo model,
            Map<Integer, TsunamicastModelResponse> modeldata,
            Map<Integer, String> modelNames)
            throws IOException, AuthorizationRequired, Redirected {
        String parent = null;
        for (int gidx = 1; gidx <= 3; ++gidx) {
            TsunamicastModelResponse mr = modeldata.get(gidx);
            if (mr.resourceuri == null) {
                Map<String, String> uploadParams = new HashMap<String, String>();
                // Starts from the lookup's own request, so extent, mostversion and the resolutions
                // match what was searched for.
                uploadParams.putAll(mr.request);
                uploadParams.put("creator", "N");
                uploadParams.put("name", modelNames.get(gidx).trim());
                if (parent != null) {
                    uploadParams.put("parent", parent);
                }
                mr.resourceuri = apiPost("forecastmodel/", uploadParams);
            }
            parent = mr.resourceuri;
        }
    }
    
    // This creates all three model runs based up the given sift file.
    public Map<Integer, String> createModelRuns(SiteInfo model,
            Map<Integer, TsunamicastModelResponse> modeldata)
            throws IOException, AuthorizationRequired, Redirected {
        String mrUri = null;
        TsunamicastModelResponse mr = null;
        Map<String, String> uploadParams = new HashMap<String, String>(4);
        Map<Integer, String> runUris = new HashMap<Integer, String>(4);
        
        // assume we have an inversion since no other source types are
        // supported.  just convert the ID and call it good.
        String ssID = model.getSourceScenario().getID();
        if (!ssID.startsWith("t")) {
            throw new IOException("Attempting to upload modelrun with non-tweb SourceScenario ID");
        }
        // Strips the first t: t42 gives 42 and the inversion reference /app/api/1/inversion/42/. A
        // non-numeric remainder throws NumberFormatException.
        int id = Integer.parseInt(ssID.replaceFirst("t", ""));
        
        uploadParams.put("inversion", getResourceURI("inversion", id));
       
        requireLogin();  // write operations below
        for (int gidx = 1; gidx <= 3; ++gidx) {
            mr = modeldata.get(gidx);
            assert(mr.resourceuri != null);
            // The same map is reused for every grid, so all runs share the inversion and only
            // model changes per grid.
            uploadParams.put("model", mr.resourceuri);
            mrUri = apiPost("modelrun/", uploadParams);
            log.log(Level.INFO, "model run created: {0}", mrUri);
            runUris.put(gidx, mrUri);
        }
        
        // assume MOST2 -- this can be read as the last value from
        // the previous iteration
        assert("MOST2".equals(mr.request.get("mostversion")));
        
        // The output file is uploaded only to the last run created, the one for grid 3.
        File outf = model.getSiftOutputFile();
        // For example, /app/api/1/modelrun/5/ and out.nc give
        // /app/api/1/modelrun/5//siftfile/out.nc, which becomes
        // /app/api/1/modelrun/5/siftfile/out.nc.
        String fileuri = String.format("%s/siftfile/%s", mrUri, outf.getName()).
                replace("//", "/"); // collapse doubled slashes
        log.log(Level.FINE, "POST {0} to {1}", new Object[]{outf.getPath(), fileuri});
        apiDataPost(fileuri, outf, "application/netcdf");
        
        return runUris;
    }

    
    /**
     * The extent is a closed WKT polygon whose five points walk the corners taken from grdbox[0]
     * and grdbox[2] and return to the start; corners (1,2) and (3,4) give POLYGON ((1.000000
     * 2.000000, 1.000000 4.000000, 3.000000 4.000000, 3.000000 2.000000, 1.000000 2.000000)). Each
     * resolution is span over cell count, for example (150 - 140) / 100 = 0.1.
     */
    protected Map<String, String> gridSearchRequest(BathyGrid grd) {
        Map<String, String> lookupMap = new HashMap<String, String>(8);
        Point2D.Double[] grdbox = grd.getGridBox();
        lookupMap.put("extent",
                String.format("POLYGON ((%1$f %2$f, %1$f %4$f, %3$f %4$f, %3$f %2$f, %1$f %2$f))",
                grdbox[0].x, grdbox[0].y, grdbox[2].x, grdbox[2].y));
        lookupMap.put("mostversion", "MOST2");
        lookupMap.put("xresolution",
                String.valueOf((grd.getMaxLon() - grd.getMinLon()) / grd.getXSize()));
        lookupMap.put("yresolution",
                String.valueOf((grd.getMaxLat() - grd.getMinLat()) / grd.getYSize()));
        return lookupMap;
    }

    /**
     * Holds what the forecastmodel lookup returned for one grid, together with the request map
     * sent for it; a null resourceuri marks a grid that createModels must post.
     */
    public class TsunamicastModelResponse {

        String parent = null;
        String name = null;
        String resourceuri = null;
        String comment = null;
        String gridfile = null;
        int id = -1;
        Map<String,String> request;
        
        public TsunamicastModelResponse(String name, Integer id, String resourceUri,
                String gridFile, String parent, Map<String,String> request) {
            this.name = name;
            this.resourceuri = resourceUri;
            this.gridfile = gridFile;
            this.parent = parent;
            this.request = request;
            // A null id keeps the -1 that also marks an id that could not be parsed.
            if (id != null) {
                this.id = id;
            }
        }

        public TsunamicastModelResponse(Document apiResponse,
                Map<String,String> request) {
            NodeList nodelist = apiResponse.getElementsByTagName("object");
            Node node = nodelist.item(0);
            this.parent = getElement("parent", node);
            this.resourceuri = getElement("resource_uri", node);
            try {
                // A missing id element gives null, which Integer.valueOf rejects with
                // NumberFormatException, so both absent and non-numeric ids end up as -1.
                this.id = Integer.valueOf(getElement("id", node));
            } catch (NumberFormatException ex) {
                this.id = -1;
            }
            this.name = getElement("name", node);
            this.gridfile = getElement("gridfile", node);
            this.request = request;
        }
        
        /**
         * Searches the whole response document rather than just node and takes the first element
         * with that tag. A missing element or a null node makes the call chain throw
         * NullPointerException, which is returned as null.
         */
        private String getElement(String tag, Node node) {
            try {
                return node.getOwnerDocument().getElementsByTagName(tag).
                        item(0).getTextContent();
            } catch (NullPointerException ex) {
                return null; // bury this exception
            }
        }
    }
}
