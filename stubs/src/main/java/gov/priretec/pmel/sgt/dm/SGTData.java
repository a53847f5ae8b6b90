// Stands in for the graphics toolkit (not shipped here): what every drawable data object offers.
package gov.priretec.pmel.sgt.dm;

import gov.priretec.pmel.sgt.SGLabel;
import gov.priretec.pmel.util.SoTRange;
import java.beans.PropertyChangeListener;

public interface SGTData {
  String getTitle();

  SGLabel getKeyTitle();

  String getId();

  SGTData copy();

  boolean isXTime();

  boolean isYTime();

  SGTMetaData getXMetaData();

  SGTMetaData getYMetaData();

  SoTRange getXRange();

  SoTRange getYRange();

  void addPropertyChangeListener(PropertyChangeListener l);

  void removePropertyChangeListener(PropertyChangeListener l);
}
