package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Graphics;

import javax.swing.JButton;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Button for a DOM input element (button, submit, reset). The label follows the element's value
 * and the enabled state its disabled flag; clicks reach the form through the DOM events.
 */
class FormInputButton extends JButton implements ObjectPainter, EventListener, Movable
{
    private static final String[] EVENTS = {"focus", "blur", "attrModified"};

    private DInputElement element;
    private ObjectBox box;

    FormInputButton(DElement element, String label) {
        super(label);
        // The element must be a DInputElement, or the cast throws.
        this.element = (DInputElement) element;
        // A non-null value takes the place of the label passed in.
        String value = this.element.getValue();
        if (value != null) {
            setText(value);
        }
        setEnabled(!this.element.getDisabled());
        // These listeners hold this button until dispose removes them with the same types and
        // capture flag.
        for (String type : EVENTS) {
            element.addEventListener(type, this, false);
        }
    }

    public void handleEvent(Event evt) {
        String type = evt.getType();
        if (type.equals("attrModified")) {
            // A changed value resizes the button and reflows its box.
            String value = element.getValue();
            // An attrModified that leaves the shown value unchanged, or has a null value, re-reads
            // the disabled flag instead.
            if (value != null && !value.equals(getText())) {
                setText(value);
                setSize(getPreferredSize());
                // setBox must have been called before a value change arrives, since the box is
                // reflowed here.
                box.invalidate();
                box.reqReflow();
            } else {
                setEnabled(!element.getDisabled());
            }
        } else if (type.equals("focus")) {
            requestFocus();
        } else if (type.equals("blur")) {
            // Blur hands focus to the parent, so the button must be on the page panel by then.
            getParent().requestFocus();
        }
    }

    public void dispose() {
        for (String type : EVENTS) {
            element.removeEventListener(type, this, false);
        }
        // A button that was never added has no parent and is simply not removed.
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
        }
    }

    /** Kept out of tab traversal; focus arrives through DOM focus events. */
    public boolean isFocusTraversable() {
        return false;
    }

    public void setBox(ObjectBox b) { box = b; }
    public ObjectBox getBox() { return box; }
    public void draw(Graphics g) { }

    public void syncLocation(int x, int y) {
        Movable.place(this, box, x, y);
    }

    /** Once displayable, takes its preferred size. */
    public void addNotify() {
        super.addNotify();
        // The size is taken after super.addNotify, once the button is displayable.
        setSize(getPreferredSize());
    }
}
