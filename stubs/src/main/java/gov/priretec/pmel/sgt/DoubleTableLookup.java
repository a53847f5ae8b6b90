// Stands in for the graphics toolkit (not shipped here): a per-geometry value looked up as a double.
package gov.priretec.pmel.sgt;

public class DoubleTableLookup implements GeometryParameterAttribute {
  private final double[] table;

  public DoubleTableLookup(double[] table) {
    this.table = table;
  }

  public double getValue(double value) {
    return table[Math.max(0, Math.min(table.length - 1, (int) value))];
  }
}
