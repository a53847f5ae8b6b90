package gov.priretec.tsunami.cmi;

import gov.priretec.pmel.sgt.ColorMap;

import java.awt.Color;

/**
 * Colour map on an explicit list of level values: values from level i up to level i+1 take
 * colour i, values at or above the last level the last colour. The palette given to the
 * constructor is spread over as many colours as there are levels.
 */
public class EnumeratedColorMap extends ColorMap {

    private static final Color NO_COLOR = new Color(0, 0, 0, 0);
    private final Color[] palette;
    private double[] levels;
    protected Color[] colors;

    public EnumeratedColorMap(int[] red, int[] green, int[] blue) {
        palette = new Color[red.length];
        for (int i = 0; i < red.length; i++) {
            palette[i] = new Color(red[i], green[i], blue[i]);
        }
        colors = palette.clone();
        levels = new double[palette.length];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = i;
        }
    }

    /** Sets the levels; the palette is spread over one colour per level. */
    public void setEnumeratedValues(double[] values) {
        levels = values.clone();
        colors = resample(palette, levels.length);
    }

    /** @return the palette spread (linearly interpolated) over n colours */
    protected static Color[] resample(Color[] p, int n) {
        Color[] c = new Color[n];
        for (int j = 0; j < n; j++) {
            if (p.length == 0) {
                c[j] = Color.GRAY;
                continue;
            }
            double t = (n > 1) ? j * (p.length - 1.0) / (n - 1) : 0;
            int k = Math.min((int) t, p.length - 1);
            c[j] = (k + 1 < p.length) ? mix(p[k], p[k + 1], t - k) : p[k];
        }
        return c;
    }

    protected static Color mix(Color a, Color b, double f) {
        return new Color((int) Math.round(a.getRed() + f * (b.getRed() - a.getRed())),
                (int) Math.round(a.getGreen() + f * (b.getGreen() - a.getGreen())),
                (int) Math.round(a.getBlue() + f * (b.getBlue() - a.getBlue())),
                (int) Math.round(a.getAlpha() + f * (b.getAlpha() - a.getAlpha())));
    }

    public int getNumLevels() {
        return levels.length;
    }

    public double getDoubleValue(int index) {
        return levels[index];
    }

    /** @return colour number index (clamped to the colours there are) */
    public Color getColor(int index) {
        return colors[Math.max(0, Math.min(index, colors.length - 1))];
    }

    public void setColor(int index, Color c) {
        colors[index] = c;
    }

    /** @return the level band that holds value: -1 below the first level */
    protected int band(double value) {
        int i = levels.length - 1;
        while (i >= 0 && value < levels[i]) {
            i--;
        }
        return i;
    }

    @Override
    public Color getColor(double value) {
        if (Double.isNaN(value) || colors.length == 0) {
            return NO_COLOR;
        }
        return getColor(Math.max(band(value), 0));
    }
}
