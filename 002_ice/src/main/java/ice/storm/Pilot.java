package ice.storm;

import java.awt.Component;
import java.awt.Point;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The base of the pilots: a viewer that shows one kind of content in a
 * viewport. StormBase makes pilots through its PilotFactory, calls init with
 * the viewport's PilotContext, adds createComponent's component to the
 * viewport, then clear and parse for each content. A pilot class may have a
 * static unload method, called when the last StormBase goes away.
 */
public abstract class Pilot {

	/**
	 * Set by init and nulled by dispose. getViewportId and getPilotViewport need it set.
	 */
	protected PilotContext context;

	/** Zoom in fixed point, 256 being 100%. */
	protected int zoom = 256;

	/** Set by the context's "location" property change. */
	String location;

	/**
	 * Subclasses that override this must call it, or the context stays null.
	 */
	public void init(PilotContext context, String componentToolkitName) {
		this.context = context;
	}

	public abstract Component createComponent();

	public abstract void parse(ContentLoader contentLoader) throws IOException;

	/** Prepares the pilot for new content of the given content type. */
	public void clear(String contentType) {
	}

	public void dispose() {
		// From here on, firePropertyChange drops its events.
		context = null;
	}

	public PilotContext getPilotContext() {
		return context;
	}

	public String getViewportId() {
		return context.getViewportId();
	}

	public Viewport getPilotViewport() {
		return context.findViewportByName(getViewportId());
	}

	/** The location last announced with a "location" property change. */
	public String getCurrentLocation() {
		return location;
	}

	public URL getCurrentLocationURL() {
		try {
			// A null or malformed location gives null rather than an exception.
			return location == null ? null : new URL(location);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getBaseLocation() {
		// By default the current location, so it is also null when that is unset or malformed.
		return getCurrentLocationURL();
	}

	public void gotoRef(String ref) {
	}

	/**
	 * Stored as given, in the fixed point of zoom: 384 is 150%.
	 */
	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public void suspend() {
	}

	public void resume() {
	}

	/** Tells the viewport's listeners; the context remembers a new "location". */
	public void firePropertyChange(String name, Object oldValue, Object newValue) {
		// Events fired before init or after dispose go nowhere.
		if (context != null)
			context.firePropertyChange(name, oldValue, newValue);
	}

	/** Returns a printer of the content, or null when the pilot cannot print. */
	public StormPrinter createPrinter() {
		return null;
	}

	/** Returns the driver that binds this pilot to a script engine, or null. */
	public ScriptDriver createScriptDriver(String engineName, Scripter scripter, String language) {
		return null;
	}

	/** The script document of the content, or null. */
	public DynamicObject getDocumentObject() {
		return null;
	}

	public Object getDynamicValueOnWindow(DynamicObject window, String id) {
		// By default no window property is known, whatever the id; the setter answers
		// SETD_NOT_FOUND alike.
		return DynamicObject.NOT_FOUND;
	}

	public int setDynamicValueOnWindow(DynamicObject window, String id, Object value, DynEnv env) {
		return DynamicObject.SETD_NOT_FOUND;
	}

	public Object execDynamicMethodOnWindow(DynamicObject window, String id, Object[] args, DynEnv env) {
		return DynamicObject.NOT_FOUND;
	}

	/** Returns the scroll position, or null when the content does not scroll. */
	public Point getScrollPosition(Point point) {
		return null;
	}

	public void setScrollPosition(int x, int y) {
	}

	/** State kept by the history to restore the content later, or null. */
	public Object getSnapshot() {
		return null;
	}

	public void applySnapshot(Object snapshot) {
	}
}
