/*
 * Binds a text field to a DInputElement's value, read-only and disabled flags in both directions:
 * document edits write the whole text into the element and attrModified events copy the element
 * back through refreshFromElement. focusGained and focusLost remember the text at the start of an
 * editing session and dispatch the element's change event when it differs at the end. The
 * element's focus and blur events move Swing focus; dispose drops those element listeners.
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

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputText extends JTextField 
    implements ObjectPainter, DocumentListener, FocusListener, EventListener, Movable
{
  private DInputElement element;
  private ObjectBox objectBox;
  
  // Text at the time focus was gained, used to detect a change on focus loss
  private String focusText;
  
  FormInputText(DElement element)
  {
	  this.element = (DInputElement) element;
	  // Filled in before the document listener is attached, so the initial value is not written
	  // back into the element.
	  refreshFromElement();
	  int size = element.getAttributeAsInt("size");
	  // Zero or negative sizes use 20; one column is added, so a size of 30 gives 31 columns.
	  if(size <= 0){
		  size = 20;
	  }
	  setColumns(size + 1);
	  setFont(new Font("Monospaced", Font.PLAIN, 12));
	  setOpaque(true);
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
	  // Skipping setText when the text already matches avoids firing the document listeners, which
	  // would store the value in the element again.
	  if((value != null) && (!value.equals(getText())))
		  setText(value);
  }
  
  public void insertUpdate(DocumentEvent event) {
	  // Stores the whole current text on every edit, so the element's value follows each
	  // keystroke.
	  element.setValue(getText());
  }
  
  public void removeUpdate(DocumentEvent event) {
	  element.setValue(getText());
  }
  
  public void changedUpdate(DocumentEvent event) {
	  element.setValue(getText());
  }
  
  public void focusGained(FocusEvent event) {
	  if(focusText == null) {
		  focusText = getText();
	  }
  }
  
  public void focusLost(FocusEvent event) {
	  // A temporary loss keeps the session open; on a permanent loss, starting from "ab" and
	  // ending with "abc" dispatches change, and clearing focusText lets the next focusGained
	  // start a new session.
	  if (event.isTemporary())
		  return;
	  if(!getText().equals(focusText))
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

  /**
   * Kept out of Tab traversal; focus reaches the field through a click or the element's focus
   * event.
   */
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
