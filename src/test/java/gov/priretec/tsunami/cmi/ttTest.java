package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gov.priretec.tsunami.tools.MostFiles;
import ucar.nc2.NetcdfFile;

class ttTest {

    @TempDir
    Path dir;

    /** main only asks for the file in a chooser and hands its path to calcTT. */
    @Test
    void travelTimeFileFromMostHaFile() throws Exception {
        // a 0.1 cm precursor (under 5% of the 5 cm peak) one step before the wave
        float[][][] ha = MostFiles.wave(n -> n == 1 ? 0.1 : 5);
        for (float[][] slice : ha) {
            slice[2][3] = 0; // a flat node gets no travel time
        }
        File in = MostFiles.write(dir.resolve("run_ha.nc").toFile(), "ha", ha, null);
        assertTrue(tt.calcTT(in.getPath()));
        try (NetcdfFile nc = NetcdfFile.open(dir.resolve("run_tt.nc").toString())) {
            float[][] t = (float[][]) nc.findVariable("travel_time").read().copyToNDJavaArray();
            assertEquals("hours", nc.findVariable("travel_time").findAttribute("units").getStringValue());
            for (int j = 0; j < 3; j++)
                for (int i = 0; i < 4; i++)
                    assertEquals(j == 2 && i == 3 ? -1e34f : MostFiles.TIMES[MostFiles.arrival(j, i) + 1] / 3600,
                            t[j][i], 1e-5, "node " + j + "," + i);
        }
    }
}
