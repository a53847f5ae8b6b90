package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.tsunami.websift.events.SeismicEvent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenEventDialogTest {

    private static String row(int y, int validity, String mag, String country, String lat, String lon) {
        return String.join("\t", "1", "" + y, "3", "11", "5", "46", "24", "" + validity, "", mag, "", "", "",
                "\"" + country + "\"", "", lat, lon) + "\n";
    }

    @Test
    void theEventsFileGivesTheLargeEventsSince1699NewestFirst(@TempDir Path etc) throws Exception {
        Files.write(etc.resolve("ngdcEvents2022.txt"), (row(1700, 4, "9.0", "USA", "45.0", "-125.0")
                + row(2011, 4, "9.1", "JAPAN", "38.3", "142.4")
                + row(1650, 4, "8.0", "PERU", "-15", "-75")
                + row(2020, 4, "5.9", "CHILE", "-30", "-72")
                + row(2015, 1, "7.5", "NEPAL", "28", "85")).getBytes("UTF-8"));
        CMIUtil.etcDirName = etc.toString();

        OpenEventDialog.loadQuakeEvents();

        assertTrue(OpenEventDialog.doneParsing);
        assertEquals(2, OpenEventDialog.quakeEvents.size());
        SeismicEvent japan = OpenEventDialog.quakeEvents.get(0), usa = OpenEventDialog.quakeEvents.get(1);
        assertEquals(9.1, japan.getMagnitude());
        assertEquals(142.4, japan.getLongitude(), 1e-9);
        assertEquals(235.0, usa.getLongitude(), 1e-9);
        assertEquals(1, japan.getScenarioList().size());
        assertEquals(japan, japan.getScenarioList().get(0).getSeismicEvent());
    }
}
