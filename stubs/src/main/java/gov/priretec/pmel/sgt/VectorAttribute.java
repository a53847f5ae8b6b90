// Stands in for the graphics toolkit (not shipped here): scale and colour of vector arrows.
package gov.priretec.pmel.sgt;

import java.awt.Color;

public class VectorAttribute implements Attribute {
  double scale;
  final Color color;
  double headScale = 1.0;
  int style;

  public VectorAttribute(double scale, Color color) {
    this.scale = scale;
    this.color = color;
  }

  public void setHeadScale(double scale) {
    headScale = scale;
  }

  public void setVectorStyle(int style) {
    this.style = style;
  }

  /** user units to physical length */
  public void setVectorScale(double scale) {
    this.scale = scale;
  }
}
