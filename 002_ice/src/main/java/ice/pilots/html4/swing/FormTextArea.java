/*
 * Wraps a MyTextArea, built with the given DomEventAdapter, in a scroll pane and binds it to a
 * DTextAreaElement's value, read-only and disabled flags. Document edits write the full text into
 * the element, attrModified events copy the element back, and focus bookkeeping dispatches the
 * element's change event when a session ends with different text. Element focus and blur events
 * move Swing focus to the inner text area or the parent; dispose removes those element listeners.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormTextArea extends JScrollPane
    implements ObjectPainter, DocumentListener, FocusListener, Movable, EventListener
{
  private DTextAreaElement textAreaElement;
  private ObjectBox objectBox;
  private JTextArea textArea;

  // Text at the time focus was gained, used to detect a change on focus loss
  private String focusText;


  FormTextArea(DElement element, DomEventAdapter adapter)
  {
    textAreaElement = (DTextAreaElement) element;
    int rows = element.getAttributeAsInt("rows");
    int cols = element.getAttributeAsInt("cols");
    // Negative rows or cols fall back to 2 rows and 20 columns; any other value, zero included,
    // goes straight to the text area.
    if(rows < 0){
      rows = 2;
    }
    if(cols < 0){
      cols = 20;
    }

    textArea = new MyTextArea(rows, cols, adapter);
    setViewportView(textArea);
    // Runs before the document listener is attached, so loading the initial value does not write
    // it back to the element.
    refreshFromElement();
    // Puts the caret at the start after the initial text is set, so the view begins at the first
    // line.
    textArea.setCaretPosition(0);
    textArea.getDocument().addDocumentListener(this);
    // Focus is tracked on the inner text area, not on the scroll pane.
    textArea.addFocusListener(this);

    textAreaElement.addEventListener("focus",this,false);
    textAreaElement.addEventListener("blur",this,false);
    textAreaElement.addEventListener("attrModified",this,false);

    setOpaque(true);

  }

  private void refreshFromElement() {
    textArea.setEditable(!textAreaElement.getReadOnly());
    textArea.setEnabled(!textAreaElement.getDisabled());
    String value = textAreaElement.getValue();
    // An unchanged value skips setText, so the document listeners do not write it into the element
    // again.
    if((value != null) && (!value.equals(textArea.getText())))
      textArea.setText(value);
  }

  public void insertUpdate(DocumentEvent event) {
    textAreaElement.setValue(textArea.getText());
  }
  public void removeUpdate(DocumentEvent event) {
    textAreaElement.setValue(textArea.getText());
  }

  public void changedUpdate(DocumentEvent event) {
    textAreaElement.setValue(textArea.getText());
  }

  public void focusGained(FocusEvent event) {
    if(focusText == null)
      focusText = textArea.getText();
  }

  public void focusLost(FocusEvent event) {
    // Temporary losses keep the record; text "hi" at focus and "hi!" at a permanent loss
    // dispatches change, and clearing focusText starts a new session.
    if (event.isTemporary())
      return;

    if (!textArea.getText().equals(focusText))
      textAreaElement.dispatchChange();
    focusText = null;
  }

  public void handleEvent(Event e) {
    if(e.getType().equals("attrModified")){
      refreshFromElement();
    } else if(e.getType().equals("focus")){
      // Focus goes to the inner text area, which receives the keys, rather than to the scroll
      // pane.
      textArea.requestFocus();
    } else if(e.getType().equals("blur")){
      getParent().requestFocus();
    }
  }

  public void	dispose() {
    textAreaElement.removeEventListener("focus",this,false);
    textAreaElement.removeEventListener("blur",this,false);
    textAreaElement.removeEventListener("attrModified",this,false);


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
