package gov.priretec.tsunami.cmi;

import java.awt.Color;

/**
 * Colour map of the maximum current speed in knots. Each band between two levels is a gradient
 * from colour i (its lower colour) to colour i + levels (its upper colour), so the map holds
 * two colours a level. Empty colour arrays give the map's own colours.
 */
public class CurrentsColormap extends EnumeratedColorMap {

    private static final double[] KNOTS = {0, 0.5, 1, 1.5, 2, 3, 4, 5, 6, 8, 10};
    private static final Color[] LOWER = {
        new Color(255, 255, 255), new Color(200, 230, 255), new Color(130, 200, 255),
        new Color(60, 160, 240), new Color(40, 190, 120), new Color(150, 220, 50),
        new Color(255, 230, 0), new Color(255, 160, 0), new Color(240, 80, 0),
        new Color(200, 0, 0), new Color(130, 0, 110)};

    public CurrentsColormap(int[] red, int[] green, int[] blue) {
        super(red, green, blue);
        if (red.length == 0) {
            setEnumeratedValues(KNOTS);
            colors = new Color[2 * KNOTS.length];
            for (int i = 0; i < KNOTS.length; i++) {
                colors[i] = LOWER[i];
                colors[i + KNOTS.length] = LOWER[Math.min(i + 1, LOWER.length - 1)];
            }
        }
    }

    @Override
    public Color getColor(double value) {
        int n = getNumLevels();
        int i = band(value);
        if (Double.isNaN(value) || i < 0) {
            return super.getColor(value);
        }
        if (i >= n - 1 || colors.length < 2 * n) {
            return getColor(i);
        }
        double f = (value - getDoubleValue(i)) / (getDoubleValue(i + 1) - getDoubleValue(i));
        return mix(getColor(i), getColor(i + n), f);
    }
}
