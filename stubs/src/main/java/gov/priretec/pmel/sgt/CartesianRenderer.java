// Stands in for the graphics toolkit (not shipped here): draws one data object of a CartesianGraph.
package gov.priretec.pmel.sgt;

import gov.priretec.pmel.sgt.dm.SGTData;
import java.awt.Graphics;
import java.beans.PropertyChangeListener;

public abstract class CartesianRenderer implements PropertyChangeListener {
  protected CartesianGraph cg_;

  public abstract SGTData getData();

  public abstract void draw(Graphics g);

  public abstract void drawDynamicData(Graphics g);

  public abstract Attribute getAttribute();

  public abstract CartesianGraph getCartesianGraph();

  public abstract SGTData getDataAt(java.awt.Point pt);

  /** asks the pane for a redraw */
  protected void modified(String message) {
    if (cg_ != null) {
      cg_.modified(message);
    }
  }
}
