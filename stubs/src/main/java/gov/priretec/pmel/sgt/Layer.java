// Stands in for the graphics toolkit (not shipped here): a sheet of the pane with a physical size,
// one graph and its labels. Physical units map to pixels at one scale, centred, y up.
package gov.priretec.pmel.sgt;

import gov.priretec.pmel.util.Dimension2D;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

public class Layer extends JComponent {
  private Dimension2D sizeP;
  private Graph graph;
  private final List<LayerChild> children = new ArrayList<>();

  public Layer(String name, Dimension2D sizeP) {
    setName(name);
    this.sizeP = sizeP;
  }

  public void setSizeP(Dimension2D sizeP) {
    this.sizeP = sizeP;
  }

  public void setGraph(Graph graph) {
    this.graph = graph;
    graph.layer_ = this;
  }

  public Graph getGraph() {
    return graph;
  }

  public void addChild(LayerChild child) {
    children.add(child);
    child.setLayer(this);
  }

  public LayerChild[] getChildren() {
    return children.toArray(new LayerChild[0]);
  }

  public JPane getPane() {
    return getParent() instanceof JPane ? (JPane) getParent() : null;
  }

  /** the pixel area: the pane's, as every layer covers it */
  private Component area() {
    return getParent() != null ? getParent() : this;
  }

  public double getXSlope() {
    return Math.min(area().getWidth() / sizeP.width, area().getHeight() / sizeP.height);
  }

  public double getYSlope() {
    return getXSlope();
  }

  public double getXOffset() {
    return (area().getWidth() - getXSlope() * sizeP.width) / 2;
  }

  public double getYOffset() {
    return area().getHeight() - (area().getHeight() - getYSlope() * sizeP.height) / 2;
  }

  public int getXPtoD(double xp) {
    return (int) Math.round(getXSlope() * xp + getXOffset());
  }

  public int getYPtoD(double yp) {
    return (int) Math.round(getYOffset() - getYSlope() * yp);
  }

  public double getXDtoP(int xd) {
    return (xd - getXOffset()) / getXSlope();
  }

  public double getYDtoP(int yd) {
    return (getYOffset() - yd) / getYSlope();
  }

  /** the graph, then the labels */
  void draw(Graphics g) {
    if (graph != null) {
      graph.draw(g);
    }
    for (LayerChild c : children) {
      try {
        c.draw(g);
      } catch (LayerNotFoundException e) {
        // a child without a layer is not drawn
      }
    }
  }
}
