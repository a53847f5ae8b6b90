// Stands in for the graphics toolkit (not shipped here): contour values with optional per-level lines.
package gov.priretec.pmel.sgt;

import gov.priretec.pmel.util.Range2D;
import java.util.Map;
import java.util.TreeMap;

public class ContourLevels {
  private final Map<Double, LineAttribute> levels = new TreeMap<>();
  private DefaultContourLineAttribute defaultAttr = new DefaultContourLineAttribute();

  public ContourLevels() {
  }

  public static ContourLevels getDefault(double[] levels) {
    ContourLevels cl = new ContourLevels();
    for (double v : levels) {
      cl.addLevel(v);
    }
    return cl;
  }

  /** levels from start to end in steps of delta */
  public static ContourLevels getDefault(Range2D range) {
    ContourLevels cl = new ContourLevels();
    double lo = Math.min(range.start, range.end);
    double step = Math.abs(range.delta);
    if (!(step > 0)) {
      return getDefault(new double[] {range.start, range.end});
    }
    for (int i = 0; lo + i * step <= Math.max(range.start, range.end) + step * 1e-9; i++) {
      cl.addLevel(lo + i * step);
    }
    return cl;
  }

  public void addLevel(double level) {
    levels.put(level, null);
  }

  public void addLevel(double level, ContourLineAttribute attr) {
    levels.put(level, attr);
  }

  public DefaultContourLineAttribute getDefaultContourLineAttribute() {
    return defaultAttr;
  }

  public void setDefaultContourLineAttribute(DefaultContourLineAttribute attr) {
    defaultAttr = attr;
  }

  /** the levels in ascending order, each with its line */
  Map<Double, LineAttribute> levels() {
    Map<Double, LineAttribute> m = new TreeMap<>();
    levels.forEach((k, v) -> m.put(k, v == null ? defaultAttr : v));
    return m;
  }
}
