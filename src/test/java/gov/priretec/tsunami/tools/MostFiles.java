/*
 * Writes tiny MOST-shaped netCDF-3 files for tests: a 3 × 4 lat/lon grid over six 600-second
 * steps. wave() builds a field whose arrival step grows by one per row and per column. write()
 * stores the field with lon, lat and time coordinates and, if given, a deformation grid.
 */
package gov.priretec.tsunami.tools;

import java.io.File;
import java.io.IOException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/** Test helper: writes small made-up MOST propagation outputs (uncompressed ha/ua/va files). */
public class MostFiles {
    public static final double[] LONS = {160, 161, 162, 163};
    public static final double[] LATS = {-2, -1, 0};
    public static final double[] TIMES = {0, 600, 1200, 1800, 2400, 3000};

    /** Arrival index of the made-up wave at node (j, i). */
    public static int arrival(int j, int i) {
        // For example, node (j = 1, i = 2) arrives at step 3, which is 1800 s.
        return i + j;
    }

    /** A wave that is 0 before its arrival, then grows as shape(n), n = 1, 2, ... */
    public static float[][][] wave(java.util.function.IntToDoubleFunction shape) {
        // Index order [time][lat][lon] matches the variable's "time lat lon" dimensions.
        float[][][] d = new float[TIMES.length][LATS.length][LONS.length];
        // At arrival the shape gets n = 1. Node (0, 0) holds shape(1) at step 0, while node (2, 3)
        // arrives only at step 5, the last one.
        for (int t = 0; t < TIMES.length; t++)
            for (int j = 0; j < LATS.length; j++)
                for (int i = 0; i < LONS.length; i++)
                    d[t][j][i] = t < arrival(j, i) ? 0f : (float) shape.applyAsDouble(t - arrival(j, i) + 1);
        return d;
    }

    /** Writes var[time][lat][lon] (cm) to f; with def != null also grid_lon/grid_lat/deformation (m). */
    public static File write(File f, String var, float[][][] data, float[][] def) throws IOException {
        // The file is netCDF-3.
        NetcdfFileWriter w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, f.getPath());
        w.addDimension(null, "lon", LONS.length);
        w.addDimension(null, "lat", LATS.length);
        // time is the unlimited (record) dimension.
        w.addUnlimitedDimension("time");
        Variable lon = w.addVariable(null, "lon", DataType.DOUBLE, "lon");
        Variable lat = w.addVariable(null, "lat", DataType.DOUBLE, "lat");
        Variable time = w.addVariable(null, "time", DataType.DOUBLE, "time");
        Variable v = w.addVariable(null, var, DataType.FLOAT, "time lat lon");
        // -1e34 marks dry nodes, which the compressor tests set by hand.
        w.addVariableAttribute(v, new Attribute("missing_value", -1e34f));
        Variable glon = null, glat = null, dv = null;
        // Deformation uses its own grid_lon/grid_lat dimensions but holds the same coordinate
        // values.
        if (def != null) {
            w.addDimension(null, "grid_lon", LONS.length);
            w.addDimension(null, "grid_lat", LATS.length);
            glon = w.addVariable(null, "grid_lon", DataType.DOUBLE, "grid_lon");
            glat = w.addVariable(null, "grid_lat", DataType.DOUBLE, "grid_lat");
            dv = w.addVariable(null, "deformation", DataType.FLOAT, "grid_lat grid_lon");
        }
        // create() ends the define phase. Every dimension, variable and attribute must be added
        // before it, and every write must come after it.
        w.create();
        try {
            // Array.factory takes its shape from the Java array.
            w.write(lon, Array.factory(LONS));
            w.write(lat, Array.factory(LATS));
            w.write(time, Array.factory(TIMES));
            w.write(v, Array.factory(data));
            if (def != null) {
                w.write(glon, Array.factory(LONS));
                w.write(glat, Array.factory(LATS));
                w.write(dv, Array.factory(def));
            }
        } catch (InvalidRangeException e) {
            // InvalidRangeException is wrapped so the method throws only IOException.
            throw new IOException(e);
        }
        w.close();
        return f;
    }
}
