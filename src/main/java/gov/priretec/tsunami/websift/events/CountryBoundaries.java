/*
 * Loads country outlines, basin outlines and per-basin country lists from a KML-style stream into
 * static collections, then answers which country holds or is nearest to a point, which countries
 * fall in a box or basin, and which are not landlocked. A loadCountries call fills the shared maps
 * and lists, and every query reads them afterwards. getCountry uses the basin outlines to narrow
 * the search to that basin's country list, tests containment, and then falls back to the nearest
 * sampled outline vertex by great-circle distance. Stored longitudes are shifted into a 0 to
 * 360-plus range, and getCountry shifts query longitudes the same way.
 */
package gov.priretec.tsunami.websift.events;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CountryBoundaries {

    public static final double Re = 6371.22; //km
    public static final double D2R = Math.PI / 180;
    private static Logger log = Logger.getLogger("gov.priretec.tsunami");
    /**
     * True after a parse that threw no IOException; each load overload resets it first.
     */
    private static boolean dataValid = false;
    private static HashMap<String, Path2D.Double> countryMap = new HashMap<>();
    /**
     * Basin outlines keyed by the exact words Pacific, Atlantic, Indian and Mediterranean, filled
     * from lines holding "BasinID=".
     */
    private static HashMap<String, Path2D.Double> basinMap = new HashMap<>();
    /**
     * Country names filed by the four flag digits of each "Basins=" line; these lists are never
     * cleared, so loading twice repeats names.
     */
    private static ArrayList<String> pacificCountries = new ArrayList<>();
    private static ArrayList<String> atlanticCountries = new ArrayList<>();
    private static ArrayList<String> indianCountries = new ArrayList<>();
    private static ArrayList<String> medCountries = new ArrayList<>();

    /**
     * Resets the flag before parsing, so this overload reports false after a failed load; an
     * IOException is swallowed without logging.
     */
    public static boolean loadCountries(InputStream is) {
        dataValid = false;
        try {
            parseCountries2(is);
            dataValid = true;
        } catch (IOException ex) {
        }
        return dataValid;
    }

    public static boolean loadCountries(String countryFileName) {

        return loadCountries(new File(countryFileName));

    }

    /**
     * Like the stream overload, this one resets the flag first, so it returns false after a
     * failure even if an earlier load succeeded.
     */
    public static boolean loadCountries(File countryFile) {
        dataValid = false;
        try {
            parseCountries2(countryFile);
            dataValid = true;
            log.info("Country boundaries parsed, number countries: " + countryMap.size());
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
        }

        return dataValid;
    }

    /**
     * Method to test if data is loaded
     *
     * @return boolean
     */
    public static boolean isDataLoaded() {
        return dataValid;

    }

    private static void parseCountries2(File f) throws IOException {
        parseCountries2(new FileInputStream(f));
    }

    /**
     * Reads line by line and acts on four markers. A "BasinID=" or "CountryID=" line starts a new
     * path and makes it the target of the coordinate blocks that follow. A "Basins=" line files
     * the most recently named country into the basin lists, so each country's id line must come
     * before its basins line. Each coordinates block becomes one closed subpath of the current
     * target. Closing the reader also closes the given stream.
     */
    private static void parseCountries2(InputStream is) throws IOException {
     	 
        Path2D.Double pp = null;
        try (
            BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            String country = "";
            String basins = "0000";
            while ((line = br.readLine()) != null) {
                // A single BasinID line can file the same path under several basin names if it
                // mentions more than one.
                if (line.contains("BasinID=")) {
                    //Place holder for polygon data
                    pp = new Path2D.Double();
                        if (line.contains("Pacific")){
                            basinMap.put("Pacific", pp);
                        }
                        if (line.contains("Atlantic")) {
                            basinMap.put("Atlantic", pp);
                        }
                        if (line.contains("Indian")) {
                            basinMap.put("Indian", pp);
                        }
                        if (line.contains("Mediterranean")) {
                            basinMap.put("Mediterranean", pp);
                        }
                }

                if (line.contains("Basins=")) {
                    
                    // The flag string is the first quoted value; for example Basins="1010" places
                    // the current country in the Pacific and Atlantic lists, with digit order
                    // Pacific, Indian, Atlantic, Mediterranean. The string must be at least four
                    // characters long.
                    String[] sarr = line.split("\"");
                    basins = sarr[1];
                    if (basins.charAt(0) == '1') {
                        pacificCountries.add(country);
                    }
                    if (basins.charAt(1) == '1') {
                        indianCountries.add(country);
                    }
                    if (basins.charAt(2) == '1') {
                        atlanticCountries.add(country);
                    }
                    if (basins.charAt(3) == '1') {
                        medCountries.add(country);
                    }
                }

                // The quoted name becomes the map key; a repeated name replaces the earlier path,
                // and later Basins lines are filed under this name.
                if (line.contains("CountryID=")) {
                    String s = line;
                    String[] sarr = s.split("\"");
                    country = sarr[1];
                    //Place holder for polygon data
                    pp = new Path2D.Double();
                    countryMap.put(country, pp);
                }

                if (line.contains("<coordinates>")) {
                    // The coordinates are expected on the single line after the opening tag; a
                    // block with fewer than three usable points is skipped after its line has been
                    // read.
                    line = br.readLine();
                    ArrayList<Point2D.Double> pts = getLatLon(line);
                    if (pts.size() < 3) {
                        log.warning("Error: parsing kml coordinates, less than 3 found...");
                        continue;
                    }
                    //check to see if some points are negative longitudes
                    double add360 = 0.0;
                    // Except for the countries handled by the hack below, one negative longitude
                    // shifts every point in the block by 360, so for example -5 becomes 355 and
                    // 10 becomes 370.
                    for (Point2D.Double pt : pts) {
                        if (pt.x < 0) {
                            add360 = 360.0;
                            break;
                        }
                    }
                    //Hack to deal with territories that span the prime meridian
                    if (country.equals("France") || country.equals("Spain") || country.equals("United Kingdom")) {
                        for (Point2D.Double pt : pts) {
                            if (pt.x < 300) {
                                pt.x += 360;
                            }
                        }
                        add360 = 0.0;
                    }
                    //First point
                    Point2D.Double pt = pts.get(0);
                    pp.moveTo(pt.x + add360, pt.y);
                    for (int i = 1; i < pts.size(); i++) {
                        pt = pts.get(i);
                        pp.lineTo(pt.x + add360, pt.y);
                    }
                    // Each block is closed into its own ring, so a country with several blocks
                    // becomes one path with several rings.
                    pp.closePath();

                }
            }
        }

    }

    /**
     * Method to parse a trimmed string of white-space separated lon,lat,alt
     * triplets. Points with a longitude outside the range -180 to 380 or
     * latitude outside the range -90 to 90 will be dropped and not added to
     * the ArrayList
     *
     * @param s String
     * @return ArrayList<Point2D.Double>
     */
    private static ArrayList<Point2D.Double> getLatLon(String s) {
        ArrayList<Point2D.Double> latLonArray = new ArrayList<>();
        String[] coords = s.trim().split("(\\s+)");
        for (String c : coords) {
            Point2D.Double pt = getCoord(c);
            if (pt != null) {
                latLonArray.add(pt);
            }
        }
        return latLonArray;
    }

    /**
     * Expects exactly lon,lat,alt; any other comma count, an unparseable number or an out-of-range
     * value returns null, and the altitude is never read.
     */
    private static Point2D.Double getCoord(String s) {
        String[] coord = s.split(",");
        if (coord.length != 3) {
            return null;
        }
        double lon = 0;
        double lat = 0;

        try {
            lon = Double.parseDouble(coord[0]);
            lat = Double.parseDouble(coord[1]);
            if (lon < -180 || lon > 380) {
                return null;
            }
            if (lat < -90 || lat > 90) {
                return null;
            }
        } catch (NumberFormatException nfe) {
            return null;
        }

        return new Point2D.Double(lon, lat);
    }

    /**
     * Only logs; names must match exactly, including case.
     */
    public static void listBasinCountries(String basin) {
        ArrayList<String> list = null;
        if (basin.equals("Pacific")) {
            log.info("Listing Pacific basin countries");
            list = pacificCountries;
        } else if (basin.equals("Atlantic")) {
            log.info("Listing Atlantic basin countries");
            list = atlanticCountries;
        } else if (basin.equals("Indian")) {
            log.info("Listing Indian basin countries");
            list = indianCountries;
        } else if (basin.equals("Mediterranean")) {
            log.info("Listing Mediterranean basin countries");
            list = medCountries;
        } else {
            log.info("Can't find basin: " + basin);
            return;
        }
        log.info(list.toString());
    }

    /**
     * Logs the mean of the Japan path's segment points and its bounding box; it expects a Japan
     * entry to exist.
     */
    public static void testJapan() {
        Path2D.Double pp = countryMap.get("Japan");
        double lon = 0;
        double lat = 0;
        double[] coords = new double[2];
        int count = 0;
        PathIterator pi = pp.getPathIterator(null);
        while (!pi.isDone()) {
            pi.currentSegment(coords);
            lon += coords[0];
            lat += coords[1];
            count++;
            pi.next();
        }
        lon /= count;
        lat /= count;
        log.info("Done parsing country.kml. Japan geometric center, lon: " + lon + " lat: " + lat + ", extent: " + pp.getBounds2D());
    }

    public static HashMap<String, Path2D.Double> getCountryMap() {
        return countryMap;
    }

    /**
     * Returns a new sorted list, so callers can change it without touching the map.
     */
    public static ArrayList<String> getCountries() {
        ArrayList<String> countries = new ArrayList<>();
        for (String s : countryMap.keySet()) {
            countries.add(s);
        }
        Collections.sort(countries);
        return countries;
    }

    /**
     * Method to return a list of countries that are not land-locked and are
     * included within the provided basin outline. Thus, countries returned will
     * not include those countries that are inappropriate receptors for tsunami
     * based on when initiated in the provided basin
     *
     * @param basinPath Path2D.Double
     * @return ArrayList<String>
     */
    public static ArrayList<String> getCountriesNotLandlockedInBasin(Path2D.Double basinPath) {
        ArrayList<String> llcountries = getCountriesNotLandlocked();
        ArrayList<String> countries = new ArrayList<>();
        for (String c : llcountries) {
            if (basinPath.intersects(getCountryBounds(c))) {
                countries.add(c);
            }
        }
        return countries;

    }

    /**
     * Names are removed by equality, so a landlocked name not present in the map has no effect.
     */
    public static ArrayList<String> getCountriesNotLandlocked() {
        ArrayList<String> countries = getCountries();
        countries.removeAll(getCountriesLandlocked());
        Collections.sort(countries);
        return countries;
    }
    
    /**
     * A fixed list built on every call; it does not depend on the loaded data.
     */
    public static ArrayList<String> getCountriesLandlocked() {
        ArrayList<String> countries = new ArrayList<>();
        countries.add("Antarctica");
        countries.add("Bolivia");
        countries.add("Paraguay");
        countries.add("Andorra");
        countries.add("Austria");
        countries.add("Belarus");
        countries.add("Czech Republic");
        countries.add("Hungary");
        countries.add("Liechtenstein");
        countries.add("Luxembourg");
        countries.add("Macedonia");
        countries.add("Moldova");
        countries.add("San Marino");
        countries.add("Serbia");
        countries.add("Slovakia");
        countries.add("Switzerland");
        countries.add("Vatican City");
        countries.add("Botswana");
        countries.add("Burundi");
        countries.add("Burkina Faso");
        countries.add("Central African Republic");
        countries.add("Chad");
        countries.add("Ethiopia");
        countries.add("Lesotho");
        countries.add("Malawi");
        countries.add("Niger");
        countries.add("Rwanda");
        countries.add("Swaziland");
        countries.add("Uganda");
        countries.add("Zambia");
        countries.add("Zimbabwe");
        countries.add("Afghanistan");
        countries.add("Armenia");
        countries.add("Azerbaijan");
        countries.add("Bhutan");
        countries.add("Laos");
        countries.add("Kazakhstan");
        countries.add("Kyrgyzstan");
        countries.add("Mongolia");
        countries.add("Nepal");
        countries.add("Tajikistan");
        countries.add("Turkmenistan");
        countries.add("Uzbekistan");
        Collections.sort(countries);
        return countries;
    }

    public static Path2D.Double getCountryOutline(String country) {
        return countryMap.get(country);
    }

    /**
     * Returns an empty rectangle at the origin for an unknown name; otherwise it returns the
     * path's bounding box.
     */
    public static Rectangle2D.Double getCountryBounds(String country) {
        Rectangle2D.Double rec = new Rectangle2D.Double();
        Path2D.Double pp = countryMap.get(country);
        if (pp == null) {
            return rec;
        }
        return (Rectangle2D.Double) pp.getBounds2D();
    }

    /**
     * Tests each country's actual outline against the rectangle, in sorted name order.
     */
    public static ArrayList<String> getCountriesWithin(Rectangle2D.Double rec) {
        ArrayList<String> countries = new ArrayList<>();
        for (String c : getCountries()) {
            Path2D.Double pp = countryMap.get(c);
            if (pp.intersects(rec)) {
                countries.add(c);
            }
        }
        return countries;
    }

    /**
     * Finds the country containing the point, or failing that the one with the nearest sampled
     * vertex. For example lon -67.722 becomes 292.278 to match the shifted boundaries. If no
     * vertex lies within 10000 km, or the search list is empty, the initial value is returned
     * unchanged.
     */
    public static String getCountry(double lon, double lat) {
        String country = "Texas";
        Path2D.Double pp = null;
        ArrayList<String> wetCountries = null;
        //normalize longitude in case it needs to be compared with boundaries originally
        //specified with longitudes > 180 degE
        if (lon < 0) {
            lon += 360;
        }
        //Basin check
        if (basinMap.size() > 0) {
            pp = basinMap.get("Pacific");
            if (pp.contains(lon, lat)) {
                wetCountries = pacificCountries;
            }

            pp = basinMap.get("Indian");
            if (pp.contains(lon, lat)) {
                wetCountries = indianCountries;
            }

            pp = basinMap.get("Atlantic");
            if (pp.contains(lon, lat)) {
                wetCountries = atlanticCountries;
            }

            pp = basinMap.get("Mediterranean");
            if (pp.contains(lon, lat)) {
                wetCountries = medCountries;
            }
            if (wetCountries == null) {
                wetCountries = getCountries();
            }
        } else {
            wetCountries = getCountriesNotLandlocked();
        }
        //The basin check above narrows the list of countries to search.
        //If the basins were not defined, iterate over all the
        //non-landlocked countries.
        for (String c : wetCountries) {
            pp = countryMap.get(c);
            if (pp.contains(lon, lat)) {
                return c;
            }
        }
        //Didn't find a country that contains this point
        //Very inefficent. May need to build a optimized data structure
        //for faster seaerching
        double closest = 10000;
        double[] coords = new double[2];

        // Only countries in the chosen list are measured, so the nearest country in another
        // basin's list is never found.
        for (String c : wetCountries) {

            pp = countryMap.get(c);
            PathIterator pi = pp.getPathIterator(null);
            while (!pi.isDone()) {
                pi.currentSegment(coords);
                // distanceBetween takes latitude first, so the stored x and y are passed in
                // swapped order.
                double d = distanceBetween(coords[1], coords[0], lat, lon); //lat, lon
                if (d < closest) {
                    closest = d;
                    country = c;
                }
                pi.next();
                //skip ahead over several points for speed up
                int skip = 10;
                for (int i = 0; i <= skip; i++) {
                    if (!pi.isDone()) {
                        pi.next();
                    }
                }
            }
        }

        return country;
    }

    /**
     * Spherical law of cosines in kilometres; one degree of longitude along the equator gives
     * 6371.22 times pi/180, about 111.2 km.
     */
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        double dist = 0;
        double theta = Math.sin(lat1 * D2R) * Math.sin(lat2 * D2R) + Math.cos(lat1 * D2R) * Math.cos(lat2 * D2R) * Math.cos((lon1 - lon2) * D2R);
        theta = Math.max(-1d, Math.min(1d, theta));
        theta = Math.acos(theta);
        dist = Re * theta;
        return dist;
    }

    /**
     * Loads a file, logs the basin lists and a few sample lookups, then prints countries whose
     * outline has points on both sides of longitude 360 and countries whose bounding box is wider
     * than 300 degrees.
     */
    public static void main(String[] args) {
        if (loadCountries(new File("/Volumes/big/Users/user1/Library/TsuCAT/etc/countryReducedAKandHI.kml"))) {
            listBasinCountries("Pacific");
            listBasinCountries("Atlantic");
            listBasinCountries("Indian");
            listBasinCountries("Mediterranean");
            log.info("Listing Countries not land-locked:");
            ArrayList<String> wet = getCountriesNotLandlocked();
            log.info(wet.toString());
            log.info("Country: " + getCountry(93.063, 2.327));
            log.info("dist Lesotho to SF: " + distanceBetween(59.9, 30.3, 37.8, -122.4));
            Rectangle2D.Double rec = getCountryBounds("Midway Is.");
            log.info("Midway rec: " + rec);
            log.info("Country: " + getCountry(360 - 67.722, -23.265));
            log.info("Country: " + getCountry(360 - 63.006, -20.659));

            for (String c : getCountries()) {
                Path2D.Double pp = getCountryOutline(c);
                double[] coords = new double[2];
                int count = 0;
                PathIterator pi = pp.getPathIterator(null);
                boolean west = false;
                boolean east = false;
                while (!pi.isDone()) {
                    pi.currentSegment(coords);

                    // Points exactly at 360 count as neither west nor east.
                    if (coords[0] < 360) {
                        west = true;
                    }
                    if (coords[0] > 360) {
                        east = true;
                    }
                    pi.next();
                }

                if (east && west) {
                    System.out.println("Country: " + c + " spans the prime meridian!");
                }
            }

            for (String c : getCountries()) {
                rec = getCountryBounds(c);
                if (rec.width > 300) {
                    System.out.println("Country: " + c + " spans over 300 degrees longitude!");
                }
            }

        }
    }

}
