/*
 * Writes two shoreline records in the binary layout GSHHSReaderTest produces, reads them back with
 * GSHHSReader.readIt, and saves the resulting land masses as a border NetCDF file with
 * TileCreator. The file is then reopened with GSHHSReader.getBorders. The test checks that every
 * segment survives the round trip and that western longitudes come back shifted into the 0–360
 * range.
 */
package gov.priretec.tsunami.websift.ee;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TileCreatorTest {

    @TempDir
    File dir;

    @Test
    void borderNetCDFReadsBackAsTheSameLines() throws Exception {
        File b = new File(dir, "borders.b");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(b))) {
            // Each call appends one record whose trailing numbers are longitude/latitude pairs: a
            // three-point line near longitude -70 and a four-point line near longitude 10.
            GSHHSReaderTest.record(out, 1, 0, -70, -20, -69, -21, -68, -20);
            GSHHSReaderTest.record(out, 1, 0, 10, 50, 12, 51, 14, 50, 15, 49);
        }
        ArrayList<LandMass> masses = GSHHSReader.readIt(b.toURI().toURL(), true);
        String nc = new File(dir, "borders.nc").getPath();
        new TileCreator().saveAsBorderNetCDF(masses, nc);

        // getBorders reads the file saveAsBorderNetCDF just wrote, so both masses must come back
        // in their original order for the index-by-index comparison below.
        ArrayList<LandMass> back = GSHHSReader.getBorders(nc);
        assertEquals(2, back.size());
        for (int k = 0; k < 2; k++) {
            List<double[]> expected = GSHHSReaderTest.segments(masses.get(k));
            List<double[]> actual = GSHHSReaderTest.segments(back.get(k));
            assertEquals(expected.size(), actual.size());
            for (int i = 0; i < expected.size(); i++) {
                // Points need only match to within 1e-4, not exactly.
                assertArrayEquals(expected.get(i), actual.get(i), 1e-4);
            }
        }
        // The first point of the first record was written as (-70, -20), and it reads back as
        // longitude 290, which is -70 + 360.
        assertArrayEquals(new double[]{0, 290, -20}, GSHHSReaderTest.segments(back.get(0)).get(0), 1e-4);
    }
}
