// Stands in for the graphics toolkit (not shipped here): an item a layer draws besides its graph.
package gov.priretec.pmel.sgt;

import java.awt.Graphics;

public interface LayerChild {
  void setLayer(Layer layer);

  void draw(Graphics g) throws LayerNotFoundException;
}
