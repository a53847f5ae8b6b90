// Stands in for the graphics toolkit (not shipped here): a list of data items drawn with one attribute.
package gov.priretec.pmel.sgt.dm;

import com.vividsolutions.jts.geom.Envelope;
import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.util.SoTRange;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

public class Collection extends Vector<Object> implements SGTData {
  private final transient PropertyChangeSupport changes = new PropertyChangeSupport(this);
  private boolean dynamic;

  public Collection() {
  }

  public boolean isDynamic() {
    return dynamic;
  }

  /**
   * Always null in this stub, as is getId below, whereas the toolkit's collection returns the
   * title it was built with.
   */
  public String getTitle() {
    return null;
  }

  public SGLabel getKeyTitle() {
    return null;
  }

  public String getId() {
    return null;
  }

  public SGTData copy() {
    Collection c = new Collection();
    c.addAll(this);
    return c;
  }

  public boolean isXTime() {
    return false;
  }

  public boolean isYTime() {
    return false;
  }

  public SGTMetaData getXMetaData() {
    return null;
  }

  public SGTMetaData getYMetaData() {
    return null;
  }

  public SoTRange getXRange() {
    Envelope e = envelope();
    return new SoTRange.Double(e.getMinX(), e.getMaxX());
  }

  public SoTRange getYRange() {
    Envelope e = envelope();
    return new SoTRange.Double(e.getMinY(), e.getMaxY());
  }

  /** the bounds of all items, whether data objects or geometries */
  private Envelope envelope() {
    Envelope e = new Envelope();
    for (Object o : this) {
      if (o instanceof SGTGeometry) {
        e.expandToInclude(((SGTGeometry) o).getGeometry().getEnvelopeInternal());
      } else if (o instanceof SGTData) {
        SoTRange x = ((SGTData) o).getXRange();
        SoTRange y = ((SGTData) o).getYRange();
        if (x != null && y != null && !Double.isNaN(x.getStart().getDouble())) {
          e.expandToInclude(x.getStart().getDouble(), y.getStart().getDouble());
          e.expandToInclude(x.getEnd().getDouble(), y.getEnd().getDouble());
        }
      }
    }
    return e;
  }

  /** the listener also hears the data items held now */
  public void addPropertyChangeListener(PropertyChangeListener l) {
    changes.addPropertyChangeListener(l);
    forEach(o -> {
      if (o instanceof SGTData) {
        ((SGTData) o).addPropertyChangeListener(l);
      }
    });
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    changes.removePropertyChangeListener(l);
    forEach(o -> {
      if (o instanceof SGTData) {
        ((SGTData) o).removePropertyChangeListener(l);
      }
    });
  }
}
