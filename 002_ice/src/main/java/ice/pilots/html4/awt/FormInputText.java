/*
 * AWT text field bound to an HTML input element. Every edit is written to the element's value
 * through textValueChanged. A change event is dispatched only when focus is lost for good and the
 * text differs from what the field held when focus arrived. attrModified events copy read-only,
 * disabled and value back from the element through syncFromElement. The field is sized from its
 * preferred size once the peer exists.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.EventListener;

class FormInputText
    extends TextField
    implements ObjectPainter,
        TextListener,
        FocusListener,
        EventListener,
				Movable {

  private DInputElement element;

  private ObjectBox box;

  private int w,h;

  /**
   * Text at the start of the current focus span; null between spans.
   */
  private String savedText;

  FormInputText(
      DElement ina) {
    super();
    element = (DInputElement) ina;

    syncFromElement();

    // A size of zero or less falls back to 20 columns.
    int size = element.getAttributeAsInt("size");
    if (size <= 0) {
      size = 20;
    }

    setColumns(size);

    setBackground(Color.white);
    setFont(new Font("Monospaced", Font.PLAIN, 12));

    addTextListener(this);
    addFocusListener(this);

    element.addEventListener("attrModified", this, false);
    element.addEventListener("focus", this, false);
    element.addEventListener("blur", this, false);
  }

  private void syncFromElement() {
    setEditable(!element.getReadOnly());
    setEnabled(!element.getDisabled());
    String data = element.getValue();
    // Replacing only a differing value means repeated attrModified events with the same value
    // leave the text untouched.
    if (data != null && !data.equals(getText())) {
      setText(data);
    }
  }

  public void textValueChanged(TextEvent ae) {
    element.setValue(getText());
  }

  public void focusGained(FocusEvent e) {
    // Only the first gain in a span records the text, so coming back after a temporary loss keeps
    // the original.
    if (savedText == null) {
      savedText = getText();
    }
  }

  public void focusLost(FocusEvent e) {
    if (e.isTemporary()) {
      return;
    }
    // Typing "ab" into an empty field and leaving dispatches one change. Typing and then deleting
    // back to the saved text dispatches none.
    if (!getText().equals(savedText)) {
      element.dispatchChange();
    }
    savedText = null;
  }

  public void handleEvent(org.w3c.dom.events.Event evt) {
    if (evt.getType().equals("attrModified")) {
      // onmodify state
      syncFromElement();
    } else if (evt.getType().equals("focus")) {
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
   * Out of Tab traversal; DOM focus events move focus instead.
   */
  public boolean isFocusTraversable() {
    return false;
  }

  /** Since Java 1.4 a component that is not focus traversable is not focusable either: typing needs it. */
  public boolean isFocusable() {
    return true;
  }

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

	public void syncLocation(int orgx,int orgy) {
		ObjectBox bx=getBox();
		if(bx!=null) {
		    Point p=new Point(0,0);
		    bx.findAbsolutePosition(p);
		    setLocation(p.x-orgx, p.y-orgy);
		}
	}
}
