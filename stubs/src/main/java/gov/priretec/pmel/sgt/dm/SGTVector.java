// Stands in for the graphics toolkit (not shipped here): u and v component grids drawn as arrows.
package gov.priretec.pmel.sgt.dm;

import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.util.SoTRange;
import java.beans.PropertyChangeListener;

public class SGTVector implements SGTData {
  private final SGTGrid u;
  private final SGTGrid v;

  public SGTVector(SGTGrid u, SGTGrid v) {
    this.u = u;
    this.v = v;
  }

  public SGTGrid getU() {
    return u;
  }

  public SGTGrid getV() {
    return v;
  }

  /**
   * Taken from the u grid here, whereas the toolkit's vector keeps a title of its own.
   */
  public String getTitle() {
    return u.getTitle();
  }

  public SGLabel getKeyTitle() {
    return null;
  }

  public String getId() {
    return u.getId();
  }

  public SGTData copy() {
    return new SGTVector((SGTGrid) u.copy(), (SGTGrid) v.copy());
  }

  /**
   * Always false in this stub, as is isYTime below, while the toolkit's vector reports the u
   * grid's setting.
   */
  public boolean isXTime() {
    return false;
  }

  public boolean isYTime() {
    return false;
  }

  public SGTMetaData getXMetaData() {
    return u.getXMetaData();
  }

  public SGTMetaData getYMetaData() {
    return u.getYMetaData();
  }

  public SoTRange getXRange() {
    return u.getXRange();
  }

  public SoTRange getYRange() {
    return u.getYRange();
  }

  /** listeners hear the changes of both component grids */
  public void addPropertyChangeListener(PropertyChangeListener l) {
    u.addPropertyChangeListener(l);
    v.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    u.removePropertyChangeListener(l);
    v.removePropertyChangeListener(l);
  }
}
