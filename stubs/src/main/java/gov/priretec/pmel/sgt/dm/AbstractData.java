// Stands in for the graphics toolkit (not shipped here): common state of data objects and their events.
package gov.priretec.pmel.sgt.dm;

import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.util.SoTRange;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class AbstractData implements SGTData {
  protected String id_;
  protected String title_;
  protected SoTRange xRange_;
  protected SoTRange yRange_;
  protected boolean xTime_;
  protected boolean yTime_;
  protected boolean dynamic_;
  protected SGTMetaData xMetaData_;
  protected SGTMetaData yMetaData_;
  protected PropertyChangeSupport changes_ = new PropertyChangeSupport(this);

  public AbstractData() {
  }

  public String getTitle() {
    return title_;
  }

  public SGLabel getKeyTitle() {
    return null;
  }

  public String getId() {
    return id_;
  }

  public boolean isXTime() {
    return xTime_;
  }

  public boolean isYTime() {
    return yTime_;
  }

  public SGTMetaData getXMetaData() {
    return xMetaData_;
  }

  public SGTMetaData getYMetaData() {
    return yMetaData_;
  }

  public SoTRange getXRange() {
    return xRange_;
  }

  public SoTRange getYRange() {
    return yRange_;
  }

  public boolean isDynamic() {
    return dynamic_;
  }

  public void setDynamic(boolean dynamic) {
    dynamic_ = dynamic;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    changes_.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    changes_.removePropertyChangeListener(l);
  }

  /** min and max of the finite values, NaN ends when there are none */
  static SoTRange.Double rangeOf(double[] a) {
    double min = Double.NaN;
    double max = Double.NaN;
    for (double v : a == null ? new double[0] : a) {
      if (!Double.isNaN(v)) {
        min = Double.isNaN(min) ? v : Math.min(min, v);
        max = Double.isNaN(max) ? v : Math.max(max, v);
      }
    }
    return new SoTRange.Double(min, max);
  }
}
