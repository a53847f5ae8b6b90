// Stands in for the graphics toolkit (not shipped here): style, colour and stroke of a line.
package gov.priretec.pmel.sgt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public class LineAttribute implements Attribute {
  private int style;
  private Color color = Color.black;
  private float width = 1f;
  private float[] dashArray = {12f};
  private int capStyle = BasicStroke.CAP_SQUARE;

  public LineAttribute() {
  }

  public LineAttribute(int style, Color color) {
    this.style = style;
    this.color = color;
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public int getStyle() {
    return style;
  }

  public void setStyle(int style) {
    this.style = style;
  }

  public float getWidth() {
    return width;
  }

  public void setWidth(float width) {
    this.width = width;
  }

  public float[] getDashArray() {
    return dashArray;
  }

  public void setDashArray(float[] dashes) {
    dashArray = dashes;
  }

  /**
   * Always 0 in this stub, unlike the toolkit's line attribute, which keeps a dash phase that its
   * setter can change.
   */
  public float getDashPhase() {
    return 0f;
  }

  public int getCapStyle() {
    return capStyle;
  }

  public void setCapStyle(int capStyle) {
    this.capStyle = capStyle;
  }

  /**
   * The join style here and the limit below are fixed, while the toolkit's attribute keeps both as
   * settable values.
   */
  public int getMiterStyle() {
    return BasicStroke.JOIN_MITER;
  }

  public float getMiterLimit() {
    return 10f;
  }

  /** 0 plain, 1 dashed, 2 heavy, 6 full stroke with dashes when there are two or more entries */
  Stroke stroke() {
    switch (style) {
      case 1:
        return new BasicStroke(0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f,
            new float[] {4f, 4f}, 0f);
      case 2:
        return new BasicStroke(width);
      case 6:
        return dashArray != null && dashArray.length > 1
            ? new BasicStroke(width, capStyle, getMiterStyle(), getMiterLimit(), dashArray, getDashPhase())
            : new BasicStroke(width, capStyle, getMiterStyle(), getMiterLimit());
      default:
        return new BasicStroke(0f);
    }
  }
}
