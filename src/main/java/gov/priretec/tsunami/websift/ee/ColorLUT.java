package gov.priretec.tsunami.websift.ee;

import java.awt.Color;

/**
 * One colour per grid cell, looked up from a colour table: values from min to max spread evenly
 * over the table; values below min, and NaN, are transparent. Colours are indexed [lat][lon].
 */
public class ColorLUT {

    private static final Color CLEAR = new Color(0, 0, 0, 0);
    private final Color[][] colors;

    public ColorLUT(double[][] values, double min, double max, Color[] table) {
        colors = new Color[values.length][];
        for (int j = 0; j < values.length; j++) {
            colors[j] = new Color[values[j].length];
            for (int i = 0; i < values[j].length; i++) {
                double v = values[j][i];
                if (Double.isNaN(v) || v < min) {
                    colors[j][i] = CLEAR;
                } else {
                    int k = (int) ((v - min) / (max - min) * table.length);
                    colors[j][i] = table[Math.max(0, Math.min(table.length - 1, k))];
                }
            }
        }
    }

    public Color[][] getColors() {
        return colors;
    }
}
