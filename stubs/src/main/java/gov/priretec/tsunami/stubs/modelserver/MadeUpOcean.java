package gov.priretec.tsunami.stubs.modelserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the model server's data: a made-up ocean that {@link ModelServer} serves.
 * One depth formula (deep ocean in the west, a shelf, a land strip east of a wavy coast near 210E),
 * one made-up subduction zone ("xz", Stand-in Trench) of unit sources along that coast, and a
 * plain wave formula in place of a propagation model: a Gaussian ring leaving the source at the
 * shallow-water speed of the ocean depth, with the linear-wave current pointing away from it.
 */
final class MadeUpOcean {

    static final String ZONE_CODE = "xz";
    static final String ZONE_NAME = "Stand-in Trench";
    static final double OCEAN_DEPTH = 4000.;                       // m
    static final double G = 9.81;                                  // m/s^2
    static final double SPEED = Math.sqrt(G * OCEAN_DEPTH) * 3.6;  // km/h
    static final double RING_WIDTH = 60.;                          // km
    static final double TIME_STEP = 120.;                          // s
    static final int TIME_STEPS = 361;                             // 12 hours
    static final double KM_PER_DEG = 6371.22 * Math.PI / 180.;

    /** propagation grid of the regional database (4 arc-min) and of the global one (16 arc-min) */
    static final Grid REGIONAL = new Grid(190., -5., 1. / 15., 601, 601);
    static final Grid GLOBAL = new Grid(0., -80., 4. / 15., 1351, 601);

    /** a regular lon/lat grid: west and south edges, cell (degrees), node counts */
    record Grid(double x0, double y0, double cell, int nx, int ny) {
        double lon(int i) { return x0 + i * cell; }
        double lat(int j) { return y0 + j * cell; }

        /** grid over a box, its nodes every cell from the west/south edge up to the east/north edge */
        static Grid over(double xmin, double xmax, double ymin, double ymax, double cell) {
            return new Grid(xmin, ymin, cell, (int) Math.round((xmax - xmin) / cell) + 1,
                    (int) Math.round((ymax - ymin) / cell) + 1);
        }

        /** the part of this grid that holds the box and 2 more cells on each side, or null */
        Grid cut(double xmin, double xmax, double ymin, double ymax) {
            int i0 = (int) Math.floor((xmin - x0) / cell + 1e-9) - 2;
            int i1 = (int) Math.ceil((xmax - x0) / cell - 1e-9) + 2;
            int j0 = (int) Math.floor((ymin - y0) / cell + 1e-9) - 2;
            int j1 = (int) Math.ceil((ymax - y0) / cell - 1e-9) + 2;
            if (i0 < 0 || j0 < 0 || i1 >= nx || j1 >= ny || i1 <= i0 || j1 <= j0) return null;
            return new Grid(lon(i0), lat(j0), cell, i1 - i0 + 1, j1 - j0 + 1);
        }
    }

    /** a unit source of the zone: 100 x 50 km, 1 m slip, strike 0, dip 15, rake 90 */
    record Source(String name, int row, String column, double lon, double lat, double depth) {
        static final double SLIP = 1, STRIKE = 0, DIP = 15, LENGTH = 100, WIDTH = 50, RAKE = 90;
    }

    /** rows 1..4 from south to north; column b on the trench, a down-dip of it */
    static final Map<String, Source> SOURCES = new LinkedHashMap<>();

    static {
        for (int row = 1; row <= 4; row++) {
            double lat = 12. + (row - 1) * Source.LENGTH / KM_PER_DEG;
            double trench = coast(lat) - 2.5;
            double east = Source.WIDTH * Math.cos(Math.toRadians(Source.DIP)) / (KM_PER_DEG * Math.cos(Math.toRadians(lat)));
            double down = Source.WIDTH * Math.sin(Math.toRadians(Source.DIP));
            add(new Source(ZONE_CODE + row + "b", row, "b", trench + east / 2, lat, 5. + down / 2));
            add(new Source(ZONE_CODE + row + "a", row, "a", trench + east * 1.5, lat, 5. + down * 1.5));
        }
    }

    private static void add(Source s) {
        SOURCES.put(s.name(), s);
    }

    private MadeUpOcean() {
    }

    /** longitude of the coast (0-360 east) */
    static double coast(double lat) {
        return 210. + 0.5 * Math.sin(Math.toRadians(lat) * 18.);
    }

    /**
     * depth in metres, positive down: 4000 m ocean, a 100 m shelf 1.5 degrees wide, land 50 m high
     * 12 degrees wide, and ocean again east of it (so the sample sites further east lie in the ocean)
     */
    static double depth(double lon, double lat) {
        double d = ((coast(lat) - lon) % 360. + 540.) % 360. - 180.;   // degrees west of the coast
        return 3900. * step(d - 1.5) + 150. * step(d) - 50. + 4050. * step(-d - 12.);
    }

    private static double step(double x) {
        return 1. / (1. + Math.exp(-4. * x));
    }

    static double distanceKm(double lon1, double lat1, double lon2, double lat2) {
        double dx = ((lon2 - lon1) % 360. + 540.) % 360. - 180.;
        dx *= Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return KM_PER_DEG * Math.hypot(dx, lat2 - lat1);
    }

    static double[] times() {
        double[] t = new double[TIME_STEPS];
        for (int k = 0; k < t.length; k++) t[k] = k * TIME_STEP;
        return t;
    }

    /**
     * Time series of one variable (0 = ha in cm, 1 = ua, 2 = va in cm/s) of a weighted sum of
     * sources at a point; null on land.
     */
    static float[] series(Map<Source, Double> weights, int variable, double lon, double lat) {
        if (depth(lon, lat) <= 0) return null;
        float[] out = new float[TIME_STEPS];
        for (Map.Entry<Source, Double> e : weights.entrySet()) {
            Source s = e.getKey();
            double r = distanceKm(s.lon(), s.lat(), lon, lat);
            double amp = e.getValue() * 30. * Math.sqrt(100. / (100. + r));
            double dir = 1.;
            if (variable > 0) {
                double dx = (((lon - s.lon()) % 360. + 540.) % 360. - 180.) * Math.cos(Math.toRadians(lat));
                double dy = lat - s.lat();
                double len = Math.hypot(dx, dy);
                dir = len == 0 ? 0 : (variable == 1 ? dx : dy) / len * Math.sqrt(G / OCEAN_DEPTH);
            }
            for (int k = 0; k < TIME_STEPS; k++) {
                double x = (r - SPEED * k * TIME_STEP / 3600.) / RING_WIDTH;
                out[k] += (float) (amp * dir * Math.exp(-x * x));
            }
        }
        return out;
    }
}
