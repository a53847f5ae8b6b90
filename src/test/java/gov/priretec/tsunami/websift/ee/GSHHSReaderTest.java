/*
 * Writes a binary GSHHS-style file of four records and checks which become LandMass shapes. In
 * coastline mode, a lake and a record with too small an area are skipped, a point south of -60 is
 * dropped from its record, and polygons are closed. In border mode there are three shapes, the
 * small-area record is among them, and paths stay open.
 */
package gov.priretec.tsunami.websift.ee;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GSHHSReaderTest {

    @TempDir
    File dir;

    /** writes one GSHHS record: 44-byte big-endian header, then micro-degree lon/lat pairs */
    static void record(DataOutputStream out, int level, int areaFull, double... lonlat) throws IOException {
        // The header is 11 ints, 44 bytes: a leading 1, the point count, the level, five zeros,
        // areaFull and two zeros.
        out.writeInt(1);
        out.writeInt(lonlat.length / 2);
        out.writeInt(level);
        for (int i = 0; i < 5; i++) {
            out.writeInt(0); // west, east, south, north, area
        }
        out.writeInt(areaFull);
        out.writeInt(0);
        out.writeInt(0);
        for (double v : lonlat) {
            // Coordinates are stored as integer micro-degrees, rounded.
            out.writeInt((int) Math.round(v * 1e6));
        }
    }

    /** the path's segment types and points as {type, x, y} rows */
    static List<double[]> segments(Shape s) {
        List<double[]> res = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            // SEG_CLOSE carries no point, so its row holds only the type.
            res.add(type == PathIterator.SEG_CLOSE ? new double[]{type} : new double[]{type, c[0], c[1]});
        }
        return res;
    }

    @Test
    void readsCoastlinePolygonsAndSkipsLakesSmallAreasAndFarSouth() throws IOException {
        File f = new File(dir, "coast.b");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            // -122 is read back as 238: negative longitudes are shifted by 360.
            record(out, 1, 100, -122, 45, -120, 45, -120, 47);
            record(out, 2, 100, 10, 10, 11, 10, 11, 11); // lake
            record(out, 1, 1, 20, 10, 21, 10, 21, 11); // area below 2.4
            record(out, 1, 50, 30, 0, 31, 0, 31, -70, 31, 1); // one point south of -60
        }
        ArrayList<LandMass> masses = GSHHSReader.readIt(f.toURI().toURL(), false);

        // The lake and the area-1 record are gone.
        assertEquals(2, masses.size());
        List<double[]> first = segments(masses.get(0));
        // The three points plus SEG_CLOSE make four segments.
        assertEquals(4, first.size());
        assertArrayEquals(new double[]{PathIterator.SEG_MOVETO, 238, 45}, first.get(0), 1e-6);
        assertArrayEquals(new double[]{PathIterator.SEG_LINETO, 240, 47}, first.get(2), 1e-6);
        assertArrayEquals(new double[]{PathIterator.SEG_CLOSE}, first.get(3));
        List<double[]> second = segments(masses.get(1));
        // With the -70 point removed, the third segment is (31, 1).
        assertArrayEquals(new double[]{PathIterator.SEG_LINETO, 31, 1}, second.get(2), 1e-6);

        // borders keep the small-area record and stay open
        ArrayList<LandMass> borders = GSHHSReader.readIt(f.toURI().toURL(), true);
        assertEquals(3, borders.size());
        // Three points and no SEG_CLOSE.
        assertEquals(3, segments(borders.get(0)).size());
    }
}
