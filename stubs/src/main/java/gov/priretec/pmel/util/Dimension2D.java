// Stands in for the graphics toolkit (not shipped here): a width and height in physical units.
package gov.priretec.pmel.util;

public class Dimension2D {
  public double width;
  public double height;

  public Dimension2D(double width, double height) {
    this.width = width;
    this.height = height;
  }
}
