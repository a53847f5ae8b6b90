/*
 * Builds a small netCDF-3 file holding a 3 by 4 max_height_c grid with one missing cell, loads it
 * with MOSTMaxGrid.readData, and checks the ESRI ASCII raster that saveAsASCIIRaster2 writes from
 * the loaded data. The GeoTIFF export is handed the source file and variable name again, and its
 * output is checked by BathyGridTest.assertTiff. readData must have succeeded before either export
 * is called.
 */
package gov.priretec.tsunami.cmi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

class MOSTMaxGridTest {

    @TempDir
    Path tmp;

    /** a _sift.nc holding max_height_c on lon 144..145.5, lat 0..1 (south to north), one cell missing */
    File siftFile() throws Exception {
        File f = tmp.resolve("hilo_source001_sift.nc").toFile();
        NetcdfFileWriter w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, f.getPath());
        Dimension x = w.addDimension(null, "lonc", 4);
        Dimension y = w.addDimension(null, "latc", 3);
        Variable lon = w.addVariable(null, "lonc", DataType.DOUBLE, Arrays.asList(x));
        lon.addAttribute(new Attribute("units", "degrees_east"));
        Variable lat = w.addVariable(null, "latc", DataType.DOUBLE, Arrays.asList(y));
        lat.addAttribute(new Attribute("units", "degrees_north"));
        // The dimensions are ordered (latc, lonc), so the flat data written below is row-major by
        // latitude: row 0 is lat 0 and row 2 is lat 1.
        Variable h = w.addVariable(null, "max_height_c", DataType.FLOAT, Arrays.asList(y, x));
        h.addAttribute(new Attribute("missing_value", -1.0e34f));
        w.create();
        w.write(lon, Array.factory(new double[]{144, 144.5, 145, 145.5}));
        w.write(lat, Array.factory(new double[]{0, 0.5, 1}));
        // Each cell holds its own flat index, so row r, column c holds 4r + c; for example lat
        // 0.5, lon 145 holds 4*1 + 2 = 6.
        float[] v = new float[12];
        for (int k = 0; k < v.length; k++) {
            v[k] = k;
        }
        // Index 11 is the north-east cell (lat 1, lon 145.5), so the export has to map the
        // declared missing_value to NODATA.
        v[11] = -1.0e34f;
        w.write(h, Array.factory(DataType.FLOAT, new int[]{3, 4}, v));
        w.close();
        return f;
    }

    @Test
    void exportsEsriAsciiAndGeoTiff() throws Exception {
        File sift = siftFile();
        MOSTMaxGrid g = new MOSTMaxGrid();
        assertTrue(g.readData(sift.getPath(), "max_height_c"));

        File asc = tmp.resolve("max.asc").toFile();
        g.saveAsASCIIRaster2(asc);
        List<String> lines = Files.readAllLines(asc.toPath());
        assertEquals("ncols      4", lines.get(0));
        assertEquals("nrows      3", lines.get(1));
        // The lower-left corner lies half a 0.5-degree cell west of the first centre: 144 - 0.25 =
        // 143.75.
        assertEquals(143.75, Double.parseDouble(lines.get(2).split("\\s+")[1]), 1e-9);
        // The same half-cell shift applied to the southern centre: 0 - 0.25 = -0.25.
        assertEquals(-0.25, Double.parseDouble(lines.get(3).split("\\s+")[1]), 1e-9);
        // Index 6 is the first data row after the header, and it is lat 1, holding 8, 9 and 10 and
        // then -9999 for the missing cell.
        assertEquals(" 8.00 9.00 10.00 -9999", lines.get(6), "northern row first, missing as NODATA");
        // Index 8 is the last row, lat 0, with the values 0 to 3, which confirms that rows run
        // from north to south.
        assertEquals(" 0.00 1.00 2.00 3.00", lines.get(8));

        File tif = tmp.resolve("max.tif").toFile();
        g.saveAsGeoTIFF(sift, "max_height_c", tif);
        BathyGridTest.assertTiff(tif);
    }
}
