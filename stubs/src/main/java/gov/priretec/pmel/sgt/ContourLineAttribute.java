// Stands in for the graphics toolkit (not shipped here): the line of one contour level.
package gov.priretec.pmel.sgt;

import java.awt.Color;

public class ContourLineAttribute extends LineAttribute {
  public ContourLineAttribute(int style, Color color) {
    super(style, color);
  }
}
