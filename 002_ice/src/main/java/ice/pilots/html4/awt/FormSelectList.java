/*
 * Shows a select element as a multi-row AWT list and keeps the two in step in both directions. The
 * constructor copies the options and the disabled state, then registers for the focus, blur and
 * attrModified DOM events and as the element's GUI observer; dispose undoes exactly these
 * registrations. A user's click reaches the element through itemStateChanged, and changes on the
 * element come back through onOptionSelectionChange and onAttrModified. The updating flag is
 * raised around each programmatic change to the list so that the change is not sent back to the
 * element.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.List;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class FormSelectList extends List implements ObjectPainter, ItemListener, EventListener, Movable, DSelectElement.GuiObserver {

    /**
     * Cast from the DElement given to the constructor, so the factory must pass a select element
     * or the constructor throws ClassCastException.
     */
    private DSelectElement selectElement;
    private ObjectBox box;
    /**
     * Cached size reported by getWidth and getHeight. It stays 0 until addNotify, a font change
     * while displayable, or a relabelled option measures the preferred size.
     */
    private int w, h;
    /**
     * True while this class is itself changing the list, so itemStateChanged ignores any item
     * events fired during that time.
     */
    private boolean updating;

    FormSelectList(DElement el, int size) {
        super(size);
        selectElement = (DSelectElement) el;

        if ( selectElement.getMultiple() ) {
            this.setMultipleMode(true);
        }

        rebuildItems();

        this.setEnabled(selectElement.getDisabled() == false);
        this.addItemListener(this);

        selectElement.addEventListener("focus", this, false);
        selectElement.addEventListener("blur", this, false);
        selectElement.addEventListener("attrModified", this, false);
        selectElement.setGuiObserver(this);
    }


    private void rebuildItems() {
        //propagate new options into working List
        int rl_count = this.getItemCount();
        DOptionElement option;

        int i = 0;
        for (option = selectElement.firstDOption();
                i < rl_count && option != null;
                i++, option = selectElement.nextDOption(option)) {
            String rl_text = this.getItem(i);
            String el_text = option.getLabelOrText();
            if (rl_text.length()!=el_text.length() || !rl_text.equals(el_text)) {
                break;
            }
        }
        // The rebuild is skipped only when every item matched and both sequences ended together.
        // With items A,B and options A,B,C, the loop stops at i=2 with C still pending, so the
        // list is rebuilt.
        if ((i == rl_count) && (option == null)) {
            return;
        }

        //rebuild it
        updating = true;
        this.removeAll();
        option = selectElement.firstDOption();
        // i counts list positions, so each selected option selects the item at its own index.
        for (i=0; option!=null; option = selectElement.nextDOption(option)) {
            this.add(option.getLabelOrText());
            if (option.getSelected()) {
                this.select(i);
            }
            i++;
        }
        updating = false;
    }

    private void syncSelection() {
        //sync item selection
        updating = true;
        DOptionElement opt = selectElement.firstDOption();
        // Walks the options and the list positions together and sets every item explicitly, so
        // options that are no longer selected are deselected as well.
        for (int i=0; opt!=null; opt = selectElement.nextDOption(opt), i++) {
            if (opt.getSelected()) {
                this.select(i);
            } else {
                this.deselect(i);
            }
        }
        updating = false;
    }

    public void itemStateChanged(ItemEvent e) {
        if (!updating) {
            Object x = e.getItem();
            // For an AWT List the event item is the Integer index of the row the user clicked, and
            // that index is passed on as a user selection.
            if (x instanceof Integer) {
                int i = ((Integer) x).intValue();
                selectElement.setSelectedIndexByUser(i);
            }
        }
    }

// -- DSelectElement.GuiObserver

    public void onOptionSelectionChange() {
        syncSelection();
    }

// -- DOM event adapter

    public void handleEvent(Event evt) {
        String type = evt.getType();
        switch ( type.length() ) { //from 'length' we know string 'type'
            case 12: {  //attrModified
                // The equals check is still needed, because any other event type of the same
                // length would otherwise reach this branch.
                if (type.equals("attrModified")) {
                    onAttrModified(evt);
                }
                break;
                        }

            case 5 : { //focus
            if(type.equals("focus")) {
                        this.requestFocus();
        }
        break;
    }

    case 4 : { //blur
        if(type.equals("blur")) {
        Container parent = this.getParent();
        parent.requestFocus();
        }
        break;
        }
    }
    }

private void onAttrModified(Event evt) {
    // The enabled state is refreshed on every attribute change, whichever node the event came
    // from.
    this.setEnabled(selectElement.getDisabled() == false);

    //react to option text change
    EventTarget t = evt.getTarget();
    // getOptionIndex tells whether the target is one of the options. The bounds check also rejects
    // an index that the list does not hold yet.
    int ix = selectElement.getOptionIndex(t);
    if (ix >= 0 && ix < this.getItemCount()) {
        updating = true;
        DOptionElement option = (DOptionElement) t;
        String el_label = option.getLabel();
        // Only the label attribute is used here; a null label leaves the item text unchanged.
        if (el_label != null && !(this.getItem(ix).equals(el_label))) {
            this.replaceItem(el_label, ix);
            //resize to the new preferred size and reflow the box
            Dimension dim = this.getPreferredSize();
            w = dim.width;
            h = dim.height;
            this.setSize(w, h);
            // Relies on setBox having been called first, since box is dereferenced here.
            box.invalidate();
            box.reqReflow();
        }
        updating = false;
    }
}

public void dispose() {
// remove event listeners previously registered
selectElement.removeEventListener("focus", this, false);
selectElement.removeEventListener("blur", this, false);
selectElement.removeEventListener("attrModified", this, false);
selectElement.setGuiObserver(null);

    //remove parent
    Container parent = this.getParent();
    if (parent != null) {
        parent.remove(this);
    }
}
// -- Movable

public void setBox(ObjectBox box) {
    this.box = box;
    if (box != null) {
        // Refills the list when it is placed in a box, which picks up any options the element
        // gained after construction.
        rebuildItems();
    }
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

public boolean isFocusTraversable() {
    return false;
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

public void addNotify() {
    // Once the peer exists, the preferred size is known, so it is cached in w and h and applied.
    super.addNotify();
    Dimension dim = this.getPreferredSize();
    w = dim.width;
    h = dim.height;
    this.setSize(w, h);
}

// -- ObjectPainter
public void draw(Graphics g) {
    // The light gray outline is drawn only while the component is not visible.
    if (isVisible()) {
        return;
    }
    g.setColor(Color.lightGray);
    g.drawRect(0, 0, w - 1, h - 1);
}
// -- Movable impl

public void syncLocation(int x, int y) {
    // Lays out the list, then places it at the box's absolute position minus the given offset. For
    // example, a box at (120, 300) with offset (0, 100) puts the list at (120, 200).
    super.doLayout();
    if (box != null) {
        Point loc = new Point(0, 0);
        box.findAbsolutePosition(loc);
        this.setLocation(loc.x - x, loc.y - y);
    }
}


}
