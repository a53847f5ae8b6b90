package gov.priretec.tsunami.stubs.most;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Part of the stand-ins for the two MOST model programs ({@link Inundation}, {@link Propagation}): one
 * output variable in the layout of their NetCDF-3 files: coordinates lon and lat, an unlimited time
 * dimension that grows by one output step at a time (flushed, so that a reader sees it grow), the float
 * variable [time][lat][lon] with missing_value, and optional 2-D fields on grid_lon/grid_lat. The model
 * server stand-in writes its remote (OPeNDAP) database with it.
 */
public final class RecordFile implements AutoCloseable {

    public static final float MISSING = -1e34f;

    private final NetcdfFileWriter w;
    private final Variable time;
    private final Variable var;
    private final Map<String, Variable> fields = new HashMap<>();
    private final int nx;
    private final int ny;
    private int records;

    /**
     * @param upper   names LON, LAT, TIME, HA (inundation model) instead of lon, lat, time, ha
     * @param globals global attributes (numbers or strings)
     * @param maps    names of 2-D fields on grid_lon/grid_lat (the same nodes as lon/lat)
     */
    public RecordFile(File f, boolean upper, double[] lon, double[] lat, String name, String units,
            Map<String, ?> globals, String... maps) throws IOException {
        nx = lon.length;
        ny = lat.length;
        String x = upper ? "LON" : "lon", y = upper ? "LAT" : "lat", t = upper ? "TIME" : "time";
        w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, f.getPath());
        w.addDimension(null, x, nx);
        w.addDimension(null, y, ny);
        w.addUnlimitedDimension(t);
        Variable vx = axis(x, x, "degrees_east"), vy = axis(y, y, "degrees_north");
        time = axis(t, t, "seconds");
        var = w.addVariable(null, upper ? name.toUpperCase() : name, DataType.FLOAT, t + " " + y + " " + x);
        values(var, units);
        Variable gx = null, gy = null;
        if (maps.length > 0) {
            w.addDimension(null, "grid_lon", nx);
            w.addDimension(null, "grid_lat", ny);
            gx = axis("grid_lon", "grid_lon", "degrees_east");
            gy = axis("grid_lat", "grid_lat", "degrees_north");
            for (String m : maps) {
                Variable v = w.addVariable(null, m, DataType.FLOAT, "grid_lat grid_lon");
                values(v, null);
                fields.put(m, v);
            }
        }
        globals.forEach((k, v) -> w.addGroupAttribute(null,
                v instanceof Number ? new Attribute(k, (Number) v) : new Attribute(k, String.valueOf(v))));
        w.create();
        try {
            w.write(vx, Array.factory(lon));
            w.write(vy, Array.factory(lat));
            if (gx != null) {
                w.write(gx, Array.factory(lon));
                w.write(gy, Array.factory(lat));
            }
        } catch (InvalidRangeException e) {
            throw new IOException(e);
        }
        w.flush();
    }

    private Variable axis(String name, String dim, String units) {
        Variable v = w.addVariable(null, name, DataType.DOUBLE, dim);
        w.addVariableAttribute(v, new Attribute("units", units));
        return v;
    }

    private void values(Variable v, String units) {
        if (units != null) w.addVariableAttribute(v, new Attribute("units", units));
        w.addVariableAttribute(v, new Attribute("missing_value", MISSING));
        w.addVariableAttribute(v, new Attribute("_FillValue", MISSING));
    }

    /** appends the output step at the given seconds */
    public void add(double seconds, float[][] v) throws IOException {
        ArrayFloat.D3 a = new ArrayFloat.D3(1, ny, nx);
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) a.set(0, j, i, v[j][i]);
        }
        try {
            w.write(var, new int[]{records, 0, 0}, a);
            w.write(time, new int[]{records}, Array.factory(new double[]{seconds}));
        } catch (InvalidRangeException e) {
            throw new IOException(e);
        }
        records++;
        w.flush();
    }

    /** writes one of the 2-D fields named at creation */
    void field(String name, float[][] v) throws IOException {
        ArrayFloat.D2 a = new ArrayFloat.D2(ny, nx);
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) a.set(j, i, v[j][i]);
        }
        try {
            w.write(fields.get(name), a);
        } catch (InvalidRangeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        w.close();
    }
}
