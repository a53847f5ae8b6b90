/*
 * Checks that the tide-gauge parser turns an XML record of sample elements (time, level in metres,
 * sensor) into one GaugeLine per sensor, keyed by network, station and sensor, with x in hours
 * after the event and y in centimetres. The test writes a five-sample file into a temp directory,
 * parses it against a station's metadata and an event time, and then reads the lines back.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TideGaugeDataParserTest {

    @TempDir
    Path tmp;

    static String sample(String time, String level, String sensor) {
        return "<sample><stime>" + time + "</stime><slevel>" + level + "</slevel><sensor>" + sensor
                + "</sensor></sample>\n";
    }

    @Test
    void iocXmlGivesOneLinePerSensorInCentimetresAndHoursAfterTheEvent() throws Exception {
        File f = tmp.resolve("hilo.xml").toFile();
        Files.writeString(f.toPath(), "<?xml version=\"1.0\"?>\n<data>\n"
                + sample("2026-03-01 10:00:00", "1.5", "rad")
                + sample("2026-03-01 10:00:00", "2.0", "prs")
                + sample("2026-03-01 10:30:00", "1.25", "rad")
                + sample("2026-03-01 11:00:00", "-0.5", "rad")
                + sample("2026-03-01 11:00:00", "2.5", "prs")
                + "</data>\n");
        // The event is at 09:00 UTC, so samples at 10:00, 10:30 and 11:00 give x = 1, 1.5 and 2
        // hours.
        long event = java.time.Instant.parse("2026-03-01T09:00:00Z").toEpochMilli();
        TideStationMetadata tsm = new TideStationMetadata("hilo", "Hilo", TideStationMetadata.IOC, 204.9, 19.7);

        TideGaugeDataParser p = new TideGaugeDataParser();
        p.parseGaugeData(tsm, f, event);
        HashMap<String, GaugeLine> lines = p.getGaugeLines();

        // The samples carry two sensors, rad and prs, so there are two lines.
        assertEquals(2, lines.size());
        GaugeLine rad = lines.get("IOC_hilo_rad");
        assertArrayEquals(new double[]{1, 1.5, 2}, rad.getXArray(), 1e-9);
        // Metres are scaled by 100: for example, 1.5 becomes 150 and -0.5 becomes -50.
        assertArrayEquals(new double[]{150, 125, -50}, rad.getYArray(), 1e-9);
        assertEquals(f, rad.getFile());
        assertArrayEquals(new double[]{200, 250}, lines.get("IOC_hilo_prs").getYArray(), 1e-9);
    }
}
