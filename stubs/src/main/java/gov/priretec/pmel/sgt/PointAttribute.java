// Stands in for the graphics toolkit (not shipped here): mark code, colour and size of a point.
package gov.priretec.pmel.sgt;

import java.awt.Color;

public class PointAttribute implements Attribute {
  final int mark;
  final Color color;
  double markHeightP = 0.2;
  boolean markOutline;

  public PointAttribute(int mark, Color color) {
    this.mark = mark;
    this.color = color;
  }

  public void setMarkHeightP(double heightP) {
    markHeightP = heightP;
  }

  public void setMarkOutline(boolean outline) {
    markOutline = outline;
  }
}
