// Stands in for the graphics toolkit (not shipped here): a per-geometry value looked up as a colour.
package gov.priretec.pmel.sgt;

import java.awt.Color;

public class ColorTableLookup implements GeometryParameterAttribute {
  private final Color[] table;

  public ColorTableLookup(Color[] table) {
    this.table = table;
  }

  public Color getValue(double value) {
    return table[Math.max(0, Math.min(table.length - 1, (int) value))];
  }
}
