/*
 * Keeps, for each viewport id, a back stack, a forward stack and the current location, and drives
 * navigation through StormBase.renderContent. Each load reported to goingSomewhere pushes the
 * previous location onto the back stack and clears the forward stack. goBack and goForward move
 * the current location across to the opposite stack, pop the target location and reload it. Loads
 * that this class starts are marked in restoring, so the report that follows them does not push
 * history again.
 */
package ice.storm;

import java.util.Hashtable;
import java.util.Stack;

/**
 * A history of the locations loaded into each viewport, without frames,
 * snapshots or posted data; chosen with -Dice.browser.historymanager=SimpleHistoryManager.
 */
public class SimpleHistoryManager extends HistoryManager {

	private Hashtable backHistories = new Hashtable();
	private Hashtable forwardHistories = new Hashtable();
	private Hashtable currentLocation = new Hashtable();
	// the location that a back, forward or reload is loading, per viewport
	private Hashtable restoring = new Hashtable();

	public SimpleHistoryManager(StormBase base) {
		super(base);
	}

	/**
	 * Creates the stack on first use, so even canGoBack on an unknown id leaves an empty stack
	 * behind.
	 */
	private Stack stack(Hashtable histories, String viewportId) {
		Stack stack = (Stack)histories.get(viewportId);
		if (stack == null) {
			stack = new Stack();
			histories.put(viewportId, stack);
		}
		return stack;
	}

	// the id of the viewport found by id or name
	private String idOf(String viewportName) {
		Viewport viewport = base.findViewportByName(viewportName);
		// Falls back to the name itself, so a plain id also works here.
		return viewport == null ? viewportName : viewport.getId();
	}

	public synchronized void goingSomewhere(String location, String viewportId) {
		if (location == null)
			return;
		String old = (String)currentLocation.put(viewportId, location);
		// restoring.remove runs first and always consumes the mark. Example: current B, back [A];
		// goBack loads A, then goingSomewhere(A) matches the mark and returns, leaving back [] and
		// forward [B].
		if (location.equals(restoring.remove(viewportId)) || old == null || old.equals(location))
			return;
		Stack back = stack(backHistories, viewportId);
		back.push(old);
		// The bottom of the stack, at index 0, is the oldest entry, so trimming drops the oldest
		// location once the inherited limit is passed.
		if (back.size() > backHistorySize)
			back.removeElementAt(0);
		stack(forwardHistories, viewportId).removeAllElements();
	}

	public void reload(String viewportName) {
		String viewportId = idOf(viewportName);
		String location = (String)currentLocation.get(viewportId);
		if (location != null)
			load(location, viewportId);
	}

	public void goBack(String viewportName) {
		go(idOf(viewportName), backHistories, forwardHistories, forwardHistorySize);
	}

	public void goForward(String viewportName) {
		go(idOf(viewportName), forwardHistories, backHistories, backHistorySize);
	}

	private void go(String viewportId, Hashtable from, Hashtable to, int toSize) {
		String location;
		synchronized (this) {
			Stack source = stack(from, viewportId);
			if (source.isEmpty())
				return;
			location = (String)source.pop();
			Stack target = stack(to, viewportId);
			target.push(currentLocation.get(viewportId));
			if (target.size() > toSize)
				target.removeElementAt(0);
		}
		load(location, viewportId);
	}

	private void load(String location, String viewportId) {
		// The mark must be set before renderContent, because that call leads to goingSomewhere for
		// this viewport.
		restoring.put(viewportId, location);
		base.renderContent(new ContentLoader(location, true), viewportId);
	}

	public synchronized boolean canGoBack(String viewportName) {
		return !stack(backHistories, idOf(viewportName)).isEmpty();
	}

	public synchronized boolean canGoForward(String viewportName) {
		return !stack(forwardHistories, idOf(viewportName)).isEmpty();
	}

	public synchronized void killHistories(String viewportId) {
		backHistories.remove(viewportId);
		forwardHistories.remove(viewportId);
		currentLocation.remove(viewportId);
	}
}
