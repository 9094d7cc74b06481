/*
 * Ties a radio button to a DInputElement: user selection sets the element's checked state, and
 * attrModified events bring the element's disabled and checked state back into the button. An
 * optional groupButton takes the selection when the element is unchecked while this button is on.
 * Element focus and blur events move Swing focus, and dispose removes those listeners.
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

import javax.swing.JRadioButton;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputRadio extends JRadioButton
    implements ObjectPainter, ItemListener, Movable, EventListener
{ 
    private DInputElement element;
    private ObjectBox objectBox;
    private JRadioButton groupButton;
    
    FormInputRadio(DElement element, JRadioButton group)
    {
	    this.element = (DInputElement)element;
        groupButton = group;
	    // The listener is added before the initial selection, so a checked attribute fires
	    // itemStateChanged and sets the element's checked state to true.
	    addItemListener(this);
        // Initial state comes from whether the checked attribute is present, not from getChecked.
        if (this.element.getAttribute("checked") != null)
            setSelected(true);
        setEnabled(!this.element.getDisabled());
	    this.element.addEventListener("focus",this,false);
	    this.element.addEventListener("blur",this,false);
	    this.element.addEventListener("attrModified",this,false);

        setBorder(null);
        setOpaque(false);
	}
	
	public void itemStateChanged(ItemEvent e) {
	    // Runs on both selection and deselection, writing whatever the button now shows.
	    element.setChecked(isSelected());
	}
	
	public void handleEvent(Event e) {
		String type = e.getType();
	    if(e.getType().equals("focus")){
	    	requestFocus();
	    } else if(e.getType().equals("blur")){
	    	getParent().requestFocus();
	    } else if(type.equals("attrModified")) {
        	setEnabled(!element.getDisabled());
            if (isSelected() != element.getChecked()) {
                // When the element became unchecked while this button is on, the selection moves
                // to groupButton instead of calling setSelected(false); with no groupButton, or
                // when the element became checked, the button takes the element's value directly.
                if (isSelected() && groupButton != null) {
                    groupButton.setSelected(true);  
                } else {
                    setSelected(element.getChecked());
                }
            }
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
    
    public void addNotify() {
        super.addNotify();
        Dimension size = getPreferredSize();
        setSize(size.width, size.height);
    }
    
    public boolean isFocusTraversable() 
    { 
        return false; 
    }

    public boolean isManagingFocus() 
    { 
        return true; 
    }
    
    public void draw(Graphics g)
    {
    }
    
    public void syncLocation(int x,int y) {
    	if (objectBox != null) {
    		Point packadg = new Point (0,0);
    		objectBox.findAbsolutePosition(packadg);
    		this.setLocation (packadg.x - x, packadg.y - y);
    	}
    }
}
