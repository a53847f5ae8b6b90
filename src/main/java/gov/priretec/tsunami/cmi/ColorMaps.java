package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.util.Range2D;

import java.util.ArrayList;

/** The colour maps of the result and bathymetry views, and the bathymetry contour ranges. */
public class ColorMaps {

    private static final double[] EXTRA_LEVELS = {1, 2, 5, 10, 20, 50, 100, 200, 500};

    private static EnumeratedColorMap create(int[][] rgb, double[] levels) {
        int[] r = new int[rgb.length], g = new int[rgb.length], b = new int[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            r[i] = rgb[i][0];
            g[i] = rgb[i][1];
            b[i] = rgb[i][2];
        }
        EnumeratedColorMap m = new EnumeratedColorMap(r, g, b);
        m.setEnumeratedValues(levels);
        return m;
    }

    private static double[] linear(double start, double end, int n) {
        double[] v = new double[n];
        for (int i = 0; i < n; i++) {
            v[i] = start + i * (end - start) / (n - 1);
        }
        return v;
    }

    /** wave amplitude (cm): blue below zero, white around it, red above; linear levels */
    public static EnumeratedColorMap createRedBlueMap() {
        return create(new int[][]{{0, 0, 130}, {0, 60, 255}, {120, 180, 255}, {255, 255, 255},
            {255, 170, 120}, {255, 40, 0}, {140, 0, 0}}, linear(-100, 100, 21));
    }

    /** initial condition and propagation maximum amplitude (cm) */
    public static EnumeratedColorMap createRachelMapLarge() {
        return create(new int[][]{{255, 255, 255}, {150, 200, 255}, {0, 90, 255}, {0, 200, 120},
            {255, 240, 0}, {255, 120, 0}, {220, 0, 0}, {150, 0, 150}}, linear(0, 319, 320));
    }

    /** maximum amplitude, flow depth and speed (cm, cm/s) */
    public static EnumeratedColorMap getDefaultSIFTColorMap() {
        return create(new int[][]{{255, 255, 255}, {200, 230, 255}, {120, 180, 255}, {30, 110, 255},
            {0, 190, 190}, {60, 200, 60}, {180, 230, 0}, {255, 240, 0}, {255, 190, 0},
            {255, 120, 0}, {240, 40, 0}, {190, 0, 0}, {140, 0, 60}, {150, 0, 150}, {90, 0, 120},
            {40, 0, 60}}, new double[]{0, 1, 2, 5, 10, 20, 30, 50, 75, 100, 150, 200, 300, 500,
            750, 1000});
    }

    /** minimum amplitude (cm, below zero) */
    public static EnumeratedColorMap createMinAmpMap() {
        return create(new int[][]{{20, 0, 80}, {0, 0, 160}, {0, 60, 255}, {60, 140, 255},
            {150, 200, 255}, {210, 235, 255}, {255, 255, 255}}, new double[]{-1000, -500, -300,
            -200, -100, -50, -20, -10, -5, -2, -1, 0});
    }

    /** land topography in five colours, spread over the levels the caller sets */
    public static EnumeratedColorMap getTopographyPalm_Springs_5ColorMap() {
        return create(new int[][]{{60, 130, 60}, {160, 190, 90}, {220, 200, 130}, {150, 110, 70},
            {245, 245, 245}}, linear(0, 3000, 5));
    }

    /** bathymetry shading from light (shallow) to dark blue (deep) over the depth range */
    public static EnumeratedColorMap createSeaMap(Range2D zRange) {
        double start = zRange.start, end = zRange.end > zRange.start ? zRange.end : zRange.start + 1;
        return create(new int[][]{{10, 30, 110}, {40, 100, 190}, {120, 180, 230}, {200, 235, 255}},
                linear(start, end, 20));
    }

    /** @return a range with a nice contour interval (about ten contours) that holds zRange and ends on it */
    public static Range2D normalizeBathymetryRange(Range2D zRange) {
        double delta = new NiceScale(zRange.start, zRange.end).getTickSpacing();
        if (delta <= 0) {
            delta = 1;
        }
        return new Range2D(Math.floor(zRange.start / delta) * delta,
                Math.ceil(zRange.end / delta) * delta, delta);
    }

    /** @return the extra shallow contour levels, as positive values smaller than delta */
    public static ArrayList<Double> getAdditionalLevels(double delta) {
        ArrayList<Double> a = new ArrayList<>();
        for (double l : EXTRA_LEVELS) {
            if (l < delta) {
                a.add(l);
            }
        }
        return a;
    }
}
