// Stands in for the graphics toolkit (not shipped here): a per-geometry value looked up as an int.
package gov.priretec.pmel.sgt;

public class IntegerTableLookup implements GeometryParameterAttribute {
  private final int[] table;

  public IntegerTableLookup(int[] table) {
    this.table = table;
  }

  public int getValue(double value) {
    return table[Math.max(0, Math.min(table.length - 1, (int) value))];
  }
}
