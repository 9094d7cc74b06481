package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.net.URL;

/**
 * The PilotContext that StormBase gives each viewport. It loads content in a
 * thread of its own, and keeps the viewport's loading state.
 */
class DefaultPilotContext implements PilotContext {

	private StormBase base;
	private Viewport viewport;
	private volatile boolean stopRequested;

	/** The loading state: "loading", "done", "error" or "stopped"; null before any load. */
	volatile String state;

	DefaultPilotContext(StormBase base, Viewport viewport) {
		this.base = base;
		this.viewport = viewport;
	}

	/** Loads the content into the viewport in a new thread. */
	void loadContent(final ContentLoader contentLoader) {
		// Reset before the thread starts, so a stop from an earlier load does not end this one.
		stopRequested = false;
		state = "loading";
		Thread loader = new Thread("storm loader " + viewport.getName()) {
			public void run() {
				// The context view is cleared even when loading throws.
				Viewport.setContextView(viewport);
				try {
					base.loadContent(contentLoader, viewport);
				} finally {
					Viewport.setContextView(null);
				}
				// Reached only when loadContent returns normally. A stop outranks an error, so a
				// stopped load that failed reports "stopped".
				state = stopRequested ? "stopped" : contentLoader.getException() != null ? "error" : "done";
			}
		};
		// A daemon thread, so a pending load does not keep the JVM running.
		loader.setDaemon(true);
		loader.start();
	}

	void stopLoading() {
		stopRequested = true;
		// The state shows "stopped" at once; the loader thread sets it again when it ends.
		if ("loading".equals(state))
			state = "stopped";
	}

	/** Called by the viewport when its pilot goes. */
	void removePilot() {
		Pilot pilot = viewport.getPilot();
		// The viewport must have a pilot. It is taken out of the scripters before it is disposed.
		base.removePilotFromScripters(pilot);
		pilot.dispose();
	}

	void dispose() {
		base.disposeViewportState(viewport);
	}

	public void firePropertyChange(String name, Object oldValue, Object newValue) {
		// the pilot's current location, whether the pilot or its context announces it
		if (name.equals("location") && newValue instanceof String && viewport.getPilot() != null)
			viewport.getPilot().location = (String)newValue;
		base.firePropertyChangeEvent(new PropertyChangeEvent(viewport, name, oldValue, newValue));
	}

	public String getViewportId() {
		return viewport.getId();
	}

	public Viewport findViewportByName(String name) {
		// The viewport's own tree is searched before every viewport of the base.
		Viewport found = viewport.findViewportInTreeByName(name);
		return found != null ? found : base.findViewportByName(name);
	}

	public Object getViewportProperty(String key) {
		return viewport.getProperty(key);
	}

	public Scripter getScripter(String language) {
		return base.getScripter(language);
	}

	public ClassLoader createURLClassLoader(URL[] urls) {
		return base.getURLClassLoaderFactory().createURLClassLoader(urls);
	}

	public void renderContent(String location, String contentType, String target) {
		ContentLoader contentLoader;
		try {
			contentLoader = new ContentLoader(viewport.getBaseURL(), location, contentType);
		} catch (Exception e) {
			return; // a location that is no url, such as "javascript:"
		}
		contentLoader.setReferer(viewport.getLocation());
		renderContent(contentLoader, target, false);
	}

	public void renderContent(ContentLoader contentLoader, String target, boolean synchronous) {
		String name = targetName(target);
		if (synchronous)
			base.renderContentFully(contentLoader, name);
		else
			base.renderContent(contentLoader, name);
	}

	public void clearContent(String contentType, String target) {
		base.clearContent(contentType, targetName(target));
	}

	// the id of the target viewport in this tree, else the target as a new viewport's name
	private String targetName(String target) {
		// For example, null or "" gives this viewport's id, a name found in the tree gives that
		// viewport's id, and "other" not found is passed on unchanged.
		if (target == null || target.length() == 0)
			return viewport.getId();
		Viewport found = viewport.findViewportInTreeByName(target);
		return found != null ? found.getId() : target;
	}

	public boolean configureViewport(Viewport frames) {
		return base.configureViewport(frames, viewport.getId());
	}

	public void addViewportChild(Viewport child) {
		viewport.addChild(child);
		// Each child gets its own context, so its loading and stop state are kept apart from the
		// parent's.
		child.setPilotContext(new DefaultPilotContext(base, child));
		base.addViewportToScripters(child);
	}

	public Container getContainer() {
		return viewport.getContainer();
	}

	public boolean isMimeTypeEnabled(String contentType) {
		return base.isMimeTypeEnabled(contentType);
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	public void refresh() {
		Component component = viewport.getPilotComponent();
		// Without a pilot component there is nothing to repaint.
		if (component != null)
			component.repaint();
	}

	public void becameActive() {
		base.setActiveViewport(viewport);
	}
}
