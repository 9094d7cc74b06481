/*
 * AWT drop-down list that mirrors the options of an HTML select element. rebuildItems fills the
 * list from the element's options, and syncSelectedIndex copies the selected index. User picks go
 * back through itemStateChanged, and the element calls onOptionSelectionChange when its selection
 * changes. The updating flag surrounds programmatic changes so their item events are not reported
 * as user choices. attrModified events update a single option label, and dispose clears the
 * observer and the listeners.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class FormSelectChoice
    extends Choice
    implements ObjectPainter, ItemListener,
		EventListener, Movable, DSelectElement.GuiObserver {


  private DSelectElement selectElement;

  private ObjectBox box;

  private int w, h;

	/**
	 * True while the list is being changed from code; itemStateChanged does nothing then.
	 */
	private boolean updating;

  FormSelectChoice(
      DElement ina) {
    super();
    selectElement = (DSelectElement) ina;

    rebuildItems();
    addItemListener(this);

    selectElement.addEventListener("focus", this, false);
    selectElement.addEventListener("blur", this, false);
    selectElement.addEventListener("attrModified", this, false);

    selectElement.setGuiObserver(this);
  }

  private void rebuildItems() {
		// Counts how many leading items already match the options' label-or-text.
		int nitems=getItemCount();
		int i=0;
		DOptionElement dop=selectElement.firstDOption();
		while(i<nitems && dop!=null) {
			String label=getItem(i);
			String stext=dop.getLabelOrText();
			if((label.length()!=stext.length()) || !label.equals(stext)) {
				break;
			}
			dop=selectElement.nextDOption(dop);
			i=i+1;
		}

    // Rebuilds unless items and options matched one for one. For example, items A,B with options
    // A,B,C stop at i=2 with C left over, so the list is rebuilt.
    if(i!=nitems || dop!=null) {
			// need synch
			updating=true;
			removeAll();
			int nopts=0;
			dop=selectElement.firstDOption();
			while(dop!=null) {
				addItem(dop.getLabelOrText());
				dop=selectElement.nextDOption(dop);
				nopts=nopts+1;
			}
			setEnabled(!selectElement.getDisabled());
			updating=false;
		}

		syncSelectedIndex();
  }

	private void syncSelectedIndex() {
		updating=true;
		int selidx=selectElement.getSelectedIndex();
		// An index of -1 or past the end leaves the current choice as it is.
		if(selidx>=0 && selidx<getItemCount()) {
    	    select(selidx);
		}
		updating=false;
	}

  /**
   * Called when the state of item is changed
   */
  public void itemStateChanged(ItemEvent ie) {
		if(!updating) {
    	    int idx=getSelectedIndex();
  		    // Reports the pick as the user's own, unlike the programmatic syncs.
  		    selectElement.setSelectedIndexByUser(idx);
		}
  }

	public void onOptionSelectionChange() {
		syncSelectedIndex();
	}

  public void handleEvent(org.w3c.dom.events.Event evt) {
    String type = evt.getType();
    // Switches on the length first and then checks with equals: "blur" has 4 characters, "focus" 5
    // and "attrModified" 12.
    switch (type.length()) {
    case 4:
      if (type.equals("blur")) {
        Component parent = getParent();
        parent.requestFocus();
      }
      break;

    case 5:
      if (type.equals("focus")) {
        requestFocus();
      }
      break;

    case 12:
      if (type.equals("attrModified")) {
        updateOption(evt);
      }
      break;
    }
  }

  private void updateOption(org.w3c.dom.events.Event evt) {
    // onchange state
    setEnabled(!selectElement.getDisabled());
    EventTarget t = evt.getTarget();
    // An index outside the list means the target is not one of the shown items, and it is ignored.
    int idx = selectElement.getOptionIndex(t);
    if (idx >= 0 && idx < getItemCount()) {
			updating=true;
      String data = ((DOptionElement) t).getLabel();
      // A differing label is swapped in by remove and insert, which can move the selection, so the
      // old index is selected again. The new text changes the preferred size, so the box reflows.
      if (data != null && !getItem(idx).equals(data)) {
        int sel = getSelectedIndex();
        remove(idx);
        insert(data, idx);
        if (sel >= 0) {
          select(sel);
        }
        Dimension d = getPreferredSize();
        w = d.width;
        h = d.height;
        setSize(w, h);
        box.invalidate();
        box.reqReflow();
      }
			updating=false;
    }
  }

  public void dispose() {
    selectElement.removeEventListener("focus", this, false);
    selectElement.removeEventListener("blur", this, false);
    selectElement.removeEventListener("attrModified", this, false);
    selectElement.setGuiObserver(null);

    Container parent=getParent();
    if(parent!=null) {
        parent.remove(this);
    }
  }

  public void setBox(ObjectBox b) {
    box = b;
    // Setting a box re-checks the list against the element's options.
    if(box!=null) {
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
		// Lays out the choice's contents, then moves it to its box's page position minus the
		// origin.
		super.doLayout();
		ObjectBox bx=getBox();
		if(bx!=null) {
		    Point p=new Point(0,0);
		    bx.findAbsolutePosition(p);
		    setLocation(p.x-orgx, p.y-orgy);
		}
	}
}
