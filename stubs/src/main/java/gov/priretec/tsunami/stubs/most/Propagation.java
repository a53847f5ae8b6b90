package gov.priretec.tsunami.stubs.most;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the MOST propagation model program (the MOSTProp_EXEC setting, started by cmi.PropRunner in
 * the propagation folder with its .in file on standard input). It reads the bathymetry and the fault (or
 * the deformation grid) named there and writes &lt;stem&gt;{ha,ua,va}.nc (lon, lat, a growing time dimension,
 * ha|ua|va and the source's global attributes Source_Zone_Code, Source_Zone_Name, Source_Row,
 * Source_Column, Source_Longitude, Source_Latitude, Dip, Rake, Strike, Slip, Depth, and Source_Length and
 * Source_Width for a fault or IC_Deformation_file for a deformation grid; the ha file also max_height, travel_time and
 * deformation on grid_lon/grid_lat) and &lt;stem&gt;deform001.dat; its log goes to standard output, which the
 * program copies to &lt;stem&gt;.out. The stem is &lt;zone code&gt;_&lt;row %03d&gt;_&lt;column&gt;_ for the prefix auto, else
 * &lt;prefix&gt;_. It stops when a shootmenow file appears and ends with the model's exit codes (0 done,
 * 1 cancelled, 3 input, 4 bathymetry, 5 deformation, 7 NetCDF create, 8 NetCDF write).
 * <p>
 * Not a model: every stride-th node of the bathymetry gets a Gaussian ring, as wide as half the mean of
 * fault length and width (20 km for a deformation grid), that leaves the epicentre at the shallow-water
 * speed of the epicentre's depth with the uplift slip*sin(dip)*sin(rake) (the deformation grid's largest
 * value), falling as the square root of its spread; currents point away from the epicentre with the
 * linear-wave speed ha*sqrt(g/depth). Land stays at 0.
 */
public final class Propagation {

    private static final double G = 9.81;
    private static final String[] VARS = {"ha", "ua", "va"};
    private static final String[] UNITS = {"cm", "cm/s", "cm/s"};

    public static void main(String[] args) {
        Launchers.quietLogging();
        int code;
        try {
            code = run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1)));
        } catch (IOException | RuntimeException e) {
            System.out.println("ERROR: " + e);
            code = 8;
        }
        System.out.flush();
        System.exit(code);
    }

    /** first token of the next line that is not a comment */
    private static String next(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null && line.startsWith("#")) {
            // comment
        }
        if (line == null) throw new IOException("premature end of input");
        return line.trim().split("\\s+")[0];
    }

    private static int run(BufferedReader in) throws IOException {
        Map<String, Object> source = new LinkedHashMap<>();
        String bathy, prefix, code, col, deformation = null;
        double minDepth, dt, lon, lat, len, wid, slip, uplift;
        int steps, stepsOut, start, stride, row;
        try {
            next(in);                                   // grid name
            next(in);                                   // grid axes version
            bathy = next(in);
            minDepth = Double.parseDouble(next(in));
            dt = Double.parseDouble(next(in));
            steps = Integer.parseInt(next(in));
            stepsOut = Integer.parseInt(next(in));
            start = Integer.parseInt(next(in));
            stride = Math.max(1, Integer.parseInt(next(in)));
            next(in);                                   // global boundaries
            prefix = next(in);
            String zone = next(in);
            code = next(in);
            col = next(in).substring(0, 1);
            row = Integer.parseInt(next(in));
            next(in);                                   // source version
            int planes = Integer.parseInt(next(in));
            source.put("Source_Zone_Code", code);
            source.put("Source_Zone_Name", zone);
            source.put("Source_Row", row);
            source.put("Source_Column", col);
            if (planes != 0) {
                for (int k = 0; k < 4; k++) next(in);   // integration points, Vp, Vs
                lon = Double.parseDouble(next(in));
                lat = Double.parseDouble(next(in));
                len = Double.parseDouble(next(in));
                wid = Double.parseDouble(next(in));
                double dip = Double.parseDouble(next(in)), rake = Double.parseDouble(next(in));
                double strike = Double.parseDouble(next(in));
                slip = Double.parseDouble(next(in));
                double depth = Double.parseDouble(next(in));
                uplift = slip * Math.sin(Math.toRadians(dip)) * Math.sin(Math.toRadians(rake));
                source.putAll(Map.of("Dip", dip, "Rake", rake, "Strike", strike, "Depth", depth));
            } else {
                deformation = in.readLine();
                if (deformation == null) throw new IOException("no deformation grid");
                deformation = deformation.trim();
                lon = lat = uplift = 0;
                len = wid = 40.;
                slip = 1.;
                source.putAll(Map.of("Dip", 0., "Rake", 0., "Strike", 0., "Depth", 0.));
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("Can't parse the input: " + e.getMessage());
            return 3;
        }
        Grid b;
        try {
            b = Grid.read(new File(bathy));
        } catch (IOException e) {
            System.out.println("Can't read the bathymetry " + bathy + ": " + e.getMessage());
            return 4;
        }
        if (deformation != null) {
            try {
                Grid d = Grid.read(new File(deformation));
                for (int j = 0; j < d.lat.length; j++) {
                    for (int i = 0; i < d.lon.length; i++) {
                        if (Math.abs(d.z[j][i]) > Math.abs(uplift)) {
                            uplift = d.z[j][i];
                            lon = d.lon[i];
                            lat = d.lat[j];
                        }
                    }
                }
                source.put("IC_Deformation_file", deformation);
            } catch (IOException e) {
                System.out.println("Can't read the deformation " + deformation + ": " + e.getMessage());
                return 5;
            }
        }
        source.putAll(Map.of("Source_Longitude", lon, "Source_Latitude", lat, "Slip", slip));
        if (deformation == null) {
            source.putAll(Map.of("Source_Length", len, "Source_Width", wid));   // absent: a deformation grid's run
        }
        String stem = "auto".equals(prefix) ? String.format("%s_%03d_%s_", code, row, col) : prefix + "_";
        double[] x = Grid.every(b.lon, stride), y = Grid.every(b.lat, stride);
        int nx = x.length, ny = y.length;
        double[][] r = new double[ny][nx], ex = new double[ny][nx], ey = new double[ny][nx];
        double[][] c = new double[ny][nx];
        float[][] depth = new float[ny][nx];
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                double dx = (((x[i] - lon) % 360. + 540.) % 360. - 180.) * Math.cos(Math.toRadians(y[j])), dy = y[j] - lat;
                r[j][i] = Math.hypot(dx, dy) * Grid.KM_PER_DEG;
                ex[j][i] = r[j][i] == 0 ? 0 : dx * Grid.KM_PER_DEG / r[j][i];
                ey[j][i] = r[j][i] == 0 ? 0 : dy * Grid.KM_PER_DEG / r[j][i];
                depth[j][i] = b.z[j * stride][i * stride];
                c[j][i] = Math.sqrt(G / Math.max(depth[j][i], minDepth));
            }
        }
        double speed = Math.sqrt(G * Math.max(b.z[Grid.nearest(b.lat, lat, false)][Grid.nearest(b.lon, lon, true)],
                minDepth)) / 1000.;                     // km/s
        double width = (len + wid) / 4., a0 = 100. * uplift;
        System.out.printf("MOST propagation stand-in: %s%d%s, bathymetry %s (%d x %d), epicentre %.3f %.3f, uplift %.3f m%n",
                code, row, col, bathy, nx, ny, lon, lat, uplift);
        RecordFile[] out = new RecordFile[3];
        float[][][] now = new float[3][ny][nx];
        float[][] max = new float[ny][nx], tt = new float[ny][nx], def = new float[ny][nx];
        try {
            try {
                for (int v = 0; v < 3; v++) {
                    out[v] = new RecordFile(new File(stem + VARS[v] + ".nc"), false, x, y, VARS[v], UNITS[v], source,
                            v == 0 ? new String[]{"max_height", "travel_time", "deformation"} : new String[0]);
                }
            } catch (IOException e) {
                System.out.println("Can't create the output files: " + e.getMessage());
                return 7;
            }
            int done = 0;
            for (int n = 0; n <= steps; n++) {
                if (n > 0 && (n - start) / stepsOut * stepsOut != n - start) continue;
                if (new File("shootmenow").exists()) {
                    System.out.println("Model run cancelled");
                    return 1;
                }
                double t = n * dt, front = speed * t, spread = Math.sqrt(width / (width + front));
                for (int j = 0; j < ny; j++) {
                    for (int i = 0; i < nx; i++) {
                        double q = (r[j][i] - front) / width;
                        float h = depth[j][i] <= 0 ? 0f : (float) (a0 * spread * Math.exp(-q * q));
                        now[0][j][i] = h;
                        now[1][j][i] = (float) (h * c[j][i] * ex[j][i]);
                        now[2][j][i] = (float) (h * c[j][i] * ey[j][i]);
                        max[j][i] = Math.max(max[j][i], Math.abs(h));
                        if (n == 0) {
                            def[j][i] = (float) (a0 * Math.exp(-r[j][i] * r[j][i] / width / width) / 100.);
                            tt[j][i] = depth[j][i] <= 0 ? RecordFile.MISSING : (float) (r[j][i] / speed / 3600.);
                        }
                    }
                }
                try {
                    for (int v = 0; v < 3; v++) out[v].add(t, now[v]);
                } catch (IOException e) {
                    System.out.println("Can't write the output files: " + e.getMessage());
                    return 8;
                }
                System.out.printf("output step %d at %.0f s%n", ++done, t);
            }
            out[0].field("max_height", max);
            out[0].field("travel_time", tt);
            out[0].field("deformation", def);
            new Grid(x, y, null).writeMost(new File(stem + "deform001.dat"), def);
            System.out.println("Model run finished");
            return 0;
        } finally {
            for (RecordFile f : out) {
                if (f != null) f.close();
            }
        }
    }
}
