// Stands in for the graphics toolkit (not shipped here): line and label of the contour levels
// that have none of their own.
package gov.priretec.pmel.sgt;

import java.awt.Color;
import java.awt.Font;

public class DefaultContourLineAttribute extends LineAttribute {
  private Color labelColor = Color.black;
  private double labelHeightP = 0.1;
  private Font labelFont;

  public DefaultContourLineAttribute() {
  }

  public void setLabelColor(Color color) {
    labelColor = color;
  }

  public void setLabelHeightP(double heightP) {
    labelHeightP = heightP;
  }

  public void setLabelFont(Font font) {
    labelFont = font;
  }
}
