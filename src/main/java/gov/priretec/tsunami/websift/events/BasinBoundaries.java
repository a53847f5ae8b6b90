/*
 * Loads tsunami basin outlines from a KML-style text file into a static map of polygons keyed by
 * basin, then answers which basin holds a point or a shape, reports a basin's outline or bounding
 * box, and gives great-circle distances. A load call must come first: loadBasins parses the file,
 * sets the shared loaded flag and logs a Pacific summary, and every query after that reads the
 * same static map. Longitudes are kept as the file gives them, except that a polygon with any
 * negative longitude is shifted east by 360, so callers must pass points in that shifted
 * convention.
 */
package gov.priretec.tsunami.websift.events;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BasinBoundaries {

    /**
     * Mean earth radius in kilometres, which makes distanceBetween return kilometres.
     */
    public static final double Re = 6371.22; //km
    public static final double D2R = Math.PI/180;
    public enum Basin {PACIFIC, ATLANTIC, INDIAN, UNKNOWN};
    private static Logger log = Logger.getLogger("gov.priretec.tsunami");
    /**
     * Set by loadBasins and never cleared, so once true it stays true for the life of the class.
     */
    private static boolean dataValid = false;
    /**
     * One outline per basin name; basins not named pacific, atlantic or indian share the UNKNOWN
     * key, so the last such polygon parsed wins.
     */
    private static HashMap<Basin, Path2D.Double> basinMap = new HashMap<>();

    public static boolean loadBasins(String basinFileName) {
        return loadBasins(new File(basinFileName));

    }

    /**
     * The flag is set only when parseBasins finishes without an IOException; testPacific then
     * reads the PACIFIC entry, so the file is expected to define it. The map is not cleared, so a
     * second load replaces entries with the same key and keeps the rest.
     */
    public static boolean loadBasins(File basinFile) {
        try {
            parseBasins(basinFile);
            dataValid = true;
            log.info("Basin boundaries parsed, number basins: "+basinMap.size());
            testPacific();
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
        }
        return dataValid;
    }

    /**
     * Method to test if data is loaded
     * @return boolean
     */
    public static boolean isDataLoaded() {
        return dataValid;
    }

    /**
     * Reads every coordinates block in the file into one path, each block starting a new subpath
     * with moveTo; on an IOException it logs and returns whatever was built so far, which is an
     * empty path if the file never opened.
     */
    public static Path2D.Double parseKMLPoly(File f) {
        Path2D.Double pp = new Path2D.Double();
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.contains("<coordinates>")) {
                        line = br.readLine();
                        // Commas become spaces so lon,lat,alt triplets turn into a flat token
                        // list; for example "170,-10,0 -175,-12,0" gives six tokens, and the
                        // arrays get length 6/3 = 2.
                        String[] sarr = line.trim().replaceAll(",", " ").split("\\s+");
                        double[] x = new double[sarr.length/3];
                        double[] y = new double[sarr.length/3];
                        int count = 0;
                        // One negative longitude is enough to shift the whole block, so each
                        // polygon stays in a single 0 to 360-plus convention.
                        boolean add360 = false;
                        for (int i = 1; i < sarr.length; i += 3) {
                            try {
                                x[count] = Double.parseDouble(sarr[i-1]);
                                y[count] = Double.parseDouble(sarr[i]);
                            } catch (NumberFormatException nfe) {
                                log.log(Level.WARNING, "error parsing kml coords", nfe);
                                continue;
                            }
                            // Points outside these ranges are skipped and count is not advanced.
                            if (x[count] < -380 || x[count] > 380) continue;
                            if (y[count] < -90 || y[count] > 90) continue;
                            if (x[count] < 0) add360 = true;
                            count++;
                        }
                        if (add360) {
                            for (int i=0; i<x.length; i++) x[i] += 360d;
                        }
                        pp.moveTo(x[0], y[0]);
                        for (int i = 1; i < count; i++) {
                            pp.lineTo(x[i], y[i]);
                        }
                    }
                }
            }

        } catch (IOException ioe) {
            log.log(Level.WARNING, "Error parsing kml file: "+f.getPath());
        }

        return pp;
    }

    /**
     * Each line holding "Polygon id=" starts a fresh path and files it under the basin parsed from
     * the quoted id, for example id="Pacific" gives PACIFIC; every following coordinates block is
     * appended to that path until the next id line. A coordinates block that appears before any id
     * line leaves pp null.
     */
    private static void parseBasins(File f) throws IOException {
        Path2D.Double pp = null;
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String line;
            String basinString = "";
            Basin basin = Basin.UNKNOWN;
            while ((line = br.readLine()) != null) {
                if (line.contains("Polygon id=")) {
                    basinString = line.split("\"")[1];
                    basin = getBasin(basinString);
                    pp = new Path2D.Double();
                    // The path goes into the map before its points are added, so the entry is
                    // filled in place by the later coordinates blocks.
                    basinMap.put(basin, pp);
                }
                if (line.contains("<coordinates>")) {
                    line = br.readLine();
                    String[] sarr = line.trim().replaceAll(",", " ").split("\\s+");
                    double[] x = new double[sarr.length/3];
                    double[] y = new double[sarr.length/3];
                    
                    int count = 0;
                    boolean add360 = false;
                    // Starting at 1 and stepping by 3 reads token i-1 as longitude and token i as
                    // latitude and skips the altitude; the tokens 170,-10,0,-175,-12,0 give the
                    // points (170,-10) and (-175,-12).
                    for (int i = 1; i < sarr.length; i += 3) {
                        try {
                            x[count] = Double.parseDouble(sarr[i-1]);
                            y[count] = Double.parseDouble(sarr[i]);
                        } catch (NumberFormatException nfe) {
                            System.out.println(sarr[i-1]+": "+sarr[i]);
                            continue;
                        }
                        if (x[count] < -380 || x[count] > 380) continue;
                        if (y[count] < -90 || y[count] > 90) continue;
                        if (x[count] < 0) add360 = true;
                        count++;
                    }
                    // With the points above, -175 sets the flag and both longitudes get 360 added,
                    // giving 530 and 185.
                    if (add360) {
                        for (int i=0; i<x.length; i++) x[i] += 360d;
                    }
                    pp.moveTo(x[0], y[0]);
                    for (int i = 1; i < count; i++) {
                        pp.lineTo(x[i], y[i]);
                    }
                }
            }
        }

    }

    /**
     * Logs the mean of the Pacific path's segment end points and its bounding box as a quick check
     * after loading; this is a vertex average, not an area centroid.
     */
    public static void testPacific() {
        Path2D.Double pp = basinMap.get(Basin.PACIFIC);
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
        log.info("Done parsing basin.kml. Pacific geometric center, lon: " + lon + " lat: " + lat+", extent: "+pp.getBounds2D());
    }

    public static HashMap<Basin, Path2D.Double> getBasinMap() {
        return basinMap;
    }

    /**
     * The match is case-insensitive but otherwise exact, so "Pacific" and "PACIFIC" map to
     * PACIFIC, while any other text, including extra spaces, maps to UNKNOWN.
     */
    public static Basin getBasin(String b) {
        if ("pacific".equals(b.toLowerCase())) return Basin.PACIFIC;
        if ("atlantic".equals(b.toLowerCase())) return Basin.ATLANTIC;
        if ("indian".equals(b.toLowerCase())) return Basin.INDIAN;
        return Basin.UNKNOWN;
    }

    public static Path2D.Double getBasinOutline(Basin b) {
        return basinMap.get(b);
    }

    public static Path2D.Double getBasinOutline(double lon, double lat) {
        return getBasinOutline(getBasin(lon, lat));
    }


    /**
     * Returns an empty rectangle at the origin when the basin has no outline; otherwise it returns
     * the path's bounding box.
     */
    public static Rectangle2D.Double getBasinBounds(Basin b) {
        Rectangle2D.Double rec = new Rectangle2D.Double();
        Path2D.Double pp = basinMap.get(b);
        if (pp == null) return rec;
        return (Rectangle2D.Double) pp.getBounds2D();
    }

    public static String getBasinString(double lon, double lat) {
        Basin b = getBasin(lon, lat);
        return b.toString();
    }


    /**
     * Returns the first basin whose outline contains the point, in HashMap iteration order, so
     * overlapping outlines give no fixed winner. The point must use the same longitude convention
     * as the stored path; for example -170 will not match a polygon that was shifted to 190.
     */
    public static Basin getBasin(double lon, double lat) {
        for (Basin b : basinMap.keySet()) {

            Path2D.Double pp = basinMap.get(b);

            if (pp.contains(lon, lat)) {
                return b;
            }
        }
        return Basin.UNKNOWN;
    }

    /**
     * Walks the given path's segment end points and returns the first basin that contains any one
     * of them, checking basins in map order, so a shape that touches two basins is assigned by
     * whichever is tried first.
     */
    public static Basin getBasin(Path2D.Double country) {
        for (Basin b : basinMap.keySet()) {
            Path2D.Double pp = basinMap.get(b);
            PathIterator pi = country.getPathIterator(null);
            double[] coords = new double[2];
            while (!pi.isDone()) {
                pi.currentSegment(coords);
                if (pp.contains(coords[0], coords[1])) {
                    return b;
                }
                pi.next();
            }
        }
        return Basin.UNKNOWN;
    }

    /**
     * Uses the spherical law of cosines on degree inputs; two points on the equator 90 degrees
     * apart give cos theta = 0, theta = pi/2 and about 10007.9 km, and identical points give 0.
     */
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        double dist = 0;
        double theta = Math.sin(lat1 * D2R) * Math.sin(lat2 * D2R) + Math.cos(lat1 * D2R) * Math.cos(lat2 * D2R) * Math.cos((lon1 - lon2) * D2R);
        theta = Math.max(-1d, Math.min(1d, theta));
        theta = Math.acos(theta);
        dist = Re * theta;
        return dist;
    }


}
