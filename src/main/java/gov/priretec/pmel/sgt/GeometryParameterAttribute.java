package gov.priretec.pmel.sgt;

/**
 * Marker interface for Geometry attributes that can be applied on a per data basis.
 */
public interface GeometryParameterAttribute {
}
