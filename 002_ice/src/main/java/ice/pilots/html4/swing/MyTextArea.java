package ice.pilots.html4.swing;

import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

/**
 * Text area that passes key events to the DomEventAdapter before Swing handles them. It stays out
 * of tab traversal.
 */
class MyTextArea extends JTextArea {
	
	private DomEventAdapter adapter;
	
	MyTextArea(int rows, int cols, DomEventAdapter adapter) {
	    super(rows,cols);
	    this.adapter = adapter;

    }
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
    
	// Lets the DOM see the key first; a consumed event is not passed on
	protected void processKeyEvent(KeyEvent e) {
		adapter.preProcessKey(e);
		if (e.isConsumed())
			return;
		super.processKeyEvent(e);
	}
}
