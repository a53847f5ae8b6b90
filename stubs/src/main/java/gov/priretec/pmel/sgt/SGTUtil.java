// Stands in for the graphics toolkit (not shipped here): colour copies.
package gov.priretec.pmel.sgt;

import java.awt.Color;

public class SGTUtil {
  public static Color copyColor(Color color) {
    return color == null ? null : copyColor(color, color.getAlpha());
  }

  public static Color copyColor(Color color, int alpha) {
    return color == null ? null : new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
  }
}
