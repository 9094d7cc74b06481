/*
 * Mirrors a DInputElement's checked and disabled state in a Swing checkbox and writes user clicks
 * back to the element. The constructor copies the element's state, then listens both to the
 * checkbox's item changes and to the element's focus, blur and attrModified events, which dispose
 * removes again. Position comes from syncLocation once a box is set, and size from addNotify.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputCheckbox extends JCheckBox 
	implements ObjectPainter, ItemListener, Movable, EventListener
{
	private DInputElement element;
	private ObjectBox objectBox;
	
    FormInputCheckbox(DElement element)
	{
		this.element = (DInputElement)element;
		// State is copied before addItemListener runs, so this initial setSelected does not reach
		// itemStateChanged.
		setSelected(this.element.getChecked());
		setEnabled(!this.element.getDisabled());
		addItemListener(this);
		this.element.addEventListener("focus",this,false);
		this.element.addEventListener("blur",this,false);
		this.element.addEventListener("attrModified",this,false);
		setOpaque(false);
	}
	
	public void itemStateChanged(ItemEvent e) {
		// The comparison stops echoes: when attrModified calls setSelected with the element's own
		// value, both already match and no change event is dispatched.
		if(element.getChecked() != isSelected()) {
			element.setChecked(isSelected());
			element.dispatchChange();
		}
	}
	
	public void handleEvent(Event e) {
		String type = e.getType();
		if (type.equals("focus")) {
			requestFocus();
		} else if (type.equals("blur")) {
			getParent().requestFocus();
		} else if (type.equals("attrModified")) {
			setEnabled(!element.getDisabled());
			setSelected(element.getChecked());
		}
	}
	
	public void dispose() {
		this.element.removeEventListener("focus",this,false);
		this.element.removeEventListener("blur",this,false);
		this.element.removeEventListener("attrModified",this,false);
		Container parent = getParent();
		if (parent != null) 
			parent.remove(this);
	}
	
	public void setBox(ObjectBox b) { objectBox = b;}
 	public ObjectBox getBox() { return objectBox;}
	public void draw(Graphics g) {; }

	/**
	 * Turns the box's absolute position into coordinates relative to (x, y); a box at (120, 300)
	 * with x=0, y=200 lands at (120, 100). Nothing moves until setBox has given a box.
	 */
	public void syncLocation(int x,int y) {
		if (objectBox != null) {
			Point packadg = new Point (0,0);
			objectBox.findAbsolutePosition(packadg);
			this.setLocation (packadg.x - x, packadg.y - y);
		}
	}
    
    public boolean isFocusTraversable() 
    { 
        return false; 
    }

    public boolean isManagingFocus() 
    { 
        return true; 
    }
    
    public void addNotify() {
    	super.addNotify();
    	Dimension size = getPreferredSize();
    	setSize(size.width, size.height);
    }
}
