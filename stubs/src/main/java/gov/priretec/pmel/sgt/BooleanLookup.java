// Stands in for the graphics toolkit (not shipped here): a per-geometry value looked up as a boolean.
package gov.priretec.pmel.sgt;

public class BooleanLookup implements GeometryParameterAttribute {
  private final boolean[] table;

  public BooleanLookup(boolean[] table) {
    this.table = table;
  }

  public boolean getValue(double value) {
    return table[Math.max(0, Math.min(table.length - 1, (int) value))];
  }
}
