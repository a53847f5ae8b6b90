/*
 * Writes a small KML file with three rectangular basin polygons, each named by its id attribute.
 * It loads the file into the static BasinBoundaries tables and classifies four points. One of the
 * points falls outside every polygon.
 */
package gov.priretec.tsunami.websift.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gov.priretec.tsunami.websift.events.BasinBoundaries.Basin;

class BasinBoundariesTest {

    @TempDir
    Path dir;

    @Test
    void basinFromLonLat() throws Exception {
        Path file = dir.resolve("basin.kml");
        // All three polygons stop at latitude ±60 (the Indian one at 30 north). A point at
        // latitude 80 therefore lies in none of them.
        Files.writeString(file, "<kml>\n"
                + "<Polygon id=\"Pacific\">\n<coordinates>\n150,-60,0 290,-60,0 290,60,0 150,60,0\n</coordinates>\n</Polygon>\n"
                + "<Polygon id=\"Atlantic\">\n<coordinates>\n-70,-60,0 0,-60,0 0,60,0 -70,60,0\n</coordinates>\n</Polygon>\n"
                + "<Polygon id=\"Indian\">\n<coordinates>\n30,-60,0 120,-60,0 120,30,0 30,30,0\n</coordinates>\n</Polygon>\n"
                + "</kml>\n");

        assertTrue(BasinBoundaries.loadBasins(file.toString()));
        // (200, 0) lies inside the Pacific box, which spans longitudes 150–290.
        assertEquals(Basin.PACIFIC, BasinBoundaries.getBasin(200, 0));
        assertEquals(Basin.ATLANTIC, BasinBoundaries.getBasin(320, 10)); // -40 shifted by 360
        assertEquals(Basin.INDIAN, BasinBoundaries.getBasin(75, -5));
        // No polygon reaches latitude 80, so the lookup falls back to UNKNOWN.
        assertEquals(Basin.UNKNOWN, BasinBoundaries.getBasin(10, 80));
    }
}
