package gov.priretec.tsunami.stubs.most;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Stands in for the MOST inundation model program (the MOST_EXEC setting, started by cmi.ModelRunner as
 * {@code <exe> <site>_<src> linCo_<src> ./ t} in the model run folder). It reads most3_facts_nc.in, the A, B
 * and C grids it names and linCo_&lt;src&gt;{h,u,v}.nc, and writes what the program reads:
 * &lt;site&gt;_&lt;src&gt;_runup{A_,B_,_}{ha,ua,va}.nc one output step at a time, &lt;site&gt;_&lt;src&gt;_sift.nc
 * (extrema, speeds, inundation), deform{a,b,c}.dat and the log output_&lt;site&gt;_&lt;src&gt;.lis. It stops when
 * a shootmenow file appears and ends with the model's exit codes (0 done, 1 cancelled, 3 usage, 4 no
 * parameter file, 5 runup, 6 steps, 7 bathymetry, 11 forcing, 12 wave too small, 13-15 blowup, 17 end of
 * forcing).
 * <p>
 * Not a model: the wave at a grid node is the forcing wave at its nearest forcing node, times Green's law
 * (deepest A-grid depth / node depth)^1/4; a land node is flooded where that wave stands higher than the
 * ground by more than the dry-land depth, on the C grid always and on A and B when runup is on. The
 * deformed bathymetry is the grid's depth less the first forcing wave.
 */
public final class Inundation {

    private static final String[] GRID = {"A", "B", "C"};
    private static final String[] RUNUP = {"A_", "B_", "_"};
    private static final String[] VARS = {"ha", "ua", "va"};
    private static final String[] UNITS = {"CENTIMETERS", "CENTIMETERS/SECOND", "CENTIMETERS/SECOND"};
    private static final float MISSING = RecordFile.MISSING;

    /** an end of the run with the model's exit code */
    private static final class Exit extends Exception {
        final int code;

        Exit(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final File dir;
    private final String name;
    private final String linco;
    private final PrintWriter log;
    private double minAmp, minDepth, dryLand, maxEta, dt;
    private int runup, steps, stepsA, stepsB, stepsOut, start, stride;
    private final Nest[] nests = new Nest[3];
    private double[] flon, flat, ftime;
    /** forcing [ha, ua, va][time][lat][lon], missing as 0 */
    private final float[][][][] forcing = new float[3][][][];
    private String inversion;

    private Inundation(File dir, String name, String linco, PrintWriter log) {
        this.dir = dir;
        this.name = name;
        this.linco = linco;
        this.log = log;
    }

    public static void main(String[] args) {
        Launchers.quietLogging();
        if (args.length < 2) {
            System.out.println("usage: <model> <site>_<source> linCo_<source> [<folder> [t]]");
            System.exit(3);
        }
        File dir = new File(args.length > 2 ? args[2] : ".");
        int code;
        // the run's log; a copy goes to output_<site>.lis, which the monitor of runs left from an earlier session tails
        String src = args[1].replaceFirst("^linCo", "");
        try (Writer lis = new FileWriter(new File(dir, "output_" + args[0] + ".lis"));
                Writer site = args[0].endsWith(src) && !src.isEmpty()
                        ? new FileWriter(new File(dir, "output_" + args[0].substring(0, args[0].length() - src.length()) + ".lis"))
                        : Writer.nullWriter();
                PrintWriter log = new PrintWriter(new Writer() {
                    @Override
                    public void write(char[] c, int off, int len) throws IOException {
                        lis.write(c, off, len);
                        site.write(c, off, len);
                    }

                    @Override
                    public void flush() throws IOException {
                        lis.flush();
                        site.flush();
                    }

                    @Override
                    public void close() {
                    }
                }, true)) {
            try {
                new Inundation(dir, args[0], args[1], log).run();
                log.println("Model run finished");
                code = 0;
            } catch (Exit e) {
                log.println(e.getMessage());
                code = e.code;
            } catch (IOException | RuntimeException e) {
                log.println("ERROR: " + e);
                code = 19;
            }
        } catch (IOException e) {
            code = 4;
        }
        System.exit(code);
    }

    private void run() throws Exit, IOException {
        readParameters();
        readForcing();
        float deepest = (float) minDepth;
        for (float[] row : nests[0].g.z) {
            for (float d : row) deepest = Math.max(deepest, d);
        }
        for (Nest n : nests) n.prepare(deepest);
        int total = 0;
        for (int n = 1; n <= steps; n++) {
            if ((n - start) / stepsOut * stepsOut == n - start) total++;
        }
        log.printf("MOST stand-in %s: %d time steps of %s s, %d output steps, forcing %s%n", name, steps, dt, total, linco);
        List<Double> times = new ArrayList<>();
        try {
            for (Nest n : nests) n.open();
            // Time steps that are not output steps are skipped outright, so dt only fixes the
            // output times t = n*dt; e.g. dt 1 s, stepsOut 30 and start 1 give output at t = 1,
            // 31, 61 s.
            for (int n = 1; n <= steps; n++) {
                if ((n - start) / stepsOut * stepsOut != n - start) continue;
                if (new File(dir, "shootmenow").exists()) throw new Exit(1, "Model run cancelled");
                double t = n * dt;
                int k = 0;
                while (k + 1 < ftime.length && ftime[k + 1] - ftime[0] <= t) k++;
                if (t > ftime[k] - ftime[0] && k + 1 >= ftime.length) {
                    throw new Exit(17, "Warning: reached end of forcing file at " + t + " s");
                }
                float w = k + 1 < ftime.length ? (float) ((t - ftime[k] + ftime[0]) / (ftime[k + 1] - ftime[k])) : 0f;
                for (Nest g : nests) g.step(t, k, Math.min(k + 1, ftime.length - 1), w);
                times.add(t);
                log.printf("output step %d of %d at %.0f s%n", times.size(), total, t);
            }
        } finally {
            for (Nest n : nests) n.close();
        }
        writeSift(times);
        for (Nest n : nests) {
            float[][] def = new float[n.ny][n.nx];
            for (int j = 0; j < n.ny; j++) {
                for (int i = 0; i < n.nx; i++) def[j][i] = n.g.z[j][i] - forcing[0][0][n.fj[j]][n.fi[i]] / 100f;
            }
            n.g.writeMost(new File(dir, "deform" + GRID[n.id].toLowerCase() + ".dat"), def);
        }
    }

    private void readParameters() throws Exit, IOException {
        File in = new File(dir, "most3_facts_nc.in");
        if (!in.isFile()) throw new Exit(4, "ERROR: can't find " + in);
        List<String> p = new ArrayList<>();
        for (String line : Files.readAllLines(in.toPath(), StandardCharsets.ISO_8859_1)) {
            p.add(line.trim().split("\\s+")[0]);
        }
        try {
            runup = Integer.parseInt(p.get(4));
        } catch (RuntimeException e) {
            throw new Exit(5, "ERROR: can't parse runup in " + in);
        }
        String[] names = new String[3];
        try {
            minAmp = Double.parseDouble(p.get(0));
            minDepth = Double.parseDouble(p.get(1));
            dryLand = Double.parseDouble(p.get(2));
            maxEta = Double.parseDouble(p.get(5));
            dt = Double.parseDouble(p.get(6));
            steps = Integer.parseInt(p.get(7));
            stepsA = Integer.parseInt(p.get(8));
            stepsB = Integer.parseInt(p.get(9));
            stepsOut = Integer.parseInt(p.get(10));
            start = Integer.parseInt(p.get(11));
            stride = Math.max(1, Integer.parseInt(p.get(12)));
            for (int g = 0; g < 3; g++) names[g] = p.get(13 + g);
        } catch (RuntimeException e) {
            throw new Exit(4, "ERROR: can't read the parameters in " + in + ": " + e.getMessage());
        }
        // stepsA and stepsB are only checked to divide stepsOut; no A- or B-grid sub-steps are
        // computed with them, whereas MOST uses them as the number of time steps between
        // computations on those grids.
        if (stepsOut <= 0 || stepsA <= 0 || stepsB <= 0 || stepsOut % stepsA != 0 || stepsOut % stepsB != 0) {
            throw new Exit(6, "ERROR: A/B-grid steps " + stepsA + "/" + stepsB + " don't divide the output step " + stepsOut);
        }
        for (int g = 0; g < 3; g++) {
            try {
                nests[g] = new Nest(g, Grid.read(new File(dir, names[g])));
            } catch (IOException e) {
                throw new Exit(7, "ERROR: can't parse bathymetry " + names[g] + ": " + e.getMessage());
            }
        }
    }

    private void readForcing() throws Exit {
        for (int k = 0; k < 3; k++) {
            File f = new File(dir, linco + "huv".charAt(k) + ".nc");
            try (NetcdfFile nc = NetcdfFile.open(f.getPath())) {
                Variable v = nc.findVariable(VARS[k] + "_lc");
                if (v == null || v.getRank() != 3) throw new IOException("no " + VARS[k] + "_lc [time][lat][lon]");
                if (k == 0) {
                    flon = Grid.doubles(nc.findVariable("lon").read());
                    flat = Grid.doubles(nc.findVariable("lat").read());
                    ftime = Grid.doubles(nc.findVariable("time").read());
                    Attribute inv = nc.findGlobalAttribute("inversion");
                    inversion = inv == null ? null : inv.getStringValue();
                }
                int[] s = v.getShape();
                if (s[0] != ftime.length || s[1] != flat.length || s[2] != flon.length || s[0] == 0) {
                    throw new IOException("shape of " + v.getShortName() + " is not [time][lat][lon]");
                }
                Attribute ma = v.findAttribute("missing_value");
                float missing = ma == null ? MISSING : ma.getNumericValue().floatValue();
                Array a = v.read();
                float[][][] x = new float[s[0]][s[1]][s[2]];
                int q = 0;
                for (float[][] plane : x) {
                    for (float[] row : plane) {
                        for (int i = 0; i < row.length; i++, q++) {
                            float value = a.getFloat(q);
                            row[i] = value < -1e30f || value == missing || Float.isNaN(value) ? 0f : value;
                        }
                    }
                }
                forcing[k] = x;
            } catch (IOException | RuntimeException e) {
                throw new Exit(11, "ERROR: can't read the forcing " + f + ": " + e.getMessage());
            }
        }
        float top = 0;
        for (float[][] plane : forcing[0]) {
            for (float[] row : plane) {
                for (float h : row) top = Math.max(top, Math.abs(h));
            }
        }
        if (top / 100. < minAmp) throw new Exit(12, "ERROR: initial wave below " + minAmp + " m, no output");
    }

    private void writeSift(List<Double> times) throws IOException {
        NetcdfFileWriter w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3,
                new File(dir, name + "_sift.nc").getPath());
        Map<Variable, Array> data = new LinkedHashMap<>();
        for (Nest n : nests) {
            String l = GRID[n.id].toLowerCase(), dims = "lat" + l + " lon" + l;
            w.addDimension(null, "lon" + l, n.nx);
            w.addDimension(null, "lat" + l, n.ny);
            data.put(axis(w, "lon" + l, "degrees_east"), Array.factory(n.g.lon));
            data.put(axis(w, "lat" + l, "degrees_north"), Array.factory(n.g.lat));
            field(w, data, "max_amp_" + l, dims, UNITS[0], n.max);
            field(w, data, "min_amp_" + l, dims, UNITS[0], n.min);
            field(w, data, "max_speed_" + l, dims, UNITS[1], n.speed);
        }
        Nest c = nests[2];
        field(w, data, "max_speed_u_c", "latc lonc", UNITS[1], c.umax);
        field(w, data, "max_speed_v_c", "latc lonc", UNITS[1], c.vmax);
        double area = 0;
        double cell = Math.abs((c.g.lon[c.nx - 1] - c.g.lon[0]) / (c.nx - 1) * (c.g.lat[c.ny - 1] - c.g.lat[0]) / (c.ny - 1))
                * Grid.KM_PER_DEG * Grid.KM_PER_DEG;
        for (int j = 0; j < c.ny; j++) {
            for (int i = 0; i < c.nx; i++) {
                if (c.flood[j][i] > 0) area += cell * Math.cos(Math.toRadians(c.g.lat[j]));
            }
        }
        Variable inundation = field(w, data, "inundation", "latc lonc", UNITS[0], c.flood);
        w.addVariableAttribute(inundation, new Attribute("long_name", "Flow depth on flooded land"));
        w.addVariableAttribute(inundation, new Attribute("MaxInundationArea", area));
        w.addDimension(null, "TIME", Math.max(1, times.size()));
        double[] t = new double[Math.max(1, times.size())];
        for (int k = 0; k < times.size(); k++) t[k] = times.get(k);
        data.put(axis(w, "TIME", "seconds"), Array.factory(t));
        if (inversion != null) w.addGroupAttribute(null, new Attribute("inversion", inversion));
        w.addGroupAttribute(null, new Attribute("title", "MOST stand-in extrema of " + name));
        w.create();
        try {
            for (Map.Entry<Variable, Array> e : data.entrySet()) w.write(e.getKey(), e.getValue());
        } catch (InvalidRangeException e) {
            throw new IOException(e);
        } finally {
            w.close();
        }
    }

    private static Variable axis(NetcdfFileWriter w, String name, String units) {
        Variable v = w.addVariable(null, name, DataType.DOUBLE, name);
        w.addVariableAttribute(v, new Attribute("units", units));
        return v;
    }

    private static Variable field(NetcdfFileWriter w, Map<Variable, Array> data, String name, String dims,
            String units, float[][] values) {
        Variable v = w.addVariable(null, name, DataType.FLOAT, dims);
        w.addVariableAttribute(v, new Attribute("units", units));
        w.addVariableAttribute(v, new Attribute("missing_value", MISSING));
        data.put(v, Array.factory(values));
        return v;
    }

    /** one of the nested grids, its outputs and extrema */
    private final class Nest {
        final int id;
        final Grid g;
        final int nx, ny;
        final int[] fi, fj;
        final float[][] fac, max, min, speed, umax, vmax, flood;
        final float[][][] now;
        final RecordFile[] out = new RecordFile[3];

        Nest(int id, Grid g) {
            this.id = id;
            this.g = g;
            nx = g.lon.length;
            ny = g.lat.length;
            fi = new int[nx];
            fj = new int[ny];
            fac = new float[ny][nx];
            max = filled();
            min = filled();
            speed = filled();
            umax = filled();
            vmax = filled();
            flood = new float[ny][nx];
            now = new float[3][ny][nx];
        }

        private float[][] filled() {
            float[][] a = new float[ny][nx];
            for (float[] row : a) java.util.Arrays.fill(row, MISSING);
            return a;
        }

        void prepare(float deepest) {
            for (int i = 0; i < nx; i++) fi[i] = Grid.nearest(flon, g.lon[i], true);
            for (int j = 0; j < ny; j++) fj[j] = Grid.nearest(flat, g.lat[j], false);
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) fac[j][i] = (float) Math.pow(deepest / Math.max(g.z[j][i], minDepth), .25);
            }
        }

        void open() throws IOException {
            double[] lon = Grid.every(g.lon, stride), lat = Grid.every(g.lat, stride);
            for (int v = 0; v < 3; v++) {
                out[v] = new RecordFile(new File(dir, name + "_runup" + RUNUP[id] + VARS[v] + ".nc"), true, lon, lat,
                        VARS[v], UNITS[v], Map.of("title", "MOST stand-in " + GRID[id] + "-grid output of " + name));
            }
        }

        void step(double t, int k0, int k1, float w) throws Exit, IOException {
            boolean runsUp = id == 2 || runup == 1;
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    float d = g.z[j][i];
                    float h = at(0, k0, k1, w, j, i);
                    if (d <= 0 && !(runsUp && h / 100f + d > dryLand)) {
                        now[0][j][i] = now[1][j][i] = now[2][j][i] = MISSING;
                        continue;
                    }
                    if (Math.abs(h) / 100. > maxEta) {
                        throw new Exit(15 - id, "ERROR: " + GRID[id] + "-grid blowup, wave " + h / 100 + " m at " + t + " s");
                    }
                    float u = at(1, k0, k1, w, j, i), v = at(2, k0, k1, w, j, i), s = (float) Math.hypot(u, v);
                    now[0][j][i] = h;
                    now[1][j][i] = u;
                    now[2][j][i] = v;
                    if (max[j][i] == MISSING || h > max[j][i]) max[j][i] = h;
                    if (min[j][i] == MISSING || h < min[j][i]) min[j][i] = h;
                    if (speed[j][i] == MISSING || s > speed[j][i]) {
                        speed[j][i] = s;
                        umax[j][i] = u;
                        vmax[j][i] = v;
                    }
                    if (d <= 0) flood[j][i] = Math.max(flood[j][i], h + 100 * d);
                }
            }
            for (int v = 0; v < 3; v++) {
                float[][] o = now[v];
                if (stride > 1) {
                    o = new float[(ny + stride - 1) / stride][(nx + stride - 1) / stride];
                    for (int j = 0; j < o.length; j++) {
                        for (int i = 0; i < o[j].length; i++) o[j][i] = now[v][j * stride][i * stride];
                    }
                }
                out[v].add(t, o);
            }
        }

        private float at(int v, int k0, int k1, float w, int j, int i) {
            float[][][] f = forcing[v];
            return ((1 - w) * f[k0][fj[j]][fi[i]] + w * f[k1][fj[j]][fi[i]]) * fac[j][i];
        }

        void close() throws IOException {
            for (RecordFile r : out) {
                if (r != null) r.close();
            }
        }
    }
}
