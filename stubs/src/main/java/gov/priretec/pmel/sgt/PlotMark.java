// Stands in for the graphics toolkit (not shipped here): paints a point mark,
// a filled dot for every code but 0.
package gov.priretec.pmel.sgt;

import java.awt.Color;
import java.awt.Graphics;

public class PlotMark {
  private int mark;
  private double markHeightP;
  private Color outlineColor = Color.black;
  private boolean outline;

  public PlotMark(GeometryAttribute attr) {
    this(attr.getMark(), attr.getFillMarkHeightP(), false);
  }

  PlotMark(int mark, double markHeightP, boolean outline) {
    this.mark = mark;
    this.markHeightP = markHeightP;
    this.outline = outline;
  }

  public int getMark() {
    return mark;
  }

  public void setMark(int mark) {
    this.mark = mark;
  }

  public double getMarkHeightP() {
    return markHeightP;
  }

  public void setMarkHeightP(double heightP) {
    markHeightP = heightP;
  }

  public Color getOutlineColor() {
    return outlineColor;
  }

  public void setOutlineColor(Color color) {
    outlineColor = color;
  }

  public void setOutline(boolean outline) {
    this.outline = outline;
  }

  /** a dot in the current colour, markHeightP across, centred on device (xp, yp) */
  public void paintMark(Graphics g, Layer layer, int xp, int yp) {
    if (mark == 0) {
      return;
    }
    int d = Math.max(2, (int) Math.round(markHeightP * layer.getXSlope()));
    g.fillOval(xp - d / 2, yp - d / 2, d, d);
    if (outline && outlineColor != null) {
      Color c = g.getColor();
      g.setColor(outlineColor);
      g.drawOval(xp - d / 2, yp - d / 2, d, d);
      g.setColor(c);
    }
  }
}
