/*
 * AWT checkbox bound to an HTML input element's checked and disabled state. User toggles reach
 * itemStateChanged, which writes the new state to the element and dispatches a change.
 * attrModified events copy the element's state back, and a DOM click toggles the box and runs the
 * same path as a user toggle. Focus and blur are mirrored to AWT focus, and the size comes from
 * the preferred size once the peer exists. dispose removes the four listeners and the component.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.w3c.dom.events.EventListener;

class FormInputCheckbox
    extends Checkbox
    implements ObjectPainter, ItemListener, EventListener, Movable {
  private DInputElement element;

  private ObjectBox box;

  private int w, h;

  private Checkbox linkedCheckbox;

  FormInputCheckbox(
      DElement ina,
      Checkbox parent) {
    super();
    element = (DInputElement) ina;
    linkedCheckbox = parent;

    setState(element.getChecked());
    setEnabled(!element.getDisabled());
    addItemListener(this);

    element.addEventListener("focus", this, false);
    element.addEventListener("blur", this, false);
    element.addEventListener("attrModified", this, false);
    element.addEventListener("click", this, false);
  }

  /**
   * Called when the state of item is changed
   */
  public void itemStateChanged(ItemEvent ie) {
    // The comparison keeps a state copied from the element from being sent back as a change. Only
    // a real difference updates the element and fires the change event.
    if (getState() != element.getChecked()) {
      element.setChecked(getState());
      element.dispatchChange();
    }
  }

	protected void processMouseEvent(MouseEvent e) {
		e.consume();
		super.processMouseEvent(e);
	}

	protected void processKeyEvent(KeyEvent e) {
		e.consume();
		super.processKeyEvent(e);
	}

  public void handleEvent(org.w3c.dom.events.Event evt) {
    String type = evt.getType();

    if (type.equals("focus")) {
      requestFocus();
    } else if (type.equals("blur")) {
      Component parent = getParent();
      parent.requestFocus();
    } else if (type.equals("attrModified")) {
      // Copies from the element to the widget only; setState does not fire an item event, so no
      // change is dispatched.
      setState(element.getChecked());
      setEnabled(!element.getDisabled());
		} else if(type.equals("click")) {
			// itemStateChanged ignores its argument, so null is passed. After the toggle the state
			// differs from the element, so the change is dispatched.
			setState(!getState());
			itemStateChanged(null);
    }
  }

  public void dispose() {
    element.removeEventListener("focus", this, false);
    element.removeEventListener("blur", this, false);
    element.removeEventListener("attrModified", this, false);
    element.removeEventListener("click", this, false);

    Container parent=getParent();
    if(parent!=null) {
        parent.remove(this);
    }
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
   * The size is taken once the peer exists, and w and h are what getWidth and getHeight report to
   * the layout.
   */
  public void addNotify() {
    super.addNotify();
    Dimension d = getPreferredSize();
    w = d.width;
    h = d.height;
    setSize(w, h);
  }

  public boolean isFocusTraversable() {
    return false;
  }

  public void draw(Graphics g) {
    if(isVisible()) {
        return;
    }
    g.setColor(Color.lightGray);
    g.drawRect(0, 0, w - 1, h - 1);
  }

	/**
	 * Moves the checkbox to its box's page position minus the origin; without a box it stays put.
	 */
	public void syncLocation(int orgx,int orgy) {
		ObjectBox bx=getBox();
		if(bx!=null) {
		    Point p=new Point(0,0);
		    bx.findAbsolutePosition(p);
		    setLocation(p.x-orgx, p.y-orgy);
		}
	}
}
