/*
 * Loads Flinn-Engdahl region polygons from a netCDF file into static memory and answers
 * point-in-region lookups against them. loadRegions reads the names and vertex lists, builds one
 * Path2D per region keyed by its name, then patches the Dominican Republic polygon. getRegion
 * scans the regions in file order and returns the first one whose path contains the point. All
 * state is static and shared by every caller, and getRegion depends on loadRegions having run
 * successfully first.
 */
package gov.priretec.tsunami.websift.events;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class FlinnEngdahl {

    private static Logger log = Logger.getLogger("gov.priretec.tsunami");
    /**
     * Set by loadRegions; it ends false if reading the file threw an IOException, and getRegion
     * checks it before searching.
     */
    private static boolean dataValid = false;
    /**
     * Maps region name to polygon, so two regions with the same trimmed name would leave only the
     * later polygon here.
     */
    private static HashMap<String, Path2D.Float> regionMap = new HashMap<String, Path2D.Float>();
    /**
     * Keeps names in file order; getRegion walks this list, so the order decides which region wins
     * where polygons overlap.
     */
    private static ArrayList<String> regionNames = new ArrayList<String>();

    public static boolean loadRegions(String regionsFilename) {
        dataValid = true;
        NetcdfFile nc = null;
        try {
            nc = NetcdfFile.open(regionsFilename);
            Variable v = nc.findVariable("id");
            int[] ids = (int[]) v.read().copyTo1DJavaArray();

            // region names are stored as fixed-width 54 character records
            v = nc.findVariable("name");
            char[] names = (char[]) v.read().copyTo1DJavaArray();
            for (int i = 0; i < ids.length; i++) {
                // Record i occupies chars i*54 to i*54+53; for example, record 2 starts at offset
                // 108, and its trailing padding is trimmed.
                regionNames.add(new String(names, i * 54, 54).trim());
            }

            v = nc.findVariable("start");
            int[] start = (int[]) v.read().copyTo1DJavaArray();
            v = nc.findVariable("end");
            int[] end = (int[]) v.read().copyTo1DJavaArray();
            v = nc.findVariable("lons");
            int[] lons = (int[]) v.read().copyTo1DJavaArray();
            v = nc.findVariable("lats");
            int[] lats = (int[]) v.read().copyTo1DJavaArray();
            for (int i = 0; i < ids.length; i++) {
                Path2D.Float pp = new Path2D.Float();
                regionMap.put(regionNames.get(i), pp);
                // start and end are 1-based vertex indices, hence the -1; the first vertex of each
                // region opens a subpath with moveTo.
                pp.moveTo(lons[start[i] - 1], lats[start[i] - 1]);
                boolean moveNext = false;
                // j-1 is the 0-based index, so with start 1 and end 5 this loop reads elements 1
                // to 3 after moveTo has used element 0.
                for (int j = start[i] + 1; j < end[i]; j++) {
                    // -999 separates sub-polygons of a region
                    if (lons[j - 1] == -999) {
                        moveNext = true;
                    } else {
                        if (moveNext) {
                            // The first vertex after a separator starts a new subpath instead of
                            // drawing a line from the previous sub-polygon.
                            pp.moveTo(lons[j - 1], lats[j - 1]);
                            moveNext = false;
                        } else {
                            pp.lineTo(lons[j - 1], lats[j - 1]);
                        }
                    }
                }
            }
            // Must run after every region is in regionMap, because it looks the polygon up by name
            // and replaces it.
            fixDominicanRepublic();
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
            // A read failure makes this method return false, and getRegion then logs and falls
            // back.
            dataValid = false;
        } finally {
            if (nc != null) {
                try {
                    nc.close();
                } catch (IOException ex) {
                    log.log(Level.SEVERE, null, ex);
                }
            }
        }

        return dataValid;
    }

    /**
     * Rebuilds the Dominican Republic polygon of the Flinn-Engdahl regions,
     * adding extra vertices after the tenth point.
     */
    private static void fixDominicanRepublic() {
        Path2D.Float pp = regionMap.get("Dominican Republic region");
        Path2D.Float ppa = new Path2D.Float();

        // get the coords of a region polygon          
        float[] coords = new float[2];
        PathIterator pi = pp.getPathIterator(null);
        // count numbers segments from 1, so the two extra vertices follow the tenth segment's
        // point and the rest of the path continues after them.
        int count = 1;
        boolean move = true;
        while (!pi.isDone()) {
            // The loaded paths hold only moveTo and lineTo segments, so two floats per segment
            // suffice, and every non-move segment is copied as a line.
            move = pi.currentSegment(coords) == PathIterator.SEG_MOVETO;
            if (move) {
                ppa.moveTo(coords[0], coords[1]);
            } else {
                ppa.lineTo(coords[0], coords[1]);
            }

            if (count == 10) {
                ppa.lineTo(292, 20);
                ppa.lineTo(292, 19);
            }
            count++;
            pi.next();
        }
        // Replaces the map entry but not the name list, so the region keeps its place in
        // getRegion's search order.
        regionMap.put("Dominican Republic region", ppa);
    }

    public static String getRegion(double lon, double lat) {
        // If no polygon matches, the result is an empty string, or "nowhere" when the data failed
        // to load.
        String region = "";

        if (!dataValid) {
            log.log(Level.SEVERE, 
                    "Can't get Flinn-Engdahl region because data file invalid.\nPlease call loadRegions with the location of the feregions.nc file.");
            region = "nowhere";
        }

        // NOTE: if this loop becomes inefficient, we can easily
        // determine superset boxes for each region to cut down
        // on unnecessary path contains tests
        for (String r : regionNames) {
            Path2D.Float pp = regionMap.get(r);
            // Path2D.Float uses the non-zero winding rule by default, and the first match in list
            // order is returned.
            if (pp.contains(lon, lat)) {
                return r;
            }
        }
        return region;
    }

    public static void main(String[] args) {

        // The sample lookups use 0-360 longitudes, e.g. 238 for a point off California and 291.5
        // inside the patched Dominican Republic area.
        if (loadRegions("/Volumes/big/Users/analyst/tsunami/devel/TsuCAT/TsuCAT/etc/feregions.nc")) {
            log.info("off the coast of California? : " + getRegion(238, 32));
            
            log.info(" New Ireland region, Papua New Guinea ? : " + getRegion(152.1184, -3.59564));
            
            log.info("off the coast of Costa Rica ? : " + getRegion(274.93577, 9.2615));
            
            log.info("off Dominican Republic? : " + getRegion(291.5, 19.4));
        }

    }
}
