package ice.pilots.html4;

import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
   This class implements behaviours to change focus between elements
   that accept focus, i.e. that by using TAB or ACCESSKEY get focus
   on HTML-form elements and links.

   It handles two kinds of events:
   
   - click events to change focus (dispatch DOMFocusIn event)
   - key events to set focus via ACCESSKEY or TAB
 */
public class FocusManager implements EventListener {
	// Currently focused element, identified by index in a vector (domnodes)
	// if == -1 no element is focused.
	protected int theFocusedElement = -1;

	protected Vector domnodes;
	protected Vector cssboxes;
	// Hashtable mapping accesskeys to DNode's
	protected Hashtable accesskeys;

	protected DDocument doc;
	protected CSSLayout layout;
	
	public FocusManager(DDocument doc, CSSLayout layout) {
		domnodes = new Vector();
		cssboxes = new Vector();
		accesskeys = new Hashtable();
		this.doc = doc;
		this.layout = layout;
	}
	
	/**
	   Resets focus data.
	*/
	void reset() {
		domnodes.removeAllElements();
		cssboxes.removeAllElements();
		theFocusedElement = -1;
	}
	
	void flush() {
	}
	
	/*
	  Register an accesskey for retrieval of domnode.
	 */
	protected void registerAccesskey(Object accessKey, Object domnode) {
		// Only the first character of the key is stored, and as a Long. Lookups must use a Long
		// built from the char code, as handleEvent does. An empty key string registers nothing.
		String key = accessKey.toString();
		if (key.length() == 0) return;
		long n = key.charAt(0);
		accesskeys.put(new Long(n), domnode);
	}

	protected Object lookupAccesskey(Object key) {
		return accesskeys.get(key);
	}
	
	// --- Focus management
	
	protected void setFocusedBox(DNode domnode) {
		if (domnode == null)
			setFocusedBox(-1);
		else {
			setFocusedBox(domnodes.indexOf(domnode));
		}
	}
	
	protected void setFocusedBox(int index) {
		// Refocusing the current index does nothing and dispatches no events.
		if (theFocusedElement == index) {
			return;
		}
		if (index == -1) {
			layout.setFocusedBox(null);
		} else {
			// FocusOut is sent for the old element before theFocusedElement changes, and then
			// FocusIn for the new one.
			layout.setFocusedBox((CSSBox)cssboxes.elementAt(index));
		}

		// Dispatch event 'DOMFocusOut'
		if (theFocusedElement != -1) {
			DOMEvent e = doc.createDOMEvent(DOMEvent.BLUR);
			e.target = ((DNode)domnodes.elementAt(theFocusedElement));
			doc.dispatchEvent(e);
		}

		// Set focus to element.
		theFocusedElement = index;

		// Dispatch event 'DOMFocusIn'
		if (theFocusedElement != -1) {
			DOMUIEvent e = (DOMUIEvent)doc.createDOMEvent(DOMEvent.FOCUS);
			Point p = new Point();
			((CSSBox)cssboxes.elementAt(index)).findAbsolutePosition(p);
			e.setPosX(p.x);
			e.setPosY(p.y);
			e.target = (DNode)domnodes.elementAt(theFocusedElement);
			doc.dispatchEvent(e);
		}

	}
	
	/**
	   Registers a focused element.
	   The order in which this method is called determines the
	   sequence of which elements get focus when pressing the TAB
	   key.
	*/
	void registerFocusable(CSSBox cb, DElement dElement) {
		domnodes.addElement(dElement);
		cssboxes.addElement(cb);
		if (dElement.getAttribute(4)!=null) {
			registerAccesskey(dElement.getAttribute(4), dElement);
		}
	}
	
	
	//
	// DOM Event handler, called when mouse/keyboard events occur in a document.

	public void handleEvent(Event event) {
		DOMUIEvent e = (DOMUIEvent)event;
		long keycode = e.getKeyCode();
		// try TAB
		if (e.typeId == DOMEvent.KEYDOWN && keycode == 9L) {
			int i;
			if (e.getShiftKey()) {
				i = previousFocus();
			} else {
				i = nextFocus();
			}
			if (i == -1) {
				setFocusedBox(-1);
			} else {
				setFocusedBox(i);
				e.preventDefault();
			}
		} else if (e.typeId == DOMEvent.KEYDOWN) {
			if (keycode == 32L) {
				// trigger onclick
				if (theFocusedElement == -1) return;
				DNode n = getFocusedElement();
				int code = n.nameId;
				if (code == 82) {
					return;
				}
				if (code == 47) {
					String type = ((DInputElement)n).getType();
					if (type == null ||
							type.equalsIgnoreCase("text") ||
							type.equalsIgnoreCase("password"))
						return;
				}
				DOMEvent o = doc.createDOMEvent(DOMEvent.CLICK);
				o.target = n;
				doc.dispatchEvent(o);
				
			} else if (keycode == 10L) {
				// submit the form of a focused text or password input
				if (theFocusedElement == -1) return;
				DNode n = getFocusedElement();
				if (n instanceof DInputElement) {
					DInputElement input = (DInputElement)n;
					String type = input.getType();
					// This throws if getType returns null, unlike the space branch above, which
					// checks for null.
					if (type.equalsIgnoreCase("text") ||
							type.equalsIgnoreCase("password")) {
						DFormElement df = (DFormElement)input.getForm();
						if (df == null) return;
						df.submit(true);
					} else {
						return;
					}
				} else {
					return;
				}
			} else if (e.getAltKey()) {
				// try ACCESSKEY
				// Use getCharCode, to use the Keycode for ASCII characters
				// (could be different depending on control-, shift- states).
				DNode dfe = (DNode)lookupAccesskey(new Long(e.getCharCode()));
				if (dfe == null) {
					return;
				}
				setFocusedBox(dfe);
				e.preventDefault();
			}
		} else if (e.typeId == DOMEvent.MOUSEDOWN) {
			// A click with no target clears focus. A target with no box leaves focus unchanged.
			if (e.target == null) {
				setFocusedBox(-1);
			} else {
				CSSBox cb = layout.findBoxForNode(e.target);
				if (cb != null) {
					setFocusedBox(cb.getDomNode());
				}
			}
		}
	}

	protected boolean isDisabled(int i) {
		// An index out of range counts as disabled, which ends the skip loops.
		if (i < 0 || i >= domnodes.size()) {
			return true;
		} else {
			DNode dfe = (DNode)domnodes.elementAt(i);
			if (dfe instanceof DElement &&
				((DElement)dfe).getAttribute("disabled") != null) {
				return true;
			}
		}
		return false;
	}

	protected int nextFocus() {
		if (domnodes.size() == 0) {
			return -1;
		}
		if (theFocusedElement == -1)
			return 0;
		// Compares elements by identity, so a node registered twice can end the search early.
		if (domnodes.elementAt(theFocusedElement)==domnodes.lastElement())
			return -1;
		int i = theFocusedElement + 1;
		boolean disabled = true;
		while (disabled) {
			if (i == domnodes.size())
				return -1;
			if (isDisabled(i)) {
				// skip disabled elements
				i++;
			} else {
				disabled = false;
			}
		}
		return i;
	}
	
	protected int previousFocus() {
		if (domnodes.size() == 0) {
			return -1;
		}
		if (theFocusedElement == -1)
			return domnodes.indexOf(domnodes.lastElement());
		
		int i = theFocusedElement - 1;
		boolean disabled = true;
		while (disabled) {
			if (i < 0)
				return -1;
			if (isDisabled(i)) {
				// skip disabled elements
				i--;
			} else {
				disabled = false;
			}
		}
		return i;
	}

	
	public DNode getFocusedElement() {
		if (theFocusedElement == -1) {
			return null;
		}
		return (DNode)domnodes.elementAt(theFocusedElement);
	}
}
