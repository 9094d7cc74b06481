/*
 * Shows a DSelectElement as a scrolling JList, in single or multiple selection mode depending on
 * the element's multiple flag. Selection flows both ways: syncSelection copies the element's
 * selected options into the list, and valueChanged passes each row the user changed to
 * setSelectedIndexByUser. The updating flag separates the two, so list changes made while syncing
 * are not sent back. Element focus, blur and attrModified events move focus or update the enabled
 * state, the GuiObserver hook resyncs on option selection changes, and dispose undoes these
 * registrations.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormSelectList extends JScrollPane
    implements ObjectPainter, ListSelectionListener, Movable, EventListener, DSelectElement.GuiObserver
{
    private DSelectElement selectElement;
    private ObjectBox objectBox;
    private JList list;
    // Set while the list is synced from the element, so valueChanged ignores it
    private boolean updating;
    
    
    FormSelectList(DElement element, int size)
    {
    	selectElement = (DSelectElement)element;
    	list = new JList();
    	// The size argument becomes the number of rows shown before the scroll pane scrolls.
    	list.setVisibleRowCount(size);
    	// Selection mode is fixed here; syncSelection later reads it to choose between per-option
    	// and single-index copying.
    	if(selectElement.getMultiple())
    		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    	else
    		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        reloadModel();
	    setViewportView(list);
	    list.addListSelectionListener(this);
	    selectElement.addEventListener("focus",this,false);
	    selectElement.addEventListener("blur",this,false);
	    selectElement.addEventListener("attrModified",this,false);
        selectElement.setGuiObserver(this);
    }
    
    private void reloadModel()
    {
        // Replacing the model clears the list's selection, which can fire valueChanged; the raised
        // flag keeps that from reaching the element.
        updating = true;
        
        list.setModel(new OptionListModel(selectElement));
	    list.setEnabled(!selectElement.getDisabled());
        
        updating = false;
        
        syncSelection();
    }
    
    private void syncSelection() {
        updating = true;
        // Clearing first drops rows the element no longer selects; each addSelectionInterval below
        // fires valueChanged, ignored while updating is true.
        list.clearSelection();
        if(list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION){
		    // Options are walked in order alongside a counter, so the option at position 2 selects
		    // list row 2.
		    DOptionElement kid = selectElement.firstDOption();
            int optionIdx = 0;
		    while (kid != null) { 
			    if(kid.getSelected()){
				    list.addSelectionInterval(optionIdx, optionIdx);
			    }
		        kid = selectElement.nextDOption(kid);
                optionIdx++;
	        }
        } else {
            int idx = selectElement.getSelectedIndex();
            // A negative selected index means nothing is selected, so the list stays cleared.
            if( idx >= 0) {
                list.addSelectionInterval(idx, idx);
            }
        }
        updating = false;
    }
	
	public void valueChanged(ListSelectionEvent e) {
        // Changes made by syncSelection or reloadModel arrive with updating set and are dropped
        // here.
        if( !updating) {
          DOptionElement kid = selectElement.firstDOption();
          int optionIdx = 0;
          while (kid != null) { 
              // Calls setSelectedIndexByUser for every row whose state differs. For example,
              // clicking row 2 while row 0 was selected differs at rows 0 and 2, so both indexes
              // are passed. A multiple select toggles the row, so a deselected row is turned off;
              // a single select ignores its already selected row.
              if (kid.getSelected() != list.isSelectedIndex(optionIdx)) {
                  selectElement.setSelectedIndexByUser( optionIdx);
              }
              kid = selectElement.nextDOption(kid);
              optionIdx++;
          }
	    }
    }

    public void onOptionSelectionChange() 
    {
        syncSelection();        
    }
	
    public void handleEvent(Event e) {
        String type = e.getType();
        switch (type.length()) {
        case 4:
            if (type.equals("blur")){
                getParent().requestFocus();
                return;
            }
            break;
        case 5:
            if(type.equals("focus")){
                requestFocus();
                return;
            }
            break;
        case 12:
            if(type.equals("attrModified")){
                list.setEnabled(!selectElement.getDisabled());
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
        // A null box only clears the field; a non-null one rebuilds the list model and selection
        // from the element.
        if( b!= null) {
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
    }

    public void draw(Graphics g)
    {
    	
    }
    
    /**
     * Places the scroll pane at the box's absolute position minus (x, y); without a box it stays
     * where it is.
     */
    public void syncLocation(int x,int y) {
    	if (objectBox != null) {
    		Point packadg = new Point (0,0);
    		objectBox.findAbsolutePosition(packadg);
    		this.setLocation (packadg.x - x, packadg.y - y);
    	}
    }
}
