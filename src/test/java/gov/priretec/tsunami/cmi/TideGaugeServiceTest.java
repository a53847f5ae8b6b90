/*
 * Runs the tide-gauge client end to end against a local stub server. It finds the stations inside
 * a small grid, downloads one station's record around an event, and detides that record. The
 * client's settings are static fields, so the test points them at a temp directory and the stub,
 * then restores the saved address and directory in finally. The station list loads asynchronously
 * and is polled before it is read.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.priretec.tsunami.stubs.gauge.TideGaugeServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TideGaugeServiceTest {

    /** spread (max - min) of the line's heights between the two times in hours */
    private static double spread(GaugeLine l, double from, double to) {
        // The first in-range point sets both min and max. If no x falls in [from, to], the result
        // is -MAX_VALUE - MAX_VALUE, which is negative infinity.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < l.getXArray().length; i++) {
            if (l.getXArray()[i] >= from && l.getXArray()[i] <= to) {
                min = Math.min(min, l.getYArray()[i]);
                max = Math.max(max, l.getYArray()[i]);
            }
        }
        return max - min;
    }

    @Test
    void stationsInHiloGridGiveADetidedRecordAroundTheEvent(@TempDir File dir) throws Exception {
        // The server address is built below from getPort(), not from a fixed port number.
        TideGaugeServer server = new TideGaugeServer(0);
        server.start();
        // Both values are kept so that finally can put them back for later tests.
        String etc = CMIUtil.etcDirName, address = TideGaugeClient.gaugeServerAddress;
        try {
            CMIUtil.etcDirName = dir.getPath();
            CMIUtil.workOffline = false;
            TideGaugeClient.gaugeServerAddress = "http://127.0.0.1:" + server.getPort() + "/service.php";
            // A 3 × 3 grid covering 204.9–205.0 E and 19.7–19.8 N with depth 10 everywhere. The
            // station query below uses this grid.
            BathyGrid cGrid = BathyGrid.createNew(new File(dir, "hiloGridC"), new double[]{204.9, 204.95, 205.0},
                    new double[]{19.7, 19.75, 19.8}, new double[][]{{10, 10, 10}, {10, 10, 10}, {10, 10, 10}});
            // The loop polls up to 100 times at 100 ms, about 10 s, until locations are parsed and
            // at least two stations fall in the grid.
            TideGaugeClient.getGaugeLocations(null);
            for (int i = 0; i < 100 && (!TideGaugeClient.getGaugeLocsParsed()
                    || TideGaugeClient.getStationMetadata(cGrid).size() < 2); i++) {
                Thread.sleep(100);
            }
            List<String> codes = new ArrayList<>();
            for (TideStationMetadata t : TideGaugeClient.getStationMetadata(cGrid)) {
                codes.add(t.getGaugeID());
            }
            assertEquals(List.of("9400001", "hilo"), codes);

            long event = 1299822384000L; // 2011-03-11 05:46:24 UTC
            // Index 1 is hilo, per the order asserted above.
            TideStationMetadata hilo = TideGaugeClient.getStationMetadata(cGrid).get(1);
            Map<String, GaugeLine> lines = TideGaugeClient.readGaugeData(null, hilo, event);
            assertEquals(Set.of("IOC_hilo_prs", "IOC_hilo_rad"), lines.keySet());
            GaugeLine raw = lines.get("IOC_hilo_prs");
            // The record starts about a day (24 h) before the event. The tolerance of 0.02 h is
            // about 1.2 minutes.
            assertEquals(-24.0, raw.getXArray()[0], 0.02);
            assertTrue(raw.getFile().isFile());

            // This is a static setting, so it is in force for the detide call that follows.
            TideGaugeClient.detideType = 1;
            GaugeLine detided = TideGaugeClient.detideGaugeData(raw, true);
            // Windows: from -20 to 4 h the raw spread must exceed 50 cm but the detided spread
            // must stay under 6 cm. From 5 to 7 h the detided spread must still exceed 30 cm.
            assertTrue(spread(raw, -20, 4) > 50, "tide and spikes in the raw record");
            assertTrue(spread(detided, -20, 4) < 6, "tide and spikes removed before the wave");
            assertTrue(spread(detided, 5, 7) > 30, "the wave after the event stays");
        } finally {
            server.stop();
            CMIUtil.etcDirName = etc;
            TideGaugeClient.gaugeServerAddress = address;
        }
    }
}
