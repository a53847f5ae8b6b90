// Stands in for the graphics toolkit (not shipped here): gives every child the whole parent.
package gov.priretec.pmel.sgt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class StackedLayout implements LayoutManager {
  public StackedLayout() {
  }

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  public Dimension preferredLayoutSize(Container parent) {
    return parent.getSize();
  }

  public Dimension minimumLayoutSize(Container parent) {
    return new Dimension(0, 0);
  }

  public void layoutContainer(Container parent) {
    for (Component c : parent.getComponents()) {
      c.setBounds(0, 0, parent.getWidth(), parent.getHeight());
    }
  }
}
