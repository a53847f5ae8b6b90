/*
 * Bundles a Shape with how it should appear: separate draw and fill flags and colors, an alpha, a
 * transparency flag, and an optional text label with its font, color and position. It is a plain
 * mutable holder that only stores values; setters overwrite without checks and getters return the
 * stored references, except that the font is defaulted lazily.
 */
package gov.priretec.tsunami.websift.ee;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.Point2D;

public class TopoShape {

    private Color drawColor = Color.BLACK;
    private boolean draw = false;
    private Color fillColor = Color.GRAY;
    private boolean fill = false;
    private Color fontColor = Color.BLACK;
    private Font font = null;
    private String text = null;
    private Shape shape;
    private boolean transparent = false;
    /**
     * Defaults to fully opaque; setAlpha stores any float unchanged, with no clamping.
     */
    private float alpha = 1;
    /**
     * Stays null until setLabelCoords is called, so getLabelCoords can return null.
     */
    private Point2D.Float labelCoords = null;

    public TopoShape(Shape s) {
        shape = s;
    }

    public void setDrawColor(Color c) {
        drawColor = c;
    }

    public Color getDrawColor() {
        return drawColor;
    }

    public void setFillColor(Color c) {
        fillColor = c;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setAlpha(float a) {
        alpha = a;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setFontColor(Color c) {
        fontColor = c;
    }

    public Color getFontColor() {
        return fontColor;
    }

    public void setFont(Font f) {
        font = f;
    }

    public Font getFont() {
        // With no font set, a 14-point plain Dialog font is built once and kept; setFont(null)
        // brings this default back on the next call.
        if (font == null) {
            font = new Font("Dialog", Font.PLAIN, 14);
        }
        return font;
    }

    public void setLabel(String t) {
        text = t;
    }

    public String getLabel() {
        return text;
    }

    /**
     * Only a null text means no label; an empty string still counts as one.
     */
    public boolean isLabel() {
        return (text != null);
    }

    /**
     * Sets the label coordinates in user units.
     *
     * @param lon
     * @param lat
     */
    public void setLabelCoords(double lon, double lat) {
        // Narrowing to float keeps about seven significant digits, so a longitude of 238.123456789
        // is stored as roughly 238.12346.
        labelCoords = new Point2D.Float((float) lon, (float) lat);
    }

    /**
     * Returns the location of the label in user units.
     */
    public Point2D.Float getLabelCoords() {
        return labelCoords;
    }

    public void setDraw(boolean b) {
        draw = b;
    }

    public boolean getDraw() {
        return draw;
    }

    public void setFill(boolean b) {
        fill = b;
    }

    public boolean getFill() {
        return fill;
    }

    public void setTransparent(boolean b) {
        transparent = b;
    }

    public boolean getTransparent() {
        return transparent;
    }

    public void setShape(Shape s) {
        shape = s;
    }

    public Shape getShape() {
        return shape;
    }

    @Override
    public String toString() {
        return (isLabel()) ? text : "unlabeled TopoShape";
    }
}
