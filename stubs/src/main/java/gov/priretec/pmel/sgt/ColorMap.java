// Stands in for the graphics toolkit (not shipped here): value to colour.
package gov.priretec.pmel.sgt;

import java.awt.Color;

public abstract class ColorMap implements GeometryParameterAttribute {
  public abstract Color getColor(double value);
}
