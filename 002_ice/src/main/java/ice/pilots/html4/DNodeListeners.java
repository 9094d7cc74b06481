package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The event listeners of one node: type, listener and capture flag in three parallel vectors.
 */
class DNodeListeners {
    private final Vector types = new Vector();
    private final Vector listeners = new Vector();
    private final Vector captures = new Vector();

    /** A listener already added for the same type and phase is not added twice. */
    void addEventListener(String type, EventListener l, boolean useCapture) {
        // Null listeners are dropped. Duplicates are found by identity, type and phase.
        if (l != null && indexOf(type, l, useCapture) < 0) {
            types.addElement(type);
            listeners.addElement(l);
            captures.addElement(Boolean.valueOf(useCapture));
        }
    }

    void removeEventListener(String type, EventListener l, boolean useCapture) {
        int i = indexOf(type, l, useCapture);
        if (i >= 0) {
            types.removeElementAt(i);
            listeners.removeElementAt(i);
            captures.removeElementAt(i);
        }
    }

    /** Runs the capturing listeners of the event's type, on an ancestor of the target. */
    void dispatchCapture(DOMEvent e) {
        // The phase is set before any listener runs, so listeners see it.
        e.setEventPhase(Event.CAPTURING_PHASE);
        fire(e, true);
    }

    /** Runs the other listeners, at the target or while the event bubbles. */
    void handleEvent(DOMEvent e) {
        // On the target node itself the phase is AT_TARGET, otherwise BUBBLING_PHASE.
        e.setEventPhase(e.currentNode == e.target ? Event.AT_TARGET : Event.BUBBLING_PHASE);
        fire(e, false);
    }

    /** A copy is walked, so a listener may add or remove listeners. */
    private void fire(DOMEvent e, boolean capture) {
        String type = e.getType();
        // With the snapshot, a listener removed during dispatch still runs in this pass, and one
        // added only runs on the next event.
        Vector ts = (Vector) types.clone(), ls = (Vector) listeners.clone(), cs = (Vector) captures.clone();
        for (int i = 0; i < ts.size(); i++) {
            // Types compare exactly, so "click" and "Click" are different.
            if (((Boolean) cs.elementAt(i)).booleanValue() == capture && type.equals(ts.elementAt(i))) {
                ((EventListener) ls.elementAt(i)).handleEvent(e);
            }
        }
    }

    private int indexOf(String type, EventListener l, boolean useCapture) {
        for (int i = 0; i < listeners.size(); i++) {
            // Listeners compare by identity, not equals.
            if (listeners.elementAt(i) == l && types.elementAt(i).equals(type)
                && ((Boolean) captures.elementAt(i)).booleanValue() == useCapture) {
                return i;
            }
        }
        return -1;
    }
}
