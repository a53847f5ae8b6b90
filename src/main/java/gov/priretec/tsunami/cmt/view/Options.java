package gov.priretec.tsunami.cmt.view;

import java.awt.Color;
import java.awt.Font;

/**
 * Plot options. Immutable.
 */
public class Options {
  /** Size of the axis */
  private final double axisSize;
  private final Color  bgColor;
  private final Color  fillColor;
  private final double height;
  private final boolean labelAxes;
  private final Font labelAxesFont;
  private final boolean labelPlanes;
  private final Font labelPlanesFont;
  private final Color lineColor;
  /** Line width for plotting lines */
  private final double lineWidth;
  private final boolean plotAxes;
  private final boolean plotPlanes;
  private final int    size;
  private final double width;
  /** x position of the beach ball center */
  private final double x0;
  /** y position of the beach ball center */
  private final double y0;

  private Options() {
    this(
      0,                                                            // axisSize
      new Color(0xFF, 0xFF, 0xFF),                                  // bgColor
      new Color(0x71, 0xAA, 0xFC),                                  // fillColor
      true,                                                         // labelAxes
      new Font(Font.SANS_SERIF, Font.PLAIN, 24),                    // labelAxesFont
      true,                                                         // labelPlanes
      new Font(Font.SANS_SERIF, Font.PLAIN, 14),                    // labelPlanesFont
      Color.BLACK,                                                  // lineColor
      0.25,                                                         // lineWidth
      true,                                                         // plotAxes
      true,                                                         // plotPlanes
      240,                                                          // size
      0,                                                            // height
      0,                                                            // width
      0,                                                            // x0
      0                                                             // y0
    );
  }

  public Options(
      double axisSize,
      Color bgColor,
      Color fillColor,
      boolean labelAxes,
      Font labelAxesFont,
      boolean labelPlanes,
      Font labelPlanesFont,
      Color lineColor,
      double lineWidth,
      boolean plotAxes,
      boolean plotPlanes,
      int size,
      double height,
      double width,
      double x0,
      double y0
      ) {
    super();
    this.axisSize = axisSize;
    this.bgColor = bgColor;
    this.fillColor = fillColor;
    this.height = height;
    this.labelAxes = labelAxes;
    this.labelAxesFont = labelAxesFont;
    this.labelPlanes = labelPlanes;
    this.labelPlanesFont = labelPlanesFont;
    this.lineColor = lineColor;
    this.lineWidth = lineWidth;
    this.plotAxes = plotAxes;
    this.plotPlanes = plotPlanes;
    this.size = size;
    this.width = width;
    this.x0 = x0;
    this.y0 = y0;
  }

  /** Return v if it is finite and non-zero, otherwise o. */
  private static double truthyOr(double v, double o) {
    return truthy(v) ? v : o;
  }
  
  private static boolean truthy(double v) {
    return Double.isFinite(v) && v != 0.0;
  }
  
  public static Options defaults() {
    return new Options();
  }

  @Override
  public String toString() {
    return "Options ["
        + "axisSize=" + axisSize + ",\n bgColor=" + bgColor + ",\n fillColor=" + fillColor
        + ",\n height=" + height + ",\n labelAxes=" + labelAxes
        + ",\n labelAxesFont=" + labelAxesFont + ",\n labelPlanes=" + labelPlanes
        + ",\n labelPlanesFont=" + labelPlanesFont + ",\n lineColor=" + lineColor
        + ",\n lineWidth=" + lineWidth + ",\n plotAxes=" + plotAxes
        + ",\n plotPlanes=" + plotPlanes + ",\n size=" + size + ",\n width=" + width
        + ",\n x0=" + x0 + ",\n y0=" + y0 + "]"
        ;
  }

  /**
   * Project the x coordinate from a unit-radius circle to the
   * computer screen that is 0,0 in the upper left, increasing rightward
   */
  public double projectX(double x) {
      return getX0() + (getRadius() * x);
  }
  
  /**
   * Project the y coordinate from a unit-radius circle to the
   * computer screen that is 0,0 in the upper left, increasing downward
   */
  public double projectY(double y) {
      return getHeight() - (getY0() + (getRadius() * y));
  }
  
  public double getAxisSize() {
    return truthyOr(axisSize, (int)(getRadius() / 12.5));
  }

  /** Background color */
  public Color getBgColor() {
    return bgColor;
  }
  
  /** Fill color for the shaded portion of the beach ball */
  public Color getFillColor() {
    return fillColor;
  }
  
  public double getHeight() {
    return truthyOr(height, size);
  }
  
  /** Show label text for the axes */
  public boolean isLabelAxes() {
    return labelAxes;
  }

  /** Font to use for axes label */
  public Font getLabelAxesFont() {
    return labelAxesFont;
  }

  /** Show label text for the nodal planes */
  public boolean isLabelPlanes() {
    return labelPlanes;
  }

  /** Font to use for nodal plane label */
  public Font getLabelPlanesFont() {
    return labelPlanesFont;
  }

  /** Line color for plotting */
  public Color getLineColor() {
    return lineColor;
  }

  /** Line width for plotting lines. */
  public double getLineWidth() {
    return lineWidth;
  }

  /** Whether to plot the axes */
  public boolean isPlotAxes() {
    return plotAxes;
  }

  /** Whether to plot the nodal planes */
  public boolean isPlotPlanes() {
    return plotPlanes;
  }

  public double getRadius() {
    return (size - 2) / 2.0;
  }

  /** Size of the plot square */
  public int getSize() {
    return size;
  }
  
  public double getWidth() {
    return truthyOr(width, size);
  }
  
  public double getX0() {
    return truthyOr(x0, getWidth() / 2.0);
  }

  public double getY0() {
    return truthyOr(y0, getHeight() / 2.0);
  }

  /** Make a new Options with the specified bgColor */
  public Options withBgColor(Color bgColor) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  /** Make a new Options with the specified fillColor */
  public Options withFillColor(Color fillColor) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  public Options withHeight(double height) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  /** Make a new Options with the specified labelAxes */
  public Options withLabelAxes(boolean labelAxes) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  /** Make a new Options with the specified labelAxesFont */
  public Options withLabelAxesFont(Font labelAxesFont) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  /** Make a new Options with the specified labelPlanes */
  public Options withLabelPlanes(boolean labelPlanes) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  /** Make a new Options with the specified labelPlanesFont */
  public Options withLabelPlanesFont(Font labelPlanesFont) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  /** Make a new Options with the specified lineColor */
  public Options withLineColor(Color lineColor) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  /** Make a new Options with the specified lineWidth */
  public Options withLineWidth(double lineWidth) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  /** Make a new Options with the specified plotAxes */
  public Options withPlotAxes(boolean plotAxes) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  /** Make a new Options with the specified plotPlanes */
  public Options withPlotPlanes(boolean plotPlanes) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  /** Make a new Options with the specified size of the plot square */
  public Options withSize(int size) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  public Options withWidth(double width) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  /** Make a new Options with the specified x position of beach ball */
  public Options withX0(double x0) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }

  /** Make a new Options with the specified y position of beach ball */
  public Options withY0(double y0) {
    return new Options(axisSize, bgColor, fillColor, labelAxes, labelAxesFont, labelPlanes, labelPlanesFont,
        lineColor, lineWidth, plotAxes, plotPlanes, size, height, width, x0, y0);
  }
}
