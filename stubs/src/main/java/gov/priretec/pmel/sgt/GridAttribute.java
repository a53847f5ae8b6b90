// Stands in for the graphics toolkit (not shipped here): how a grid is drawn, 0 raster, 2 contours, 3 and 4 both.
package gov.priretec.pmel.sgt;

public class GridAttribute implements Attribute {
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
    this.cmap = cmap;
  }

  public void setStyle(int style) {
    this.style = style;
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
