/*
 * Builds a KML file that holds four basin polygons tagged BasinID and three country placemarks
 * tagged CountryID, each country carrying a Basins digit string. It loads the file into the static
 * CountryBoundaries tables. Points inside a country outline resolve directly. Points outside every
 * country resolve to the nearest outline among the countries flagged for the basin the point lies
 * in.
 */
package gov.priretec.tsunami.websift.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CountryBoundariesTest {

    @TempDir
    Path dir;

    /**
     * Wraps one coordinate ring in a Placemark/Polygon. The tag text is put inside the Polygon
     * start tag, so an empty tag gives a bare Polygon that belongs to the enclosing country
     * placemark.
     */
    static String polygon(String tag, String coords) {
        return "<Placemark><Polygon " + tag + ">\n<coordinates>\n" + coords + "\n</coordinates></Polygon></Placemark>\n";
    }

    @Test
    void countryFromLonLat() throws Exception {
        String kml = "<kml>\n"
                + polygon("BasinID=\"Pacific\"", "150,-60,0 290,-60,0 290,60,0 150,60,0")
                + polygon("BasinID=\"Indian\"", "30,-60,0 120,-60,0 120,30,0 30,30,0")
                + polygon("BasinID=\"Atlantic\"", "-70,-60,0 0,-60,0 0,60,0 -70,60,0")
                + polygon("BasinID=\"Mediterranean\"", "0,30,0 40,30,0 40,46,0 0,46,0")
                + "<Placemark CountryID=\"Testland\">\n<Data Basins=\"1000\"/>\n"
                + polygon("", "200,10,0 210,10,0 210,20,0 200,20,0")
                + "<Placemark CountryID=\"Westia\">\n<Data Basins=\"1010\"/>\n" // Pacific and Atlantic
                + polygon("", "-40,0,0 -30,0,0 -30,10,0 -40,10,0")
                + "<Placemark CountryID=\"Farland\">\n<Data Basins=\"0100\"/>\n"
                + polygon("", "70,-10,0 80,-10,0 80,0,0 70,0,0") + "</kml>\n";
        Path file = dir.resolve("countries.kml");
        Files.writeString(file, kml);

        assertTrue(CountryBoundaries.loadCountries(file.toString()));
        // (205, 15) lies inside Testland's square, which spans 200–210 by 10–20.
        assertEquals("Testland", CountryBoundaries.getCountry(205, 15));
        assertEquals("Westia", CountryBoundaries.getCountry(-35, 5)); // west longitudes are shifted by 360
        assertEquals("Farland", CountryBoundaries.getCountry(75, -5));
        // outside every country: the nearest outline among the Pacific basin's countries
        assertEquals("Westia", CountryBoundaries.getCountry(285, 0));
        // (215, 12) is 5 degrees east of Testland's edge at 210 but 105 from Westia's 320, so
        // Testland is nearest.
        assertEquals("Testland", CountryBoundaries.getCountry(215, 12));
    }
}
