/*
 * Reads a grid file by its first bytes. A NetCDF classic or HDF5 file gives lon, lat and the first
 * elevation variable found in a fixed list of names, negated to depth. Anything else is parsed as
 * whitespace-separated sizes, axes and rows. Either way, rows are reordered south first when
 * latitudes fall, and writeMost writes them back north first. nearest compares longitudes modulo
 * 360, so a node at 359 matches -1 exactly.
 */
package gov.priretec.tsunami.stubs.most;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import ucar.ma2.Array;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Part of the stand-ins for the two MOST model programs ({@link Inundation}, {@link Propagation}): a
 * lon/lat grid read as those programs read bathymetry and deformation, from MOST ASCII (sizes, longitudes,
 * latitudes north first, rows north first, depth positive down) or NetCDF (lon, lat and an elevation,
 * positive up). Kept south first, as depth positive down.
 */
final class Grid {

    private static final String[] ELEVATION = {"bathy", "depth", "Band1", "bathymetry", "original_bathy", "z",
        "elevation", "altitude"};
    static final double KM_PER_DEG = 6371.22 * Math.PI / 180.;

    final double[] lon;
    final double[] lat;
    /** [lat][lon], positive down */
    final float[][] z;

    Grid(double[] lon, double[] lat, float[][] z) {
        this.lon = lon;
        this.lat = lat;
        this.z = z;
    }

    static Grid read(File f) throws IOException {
        if (!f.isFile()) throw new FileNotFoundException("no grid file " + f);
        byte[] magic = new byte[4];
        try (InputStream in = new FileInputStream(f)) {
            in.read(magic);
        }
        String m = new String(magic, StandardCharsets.ISO_8859_1);
        if (m.startsWith("CDF") || m.startsWith("\u0089HDF")) {
            try (NetcdfFile nc = NetcdfFile.open(f.getPath())) {
                Variable x = nc.findVariable("lon"), y = nc.findVariable("lat"), e = null;
                for (int k = 0; e == null && k < ELEVATION.length; k++) e = nc.findVariable(ELEVATION[k]);
                if (x == null || y == null || e == null) throw new IOException("no lon, lat or elevation in " + f);
                double[] lon = doubles(x.read()), lat = doubles(y.read());
                Array a = e.read();
                float[][] z = new float[lat.length][lon.length];
                for (int j = 0; j < lat.length; j++) {
                    for (int i = 0; i < lon.length; i++) z[j][i] = -a.getFloat(j * lon.length + i);
                }
                return new Grid(lon, lat, z).southFirst();
            }
        }
        String[] t = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).trim().split("\\s+");
        try {
            int nx = Integer.parseInt(t[0]), ny = Integer.parseInt(t[1]), k = 2;
            if (nx < 2 || ny < 2 || t.length < 2 + nx + ny + nx * ny) throw new IOException("short MOST grid " + f);
            double[] lon = new double[nx], lat = new double[ny];
            for (int i = 0; i < nx; i++) lon[i] = Double.parseDouble(t[k++]);
            for (int j = 0; j < ny; j++) lat[j] = Double.parseDouble(t[k++]);
            float[][] z = new float[ny][nx];
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) z[j][i] = Float.parseFloat(t[k++]);
            }
            return new Grid(lon, lat, z).southFirst();
        } catch (NumberFormatException e) {
            throw new IOException("not a MOST grid: " + f, e);
        }
    }

    static double[] doubles(Array a) {
        double[] d = new double[(int) a.getSize()];
        for (int i = 0; i < d.length; i++) d[i] = a.getDouble(i);
        return d;
    }

    private Grid southFirst() {
        if (lat[0] <= lat[lat.length - 1]) return this;
        double[] y = new double[lat.length];
        float[][] v = new float[lat.length][];
        for (int j = 0; j < y.length; j++) {
            y[j] = lat[y.length - 1 - j];
            v[j] = z[y.length - 1 - j];
        }
        return new Grid(lon, y, v);
    }

    /** every stride-th node of an axis */
    static double[] every(double[] axis, int stride) {
        double[] a = new double[(axis.length + stride - 1) / stride];
        for (int i = 0; i < a.length; i++) a[i] = axis[i * stride];
        return a;
    }

    /** index of the node of an axis (in any order) nearest to x; longitudes compared modulo 360 */
    static int nearest(double[] axis, double x, boolean longitude) {
        int best = 0;
        double dmin = Double.MAX_VALUE;
        for (int k = 0; k < axis.length; k++) {
            double d = axis[k] - x;
            if (longitude) d = (d % 360. + 540.) % 360. - 180.;
            if (Math.abs(d) < dmin) {
                dmin = Math.abs(d);
                best = k;
            }
        }
        return best;
    }

    /** writes values on this grid's nodes as a MOST ASCII grid */
    void writeMost(File f, float[][] v) throws IOException {
        try (PrintWriter out = new PrintWriter(f, StandardCharsets.US_ASCII)) {
            out.printf("%d %d%n", lon.length, lat.length);
            for (double x : lon) out.printf(Locale.ROOT, "%.6f%n", x);
            for (int j = lat.length - 1; j >= 0; j--) out.printf(Locale.ROOT, "%.6f%n", lat[j]);
            for (int j = lat.length - 1; j >= 0; j--) {
                StringBuilder row = new StringBuilder();
                for (float x : v[j]) row.append(String.format(Locale.ROOT, " %.3f", x));
                out.println(row);
            }
        }
    }
}
