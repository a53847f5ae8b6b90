// Stands in for the graphics toolkit (not shipped here): styling of a GeometryCollection.
package gov.priretec.pmel.sgt;

import gov.priretec.pmel.sgt.dm.GeometryParameter;
import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class GeometryAttribute implements Attribute {
  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  private final int mark;
  private Color defaultFillColor = Color.gray;
  private final LineAttribute outline = new LineAttribute(0, Color.black);
  private boolean drawOutline = true;

  public GeometryAttribute() {
    this(2);
  }

  /** mark: the plot mark code of points */
  public GeometryAttribute(int mark) {
    this.mark = mark;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    changes.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    changes.removePropertyChangeListener(l);
  }

  public Color getDefaultFillColor() {
    return defaultFillColor;
  }

  public void setDefaultFillColor(Color color) {
    Color old = defaultFillColor;
    defaultFillColor = color;
    changes.firePropertyChange("defaultFillColor", old, color);
  }

  public ColorMap getFillColor() {
    return null;
  }

  public boolean isGeometrySimplified() {
    return false;
  }

  public double getSimplifyDistanceTolerance() {
    return -1;
  }

  public GeometryParameter[] getGeometryParameters() {
    return new GeometryParameter[0];
  }

  public GeometryParameterAttribute[] getGeometryParameterAttributes() {
    return new GeometryParameterAttribute[0];
  }

  public int getGeometryParameterAttributeSize() {
    return 0;
  }

  public LineAttribute getOutlineAttribute() {
    return outline;
  }

  public boolean isDrawOutline() {
    return drawOutline;
  }

  public void setDrawOutline(boolean draw) {
    boolean old = drawOutline;
    drawOutline = draw;
    changes.firePropertyChange("drawOutline", old, draw);
  }

  public boolean isVisible() {
    return true;
  }

  public double getFillMarkHeightP() {
    return 0.2;
  }

  public boolean isDrawLabel() {
    return false;
  }

  public int getLabelPosition() {
    return 0;
  }

  public double getLabelHeightP() {
    return 0.15;
  }

  public Color getLabelColor() {
    return Color.black;
  }

  public Font getLabelFont() {
    return new Font(Font.DIALOG, Font.PLAIN, 12);
  }

  public boolean isDrawBox() {
    return false;
  }

  public Color getBoxColor() {
    return Color.black;
  }

  public double getBoxGrowBy() {
    return 0;
  }

  int getMark() {
    return mark;
  }
}
