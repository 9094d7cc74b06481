/*
 * Shows a DSelectElement's options in a combo box built over an OptionListModel. reloadModel
 * rebuilds the model and copies the enabled state and selected index; the element reports option
 * selection changes through the GuiObserver hook, which reruns syncSelection. Element focus, blur
 * and attrModified events move focus or update the enabled state, and dispose removes those
 * listeners and clears the observer.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComboBox;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormSelectChoice extends JComboBox
    implements ObjectPainter, Movable, EventListener, DSelectElement.GuiObserver
{
    private DSelectElement selectElement;
    private ObjectBox objectBox;
    private OptionListModel listModel;
    
    FormSelectChoice(DElement element) {
        selectElement = (DSelectElement)element;
        reloadModel();
	    element.addEventListener("focus",this,false);
	    element.addEventListener("blur",this,false);
	    element.addEventListener("attrModified",this,false);
        
        // From here on the element calls onOptionSelectionChange, so the combo box follows
        // selections made on the element.
        selectElement.setGuiObserver(this);
    }
    
    private void reloadModel()
    {
        // Each call builds a new model from the element, replacing the previous one.
        listModel = new OptionListModel(selectElement);
        setModel(listModel);
        
        setEnabled(!selectElement.getDisabled());
        // readOnly is true only around the programmatic setSelectedIndex in syncSelection.
        listModel.readOnly = false;
        
        syncSelection();
    }
    
    private void syncSelection() {
        // The flag is raised only while the combo box is moved to the element's index and dropped
        // right after, so every other selection happens with it false.
        listModel.readOnly = true;
        int idx = selectElement.getSelectedIndex();
        // An index of -1, or one at or past the item count, leaves the combo box's current
        // selection as it is.
        if( (idx >= 0) && (idx < getItemCount())) {
            setSelectedIndex( idx);
        }
        listModel.readOnly = false;
    }
    

    public void onOptionSelectionChange() 
    {
        syncSelection();        
    }
    
    public void handleEvent(Event e) {
        String type = e.getType();
        // Switching on the type's length first limits each branch to one string comparison; any
        // other type, or one of matching length but different text, does nothing.
        switch (type.length()) {
        case 5:
    	    if (type.equals("focus")) {
    		    requestFocus();
                return;
    	    } 
            break;
    	case 4:
    	    if(type.equals("blur")){
    	    	getParent().requestFocus();
                return;
    	    }
            break;
        case 12:
            if(type.equals("attrModified")){
        	    setEnabled(!selectElement.getDisabled());
                return;
    	    }
            break;
        }
    }

    public void dispose() {
	    selectElement.removeEventListener("focus",this,false);
	    selectElement.removeEventListener("blur",this,false);
	    selectElement.removeEventListener("attrModified",this,false);
        
        selectElement.setGuiObserver(null);
        
	    Container parent = getParent();
	    if (parent != null) 
    	    parent.remove(this);
    }
	
    public void setBox(ObjectBox b) 
    { 
        objectBox = b;
        // A null box only clears the field; a non-null one rebuilds the model from the element's
        // current options.
        if( b != null) {
            reloadModel();
        }
    }
    
    public ObjectBox getBox() { return objectBox;}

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
        // After this component, focus moves on to the parent container.
        setNextFocusableComponent( getParent() );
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
