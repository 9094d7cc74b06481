/*
 * AWT button that shows an HTML input element on the page and follows that element's changes. The
 * constructor takes the element's value as the label and listens for the element's focus, blur and
 * attrModified DOM events, which handleEvent mirrors onto the button. The size is taken from the
 * preferred size once the peer exists and again when the font changes. A label change that alters
 * the size makes the layout box reflow. dispose removes the listeners and takes the button out of
 * its parent.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;

import org.w3c.dom.events.EventListener;

class FormInputButton
    extends Button
    implements ObjectPainter,
        EventListener,
        Movable {
  private DInputElement element;

  private ObjectBox box;

  private int w, h;

  FormInputButton(
      DElement ina,
      String s) {
    super(s);
    element = (DInputElement) ina;

    // A null value keeps the label passed in as s.
    String init = element.getValue();
    if (init != null) {
      setLabel(init);
    }
    setEnabled(!element.getDisabled());

    element.addEventListener("focus", this, false);
    element.addEventListener("blur", this, false);
    element.addEventListener("attrModified", this, false);
  }

  public void handleEvent(org.w3c.dom.events.Event evt) {
    if (evt.getType().equals("attrModified")) { // onchange state
      String value = element.getValue();
      // Only a differing label is applied, because new text changes the preferred size and forces
      // the box to reflow.
      if (value != null && !value.equals(getLabel())) {
        setLabel(value);
        Dimension d = getPreferredSize();
        w = d.width;
        h = d.height;
        setSize(w, h);
        box.invalidate();
        box.reqReflow();
      } else {
        setEnabled(!element.getDisabled());
      }
    } else if (evt.getType().equals("focus")) {
      // DOM focus and blur move AWT focus, and blur hands it to the parent container.
      requestFocus();
    } else if (evt.getType().equals("blur")) {
      Component parent = getParent();
      parent.requestFocus();
    }
  }

  public void dispose() {
    element.removeEventListener("focus", this, false);
    element.removeEventListener("blur", this, false);
    element.removeEventListener("attrModified", this, false);

    Container parent=getParent();
    if(parent!=null) {
        parent.remove(this);
    }
  }

  /**
   * Kept out of Tab traversal, so focus arrives through the DOM focus event.
   */
  public boolean isFocusTraversable() {
    return false;
  }

  public void setBox(ObjectBox b) {
    box = b;
  }

  public ObjectBox getBox() {
    return box;
  }

  public int getWidth() {
    return w;
  }

  public int getHeight() {
    return h;
  }

  /**
   * The layout sets the page's font after addNotify took the size: the size is taken again.
   */
  public void setFont(Font font) {
    super.setFont(font);
    if (isDisplayable()) {
      Dimension d = getPreferredSize();
      w = d.width;
      h = d.height;
      setSize(w, h);
    }
  }

  /**
   * The preferred size is only known once the peer exists. w and h are taken here and reported to
   * the layout by getWidth and getHeight.
   */
  public void addNotify() {
    super.addNotify();
    Dimension d = getPreferredSize();
    w = d.width;
    h = d.height;
    setSize(w, h);
  }

  public void draw(Graphics g) {
    if(isVisible()) {
        return;
    }
    g.setColor(Color.lightGray);
    g.drawRect(0, 0, w - 1, h - 1);
  }

  /**
   * Places the button at its box's page position minus the given origin; without a box it stays
   * put.
   */
  public void syncLocation(int orgx,int orgy) {
    ObjectBox bx=getBox();
    if (bx != null) {
      Point p=new Point(0,0);
      bx.findAbsolutePosition(p);
      setLocation(p.x-orgx, p.y-orgy);
    }
  }
}
