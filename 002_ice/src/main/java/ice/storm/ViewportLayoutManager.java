/*
 * Lays out a container by passing its whole size to a single Viewport, which places its pilot
 * component or frameset. Preferred and minimum sizes are fixed at 100x100, and add/remove are
 * no-ops.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * A ViewportLayoutManager, which arranges components in an area of a 
 * Container
 */
public class ViewportLayoutManager implements LayoutManager {

  private Viewport viewport;

  public ViewportLayoutManager(Viewport viewport) {
    this.viewport = viewport;
  }

  public void addLayoutComponent(String s, Component c) {
  }

  public void removeLayoutComponent(Component c) {
  }

  public Dimension preferredLayoutSize(Container parent) {
    return new Dimension(100, 100);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return new Dimension(100, 100);
  }

  public void layoutContainer(Container parent) {
    // Holding the AWT tree lock keeps the size read and the child bounds consistent during layout.
    synchronized (parent.getTreeLock()) {
      Dimension d = parent.getSize();
      viewport.viewportLayout(0, 0, d.width, d.height);
    }
  }
}
