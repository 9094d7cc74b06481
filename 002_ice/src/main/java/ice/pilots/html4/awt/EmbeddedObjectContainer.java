/*
 * Panel holding an embedded object, placed over the page where the object's layout box sits.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;

import java.awt.Panel;
import java.awt.Point;

class EmbeddedObjectContainer extends Panel implements Movable {

  EmbeddedObject embeddedObject;

  EmbeddedObjectContainer(EmbeddedObject oa) {
    embeddedObject=oa;
  }

  public void setSize(int w,int h) {
    super.setSize(w,h);
    validate();
  }

  /**
   * Afterwards p holds the box's page position. A box at (120,300) with origin (0,250) puts the
   * panel at (120,50), and without a box nothing moves.
   */
  public void syncLocation(int orgx,int orgy) {
    ObjectBox bx=embeddedObject.getBox();
    if (bx != null) {
      Point p=new Point(0,0);
      bx.findAbsolutePosition(p);
      setLocation(p.x-orgx, p.y-orgy);
    }
  }
}
