package ice.storm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Vector;

/**
 * The property change listeners of a viewport or of StormBase. A listener that
 * is also a VetoableChangeListener can refuse an event, such as a content
 * loading "request".
 */
class PropertyListenerSet {

	private Vector listeners = new Vector();

	void addPropertyChangeListener(PropertyChangeListener listener) {
		// Null and duplicate listeners are ignored, so each listener is told once.
		if (listener != null && !listeners.contains(listener))
			listeners.addElement(listener);
	}

	void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.removeElement(listener);
	}

	void removeAllPropertyChangeListeners() {
		listeners.removeAllElements();
	}

	/**
	 * Tells every listener of the event; false when one of them vetoed it.
	 */
	boolean firePropertyChangeEvent(PropertyChangeEvent event) {
		boolean accepted = true;
		// A copy is walked, so a listener may add or remove listeners while it is being told.
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++) {
			// Every listener is told even after a veto. A vetoable listener gets only
			// vetoableChange, never propertyChange as well.
			if (all[i] instanceof VetoableChangeListener) {
				try {
					((VetoableChangeListener)all[i]).vetoableChange(event);
				} catch (PropertyVetoException e) {
					accepted = false;
				}
			} else {
				((PropertyChangeListener)all[i]).propertyChange(event);
			}
		}
		return accepted;
	}
}
