// Stands in for the graphics toolkit (not shipped here): a polyline of x and y values.
package gov.priretec.pmel.sgt.dm;

import gov.priretec.pmel.util.GeoDate;
import gov.priretec.pmel.util.GeoDateArray;

public interface SGTLine extends SGTData {
  double[] getXArray();

  double[] getYArray();

  GeoDate[] getTimeArray();

  GeoDateArray getGeoDateArray();

  double[] getAssociatedData();

  boolean hasAssociatedData();
}
