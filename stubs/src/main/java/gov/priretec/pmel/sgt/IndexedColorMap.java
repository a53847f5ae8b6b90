// Stands in for the graphics toolkit (not shipped here): a colour table indexed through a transform.
package gov.priretec.pmel.sgt;

import java.awt.Color;

public class IndexedColorMap extends ColorMap {
  private final Color[] colors;
  private LinearTransform transform;

  public IndexedColorMap(Color[] colors) {
    this.colors = colors;
  }

  /** the transform's physical side is the value, its user side the table index */
  public void setTransform(LinearTransform transform) {
    this.transform = transform;
  }

  public Color getColor(double value) {
    if (Double.isNaN(value) || colors.length == 0) {
      return null;
    }
    double i = transform == null ? value : transform.getTransU(value);
    return colors[(int) Math.max(0, Math.min(colors.length - 1, Math.round(i)))];
  }
}
