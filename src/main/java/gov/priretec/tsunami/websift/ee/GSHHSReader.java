/*
 * Reads GSHHS-style binary polygon files and netCDF segment files, and turns them into Java2D
 * paths, Java2D areas or LandMass lists with coordinates in degrees. Each binary record is a
 * 44-byte big-endian header followed by npoints pairs of micro-degree ints. The binary readers all
 * decode a record the same way, filter it by level and area, move longitudes into 0..360 and, for
 * records flagged as crossing Greenwich, shift points past 200 back by 360 while also keeping a
 * second copy of them. Decoding goes through static fields that every call shares, and the
 * extents, useExtents, maxLevel and min_area values set through the setters or the extent-taking
 * overloads stay in force for later calls. The Matlab methods flatten the shapes into point lists
 * with NaN separators, and tileAreas cuts areas into 15-degree tiles.
 */
package gov.priretec.tsunami.websift.ee;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import ucar.nc2.NetcdfFile;

/**
 * A reader for The Global Self-consistent, Hierarchical, High-resolution
 * Geography Database (GSHHG or GSHHS).
 */

public class GSHHSReader {
    /**
     * Used only by the netCDF border readers and the URL reader, for warnings about unreadable
     * input and a fine-level summary.
     */
    private static Logger log = Logger.getLogger("gov.priretec.tsunami");
    /**
     * Reset and incremented only by readIt(URL, boolean), which counts the records it accepts and
     * logs the totals at the end.
     */
    static int count_polygons = 0;
    static int count_points = 0;
    /**
     * Scratch values for the record header currently being decoded. Each record overwrites them.
     */
    static int nbytes, npoints, id, flag, level,
            greenwich, mag_p, west, east, north, south,
            container, ancestor;
    /**
     * Used by the File readers: a record is skipped when its area_full is positive and below this
     * value. Zero or negative area_full always passes. readIt(URL) uses its own fixed 2.4
     * threshold instead.
     */
    static double lon, lat, area, area_full, min_area = 2.4;
    /**
     * Holds exactly one header of 11 big-endian ints. Only the first nine ints are decoded here.
     */
    static byte[] header = new byte[44];
    /**
     * Reallocated for each record at 8 bytes per point: a 4-byte longitude followed by a 4-byte
     * latitude.
     */
    static byte[] points;
    /**
     * Stream of the URL reader. The File readers declare their own local stream in
     * try-with-resources instead.
     */
    static InputStream fis;
    /**
     * Replaced with a new list on every readIt(URL, boolean) call, so a list returned earlier is
     * not touched by a later call.
     */
    static ArrayList<LandMass> masses = new ArrayList<LandMass>();
    static LandMass lm;
    /**
     * Collect the original 0..360 longitudes, with their latitudes, of Greenwich-crossing points
     * that were shifted by -360. These are later rebuilt into a second shape on the eastern side.
     */
    static ArrayList<Double> extraLons, extraLats;
    static DecimalFormat df = new DecimalFormat("###,###,###");
    /**
     * Wraps the header array. ByteBuffer's default big-endian order matches the byte order that
     * fromByteArray uses for the points.
     */
    static ByteBuffer wrapped;
    
    // lon,lat bounds for the gshhs data we're interested in.
    // default covers latitudes -60 to 90, it can be set below.
    private static Shape extents = new Rectangle2D.Double(-180, -60, 540, 150);
    private static boolean useExtents = true;  // Should we use extents or not?
    private static int maxLevel = 1;           // highest polygon level that is read
    
    /**
     * Reads the areas of a gshhs file and returns their points,
     * separating sections with a (Float.NaN, Float.NaN) point.
     * @return the points of all areas
     */
    public ArrayList<java.awt.geom.Point2D> readItMatlab(File f) {
        ArrayList<java.awt.geom.Point2D> ret = new ArrayList<java.awt.geom.Point2D>();
        float[] coords = new float[2];
        int type = 0;
       
        try {
            //Read in each segment, convert to Area
            ArrayList<java.awt.geom.Area> arr = getAreas(f);
            for (java.awt.geom.Area p : arr) {
                java.awt.geom.PathIterator it = p.getPathIterator(null);
                while (!it.isDone()) {
                    type = it.currentSegment(coords);
                    // A NaN pair goes before every subpath start, including the very first, so the
                    // list begins with a separator.
                    if (type == java.awt.geom.PathIterator.SEG_MOVETO) {
                        ret.add(new java.awt.geom.Point2D.Float(Float.NaN, Float.NaN));
                    }
                    ret.add(new java.awt.geom.Point2D.Float(coords[0], coords[1]));
                    it.next();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // The stack trace is printed and the exception is then rethrown unchecked, so callers
            // see a RuntimeException rather than a checked IOException.
            throw new UncheckedIOException(ioe);
        }
        return ret;
        
    }
    
    /**
     * Reads a gshhs file, builds paths of lines and returns their points,
     * separating sections with a (Float.NaN, Float.NaN) point.
     * @return the points of all paths
     */
    public ArrayList<java.awt.geom.Point2D> readItMatlabBordersRivers(File f) {
        ArrayList<java.awt.geom.Point2D> ret = new ArrayList<java.awt.geom.Point2D>();
        float[] coords = new float[2];
        int type = 0;

        try {
            //Read in each segment as a path
            ArrayList<java.awt.geom.Path2D> arr = readIt(f);
            for (java.awt.geom.Path2D p : arr) {
                java.awt.geom.PathIterator it = p.getPathIterator(null);
                while (!it.isDone()) {
                    type = it.currentSegment(coords);
                    if (type == java.awt.geom.PathIterator.SEG_MOVETO) {
                        ret.add(new java.awt.geom.Point2D.Float(Float.NaN, Float.NaN));
                    }
                    ret.add(new java.awt.geom.Point2D.Float(coords[0], coords[1]));
                    it.next();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new UncheckedIOException(ioe);
        }
        return ret;

    }
    
    
    /**
     * Builds the rectangle as given, without swapping. If minLon > maxLon the width is negative,
     * so contains is false for every point and readIt(File) keeps no points while extents are in
     * use.
     */
    public static void setExtents(double minLon, double maxLon, double minLat, double maxLat) {
        extents = new Rectangle2D.Double(minLon, minLat, maxLon - minLon, maxLat - minLat);
    }
    
    /**
     * Turning this off makes readIt(File) keep every point and makes getAreas skip clipping the
     * main area. The eastern Greenwich copy in getAreas is clipped to the extents either way.
     */
    public static void useExtents(boolean b) {
        useExtents = b;
    }

    /**
     * Stores s as the static extents before reading, so the new bounds also stay in effect for
     * later calls.
     */
    public static ArrayList<java.awt.geom.Path2D> readIt(File f, java.awt.Shape s) throws IOException {
        extents = s;
        return readIt(f);
    }
    
    /**
     * Compared against the low byte of each record's flag. Only the File-based readIt and getAreas
     * use it.
     */
    public static void setMaxLevel(int lev) {
        maxLevel = lev;
    }
    
    public static void setMinArea(double a) {
        min_area = a;
    }

    /**
     * Loop ends silently at the first header read that does not return exactly 44 bytes, end of
     * file included. A short read of the point bytes throws instead. Because FileInputStream.read
     * may return fewer bytes than requested before the end, a partial read would also end or fail
     * the loop.
     */
    public static ArrayList<java.awt.geom.Path2D> readIt(File f) throws IOException {
        ArrayList<java.awt.geom.Path2D> paths = new ArrayList<java.awt.geom.Path2D>();
        try (FileInputStream fis = new FileInputStream(f)) {
            while (44 == fis.read(header)) {
                wrapped = ByteBuffer.wrap(header);
                id = wrapped.getInt();
                npoints = wrapped.getInt();
                flag = wrapped.getInt();
                // Arithmetic shift of the top six bits gives the power of ten that divides both
                // area values. Example: raw area 12345 with mag_p 1 gives 1234.5.
                mag_p = flag >> 26;
                west = wrapped.getInt();
                east = wrapped.getInt();
                south = wrapped.getInt();
                north = wrapped.getInt();
                area = (double) wrapped.getInt() / Math.pow(10, mag_p);
                area_full = (double) wrapped.getInt() / Math.pow(10, mag_p);
                // Level is the low 8 bits of flag and greenwich is bit 16. Example: flag
                // 0x00010002 gives level 2 and greenwich 1.
                level = flag & 255;
                greenwich = flag >> 16 & 1;
                nbytes = 8 * npoints;
                points = new byte[nbytes];
                if (nbytes != fis.read(points)) {
                    throw new IOException("Could not read the required bytes.");
                }
                // A record passes when its level is at most maxLevel, it has at least two points,
                // and its area_full is not in (0, min_area). Example: with min_area 2.4, area_full
                // 1.0 is skipped, while 0.0 and 3.0 are kept.
                if (level <= maxLevel && npoints >= 2 && !(area_full > 0 && area_full < min_area)) {
                    java.awt.geom.Path2D.Float path = new java.awt.geom.Path2D.Float();
                    extraLons = new ArrayList<Double>();
                    extraLats = new ArrayList<Double>();

                    boolean firstpt = true;
                    for (int pt = 0; pt < npoints; pt++) {
                        // Values are signed micro-degrees. Example: -1500000 becomes -1.5, and the
                        // next step turns it into 358.5.
                        lon = ((double) GSHHSReader.fromByteArray(points, 8 * pt)) / 1000000.0;
                        lat = ((double) GSHHSReader.fromByteArray(points, 4 + 8 * pt)) / 1000000.0;
                        lon = (lon < 0.0) ? lon + 360 : lon;
                        // The containment test uses the 0..360 longitude before any Greenwich
                        // shift. A point outside resets firstpt, so the next point inside starts a
                        // new subpath with moveTo instead of drawing a line across the gap.
                        if (useExtents && !extents.contains(lon, lat)) {
                            firstpt = true;
                        } else {
                            // For a Greenwich-crossing record, points past 200 are drawn at
                            // negative longitude so the polygon stays in one piece. Example: lon
                            // 350 is recorded in extraLons and drawn at -10.
                            if (greenwich == 1 && lon > 200) {
                                extraLons.add(lon);
                                extraLats.add(lat);
                                lon = lon - 360;
                            }
                            if (!(firstpt)) {
                                path.lineTo(lon, lat);
                            } else {
                                path.moveTo(lon, lat);
                                firstpt = false;
                            }
                        }
                    }
                    float[] coords = new float[2];
                    // When the path contains (180, 71.2), it is rebuilt from only the vertices
                    // with latitude above 68. The rebuild uses moveTo once and lineTo for the
                    // rest, so subpath breaks are lost, and the rebuilt path is closed.
                    if (path.contains(180, 71.2)) {
                        firstpt = true;

                        java.awt.geom.Path2D.Float npath = new java.awt.geom.Path2D.Float();
                        java.awt.geom.PathIterator it = path.getPathIterator(null);
                        while (!it.isDone()) {
                            it.currentSegment(coords);
                            if (coords[1] > 68) {
                                if (!firstpt) {
                                    npath.lineTo(coords[0], coords[1]);
                                } else {
                                    npath.moveTo(coords[0], coords[1]);
                                    firstpt = false;
                                }
                            }
                            it.next();
                        }
                        npath.closePath();
                        path = npath;
                    }
                    paths.add(path);

                    // The eastern copy is built only when more than three points were shifted. It
                    // keeps every shifted point, even ones that the extents test skipped in the
                    // main path.
                    if (extraLons.size() > 3) {
                        path = new java.awt.geom.Path2D.Float();
                        path.moveTo(extraLons.get(0), extraLats.get(0));
                        for (int i = 1; i < extraLons.size(); i++) {
                            path.lineTo(extraLons.get(i), extraLats.get(i));
                        }
                        paths.add(path);

                    }
                }
            }
        }
        return paths;
    }

    /**
     * Sets the extents to the given bounds and gets the areas of the
     * polygons in the gshhs file.
     * @param f
     * @param minLon
     * @param maxLon
     * @param minLat
     * @param maxLat
     * @return A <code>ArrayList</code> of java.awt.geom.Area objects that represent the shorelines 
     * and other water/land boundaries.
     * @throws IOException 
     */
    public static ArrayList<java.awt.geom.Area> getAreas(File f, double minLon, double maxLon, double minLat, double maxLat) throws IOException {

        if (minLon > maxLon) {
            double tmp = maxLon;
            maxLon = minLon;
            minLon = tmp;
        }
        if (minLat > maxLat) {
            double tmp = maxLat;
            maxLat = minLat;
            minLat = tmp;
        }
        extents = new java.awt.geom.Rectangle2D.Double(minLon, minLat, maxLon - minLon, maxLat - minLat);
        return getAreas(f);
    }
    
    /**
     * Stores rec as the static extents, which persist for later calls, and delegates to
     * getAreas(File).
     */
    public static ArrayList<java.awt.geom.Area> getAreas(File f, java.awt.geom.Rectangle2D rec) throws IOException  {
        extents = rec;
        return getAreas(f);
    }
    
    /**
     * Gets ArrayList of areas from the polygons in the gshhs file, clipped to
     * the extents when they are used.
     * @param f
     * @return A <code>ArrayList</code> of java.awt.geom.Area objects that represent the shorelines 
     * and other water/land boundaries.
     * @throws IOException 
     */
    public static ArrayList<java.awt.geom.Area> getAreas(File f) throws IOException {
        //ArrayList to hold generated areas
        ArrayList<java.awt.geom.Area> areas = new ArrayList<java.awt.geom.Area>();
        // Built once from the extents in force at the start of the call, and used to clip every
        // record.
        java.awt.geom.Area extentsArea = new java.awt.geom.Area(extents);
        try (FileInputStream fis = new FileInputStream(f)) {
            while (44 == fis.read(header)) {
                wrapped = ByteBuffer.wrap(header);
                id = wrapped.getInt();
                npoints = wrapped.getInt();
                flag = wrapped.getInt();
                mag_p = flag >> 26;
                west = wrapped.getInt();
                east = wrapped.getInt();
                south = wrapped.getInt();
                north = wrapped.getInt();
                area = (double) wrapped.getInt() / Math.pow(10, mag_p);
                area_full = (double) wrapped.getInt() / Math.pow(10, mag_p);
                level = flag & 255;
                greenwich = flag >> 16 & 1;
                nbytes = 8 * npoints;
                points = new byte[nbytes];
                if (nbytes != fis.read(points)) {
                    throw new IOException("Could not read the required bytes.");
                }
                // Same record filter as readIt(File). Unlike readIt(File), all points are kept
                // here, and clipping happens afterwards on the finished Area.
                if (level <= maxLevel && npoints >= 2 && !(area_full > 0 && area_full < min_area)) {
                    java.awt.geom.Area area = new java.awt.geom.Area();
                    java.awt.geom.Path2D.Float path = new java.awt.geom.Path2D.Float();
                    extraLons = new ArrayList<Double>();
                    extraLats = new ArrayList<Double>();

                    boolean firstpt = true;
                    for (int pt = 0; pt < npoints; pt++) {
                        lon = ((double) GSHHSReader.fromByteArray(points, 8 * pt)) / 1000000.0;
                        lat = ((double) GSHHSReader.fromByteArray(points, 4 + 8 * pt)) / 1000000.0;
                        lon = (lon < 0.0) ? lon + 360 : lon;
                        if (greenwich == 1 && lon > 200) {
                            extraLons.add(lon);
                            extraLats.add(lat);
                            lon = lon - 360;
                        }
                        if (!(firstpt)) {
                            path.lineTo(lon, lat);
                        } else {
                            path.moveTo(lon, lat);
                            firstpt = false;
                        }
                    }
                    // The path is closed only when area_full is nonzero. An Area built from an
                    // open path still treats it as implicitly closed.
                    if (area_full != 0) {
                        path.closePath();
                    }
                    float[] coords = new float[2];
                    if (path.contains(180, 71.2)) {
                        firstpt = true;

                        java.awt.geom.Path2D.Float npath = new java.awt.geom.Path2D.Float();
                        java.awt.geom.PathIterator it = path.getPathIterator(null);
                        while (!it.isDone()) {
                            it.currentSegment(coords);
                            if (coords[1] > 68) {
                                if (!firstpt) {
                                    npath.lineTo(coords[0], coords[1]);
                                } else {
                                    npath.moveTo(coords[0], coords[1]);
                                    firstpt = false;
                                }
                            }
                            it.next();
                        }
                        npath.closePath();
                        path = npath;
                    }
                    // The shape is converted to an Area only after the rebuild near (180, 71.2),
                    // so the intersection works on the trimmed outline.
                    area = new java.awt.geom.Area(path);
                    if (useExtents) {
                        area.intersect(extentsArea);
                    }
                    areas.add(area);
                    // The eastern copy is always intersected with extentsArea here, even when
                    // useExtents is false.
                    if (extraLons.size() > 3) {
                        path = new java.awt.geom.Path2D.Float();
                        path.moveTo(extraLons.get(0), extraLats.get(0));
                        for (int i = 1; i < extraLons.size(); i++) {
                            path.lineTo(extraLons.get(i), extraLats.get(i));
                        }
                        area = new java.awt.geom.Area(path);
                        area.intersect(extentsArea);
                        areas.add(area);
                    }
                }
            }
        }
        return areas;
    }

    
    /**
     * Splits the areas into 15 degree tiles, merging the parts of all areas
     * that fall in each tile.
     * @param areas
     * @return ArrayList<java.awt.geom.Area>
     */
    public static ArrayList<java.awt.geom.Area> tileAreas(ArrayList<java.awt.geom.Area> areas) {
        // x runs over 0,15,...,360, which is 25 columns, and y over -90,-75,...,75, which is 12
        // rows, giving 300 candidate 15x15 tiles. The last column spans 360..375.
        ArrayList<java.awt.geom.Area> tiledAreas = new ArrayList<java.awt.geom.Area>();
        for (float x = 0; x < 375; x += 15) {
            for (float y = -90; y <= 85; y += 15) {
                java.awt.geom.Rectangle2D.Float rec = new java.awt.geom.Rectangle2D.Float(x, y, 15, 15);
                java.awt.geom.Area recArea = null;
                for (java.awt.geom.Area a : areas) {
                    // Each overlapping area contributes only its part inside the tile. Those parts
                    // are merged into one Area per tile, and a tile that no area touches adds
                    // nothing.
                    if (a.intersects(rec)) {
                        if (recArea == null) {
                            recArea = new java.awt.geom.Area(rec);
                            recArea.intersect(a);
                        } else {
                            java.awt.geom.Area ra = new java.awt.geom.Area(rec);
                            ra.intersect(a);
                            recArea.add(ra);
                        }
                    }
                }
                if (recArea != null) {
                    tiledAreas.add(recArea);
                }
            }
        }
        return tiledAreas;
    }

    /**
     * Reads a tile netcdf file and converts each segment into an java.awt.geom.Area and 
     * adds it to the return list.
     * @return A list of java.awt.geom.Area objects generated from segments in the file.
     * @throws IOException 
     */
    public static ArrayList<java.awt.geom.Area> getTileAreas(URI uri) throws IOException {
        // Open the netcdf file
        NetcdfFile nc = NetcdfFile.openInMemory(uri);
        return getTileAreas(nc);
    }

    /**
     * Opens the file by path and closes it when the segments have been read, including when
     * reading throws.
     */
    public static ArrayList<java.awt.geom.Area> getTileAreas(File f) throws IOException {
        // Open the netcdf file
    	try (NetcdfFile nc = NetcdfFile.open(f.getPath())) {
            return getTileAreas(nc);
        }
    }
    
    /**
     * Expects variables nsegs, lat and lon. The flat lat/lon arrays are consumed in order by the
     * running index cnt, so the nsegs values must add up to at most the array lengths. Example:
     * nsegs {3,2} uses points 0-2 and 3-4.
     */
    public static ArrayList<java.awt.geom.Area> getTileAreas(NetcdfFile nc) throws IOException {
        //ArrayList to hold generated areas
        ArrayList<java.awt.geom.Area> areas = new ArrayList<java.awt.geom.Area>();
        // Read the segment lengths and the coordinates
        ucar.nc2.Variable segVar = nc.findVariable("nsegs");
        ucar.nc2.Variable latVar = nc.findVariable("lat");
        ucar.nc2.Variable lonVar = nc.findVariable("lon");
        int[] nsegs = (int[]) segVar.read().copyTo1DJavaArray();
        float[] lats = (float[]) latVar.read().copyTo1DJavaArray();
        float[] lons = (float[]) lonVar.read().copyTo1DJavaArray();

        int cnt = 0;
        for (int i = 0; i < nsegs.length; i++) {
            java.awt.geom.Path2D.Float p = new java.awt.geom.Path2D.Float();
            // The first point of each segment is read even when nsegs[i] is 0 or 1, so every
            // segment consumes at least one point.
            p.moveTo(lons[cnt], lats[cnt]);
            cnt++;
            for (int j = 1; j < nsegs[i]; j++) {
                p.lineTo(lons[cnt], lats[cnt]);
                cnt++;
            }
            // Area treats the open polyline as closed, so each segment becomes a filled region
            // rather than a line.
            areas.add(new java.awt.geom.Area(p));
        }


        return areas;
    }

    /**
     * Same segment layout as getTileAreas, but each segment becomes a LandMass marked with
     * setBorders. An IOException is logged and the list gathered so far is returned. Because all
     * variables are read before the loop, that list is empty when the read fails.
     */
    public static ArrayList<LandMass> getBorders(String fn) {
        ArrayList<LandMass> bmasses = new ArrayList<LandMass>();
        try (NetcdfFile nc = NetcdfFile.open(fn)) {
            ucar.nc2.Variable segVar = nc.findVariable("nsegs");
            ucar.nc2.Variable latVar = nc.findVariable("lat");
            ucar.nc2.Variable lonVar = nc.findVariable("lon");
            int[] nsegs = (int[]) segVar.read().copyTo1DJavaArray();
            float[] lats = (float[]) latVar.read().copyTo1DJavaArray();
            float[] lons = (float[]) lonVar.read().copyTo1DJavaArray();

            int cnt = 0;
            for (int i = 0; i < nsegs.length; i++) {
                LandMass mass = new LandMass();
                mass.setBorders();
                mass.add_lonlat(lons[cnt], lats[cnt]);
                cnt++;
                for (int j = 1; j < nsegs[i]; j++) {
                    mass.add_lonlat(lons[cnt], lats[cnt]);
                    cnt++;
                }
                bmasses.add(mass);
            }
        } catch (IOException ioe) {
            log.log(Level.WARNING, "Can't read borders netcdf file", ioe);
        }
        return bmasses;
    }

    /**
     * Reads a borders netcdf file and converts each segment into a
     * LandMass object, which is then added to an ArrayList, which is returned.
     */
    public static ArrayList<LandMass> getBorders(URL url) {
        ArrayList<LandMass> bmasses = new ArrayList<LandMass>();
        try (NetcdfFile nc = NetcdfFile.openInMemory(url.toURI())) {
            ucar.nc2.Variable segVar = nc.findVariable("nsegs");
            ucar.nc2.Variable latVar = nc.findVariable("lat");
            ucar.nc2.Variable lonVar = nc.findVariable("lon");
            int[] nsegs = (int[]) segVar.read().copyTo1DJavaArray();
            float[] lats = (float[]) latVar.read().copyTo1DJavaArray();
            float[] lons = (float[]) lonVar.read().copyTo1DJavaArray();

            int cnt = 0;
            for (int i = 0; i < nsegs.length; i++) {
                LandMass mass = new LandMass();
                mass.setBorders();
                mass.add_lonlat(lons[cnt], lats[cnt]);
                cnt++;
                for (int j = 1; j < nsegs[i]; j++) {
                    mass.add_lonlat(lons[cnt], lats[cnt]);
                    cnt++;
                }
                bmasses.add(mass);
            }
        } catch (IOException | URISyntaxException ioe) {
            log.log(Level.WARNING, "Can't read borders netcdf file", ioe);
        }
        return bmasses;
    }

    /**
     * Unlike the File readers, this one ignores extents, maxLevel and min_area: it accepts levels
     * up to 1 and, for coastlines, requires area_full of at least 2.4. Results and counters go
     * into the static masses and count fields, which are reset at the start of the call. On a read
     * or parse error it logs a warning and returns the masses collected so far.
     */
    public static ArrayList<LandMass> readIt(java.net.URL url, boolean borders) {
        masses = new ArrayList<LandMass>();
        count_polygons = 0;
        count_points = 0;
        try {
            fis = url.openStream();

            // readFully keeps reading until the buffer is full or the stream ends, which network
            // streams need because they often return short reads. The loop stops at a partial or
            // empty final header.
            while (44 == readFully(fis, header)) {
                wrapped = ByteBuffer.wrap(header);
                id = wrapped.getInt();
                npoints = wrapped.getInt();
                flag = wrapped.getInt();
                mag_p = flag >> 26;
                west = wrapped.getInt();
                east = wrapped.getInt();
                south = wrapped.getInt();
                north = wrapped.getInt();
                area = (double) wrapped.getInt() / Math.pow(10, mag_p);
                area_full = (double) wrapped.getInt() / Math.pow(10, mag_p);
                level = flag & 255;
                greenwich = flag >> 16 & 1;
                nbytes = 8 * npoints;
                points = new byte[nbytes];
                if (nbytes != readFully(fis, points)) {
                    throw new IOException("Could not read the required bytes.");
                }
                // For borders, only the level is checked. For coastlines, area_full must also be
                // at least 2.4, so an area_full of 0, which the File readers keep, is rejected
                // here.
                if (borders ? level <= 1 : level <= 1 && !(area_full < 2.4)) {
                    count_polygons++;
                    count_points = count_points + npoints;
                    lm = new LandMass(npoints);
                    if (borders) {
                        lm.setBorders();
                    }
                    extraLons = new ArrayList<Double>();
                    extraLats = new ArrayList<Double>();
                    for (int pt = 0; pt < npoints; pt++) {
                        lon = ((double) GSHHSReader.fromByteArray(points, 8 * pt)) / 1000000.0;
                        lat = ((double) GSHHSReader.fromByteArray(points, 4 + 8 * pt)) / 1000000.0;
                        /* lon ranges from -180 to +180, convert to 0 to 360 */
                        lon = (lon < 0.0) ? lon + 360 : lon;
                        // Points south of -60 are dropped one by one, so a polygon reaching below
                        // that latitude loses only those vertices.
                        if (lat < -60.0) {
                            continue;
                        }
                        if (greenwich == 1 && lon > 200) {
                            extraLons.add(lon);
                            extraLats.add(lat);
                            lon = lon - 360;
                        }
                        /* Finally add the point to the latest landmass */
                        lm.add_lonlat(lon, lat);
                    }
                    /* Only keep landmasses with at least 3 points */
                    if (lm.getNumPoints() > 2) {
                        // The main landmass is kept only when more than two points survived the
                        // latitude filter.
                        masses.add(lm);
                    }
                    // The eastern copy needs only one shifted point here, unlike the
                    // more-than-three rule in the File readers. It is added to the list first and
                    // filled afterwards, so the list holds the filled object.
                    if (extraLons.size() > 0) {
                        lm = new LandMass(extraLons.size());
                        if (borders) {
                            lm.setBorders();
                        }
                        masses.add(lm);
                        for (int i = 0; i < extraLons.size(); i++) {
                            lm.add_lonlat(extraLons.get(i), extraLats.get(i));
                        }
                    }
                }
            }
            fis.close();

        } catch (java.io.IOException ex) {
            log.log(Level.WARNING, "Can't parse borders file", ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (java.io.IOException ex) {
                    log.log(Level.FINE, "Can't close borders file", ex);
                }
            }
        }

        // The totals cover accepted records before the latitude filter and the point-count check,
        // so they can exceed the points actually stored.
        log.fine("Number of points in " + (borders ? "borders" : "coastline") + ": " + count_points
                + ";  Number of polys: " + count_polygons + " url: " + url.toString());
        return masses;
    }

    /**
     * Returns the number of bytes actually read. A value below buf.length means the stream ended,
     * and an empty buffer returns 0 at once.
     */
    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
        return off;
    }

    /**
     * Decodes a big-endian signed int at offset. Only the first byte keeps its sign, so it sets
     * the sign of the result. Example: bytes 00 0F 42 40 give 1000000, and FF FF FF FF give -1.
     */
    public static int fromByteArray(byte[] bytes, int offset) {
        return bytes[0 + offset] << 24 | (bytes[1 + offset] & 0xff) << 16 | (bytes[2 + offset] & 0xff) << 8 | (bytes[3 + offset] & 0xff);
    }
}
