// Stands in for the graphics toolkit (not shipped here): common type of the drawing attributes.
package gov.priretec.pmel.sgt;

public interface Attribute {
}
