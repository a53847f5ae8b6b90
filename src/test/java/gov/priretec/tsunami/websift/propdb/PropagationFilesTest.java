/*
 * Tests the propagation-database file pipeline on tiny synthetic sources: a 4×3 grid with 30 time
 * steps. writeSource produces plain or compressed height files with the global attributes the
 * database reads. The tests cover a compressed write/read round trip, and catalogue building from
 * a scanned folder, an info_sz.dat index and added sources. They also cover nearest-source seismic
 * inversions, the source-pairing rules, and a weighted linear combination checked against sums
 * computed from the plain files.
 */
package gov.priretec.tsunami.websift.propdb;

import static org.junit.jupiter.api.Assertions.*;

import gov.priretec.tsunami.websift.dart.TimeseriesDatum;
import gov.priretec.tsunami.websift.propdb.PropagationDatabase.ModelVariable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;

class PropagationFilesTest {

    /**
     * Four longitudes by three latitudes. TIME holds 0, 60, …, 1740 seconds.
     */
    static final double[] LON = {200, 201, 202, 203};
    static final double[] LAT = {-1, 0, 1};
    static final double[] TIME = new double[30];
    static {
        for (int n = 0; n < TIME.length; n++) TIME[n] = 60. * n;
    }
    static final float Q = 0.001f; // the compressed writer's quantization

    @TempDir
    Path tmp;

    /**
     * Each grid point's series stays zero for its first 2 + ii steps, so column 0 starts at step 2
     * and column 3 at step 5. After that it follows a sine whose phase depends on ii − jj, scaled
     * by amp.
     */
    static float[] series(double amp, int ii, int jj) {
        float[] s = new float[TIME.length];
        for (int n = 2 + ii; n < s.length; n++) s[n] = (float) (amp * Math.sin(0.4 * n + ii - jj));
        return s;
    }

    /** compressed writer that also carries the source deformation the linear combination reads */
    static class DeformationWriter extends CompressedPropFileWriter {
        DeformationWriter(File f) { super(f, ModelVariable.HA); }

        @Override
        public void setDimensions(double[] lon, double[] lat, double[] tim) {
            super.setDimensions(lon, lat, tim);
            // Deformation uses grids of 4n − 3 points: 9 latitudes by 13 longitudes for this 3 by
            // 4 grid. They are added here so they exist before the file is created.
            Dimension gy = outNcFile.addDimension("grid_lat", 4 * lat.length - 3);
            Dimension gx = outNcFile.addDimension("grid_lon", 4 * lon.length - 3);
            outNcFile.addVariable("deformation", DataType.FLOAT, new Dimension[] {gy, gx});
        }

        @Override
        public void create() throws IOException {
            super.create();
            // latitude and longitude are filled by super.setDimensions. The shape must match the
            // grid dimensions added there.
            int[] shp = {4 * latitude.length - 3, 4 * longitude.length - 3};
            try {
                // The deformation is written as all zeros.
                outNcFile.write("deformation", Array.factory(DataType.FLOAT, shp, new float[shp[0] * shp[1]]));
            } catch (InvalidRangeException ex) {
                // create may only throw IOException, so the range exception is wrapped.
                throw new IOException(ex);
            }
        }
    }

    /**
     * Calls must run in order: attributes, then setDimensions, then create, then one
     * writeTimeseries per grid point, then close. Source_Longitude is -160 + row, so row 3 gives
     * -157. Each listed parameter is 1 plus the length of its name, for example Slip 5 and Dip 4.
     */
    static File writeSource(File dir, String fileName, int row, String col, double amp, boolean compressed) throws IOException {
        File f = new File(dir, fileName);
        PropFileWriterBase w = compressed ? new DeformationWriter(f) : new UncompressedPropFileWriter(f, ModelVariable.HA);
        w.addGlobalAttribute("Source_Zone_Code", "ac");
        w.addGlobalAttribute("Source_Row", row);
        w.addGlobalAttribute("Source_Column", col);
        w.addGlobalAttribute("Source_Longitude", -160. + row);
        w.addGlobalAttribute("Source_Latitude", 50.);
        for (String a : new String[] {"Slip", "Strike", "Dip", "Depth", "Source_Length", "Source_Width", "Rake"}) {
            w.addGlobalAttribute(a, 1. + a.length());
        }
        w.setDimensions(LON, LAT, TIME);
        w.create();
        for (int jj = 0; jj < LAT.length; jj++) {
            for (int ii = 0; ii < LON.length; ii++) {
                w.writeTimeseries(ii, jj, series(amp, ii, jj));
            }
        }
        w.close();
        return f;
    }

    @Test
    void compressedWriterThenReaderGivesValuesBackWithinQuantization() throws Exception {
        // Row 1, column a, amplitude 10, written through the compressed writer.
        File f = writeSource(tmp.toFile(), "ac1a_ha.nc", 1, "a", 10., true);
        CompressedPropFileReader r = new CompressedPropFileReader(f, ModelVariable.HA);
        try {
            assertEquals(TIME.length, r.getTimeSize());
            Array max = r.getMaxValueArray();
            for (int jj = 0; jj < LAT.length; jj++) {
                for (int ii = 0; ii < LON.length; ii++) {
                    float[] expected = series(10., ii, jj);
                    float[] got = r.getTimeseries(ii, jj);
                    float top = Float.NEGATIVE_INFINITY;
                    for (int n = 0; n < expected.length; n++) {
                        assertEquals(expected[n], got[n], Q, "point " + ii + "," + jj + " step " + n);
                        top = Math.max(top, expected[n]);
                    }
                    // The max array is flat in row-major order, so point (ii, jj) is at jj·4 + ii;
                    // for example, (2, 1) is at 6. It must hold each point's largest sample.
                    assertEquals(top, max.getFloat(jj * LON.length + ii), 1e-6);
                }
            }
        } finally {
            r.close();
        }
    }

    @Test
    void databaseIndexesFolderAndInfoFileAndLooksUpByNameAndRegion() throws Exception {
        PropagationDatabase db = PropagationDatabase.getInstance();
        // The singleton keeps sources from other tests, so it is emptied before each scenario in
        // this test.
        db.clearUnitSources();
        File dir = tmp.resolve("db").toFile();
        dir.mkdir();
        // The same source is written twice, plain and with a _c_ suffix. The scan must record both
        // under the single name ac3b.
        File plain = writeSource(dir, "ac3b_ha.nc", 3, "b", 1., false);
        File packed = writeSource(dir, "ac3b_c_ha.nc", 3, "b", 1., true);
        db.addDatabaseLocation(dir.getPath());
        UnitSource us = db.getUnitSource("ac3b");
        assertEquals(plain.getPath(), us.getFileName());
        assertEquals(packed.getPath(), us.getCompressedFileName());
        // The stored -157 comes back as 203, which is -157 + 360.
        assertEquals(203., us.getLongitude(), 1e-9);
        assertEquals(3, us.getNameNumber());
        assertTrue(new File(dir, "info_sz.dat").exists(), "index written for the scanned folder");

        db.clearUnitSources();
        File idx = tmp.resolve("idx").toFile();
        idx.mkdir();
        // Optional columns are told apart by field count. Seven fields give name, file, lon, lat,
        // strike, dip, depth. Ten add length, width, rake. Eleven add slip after lat. A trailing c
        // marks a cropped source.
        Files.writeString(idx.toPath().resolve("info_sz.dat"), String.join("\n",
                "# name, file, lon, lat, [slip], strike, dip, depth, [length, width, rake], [c]",
                "ac1a, p/ac1a_ha.nc, -170.0, 50.0, 250.0, 15.0, 20.0",
                "ac1b, p/ac1b_ha.nc, 190.5, 49.5, 250.0, 15.0, 5.0, 90.0, 40.0, 80.0",
                "ac2a, p/ac2a_ha.nc, 191.0, 50.0, 2.0, 250.0, 15.0, 20.0, 100.0, 50.0, 90.0",
                "ac2b, crop/ac2b_ha.nc, 191.0, 49.5, 1.0, 250.0, 15.0, 5.0, 100.0, 50.0, 90.0, c", ""));
        db.addDatabaseLocation(idx.getPath());
        assertEquals(4, db.getUnitSources().size());
        UnitSource a1 = db.getUnitSource("ac1a");
        // -170 is shifted to 190. ac1a has no slip or length column, so slip defaults to 1 and
        // length to 100.
        assertEquals(190., a1.getLongitude(), 1e-9);
        assertEquals(1., a1.getSlip());
        assertEquals(100., a1.getLength());
        assertEquals(20., a1.getDepth());
        UnitSource b1 = db.getUnitSource("ac1b");
        assertEquals(40., b1.getWidth());
        assertEquals(80., b1.getRake());
        assertEquals(1., b1.getSlip());
        assertEquals(2., db.getUnitSource("ac2a").getSlip());
        UnitSource b2 = db.getUnitSource("ac2b");
        assertTrue(b2.isCropped());
        assertEquals("crop/ac2b_ha.nc", b2.getFileName());
        // A cropped source listed in the index has no original file name.
        assertNull(b2.getOriginalFileName());

        // Longitude -169.1 becomes 190.9, and with latitude 50 the nearest index entry is ac2a at
        // (191, 50). A magnitude-7.5 event takes only that one source.
        SourceCombo near = db.getSeismicInversion(7.5, -169.1, 50.0);
        assertEquals(1, near.getNumberOfSources());
        assertEquals("ac2a", near.getSources().get(0).getName());
        assertEquals(7.5, near.getMomentMagnitude(), 1e-9);

        // outer rise: rows 1..4 of c (west) and d sources; Mw 8.5 takes 3 rows of both columns
        for (int row = 1; row <= 4; row++) {
            // Column c sits at 180.5 and column d at 180 for each row, all with rake -90.
            db.addUnitSource(new UnitSource("or" + row + "c", "", 180.5, row, 1, 0, 45, 5, 100, 50, -90));
            db.addUnitSource(new UnitSource("or" + row + "d", "", 180, row, 1, 0, 45, 5, 100, 50, -90));
        }
        // Mw 8.5 near (180, 2) takes rows 1–3 of both columns. Sorting the names makes the check
        // independent of the order the sources were added in.
        SourceCombo rise = db.getSeismicInversion(8.5, 180, 2);
        assertEquals(List.of("or1c", "or1d", "or2c", "or2d", "or3c", "or3d"),
                rise.getSources().stream().map(UnitSource::getName).sorted().toList());
        assertEquals(1., db.getUnitSource("or1c").getAlpha(), "the database's own sources are not rescaled");
        // findPair returns the source in the same row of the partner column. Row 9 does not exist,
        // so it returns null.
        assertEquals("or4d", db.findPair(db.getUnitSource("or4c")).getName());
        assertNull(db.findPair(new UnitSource("or9c", "", 180, 9, 1, 0, 45, 5, 100, 50, -90)));

        // a thrust whose closest source is in column y takes its neighbour z
        for (int row = 1; row <= 4; row++) {
            // Column y sits at 100 and its neighbour z at 100.5, all with rake 90.
            db.addUnitSource(new UnitSource("ky" + row + "y", "", 100, row, 1, 0, 15, 5, 100, 50, 90));
            db.addUnitSource(new UnitSource("ky" + row + "z", "", 100.5, row, 1, 0, 15, 5, 100, 50, 90));
        }
        assertEquals(List.of("ky1y", "ky1z", "ky2y", "ky2z", "ky3y", "ky3z"), db.getSeismicInversion(8.5, 100, 2)
                .getSources().stream().map(UnitSource::getName).sorted().toList());
        assertEquals(List.of("ky1y", "or1c"), db.getSourceCombo("ky1y + 2*or1c")
                .getSources().stream().map(UnitSource::getName).toList(), "a term without a coefficient is kept");

        assertNotEquals(new SourceCombo("2*ac1a", db), new SourceCombo("1*ac1a", db), "combinations differing in slip differ");

        File other = tmp.resolve("other").toFile();
        other.mkdir();
        writeSource(other, "ac5a_ua.nc", 5, "a", 1., false);
        db.actionPerformed(new java.awt.event.ActionEvent(this, 0, "added," + other + ",ac5a_ua.nc"));
        assertNull(db.getUnitSource("ac5a"), "only height files become sources");
    }

    @Test
    void linearCombinationIsWeightedSumOfSources() throws Exception {
        File dir = tmp.toFile();
        // Rows 1 and 2 get amplitudes 4 and 8, each written as a plain file and a compressed file.
        for (int row = 1; row <= 2; row++) {
            writeSource(dir, "ac" + row + "a_ha.nc", row, "a", 4. * row, false);
            writeSource(dir, "ac" + row + "a_c_ha.nc", row, "a", 4. * row, true);
        }
        PropagationDatabase db = PropagationDatabase.getInstance();
        db.clearUnitSources();
        db.setSourceDirs(new String[] {dir.getPath()});
        SourceCombo combo = db.getSourceCombo("2.5*ac1a+1.5*ac2a");
        float[][][] expected = new float[TIME.length][LAT.length][LON.length];
        // The reference result is built from the plain files with each source's combination
        // weight: 2.5·ac1a + 1.5·ac2a at every time step and grid point.
        for (UnitSource us : combo.getSources()) {
            NetcdfFile nc = NetcdfFile.open(us.getFileName());
            float[][][] ha = (float[][][]) nc.findVariable("ha").read().copyToNDJavaArray();
            nc.close();
            for (int n = 0; n < TIME.length; n++)
                for (int jj = 0; jj < LAT.length; jj++)
                    for (int ii = 0; ii < LON.length; ii++)
                        expected[n][jj][ii] += (float) us.getAlpha() * ha[n][jj][ii];
        }
        float tol = 5 * Q; // (2.5 + 1.5) steps from the sources and one from re-encoding

        PropagationLinearCombination plc = new PropagationLinearCombination();
        plc.setOutputDir(tmp.resolve("out").toFile());
        tmp.resolve("out").toFile().mkdir();
        // The output folder must exist before the combination writes its file into it.
        File out = plc.getUnCompressedLinearCombination(combo, ModelVariable.HA, null);
        NetcdfFile nc = NetcdfFile.open(out.getPath());
        float[][][] got = (float[][][]) nc.findVariable("ha").read().copyToNDJavaArray();
        nc.close();
        for (int n = 0; n < TIME.length; n++)
            for (int jj = 0; jj < LAT.length; jj++)
                for (int ii = 0; ii < LON.length; ii++)
                    assertEquals(expected[n][jj][ii], got[n][jj][ii], tol, "grid " + ii + "," + jj + " step " + n);

        // Samples the combination at latitude 0 and longitude 202, which is grid index jj = 1, ii
        // = 2 in the reference array.
        List<TimeseriesDatum> ts = plc.getModelTimeseries(combo, LAT[1], LON[2]);
        assertEquals(TIME.length, ts.size());
        for (int n = 0; n < TIME.length; n++) {
            // Times are converted to hours, so step 29, at 1740 s, is 0.4833 h.
            assertEquals(TIME[n] / 3600., ts.get(n).getHrsFromEvent(), 1e-9);
            assertEquals(expected[n][1][2], ts.get(n).getHeight(), tol, "time series step " + n);
        }
    }
}
