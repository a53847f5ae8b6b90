// Stands in for the graphics toolkit (not shipped here): the property a per-geometry value drives.
package gov.priretec.pmel.sgt.dm;

public enum GeometryParameter {
  LabelVisible, LabelSize, LabelColor, MarkOutlineVisible, Visible,
  FillColor, FillTransparency, LineColor, LineTransparency, MarkCode, MarkSize
}
