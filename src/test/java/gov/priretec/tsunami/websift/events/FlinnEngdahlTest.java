/*
 * Writes a NetCDF-3 file of two Flinn–Engdahl regions and loads it into the static FlinnEngdahl
 * tables. It then names four points. Each region is a slice of the shared lons/lats point arrays,
 * selected by its 1-based start and end indices. Within a slice, -999 separates polygons.
 */
package gov.priretec.tsunami.websift.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

class FlinnEngdahlTest {

    @TempDir
    Path dir;

    @Test
    void regionNameFromLonLat() throws Exception {
        String file = dir.resolve("feregions.nc").toString();
        // region 1: two squares separated by -999; region 2 the Dominican Republic region
        int[] lons = {230, 240, 240, 230, -999, 250, 255, 255, 250, 288, 294, 294, 288};
        int[] lats = {30, 30, 40, 40, -999, 30, 30, 35, 35, 17, 17, 21, 21};
        // The file layout is fixed: dimensions region, namelen and point, and variables id, name
        // (a char matrix), start, end, lons and lats. All the data is written after create().
        NetcdfFileWriter w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file);
        w.addDimension(null, "region", 2);
        // Each region name takes one 54-character row of the name matrix. Shorter names are left
        // padded within that width.
        w.addDimension(null, "namelen", 54);
        w.addDimension(null, "point", lons.length);
        Variable id = w.addVariable(null, "id", DataType.INT, "region");
        Variable name = w.addVariable(null, "name", DataType.CHAR, "region namelen");
        Variable start = w.addVariable(null, "start", DataType.INT, "region");
        Variable end = w.addVariable(null, "end", DataType.INT, "region");
        Variable lon = w.addVariable(null, "lons", DataType.INT, "point");
        Variable lat = w.addVariable(null, "lats", DataType.INT, "point");
        w.create();
        ArrayChar.D2 names = new ArrayChar.D2(2, 54);
        names.setString(0, "Off coast of Testland");
        names.setString(1, "Dominican Republic region");
        w.write(id, Array.factory(new int[]{1, 2}));
        w.write(name, names);
        // Region 1 has start 1 and end 10, so it covers 9 points: positions 0–8, including the
        // -999 break. Region 2 has start 10 and end 14, so it covers positions 9–12.
        w.write(start, Array.factory(new int[]{1, 10})); // 1-based, end = start + count
        w.write(end, Array.factory(new int[]{10, 14}));
        w.write(lon, Array.factory(lons));
        w.write(lat, Array.factory(lats));
        w.close();

        assertTrue(FlinnEngdahl.loadRegions(file));
        // (235, 35) is inside the first square, which spans 230–240 by 30–40.
        assertEquals("Off coast of Testland", FlinnEngdahl.getRegion(235, 35));
        // (252, 32) is inside the second square, which spans 250–255 by 30–35. The polygon after
        // the -999 break still belongs to region 1.
        assertEquals("Off coast of Testland", FlinnEngdahl.getRegion(252, 32));
        assertEquals("Dominican Republic region", FlinnEngdahl.getRegion(291.5, 19.4));
        // Longitude 245 lies between the two squares, so no region matches and the result is an
        // empty string.
        assertEquals("", FlinnEngdahl.getRegion(245, 35));
    }
}
