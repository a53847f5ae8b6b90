// Stands in for the graphics toolkit (not shipped here): one fixed colour as a per-geometry attribute.
package gov.priretec.pmel.sgt;

import java.awt.Color;

public class GeomColor extends Color implements GeometryParameterAttribute {
  public GeomColor(int r, int g, int b, int a) {
    super(r, g, b, a);
  }
}
