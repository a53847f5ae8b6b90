/*
 * Exercises the four ways SeismicEvent objects are obtained: SimpleEventParser on one XML file,
 * EventFileManager over a folder of per-event files, QuakeNGDCParser on a tab-separated catalogue,
 * and EventServiceManager against a local HTTP server. The event XML comes from a single builder,
 * so the same hypocenter, name and two inversions flow through every path. The HTTP test also
 * records the bodies the manager posts back, checking how names are escaped and how inversions are
 * serialised.
 */
package gov.priretec.tsunami.websift.events;

import static org.junit.jupiter.api.Assertions.*;

import gov.priretec.tsunami.websift.propdb.SourceScenario;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventSourcesTest {

    @TempDir
    Path tmp;

    /**
     * Builds one event element with a hypocenter at longitude -142.4. It holds two inversions: a
     * "dart" one with a sourcecombination, user and creation time, and a "manual" one that holds
     * only a seismic combination.
     */
    static String event(String id, String name) {
        return "<event eventid=\"" + id + "\"><hypocenter>"
                + "<origin_time year=\"2011\" month=\"3\" day=\"11\" hour=\"5\" min=\"46\" secs=\"23\"/>"
                + "<moment magnitude=\"9.0\"/><latitude>38.3</latitude><longitude>-142.4</longitude><depth>24</depth>"
                + "</hypocenter><annotation><eventname>" + name + "</eventname></annotation>"
                + "<inversion method=\"dart\" id=\"7\" name=\"first\"><sourcecombination>2.5*ac1a+1.5*ac1b</sourcecombination>"
                + "<usr>me</usr><created>2011-03-11 07:00:00.0000</created></inversion>"
                + "<inversion method=\"manual\" id=\"8\"><seismic>1*ac2a</seismic></inversion></event>";
    }

    @Test
    void eventFileGivesEventWithHypocenterNameAndTwoScenarios() throws Exception {
        File f = tmp.resolve("allEvents.xml").toFile();
        Files.writeString(f.toPath(), "<?xml version=\"1.0\"?><events>" + event("101", "Tohoku") + "</events>");
        Vector<SeismicEvent> events = new SimpleEventParser().getEvents(f);
        assertEquals(1, events.size());
        SeismicEvent se = events.get(0);
        assertEquals("101", se.getID());
        assertEquals("Tohoku", se.getName());
        assertEquals(9.0, se.getMagnitude());
        assertEquals(38.3, se.getLatitude());
        // Western longitudes are shifted into 0–360: -142.4 + 360 = 217.6.
        assertEquals(217.6, se.getLongitude(), 1e-9);
        assertEquals(24., se.getDepth());
        assertEquals(2011, se.getCalendar().get(Calendar.YEAR));
        assertEquals(46, se.getCalendar().get(Calendar.MINUTE));
        List<SourceScenario> sc = se.getScenarioList();
        assertEquals(2, sc.size());
        // The scenario ID is the inversion id attribute 7 with a "t" prefix.
        assertEquals("t7", sc.get(0).getID());
        assertEquals(SourceScenario.Type.DART, sc.get(0).getType());
        // The coefficients are rewritten with three decimals, so 2.5 becomes 2.500.
        assertEquals("2.500*ac1a+1.500*ac1b", sc.get(0).getSourceNamesAndSlips());
        assertEquals("me", sc.get(0).getUser());
        // The manual inversion holds a seismic element, so its scenario is typed SEISMIC rather
        // than by its method name.
        assertEquals(SourceScenario.Type.SEISMIC, sc.get(1).getType());
        assertEquals("1.000*ac2a", sc.get(1).getSourceNamesAndSlips());
    }

    @Test
    void eventFileManagerReadsNewestFilePerEvent() throws Exception {
        // Two files share event 101. The test expects the name from sift-101-2.xml, not the one
        // from sift-101-1.xml.
        Files.writeString(tmp.resolve("sift-101-1.xml"), event("101", "old name"));
        Files.writeString(tmp.resolve("sift-101-2.xml"), event("101", "new name"));
        Files.writeString(tmp.resolve("sift-102-1.xml"), event("102", "other"));
        // notes.xml does not follow the sift-<id>-<n>.xml naming, so event 103 must not appear in
        // the result.
        Files.writeString(tmp.resolve("notes.xml"), event("103", "not an event file"));
        EventFileManager efm = new EventFileManager(tmp.toString());
        List<String> names = new ArrayList<>();
        for (SeismicEvent se : efm.getEvents()) {
            names.add(se.getName());
        }
        // The order getEvents returns is not part of the contract, so the names are sorted before
        // comparing.
        names.sort(null);
        assertEquals(List.of("new name", "other"), names);
    }

    @Test
    void ngdcRowsBecomeEventsAndBadRowsAreSkipped() throws Exception {
        // The limit -1 keeps every empty field, so the three blank columns between magnitude and
        // country stay as separate array entries. The row has 18 fields, with latitude at index 15
        // and longitude at index 16.
        String[] good = "1\t2004\t12\t26\t0\t58\t53\t4\t1\t9.1\t\t\t\t\"INDONESIA\"\tSUMATRA\t3.316\t95.854\t30".split("\t", -1);
        // Only the second row should become an event. The header row and the three damaged copies
        // of the good row must all be skipped without failing the parse.
        String[] rows = {
            "Id\tYear\tMo\tDy\tHr\tMn\tSec\tTsunami Event Validity\tCause\tMag\tx\tx\tx\tCountry\tLocation\tLatitude\tLongitude",
            String.join("\t", good),
            String.join("\t", good).replace("\t4\t1\t9.1", "\t2\t1\t9.1"),        // low validity
            String.join("\t", good).replace("\t9.1\t", "\t\t"),                   // no magnitude
            String.join("\t", java.util.Arrays.copyOf(good, 16)),               // no longitude column
        };
        File f = tmp.resolve("ngdc.txt").toFile();
        Files.writeString(f.toPath(), String.join("\n", rows) + "\n");
        Vector<SeismicEvent> events = new Vector<>();
        new QuakeNGDCParser().parseEarthquakes(f, events);
        assertEquals(1, events.size());
        SeismicEvent se = events.get(0);
        assertEquals(9.1, se.getMagnitude());
        // The surrounding quotes of "INDONESIA" in the row are stripped from the country.
        assertEquals("INDONESIA", se.getCountry());
        assertEquals(3.316, se.getLatitude());
        assertEquals(95.854, se.getLongitude());
        assertEquals(2004, se.getCalendar().get(Calendar.YEAR));
    }

    @Test
    void eventServiceListsEventsAndPostsNameAndInversion() throws Exception {
        List<String> posts = new ArrayList<>();
        // Binding to port 0 on the loopback address lets the system pick a free port. The URL
        // below reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/atlas/", ex -> {
            byte[] body;
            if ("POST".equals(ex.getRequestMethod())) {
                // Each POST is recorded as its request path and body. The body is decoded as
                // ISO-8859-1 to match the encoding the posted XML declares.
                posts.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
                body = "<ok/>".getBytes(StandardCharsets.UTF_8);
            } else {
                // Any non-POST request, such as the event listing, gets both events.
                body = ("<events>" + event("101", "Tohoku") + event("102", "Other") + "</events>").getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            URL base = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), server.getAddress().getPort(), "/atlas/");
            EventServiceManager esm = new EventServiceManager(base);
            Vector<SeismicEvent> events = esm.getEvents();
            assertEquals(2, events.size());
            // The order of the two returned events is not asserted, so the test picks event 101 by
            // ID.
            SeismicEvent se = events.get(0).getID().equals("101") ? events.get(0) : events.get(1);
            assertEquals(2, se.getScenarioList().size());

            // The ampersand checks that the posted name is XML-escaped to &amp;.
            se.setName("Tohoku & Japan");
            assertTrue(esm.saveEventName(se));
            assertTrue(esm.saveEventInversion(se, se.getScenarioList().get(0)));
            assertEquals(2, posts.size());
            // Both posts go to event/<id>/webservice. The name post carries only
            // annotation/eventname, while the inversion post carries usr and the three-decimal
            // sourcecombination.
            assertEquals("/atlas/event/101/webservice <?xml version=\"1.0\" encoding=\"iso-8859-1\"?>"
                    + "<event eventid=\"101\"><annotation><eventname>Tohoku &amp; Japan</eventname></annotation></event>", posts.get(0));
            assertEquals("/atlas/event/101/webservice <?xml version=\"1.0\" encoding=\"iso-8859-1\"?>"
                    + "<event eventid=\"101\"><inversion><usr>me</usr><sourcecombination>2.500*ac1a+1.500*ac1b</sourcecombination>"
                    + "</inversion></event>", posts.get(1));
        } finally {
            // Stopping in finally frees the port even when an assertion fails. The 0 means no wait
            // for open exchanges.
            server.stop(0);
        }
    }
}
