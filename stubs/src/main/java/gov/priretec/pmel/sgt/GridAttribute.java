// Stands in for the graphics toolkit (not shipped here): how a grid is drawn,
// style 0 raster, 2 contours, 3 and 4 both.
package gov.priretec.pmel.sgt;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class GridAttribute implements Attribute {
  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  private int style;
  private ColorMap cmap;
  private ContourLevels levels;

  public GridAttribute(int style, ColorMap cmap) {
    this.style = style;
    this.cmap = cmap;
  }

  public GridAttribute(ContourLevels levels) {
    this.levels = levels;
    this.style = 2;
  }

  public void setColorMap(ColorMap cmap) {
    ColorMap old = this.cmap;
    this.cmap = cmap;
    changes.firePropertyChange("colorMap", old, cmap);
  }

  public void setStyle(int style) {
    int old = this.style;
    this.style = style;
    changes.firePropertyChange("style", old, style);
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    changes.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    changes.removePropertyChangeListener(l);
  }

  public ContourLevels getContourLevels() {
    return levels;
  }

  int getStyle() {
    return style;
  }

  ColorMap getColorMap() {
    return cmap;
  }
}
