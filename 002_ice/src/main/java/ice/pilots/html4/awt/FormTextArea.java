/*
 * Shows a textarea element as an AWT text area, copying its rows, cols, value, read-only and
 * disabled state at construction. Every edit is written straight back to the element. A change
 * event is dispatched only when focus is lost permanently and the text differs from what it was
 * when focus arrived. DOM focus and blur events move AWT focus, attrModified makes the control
 * re-read the element's state, and dispose removes these DOM listeners.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/** AWT TextArea form control for textarea elements */
class FormTextArea extends TextArea implements ObjectPainter, TextListener, FocusListener, EventListener, Movable {

    private DTextAreaElement textElement;
    private int w, h;
    private ObjectBox box;
    private String initialValue;


    FormTextArea(DElement el) {
        super();
        textElement = (DTextAreaElement)el;

        //set defaults
        int rows = el.getAttributeAsInt("rows");
        int cols = el.getAttributeAsInt("cols");
        // A negative rows or cols value falls back to a 2 by 20 area.
        if ( rows<0 ) rows = 2;
        if ( cols<0 ) cols = 20;
        this.setRows(rows);
        this.setColumns(cols);

        //apply default val
        this.setText(textElement.getValue());
        // Applies the read-only and disabled state. The text was set just before, so refreshValue
        // finds it equal and does not set it again.
        this.refreshValue();

        //register listeners
        this.addTextListener(this);
        this.addFocusListener(this);
        textElement.addEventListener("focus", this, false);
        textElement.addEventListener("blur", this, false);
        textElement.addEventListener("attrModified", this, false);
    }



    private void refreshValue() {
        ///refresh input
        this.setEditable( textElement.getReadOnly() == false);
        this.setEnabled( textElement.getDisabled() == false);
        //set text
        String newValue = textElement.getValue();
        // A null element value leaves the shown text alone, and the text is only replaced when it
        // actually differs.
        if (newValue != null && !(newValue.equals(this.getText()))) {
            this.setText(newValue);
        }
    }


    public void textValueChanged(TextEvent evt) {
        // Runs on every edit, so the element's value follows the text keystroke by keystroke.
        textElement.setValue(this.getText());
    }

    public void focusGained(FocusEvent evt) {
        // remember the value on focus to detect a change on blur
        if (initialValue == null) {
            initialValue = this.getText();
        }
    }

    public void focusLost(FocusEvent evt) {
        // A temporary loss, such as to another window, neither dispatches a change nor resets the
        // snapshot.
        if (evt.isTemporary()) {
            return;
        }
        //send change event
        if (!this.getText().equals(initialValue)) {
            textElement.dispatchChange();
        }
        initialValue = null;
    }




// -- Java Interface for W3C DOM events
    public void handleEvent(Event evt) {
        if ( evt.getType().equals("attrModified") ) {
            refreshValue();
        } else
        if ( evt.getType().equals("focus") ) {
            this.requestFocus();
        } else
        if ( evt.getType().equals("blur") ) {
            Container parent = this.getParent();
            parent.requestFocus();
        }
    }



    public void dispose() {
        // remove event listeners previously registered
        textElement.removeEventListener("focus", this, false);
        textElement.removeEventListener("blur", this, false);
        textElement.removeEventListener("attrModified", this, false);

        //remove parent
        Container parent = this.getParent();
        if (parent != null)
            parent.remove(this);
    }

// -- Movable

    public void setBox(ObjectBox box) {
        this.box = box;
    }

    public ObjectBox getBox() {
        return box;
    }

    public int getWidth() { return w; }
    public int getHeight() { return h; }

// -- Focus traversal

    public boolean isFocusTraversable() {
        return false;
    }

    /** Since Java 1.4 a component that is not focus traversable is not focusable either: typing needs it. */
    public boolean isFocusable() {
        return true;
    }


    public void addNotify() {
        super.addNotify();
        // Caches the preferred size once the peer exists. Before that, w and h are 0, and getWidth
        // and getHeight report 0.
        Dimension dim = this.getPreferredSize();
        w = dim.width;
        h = dim.height;
        this.setSize(w,h);
    }

// -- ObjectPainter

    public void draw(Graphics g) {
        // The light gray outline is drawn only while the component is not visible.
        if ( this.isVisible() ) {
            return;
        }

        g.setColor(Color.lightGray);
        g.drawRect(0,0,w-1,h-1);
    }

    /**
     * Unlike the select list, no layout pass runs before positioning. The location is the box's
     * absolute position minus the given offset.
     */
    public void syncLocation(int x, int y) {
        if (box != null) {
            Point loc = new Point(0,0);
            box.findAbsolutePosition(loc);
            this.setLocation(loc.x - x, loc.y - y);
        }
    }
}
