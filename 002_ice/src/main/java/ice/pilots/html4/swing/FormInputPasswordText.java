/*
 * Binds a password field to a DInputElement's value, read-only and disabled flags in both
 * directions. Every document edit writes the full text into the element, while attrModified events
 * copy the element back through refreshFromElement. focusGained and focusLost dispatch the
 * element's change event once per editing session, and the element's focus and blur events move
 * Swing focus. dispose removes the element listeners the constructor registered.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputPasswordText extends JPasswordField
		implements ObjectPainter, DocumentListener, FocusListener, EventListener, Movable
{
	private DInputElement element;
	private ObjectBox objectBox;
	
	// Text at the time focus was gained, used to detect a change on focus loss
	private String focusText;
	
	FormInputPasswordText(DElement element)
	{
		this.element = (DInputElement)element;
		setFont(new Font("Monospaced", Font.PLAIN, 12));
		int size = element.getAttributeAsInt("size");
		// A negative size falls back to 20; one column is added on top, so a size of 8 gives 9
		// columns.
		if(size < 0){
			size = 20;
		}
		setColumns(size + 1);
		setOpaque(true);
		// Runs before the document listener is added, so filling in the initial value is not
		// written back to the element.
		refreshFromElement();
		getDocument().addDocumentListener(this);
		addFocusListener(this);
		this.element.addEventListener("attrModified",this,false);
		this.element.addEventListener("focus",this,false);
		this.element.addEventListener("blur",this,false);
	}
	
	private void refreshFromElement() {
		setEditable(!element.getReadOnly());
		setEnabled(!element.getDisabled());
		String value = element.getValue();
		// setText fires the document listeners, which store the text in the element again; the
		// equality check skips that when the field already shows the value.
		if((value != null) && (!value.equals(getText())))
			setText(value);
	}
	
	public void insertUpdate(DocumentEvent event) {
		element.setValue(getText());
	}
	
	public void removeUpdate(DocumentEvent event) {
		element.setValue(getText());
	}
	
	public void changedUpdate(DocumentEvent event) {
		element.setValue(getText());
	}
	
	public void focusGained(FocusEvent event) {
		// Only the first gain records the text, so focus regained after a temporary loss keeps the
		// value from the start of the session.
		if(focusText == null)
			focusText = getText();
	}
	
	public void focusLost(FocusEvent event) {
		// Temporary losses keep focusText; on a permanent loss, "ab" edited to "abc" differs and
		// dispatches change, then the record is cleared for the next session.
		if(event.isTemporary()) return;
		if (!getText().equals(focusText))
			element.dispatchChange();
		focusText = null;
	}
	
	public void handleEvent(Event e) {
		if(e.getType().equals("attrModified")){
			refreshFromElement();
		} else if(e.getType().equals("focus")){
			requestFocus();
		} else if(e.getType().equals("blur")){
			getParent().requestFocus();
		}
	}
	
	public void	dispose() {
		this.element.removeEventListener("focus",this,false);
		this.element.removeEventListener("blur",this,false);
		this.element.removeEventListener("attrModified",this,false);
		Container parent = getParent();
		if (parent != null) 
			parent.remove(this);
	}
	
	public void setBox(ObjectBox b) { objectBox = b;}
 	public ObjectBox getBox() { return objectBox;}
 	
	public boolean isFocusTraversable() 
	{ 
		return false; 
	}

	/** Since Java 1.4 a component that is not focus traversable is not focusable either: typing needs it. */
	public boolean isFocusable() {
	    return true;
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

	public void syncLocation(int x,int y) {
		if (objectBox != null) {
			Point packadg = new Point (0,0);
			objectBox.findAbsolutePosition(packadg);
			this.setLocation (packadg.x - x, packadg.y - y);
		}
	}
}
