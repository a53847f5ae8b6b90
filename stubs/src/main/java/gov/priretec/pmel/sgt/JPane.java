// Stands in for the graphics toolkit (not shipped here): the Swing component showing the layers,
// painted in child order (first added at the bottom); a mouse drag fires "zoomRectangle".
package gov.priretec.pmel.sgt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class JPane extends JLayeredPane {
  private boolean batch;
  private boolean mouseEnabled = true;
  private Rectangle drag;

  public JPane(String id, Dimension size) {
    setName(id);
    setSize(size);
    setPreferredSize(size);
    MouseAdapter zoom = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        drag = mouseEnabled && SwingUtilities.isLeftMouseButton(e)
            ? new Rectangle(e.getX(), e.getY(), 0, 0) : null;
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        if (drag != null) {
          drag.width = e.getX() - drag.x;
          drag.height = e.getY() - drag.y;
          repaint();
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (drag != null) {
          Rectangle r = box(drag);
          drag = null;
          repaint();
          firePropertyChange("zoomRectangle", null, r);
        }
      }
    };
    addMouseListener(zoom);
    addMouseMotionListener(zoom);
  }

  private static Rectangle box(Rectangle d) {
    return new Rectangle(Math.min(d.x, d.x + d.width), Math.min(d.y, d.y + d.height),
        Math.abs(d.width), Math.abs(d.height));
  }

  /** paints every layer onto g at the current size */
  public void draw(Graphics g) {
    for (Component c : getComponents()) {
      if (c instanceof Layer) {
        Graphics lg = g.create();
        ((Layer) c).draw(lg);
        lg.dispose();
      }
    }
  }

  @Override
  protected void paintChildren(Graphics g) {
    draw(g);
    super.paintChildren(g);
    if (drag != null) {
      Rectangle r = box(drag);
      g.setColor(Color.black);
      g.drawRect(r.x, r.y, r.width, r.height);
    }
  }

  /** true holds redraws back until false */
  public void setBatch(boolean batch) {
    this.batch = batch;
    if (!batch) {
      repaint();
    }
  }

  public void setModified(boolean modified, String message) {
    if (modified && !batch) {
      repaint();
    }
  }

  public void setMouseEventsEnabled(boolean enabled) {
    mouseEnabled = enabled;
  }

  public Component getComponent() {
    return this;
  }
}
