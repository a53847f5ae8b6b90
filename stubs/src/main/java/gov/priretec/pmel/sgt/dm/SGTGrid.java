// Stands in for the graphics toolkit (not shipped here): a 2-D grid, z flat with y varying fastest.
package gov.priretec.pmel.sgt.dm;

import gov.priretec.pmel.util.GeoDate;
import gov.priretec.pmel.util.GeoDateArray;
import gov.priretec.pmel.util.Range2D;
import gov.priretec.pmel.util.SoTRange;

public interface SGTGrid extends SGTData {
  double[] getXArray();

  int getXSize();

  double[] getYArray();

  int getYSize();

  double[] getZArray();

  Range2D getZRange();

  GeoDate[] getTimeArray();

  GeoDateArray getGeoDateArray();

  int getTSize();

  SGTMetaData getZMetaData();

  SGTGrid getAssociatedData();

  boolean hasAssociatedData();

  boolean hasXEdges();

  double[] getXEdges();

  SoTRange getXEdgesRange();

  boolean hasYEdges();

  double[] getYEdges();

  SoTRange getYEdgesRange();

  GeoDate[] getTimeEdges();

  GeoDateArray getGeoDateArrayEdges();
}
