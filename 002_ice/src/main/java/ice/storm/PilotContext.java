package ice.storm;

import java.awt.Container;
import java.net.URL;

/**
 * What a pilot reaches of its viewport and of StormBase: events, the viewport
 * tree, loading into viewports, scripters and class loaders.
 */
public interface PilotContext {

	/** Tells the listeners of the viewport and of StormBase. */
	void firePropertyChange(String name, Object oldValue, Object newValue);

	/**
	 * The id of this context's viewport; Pilot.getViewportId forwards to it.
	 */
	String getViewportId();

	/** Finds a viewport by id or name: targets such as "_top" or frame names. */
	Viewport findViewportByName(String name);

	Object getViewportProperty(String key);

	/**
	 * DynamicFactory matches the language by name or alias, ignoring case.
	 */
	Scripter getScripter(String language);

	ClassLoader createURLClassLoader(URL[] urls);

	/** Loads location, relative to the pilot's base, into the target viewport. */
	void renderContent(String location, String contentType, String target);

	void renderContent(ContentLoader contentLoader, String target, boolean synchronous);

	void clearContent(String contentType, String target);

	/** Makes the children of viewport (frames) the children of this context's viewport. */
	boolean configureViewport(Viewport viewport);

	/** Adds a child viewport, such as an embedded object, under this context's viewport. */
	void addViewportChild(Viewport child);

	Container getContainer();

	boolean isMimeTypeEnabled(String contentType);

	/** True when the current load should stop. */
	boolean isStopRequested();

	/** Repaints the pilot's component. */
	void refresh();

	/** Makes this context's viewport the active one. */
	void becameActive();
}
