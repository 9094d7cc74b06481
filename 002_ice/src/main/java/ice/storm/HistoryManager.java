package ice.storm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Keeps the back and forward histories of the viewports of a StormBase, which
 * tells it of every load (goingSomewhere) and of its viewports' events.
 */
public abstract class HistoryManager implements PropertyChangeListener {

	/**
	 * The StormBase whose loads are recorded; subclasses find and load viewports through it.
	 */
	protected StormBase base;

	/** The most entries kept back and forward per top-level viewport. */
	protected int backHistorySize = 50;
	protected int forwardHistorySize = 50;

	public HistoryManager(StormBase base) {
		this.base = base;
	}

	/**
	 * Does nothing here; a subclass that wants viewport events overrides it.
	 */
	public void propertyChange(PropertyChangeEvent event) {
	}

	/** A load of location into the viewport has begun. */
	public abstract void goingSomewhere(String location, String viewportId);

	public abstract void reload(String viewportId);

	public abstract void goBack(String viewportId);

	public abstract void goForward(String viewportId);

	public abstract boolean canGoBack(String viewportId);

	public abstract boolean canGoForward(String viewportId);

	/** Drops the histories of a viewport that goes away. */
	public abstract void killHistories(String viewportId);
}
