// Stands in for the graphics toolkit (not shipped here): maps user values to physical units on one axis.
package gov.priretec.pmel.sgt;

public abstract class AxisTransform {
  public abstract boolean isSpace();

  abstract double getTransP(double u);

  abstract double getTransU(double p);
}
