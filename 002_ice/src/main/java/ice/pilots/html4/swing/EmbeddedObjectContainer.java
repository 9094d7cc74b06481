package ice.pilots.html4.swing;

import ice.pilots.html4.EmbeddedObject;

import javax.swing.JPanel;

/**
 * Holds an embedded object's component (a frame's viewport, an applet...) on the page panel, at
 * the object's box.
 */
class EmbeddedObjectContainer extends JPanel implements Movable {

  EmbeddedObject embeddedObject;

  EmbeddedObjectContainer(EmbeddedObject object) {
    embeddedObject=object;
  }

  /** Re-validates after every resize so the embedded component is laid out to the new size. */
  public void setSize(int w,int h) {
    super.setSize(w,h);
    validate();
  }

  public void syncLocation(int x,int y) {
    // The box's absolute position less the origin x,y; without a box the container does not move.
    Movable.place(this, embeddedObject.getBox(), x, y);
  }
}
