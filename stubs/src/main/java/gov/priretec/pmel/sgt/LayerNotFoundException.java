// Stands in for the graphics toolkit (not shipped here): an item drawn without a layer.
package gov.priretec.pmel.sgt;

public class LayerNotFoundException extends Exception {
  public LayerNotFoundException() {
    super("no layer");
  }
}
