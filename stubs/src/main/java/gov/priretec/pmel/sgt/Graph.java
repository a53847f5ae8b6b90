// Stands in for the graphics toolkit (not shipped here): a graph drawn into one layer.
package gov.priretec.pmel.sgt;

import java.awt.Graphics;

public abstract class Graph {
  protected Layer layer_;

  public Layer getLayer() {
    return layer_;
  }

  abstract void draw(Graphics g);
}
