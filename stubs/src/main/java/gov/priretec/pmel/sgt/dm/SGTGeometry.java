// Stands in for the graphics toolkit (not shipped here): a JTS geometry with optional values and label.
package gov.priretec.pmel.sgt.dm;

import com.vividsolutions.jts.geom.Geometry;

public interface SGTGeometry {
  Geometry getGeometry();

  boolean hasValue();

  double getValue();

  double getValue(int index);

  String getLabel();
}
