/*
 * Checks that loading quake events merges rows of a tab-separated event table in the etc directory
 * with the events in an XML file. Only large, valid table rows from after a cutoff year are kept,
 * and the XML events come first. The test also checks scenarios: the XML inversion becomes a
 * scenario whose ID is 't' plus the inversion id. A table event gets an 'n' scenario only when the
 * small unit-source set loaded into the shared PropagationDatabase singleton can cover it.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.tsunami.websift.events.SeismicEvent;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase;
import gov.priretec.tsunami.websift.propdb.SourceScenario;
import gov.priretec.tsunami.websift.propdb.UnitSource;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenEventDialogTest {

    /**
     * Builds one table row in which the year is field 2, the validity code field 8, the magnitude
     * field 10, the quoted country field 14, and latitude and longitude the last two fields, with
     * every other field fixed or blank.
     */
    private static String row(int y, int validity, String mag, String country, String lat, String lon) {
        return String.join("\t", "1", "" + y, "3", "11", "5", "46", "24", "" + validity, "", mag, "", "", "",
                "\"" + country + "\"", "", lat, lon) + "\n";
    }

    @Test
    void theEventsGiveTheLargeNGDCEventsSince1699AndTheUsersOwnNewestFirst(@TempDir Path etc) throws Exception {
        // Three of these six rows are expected to survive: the earliest row is before the cutoff
        // year, the 5.9 row is too small, and the row with validity 1 is dropped even at 7.5,
        // while the 7.0 row with validity 4 is kept.
        Files.write(etc.resolve("ngdcEvents2022.txt"), (row(1700, 4, "9.0", "USA", "45.0", "-125.0")
                + row(2011, 4, "9.1", "JAPAN", "38.3", "142.4")
                + row(1650, 4, "8.0", "PERU", "-15", "-75")
                + row(2020, 4, "5.9", "CHILE", "-30", "-72")
                + row(2015, 1, "7.5", "NEPAL", "28", "85")
                + row(1990, 4, "7.0", "JAPAN", "38.0", "142.0")).getBytes("UTF-8"));
        // The single XML event carries a dart inversion with id 7 and a two-term source
        // combination, whose weights the test expects back with three decimals.
        Files.writeString(etc.resolve("allEvents.xml"), "<events><event eventid=\"42\"><hypocenter>"
                + "<origin_time year=\"2021\" month=\"3\" day=\"4\" hour=\"19\" min=\"28\" secs=\"31\"/>"
                + "<moment magnitude=\"8.1\"/><latitude>-29.7</latitude><longitude>-177.3</longitude></hypocenter>"
                + "<annotation><eventname>Kermadec</eventname></annotation><inversion method=\"dart\" id=\"7\">"
                + "<sourcecombination>2.5*ac1a+1.5*ac2a</sourcecombination></inversion></event></events>");
        CMIUtil.etcDirName = etc.toString();
        PropagationDatabase db = PropagationDatabase.getInstance();
        db.clearUnitSources(); // three sources: too few for the inversions of Mw 9
        // Adds ac1a to ac3a at longitude 142 and latitudes 37, 38 and 39, so the Mw 7.0 row at 38
        // N, 142 E gets a scenario ending in ac2a, while the Mw 9 rows get none.
        for (int r = 1; r <= 3; r++) {
            db.addUnitSource(new UnitSource("ac" + r + "a", "ac" + r + "a_ha.nc", 142, 36 + r, 1, 200, 15, 10, 100, 50, 90));
        }

        OpenEventDialog.loadQuakeEvents();

        assertTrue(OpenEventDialog.doneParsing);
        // Four events: the XML event first, then the kept table rows newest first, as the order of
        // the gets below shows.
        assertEquals(4, OpenEventDialog.quakeEvents.size());
        SeismicEvent own = OpenEventDialog.quakeEvents.get(0), japan = OpenEventDialog.quakeEvents.get(1);
        SeismicEvent japan1990 = OpenEventDialog.quakeEvents.get(2), usa = OpenEventDialog.quakeEvents.get(3);
        assertEquals("Kermadec", own.getName());
        assertEquals(1, own.getScenarioList().size());
        SourceScenario t7 = own.getScenarioList().get(0);
        assertEquals("t7", t7.getID());
        assertEquals("2.500*ac1a+1.500*ac2a", t7.getSourceNamesAndSlips());
        assertEquals(9.1, japan.getMagnitude());
        assertEquals(142.4, japan.getLongitude(), 1e-9);
        // The table longitude -125 comes back as 235, shifted by 360 into the 0 to 360 range.
        assertEquals(235.0, usa.getLongitude(), 1e-9);
        assertTrue(japan.getScenarioList().isEmpty());
        assertTrue(usa.getScenarioList().isEmpty());
        assertEquals(1, japan1990.getScenarioList().size());
        SourceScenario n3 = japan1990.getScenarioList().get(0);
        assertEquals("n3", n3.getID());
        // The generated scenario points back to the event it was made for.
        assertEquals(japan1990, n3.getSeismicEvent());
        assertTrue(n3.getSourceNamesAndSlips().endsWith("*ac2a"), n3.getSourceNamesAndSlips());
    }
}
