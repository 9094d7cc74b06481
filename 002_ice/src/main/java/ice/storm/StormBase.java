package ice.storm;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
	Base class for Storm.
*/
public class StormBase
{
	public static final String VERSION = "5.05";

	public static final String DATE = "29th November 2000";

	private static int instanceCount = 0;


	private HistoryManager       historyManager;
	private PilotFactory          pilotFactory;
	private ScripterFactory    scripterFactory;
	private URLClassLoaderFactory urlClassLoaderFactory;
	private String               toolkitName = "awt";

	private Container                          container;
	private StormCallback                       callback;
	private Hashtable                          scripters = new Hashtable();
	private Vector                            viewports  = new Vector();
	private Viewport                   activeViewport;
	private final PropertyListenerSet propertyListeners = new PropertyListenerSet();

	private Hashtable                       disabledMimeTypes = new Hashtable();

	private static Hashtable              unloadMethods = new Hashtable();


	static final Object                       contextLock = new Object();

	static
	{
		// If reading or writing properties throws, the rest of the block is skipped, so the banner
		// or the agent may be missing.
		try {
			Properties properties = System.getProperties();
			String verbose = properties.getProperty("ice.browser.verbose");
			// The banner is printed unless the property is exactly "false". An absent value prints
			// it as well.
			if (verbose == null || !verbose.equals("false"))
			{
				System.out.println("ICE Browser " +VERSION+ " (" +DATE+ ")");
				System.out.println("(c) ICEsoft");
			}
			String http_agent = properties.getProperty("ice.browser.http.agent");
			// A configured agent string is used verbatim. The fallback has the form ".../<VERSION>
			// (Java <java.version>; <os.name> <os.version> <os.arch>)".
			if (http_agent == null) {
				http_agent = new StringBuffer()
					.append("ICE Browser/").append(VERSION)
					.append(" (Java ").append(properties.getProperty("java.version"))
					.append("; ").append(properties.getProperty("os.name"))
					.append(" ").append(properties.getProperty("os.version"))
					.append(" ").append(properties.getProperty("os.arch"))
					.append(")").toString();
			}
			// http.agent is the standard system property that HttpURLConnection sends as the
			// User-Agent header, so it applies to the whole JVM.
			properties.put("http.agent", http_agent);
		}
		catch(Exception e)
		{
			//maybe no permissions to read properties or write to std out
		}
	}


	/**
		Constructs a StormBase instance that can be used to create or attach
		a Storm to an AWT or Swing container.
	*/
	public StormBase()
	{
		// This counts live instances. dispose decrements the count, and reaching zero triggers the
		// static unload.
		instanceCount++;
		String historyManager = System.getProperty("ice.browser.historymanager");
		if (historyManager != null && historyManager.equalsIgnoreCase("SimpleHistoryManager"))
			setHistoryManager(new SimpleHistoryManager(this));
		// This registers whichever manager is current at this point: the one chosen by the system
		// property, or else the lazily created default. A manager set later through
		// setHistoryManager is not registered here.
		addPropertyChangeListener(getHistoryManager(), null);
	}

	public final synchronized void setHistoryManager(HistoryManager historyManager)
	{
		this.historyManager = historyManager;
	}

	public final synchronized HistoryManager getHistoryManager()
	{
		if (historyManager == null)
			historyManager = new PseudoHistoryManager(this);
		return historyManager;
	}

	public final synchronized void setPilotFactory(PilotFactory pilotFactory)
	{
		this.pilotFactory = pilotFactory;
	}

	public final synchronized PilotFactory getPilotFactory()
	{
		// One lazily created DynamicFactory fills both roles. If the scripter factory is still
		// unset, it gets the same instance.
		if (pilotFactory == null)
		{
			DynamicFactory dynamicFactory = new DynamicFactory();
			pilotFactory = dynamicFactory;
			if (scripterFactory == null)
				scripterFactory = dynamicFactory;
		}
		return pilotFactory;
	}

	public final synchronized void setScripterFactory(ScripterFactory scripterFactory)
	{
		this.scripterFactory = scripterFactory;
	}

	public final synchronized ScripterFactory getScripterFactory()
	{
		if (scripterFactory == null)
		{
			DynamicFactory dynamicFactory = new DynamicFactory();
			scripterFactory = dynamicFactory;
			if (pilotFactory == null)
				pilotFactory = dynamicFactory;
		}
		return scripterFactory;
	}

	public final synchronized void setURLClassLoaderFactory(URLClassLoaderFactory urlClassLoaderFactory)
	{
		// The first non-null value wins and later calls are ignored. Once the getter has created
		// the default, every call is ignored.
		if (this.urlClassLoaderFactory == null)
			this.urlClassLoaderFactory = urlClassLoaderFactory;
	}

	public final synchronized URLClassLoaderFactory getURLClassLoaderFactory()
	{
		if (urlClassLoaderFactory == null)
			urlClassLoaderFactory = new DefaultCLF();
		return urlClassLoaderFactory;
	}

	/**
		Sets the name of the component toolkit to use when creating 
		viewport components when in free-floating mode or if no 
		callback has been set at the time the viewports or 
		pilots are created.
		The given name must correspond to the name of a pilot's component 
		toolkit name.
	*/
	public final void setComponentToolkitName(String componentToolkitName)
	{
		this.toolkitName = componentToolkitName;
	}

	/**
		Returns the name of the default component toolkit.
	*/
	public final String getComponentToolkitName()
	{
		return toolkitName;
	}

	/**
		Sets a container to free-float storm from. Viewports will be created
		at the top level of the given container.
		Used only if no callback has been set.
		@param viewportName The name of the viewport created in the container.
	*/
	public final void setContainer(Container container, String viewportName)
	{
		// takes first call only
		if (callback != null || this.container != null)
			return;
		this.container = container;
		// The viewport is configured at once. With no callback set, it takes the free-float branch
		// of configureViewport.
		Viewport viewport = new Viewport(viewportName);
		configureViewport(viewport, null);
	}

	/**
		Returns the container set by setContainer.
		@see #setContainer(Container,String)
	*/
	public final Container getContainer(Container container)
	{
		return this.container;
	}

	/**
		Sets the callback for Storm. Has no effect if a container
		has been set.
	*/
	public final void setCallback(StormCallback callback)
	{
		// A set container takes precedence, so a callback is ignored afterwards. init runs on
		// every accepted call.
		if (container != null)
			return;
		this.callback = callback;
		this.callback.init(this);
	}
	/**
		Returns the Storm callback.
	*/
	public final StormCallback getCallback()
	{
		return callback;
	}

	/**
		Sets the active viewport.
	*/
	public void setActiveViewport(Viewport activeViewport)
	{
		this.activeViewport = activeViewport;
	}

	/**
		Returns the active viewport or null if no viewport is active.
	*/
	public Viewport getActiveViewport()
	{
		return activeViewport;
	}

	/**
		Adds a listener for the named viewport or for the base Storm
		object if the viewport name is null.
	*/
	public void addPropertyChangeListener(PropertyChangeListener listener, String viewportName)
	{
		if (viewportName == null)
		{
			propertyListeners.addPropertyChangeListener(listener);
		}
		else
		{
			Viewport viewport = findViewportByName(viewportName);
			if (viewport != null)
				viewport.addPropertyChangeListener(listener);
		}
	}

	public void removePropertyChangeListener(PropertyChangeListener listener, String viewportName)
	{
		if (viewportName == null)
		{
			propertyListeners.removePropertyChangeListener(listener);
		}
		else
		{
			Viewport viewport = findViewportByName(viewportName);
			if (viewport != null)
				viewport.removePropertyChangeListener(listener);
		}
	}

	/*package*/ boolean firePropertyChangeEvent(PropertyChangeEvent event)
	{
		// The event source must be a Viewport. Listeners are notified on that viewport, then on
		// each ancestor up to the root, then on the base listeners. The non-short-circuit & means
		// every level still hears the event after one level vetoes, and the result is false if any
		// level returned false.
		Viewport viewport = (Viewport)event.getSource();
		boolean result = true;
		while (viewport != null)
		{
			result &= viewport.propertyListeners.firePropertyChangeEvent(event);
			viewport = viewport.getParent();
		}
		return result & propertyListeners.firePropertyChangeEvent(event);
	}

	public boolean isMimeTypeEnabled(String mimeType)
	{
		// A disabled type is never reported as enabled. Otherwise the type counts as enabled only
		// if some pilot info supports it, so an empty or null enumeration gives false.
		if (disabledMimeTypes.containsKey(mimeType))
			return false;
		PilotFactory pilotFactory = getPilotFactory();
		if (pilotFactory != null)
		{
			Enumeration pilotInfos = pilotFactory.getAllPilotInfos();
			if (pilotInfos != null)
			{
				while (pilotInfos.hasMoreElements())
				{
					if (((PilotInfo)pilotInfos.nextElement()).isSupportedContentType(mimeType))
						return true;
				}
			}
		}
		return false;
	}

	public void setMimeTypeEnabled(String mimeType, boolean enabled)
	{
		// The table is used as a set whose value is the type itself. Repeating the same request
		// changes nothing.
		Object object = disabledMimeTypes.get(mimeType);
		if (object != null && enabled)
			disabledMimeTypes.remove(mimeType);
		else if (object == null && !enabled)
			disabledMimeTypes.put(mimeType, mimeType);
	}

	/**
		Assigns content to a viewport.
		@param data The content data as a string. (HTML, VRML, etc.)
		@param newViewportName The name (id) of the viewport. Defaults to
		the main viewport if null.
	*/
	public void renderContent(String mimeType, String data, String newViewportName)
	{
		ContentLoader contentLoader;
		Viewport viewport;
		DefaultPilotContext pilotContext;
		// Stopping, the viewport lookup and the loader handoff all happen under the monitor.
		// "ready" is fired after leaving it, so listeners run without holding this object's lock.
		synchronized(this)
		{
			stopLoading(newViewportName);
			// get the viewport
			viewport = getOrCreateViewport(newViewportName);
			if (viewport == null)
				return; // new viewport could not be created
			try
			{
				// create a ContentLoader for this content
				URL baseLocation = null;
				Pilot pilot = viewport.getPilot();
				if (pilot != null)
					baseLocation = pilot.getBaseLocation();
				contentLoader = new ContentLoader(baseLocation, mimeType, data);
				if (pilot != null)
					contentLoader.setReferer(pilot.getCurrentLocation());
			}
			catch(Exception e)
			{
				return;
			}
			if (handleFragmentOnly(contentLoader, viewport))
				return;
			pilotContext = (DefaultPilotContext)viewport.getPilotContext();
			pilotContext.loadContent(contentLoader);
		}
		pilotContext.firePropertyChange("viewport", null, "ready");
	}

	/**
	 * This returns true only when the viewport already has a pilot and the new URL names the
	 * document at that pilot's base location. In that case the history gets an entry and the pilot
	 * jumps to the fragment, with no reload. Any exception, such as a loader without a URL, yields
	 * false and a full load.
	 */
	private boolean handleFragmentOnly(ContentLoader contentLoader, Viewport viewport)
	{
		boolean fragmentOnly = false;
		try
		{
			URL url = contentLoader.getURL();
			String ref = url.getRef();
			Pilot pilot = viewport.getPilot();
			if (pilot == null)
				return false;
			if (isSameDocument(url, pilot.getBaseLocation()))
			{
				getHistoryManager().goingSomewhere(contentLoader.getLocation(), viewport.getId());
				// jump to new ref (fragment)
				pilot.gotoRef(ref);
				fragmentOnly = true;
			}
		}
		catch(Exception e)
		{
		}
		return fragmentOnly;
	}

	private boolean isSameDocument(URL url1, URL url2)
	{
		String protocol1 = url1.getProtocol();
		String protocol2 = url2.getProtocol();
		if (!protocol1.equals(protocol2))
			return false;
		String host1 = url1.getHost();
		String host2 = url2.getHost();
		if ((host1 == null || host2 == null) ? (host1 != host2) : (!host1.equals(host2)))
			return false;
		int port1 = url1.getPort();
		int port2 = url2.getPort();
		if (port1 != port2)
			return false;
		String file1 = url1.getFile();
		String file2 = url2.getFile();
		if ((file1 == null || file2 == null) ? (file1 != file2) : (!file1.equals(file2)))
			return false;
		return true;
	}

	/**
		Assigns content to a viewport.
		@param contentLoader The ContentLoader proxy-object to use.
		@param newViewportName The name (id) of the viewport. Defaults to
		the main viewport if null.
		@see #renderContentFully(ContentLoader,String)
	*/
	public void renderContent(ContentLoader contentLoader, String newViewportName)
	{
		Viewport viewport;
		DefaultPilotContext pilotContext;
		synchronized(this)
		{
			stopLoading(newViewportName);
			viewport = getOrCreateViewport(newViewportName);
			if (viewport == null)
				return; // new viewport could not be created
			if (handleFragmentOnly(contentLoader, viewport))
				return;
			pilotContext = (DefaultPilotContext)viewport.getPilotContext();
			pilotContext.loadContent(contentLoader);
		}
		pilotContext.firePropertyChange("viewport", null, "ready");
	}

	/**
		Assigns content to a viewport.
		Unlike renderContent this method loads the content in the
		calling thread before it returns.
		@param contentLoader The ContentLoader proxy-object to use.
		@param newViewportName The name (id) of the viewport. Defaults to
		the main viewport if null.
		@see #renderContent(ContentLoader,String)
	*/
	public void renderContentFully(ContentLoader contentLoader, String newViewportName)
	{
		// The context field keyed by contextLock stays TRUE while this call loads. The previous
		// value is put back in finally, so nested calls and early returns leave it as they found
		// it.
		Object oldThreadContext = DynEnv.setContextField(contextLock, Boolean.TRUE);
		try {
			DefaultPilotContext pilotContext;
			synchronized(this)
			{
				stopLoading(newViewportName);
				Viewport viewport = getOrCreateViewport(newViewportName);
				if (viewport == null)
					return; // new viewport could not be created
				// Unlike renderContent, this loads inside the monitor on the calling thread
				// instead of handing the loader to the pilot context.
				loadContent(contentLoader, viewport);
				pilotContext = (DefaultPilotContext)viewport.getPilotContext();
			}
			pilotContext.firePropertyChange("viewport", null, "ready");
		}
		finally {
			DynEnv.setContextField(contextLock, oldThreadContext);
		}
	}

	/**
		Clears a viewport.
		@param mimeType The content type for the new Pilot.
		@param newViewportName The name (id) of the viewport. Defaults to
		the main viewport if null.
		@see #renderContent(String,String,String)
	*/
	public void clearContent(String mimeType, String newViewportName)
	{
		PilotContext pilotContext;
		synchronized(this)
		{
			stopLoading(newViewportName);
			Viewport viewport = getOrCreateViewport(newViewportName);
			if (viewport == null)
				return; // new viewport could not be created
			preparePilot(null, mimeType, viewport);
			pilotContext = viewport.getPilotContext();
		}
		pilotContext.firePropertyChange("viewport", null, "ready");
	}

	private Viewport getOrCreateViewport(String newViewportName)
	{
		// A null name in free-float mode with exactly one viewport resolves to that viewport.
		// Otherwise a missing viewport is created, and null means configureViewport refused it.
		Viewport viewport = null;

		// get the viewport or create it
		if (newViewportName != null)
			viewport = findViewportByName(newViewportName);
		else
		if (container != null && viewports.size() == 1)
		{
			// top level container "backup"
			viewport = (Viewport)viewports.elementAt(0);
		}
		// create the viewport if not found
		if (viewport == null)
		{
			viewport = new Viewport(newViewportName);
			if (!configureViewport(viewport, viewport.getId()))
				return null;
		}
		return viewport;
	}

	void preparePilot(ContentLoader contentLoader, String mimeType, Viewport viewport)
	{
		// The disabled check only matters when a new pilot is created. A reused pilot that
		// supports the type keeps running.
		boolean mimeTypeDisabled = disabledMimeTypes.containsKey(mimeType);
		synchronized(this)
		{
			viewport.reset();
		}
		// get the pilot
		Pilot pilot = viewport.getPilot();
		if (pilot != null)
		{
			// test if pilot can be reused
			if (!getPilotFactory().isContentTypeSupported(pilot, contentLoader, mimeType))
			{
				// don't create a new pilot if loading was stopped
				if (viewport.isStopRequested())
					return;
				viewport.removePilot();
				pilot = null;
			}
			else
			{
				// have to clear pilot to prepare it for being reused,
				// with the loader's content type if a loader is given
				if (contentLoader != null)
					mimeType = contentLoader.getContentType();
				pilot.clear(mimeType);
			}
		}
		// notify scripters that the viewport is cleared
		synchronized(this)
		{
			// Scripters are told the viewport was cleared whether the pilot was reused or
			// replaced.
			clearViewportInScripters(viewport);
		}
		if (pilot == null)
		{
			// create new pilot
			firePropertyChangeEvent(new PropertyChangeEvent(viewport, "pilotLoading", null, "begin"));
			if (mimeTypeDisabled)
				pilot = getPilotFactory().createPilot("application/disabled");
			else
			if (contentLoader != null)
			{
				pilot = getPilotFactory().createPilot(contentLoader);
				mimeType = contentLoader.getContentType();
			}
			else
				pilot = getPilotFactory().createPilot(mimeType);
			if (pilot == null)
			{
				firePropertyChangeEvent(new PropertyChangeEvent(viewport, "pilotLoading", null, "error"));
				return;
			}
			// The class is registered for unloading before the stop check, so it is covered even
			// when the new pilot is then dropped without init or the end event.
			registerUnloader(pilot.getClass());
			// don't go on if loading was stopped while the pilot was created
			if (viewport.isStopRequested())
				return;
			// The order is init, attach to the viewport, announce to scripters, then clear for
			// parsing.
			pilot.init(viewport.getPilotContext(), toolkitName);
			viewport.setPilot(pilot);
			// add pilot to scripters
			addPilotToScripters(pilot);
			// clear pilot to prepare for parsing
			pilot.clear(mimeType);
			firePropertyChangeEvent(new PropertyChangeEvent(viewport, "pilotLoading", null, "end"));
		}
	}

	void loadContent(ContentLoader contentLoader, Viewport viewport)
	{
		// request content loading; a listener may veto it
		if (!firePropertyChangeEvent(new PropertyChangeEvent(viewport,
			"contentLoading", contentLoader, "request")))
		{
			return;
		}
		firePropertyChangeEvent(new PropertyChangeEvent(viewport, "contentLoading", null, "connect"));
		// External content ends after the connect event. No pilot is prepared and nothing is
		// parsed.
		if (contentLoader.getContentType().equals("application/external"))
			return;
		if (viewport.isStopRequested())
			return;
		// remove any previous pilot and create a new one if needed
		preparePilot(contentLoader, contentLoader.getContentType(), viewport);
		if (viewport.isStopRequested())
			return;
		Pilot pilot = viewport.getPilot();
		getHistoryManager().goingSomewhere(contentLoader.getLocation(), viewport.getId());
		// in case a listener stopped loading
		if (viewport.isStopRequested())
			return;
		// A loader that already carries an exception skips parsing and goes straight to the error
		// event.
		boolean exception = (contentLoader.getException() != null);
		if (!exception)
		{
			try
			{
				firePropertyChangeEvent(new PropertyChangeEvent(viewport, "contentLoading", null, "begin"));
				// don't parse if the location is already shown in one of the parents,
				// otherwise the viewports would nest endlessly
				if (!isLocationInParents(viewport, contentLoader))
					pilot.parse(contentLoader);
				firePropertyChangeEvent(new PropertyChangeEvent(viewport, "contentLoading", null, "end"));
			}
			catch (Exception e)
			{
				exception = true;
				// keep the first exception in the loader
				if (contentLoader.getException() == null)
					contentLoader.setException(e);
			}
		}
		if (exception)
		{
			firePropertyChangeEvent(new PropertyChangeEvent(
				viewport, "contentLoading", contentLoader, "error"));
		}
	}

	private final boolean isLocationInParents(Viewport viewport, ContentLoader contentLoader)
	{
		// A null location never counts as nested. Only ancestors are checked, not the viewport
		// itself.
		String location = contentLoader.getLocation();
		if (location == null)
			return false;
		viewport = viewport.getParent();
		while (viewport != null)
		{
			Pilot parentPilot = viewport.getPilot();
			if (parentPilot != null)
			{
				String parentLocation = parentPilot.getCurrentLocation();
				if (parentLocation != null && location.equals(parentLocation))
					return true;
			}
			viewport = viewport.getParent();
		}
		return false;
	}

	/**
		Reloads the current document into the specified viewport.
		Goes through the history manager which handles stopping
		and reloading.
		@param viewportName The name of the viewport. Loads in the main viewport (default)
		if null.
	*/
	public void reload(String viewportName)
	{
		getHistoryManager().reload(viewportName);
	}

	/**
		Goes back one step in the history associated with the specified viewport.
		Goes through the history manager which handles stopping
		and reloading.
	*/
	public void goBack(String viewportName)
	{
		getHistoryManager().goBack(viewportName);
	}

	public boolean canGoBack(String viewportName)
	{
		return getHistoryManager().canGoBack(viewportName);
	}

	/**
		Goes forward one step in the history associated with the specified viewport.
		Goes through the history manager which handles stopping
		and reloading.
	*/
	public void goForward(String viewportName)
	{
		getHistoryManager().goForward(viewportName);
	}
	public boolean canGoForward(String viewportName)
	{
		return getHistoryManager().canGoForward(viewportName);
	}

	/**
		Configures the specified viewport and adds it to
		the list of viewports.
		Sets the PilotContext property to be a new Viewport Context.
		Creates a top-level container through the callback if
		one has been set, otherwise uses the container given to setContainer.
		If a viewport named unParentedViewportName exists, the children of
		the given viewport are handed over to that viewport instead.
	*/
	public synchronized boolean configureViewport(Viewport viewport, String unParentedViewportName)
	{
		// Every configuration clears the active viewport.
		activeViewport = null;
		// When a viewport with this name exists, the children of the given viewport are moved
		// under it and get fresh pilot contexts. The given viewport itself is not added to the
		// list, and true is returned even when there are no children.
		if (unParentedViewportName != null)
		{
			Viewport unParentedViewport = findViewportByName(unParentedViewportName);
			if (unParentedViewport != null)
			{
				unParentedViewport.reset();
				Enumeration children = viewport.getChildren();
				if (children != null)
					unParentedViewport.takeContentsFrom(viewport);
				else
					return true; // no children, no unparenting
				while (children.hasMoreElements())
				{
					viewport = (Viewport)children.nextElement();
					createPilotContext(viewport);
					// tell all scripter about the viewport
					addViewportToScripters(viewport);
				}
				return true;
			}
		}
		if (callback != null)
		{
			// The viewport is listed before the callback runs and removed again if the callback
			// returns no container. A refused viewport never stays listed, and the caller gets
			// false.
			viewports.addElement(viewport);
			Container container = callback.createTopLevelContainer(viewport);
			if (container == null)
			{
				viewports.removeElement(viewport);
				return false;
			}
			viewport.setContainer(container);
			createPilotContext(viewport);
			container.setLayout(new ViewportLayoutManager(viewport));
			// tell all scripter about the viewport
			addViewportToScripters(viewport);
		}
		else
		if (container != null) // free-float in given container
		{
			// Free-float mode allows exactly one top-level viewport.
			if (viewports.size() > 0)
				return false; // only one free-float viewport
			viewports.addElement(viewport);
			createPilotContext(viewport);
			viewport.setContainer(container);
			container.setLayout(new ViewportLayoutManager(viewport));
			// tell all scripter about the viewport
			addViewportToScripters(viewport);
		}
		// else no callback or container set: this is a virtual viewport
		return true;
	}

	/**
		Returns the named viewport or null if no viewport was found.
	*/
	public synchronized Viewport findViewportByName(String viewportName)
	{
		Viewport viewport = null;
		// The search stops at the first match, in top-level order, and each top-level viewport
		// searches its own subtree.
		for (int v=0; v<viewports.size() && viewport==null; ++v)
			viewport = ((Viewport)viewports.elementAt(v)).findViewportByName(viewportName);
		return viewport;
	}

	/**
		Fills the given vector with all viewports, including all children.
	*/
	public synchronized void getAllVieports(Vector viewports)
	{
		// Viewports are appended to the given vector, which is not cleared first.
		for (int v=0, n=this.viewports.size(); v!=n; ++v)
			((Viewport)this.viewports.elementAt(v)).getViewAndAllChildren(viewports);
	}

	/**
		Closes and disposes the specified viewport.
		Any child viewports are also disposed and removed. Scripters
		are informed that the viewports have been removed.
		@param viewportID The storm identifier or the name of the viewport.
	*/
	public synchronized void closeViewport(String viewportID)
	{
		activeViewport = null;
		// search by ID or by name
		Viewport viewport = null;
		// Only top-level viewports are matched, by id or by name. Their children go with them
		// through dispose.
		for (int v=0; v<viewports.size(); ++v)
		{
			Viewport candidate = (Viewport)viewports.elementAt(v);
			if (candidate.getId().equals(viewportID)
				|| candidate.getName().equals(viewportID))
			{
				viewport = candidate;
				break;
			}
		}
		if (viewport == null)
			return;
		viewports.removeElement(viewport);
		viewport.dispose();
		if (callback != null)
			callback.disposeTopLevelContainer(viewport);
	}

	public synchronized String getViewportState(String viewportName)
	{
		Viewport viewport = findViewportByName(viewportName);
		if (viewport == null)
			return null;
		PilotContext pilotContext = viewport.getPilotContext();
		if (pilotContext == null)
			return null;
		return ((DefaultPilotContext)pilotContext).state;
	}

	/**
		Stops loading for the given viewport id or name.
		@param viewportID The storm identifier or the name of the viewport.
	*/
	public synchronized void stopLoading(String viewportID)
	{
		Viewport viewport = findViewportByName(viewportID);
		if (viewport != null)
		{
			// The stop event is fired before the viewport and its subtree are stopped.
			firePropertyChangeEvent(new PropertyChangeEvent(viewport,
				"contentLoading", null, "stop"));
			stopViewport(viewport);
		}
	}

	private void stopViewport(Viewport viewport)
	{
		PilotContext pilotContext = viewport.getPilotContext();
		// A viewport without a pilot context is skipped, and so are its children.
		if (pilotContext == null)
			return;
		((DefaultPilotContext)pilotContext).stopLoading();
		Enumeration children = viewport.getChildren();
		while (children != null && children.hasMoreElements())
			stopViewport((Viewport)children.nextElement());
	}

	/**
		Disposes content and other resources and removes references to them.
		All top-level Viewports are also disposed and removed.
		Scripters are disposed and removed.
	*/
	public synchronized void dispose()
	{
		// dispose scripters
		Enumeration scripters = this.scripters.elements();
		// Scripters are disposed before viewports. The static unload runs only when the last
		// instance goes away.
		while (scripters.hasMoreElements())
			((Scripter)scripters.nextElement()).dispose();
		this.scripters.clear();
		activeViewport = null;
		// dispose viewports and pilots
		Enumeration viewports = this.viewports.elements();
		while (viewports.hasMoreElements())
			((Viewport)viewports.nextElement()).dispose();
		this.viewports.removeAllElements();
		// dispose ourself...
		instanceCount--;
		if (instanceCount == 0)
			unload();
	}

	/**
		Unloads Storm. Takes all implementation classes with us on the
		way out by calling the 'unload' method on them. The classes can
		then be reclaimed by the garbage collector.
	*/
	public static void unload()
	{
		// This runs once per table. The table is then set to null, and a later registerUnloader
		// starts a fresh one.
		if (unloadMethods != null)
		{
			Enumeration methods = unloadMethods.elements();
			Method method = null;
			while(methods.hasMoreElements())
			{
				method = (Method)methods.nextElement();
				try
				{
					// the method is static so we can skip using an instance here
					method.invoke(null, null);
				}
				catch(Exception e)
				{
					// ignore errors, shooting some zombies
				}
			}
			unloadMethods.clear();
			unloadMethods = null;
		}
	}

	/**
		Registers an object which possesses an 'unload' static method.
		Only classes that may be loaded dynamically should be registered.
	*/
	private static void registerUnloader(Class clazz)
	{
		if (unloadMethods == null)
			unloadMethods = new Hashtable();
		String key = clazz.getName();
		// There is one entry per class name. Classes without a public "unload" method are skipped
		// silently.
		if (!unloadMethods.containsKey(key))
		{
			try
			{
				unloadMethods.put(key, clazz.getMethod("unload", null));
			}
			catch(NoSuchMethodException e)
			{
			}
		}
	}

	/**
		Suspends all scripters and pilots. No execution is done until resume is invoked.
	*/
	public synchronized void suspend()
	{
		// Only the pilots of top-level viewports are suspended here.
		Enumeration scripters = this.scripters.elements();
		while(scripters.hasMoreElements())
			((Scripter)scripters.nextElement()).suspend();
		Enumeration viewports = this.viewports.elements();
		Pilot pilot;
		while(viewports.hasMoreElements())
		{
			pilot = ((Viewport)viewports.nextElement()).getPilot();
			if (pilot != null)
				pilot.suspend();
		}
	}

	/**
		Resumes suspended scripters and pilots. Execution is resumed from the specific
		point where it was suspended.
	*/
	public synchronized void resume()
	{
		// Only the pilots of top-level viewports are resumed here.
		Enumeration scripters = this.scripters.elements();
		while(scripters.hasMoreElements())
			((Scripter)scripters.nextElement()).resume();
		Enumeration viewports = this.viewports.elements();
		Pilot pilot;
		while(viewports.hasMoreElements())
		{
			pilot = ((Viewport)viewports.nextElement()).getPilot();
			if (pilot != null)
				pilot.resume();
		}
	}

	/**
		Returns the scripter for the given language name.
		This method tries to create the Scripter so it will return
		only null if the language is unsupported.
	*/
	public synchronized Scripter getScripter(String languageName)
	{
		ScripterInfo scripterInfo = getScripterFactory().getScripterInfo(languageName);
		if (scripterInfo == null)
			return null;
		// Scripters are keyed by ScripterInfo, not by language name, so names that map to one info
		// share one scripter instance.
		Scripter scripter = (Scripter)scripters.get(scripterInfo);
		if (scripter != null)
			return scripter;
		scripter = getScripterFactory().createScripter(languageName);
		if (scripter == null)
			return null;
		registerUnloader(scripter.getClass());
		// The scripter is stored before init and before existing viewports are announced.
		// Viewports configured later reach it through addViewportToScripters.
		scripters.put(scripterInfo, scripter);
		scripter.init(this);
		// call addViewport and addScriptDriver for all already created
		// viewports (when the scripter is first created)
		Enumeration viewports = this.viewports.elements();
		while(viewports.hasMoreElements())
		{
			Viewport viewport = (Viewport)viewports.nextElement();
			scripter.addViewport(viewport);
			// addViewport is called for top-level viewports only, but pilots are added from the
			// whole subtree.
			addViewportPilotsToScripter(scripter, viewport);
		}
		return scripter;
	}

	private void addViewportPilotsToScripter(Scripter scripter, Viewport viewport)
	{
		Pilot pilot = viewport.getPilot();
		if (pilot != null)
			scripter.addScriptDriver(pilot);
		Enumeration children = viewport.getChildren();
		if (children != null)
		{
			while(children.hasMoreElements())
				addViewportPilotsToScripter(scripter, (Viewport)children.nextElement());
		}
	}

	private void createPilotContext(Viewport viewport)
	{
		// recursive configure
		viewport.setPilotContext(new DefaultPilotContext(this, viewport));
		Enumeration children = viewport.getChildren();
		while (children != null && children.hasMoreElements())
			createPilotContext((Viewport)children.nextElement());
	}

	private void addPilotToScripters(Pilot pilot)
	{
		Enumeration scripters = this.scripters.elements();
		while (scripters.hasMoreElements())
			((Scripter)scripters.nextElement()).addScriptDriver(pilot);
	}

	/*package*/ void removePilotFromScripters(Pilot pilot)
	{
		Enumeration scripters = this.scripters.elements();
		while (scripters.hasMoreElements())
			((Scripter)scripters.nextElement()).removeScriptDriver(pilot);
	}

	/*package*/ void addViewportToScripters(Viewport viewport)
	{
		// tell all scripter about the viewport
		Enumeration scripters = this.scripters.elements();
		while (scripters.hasMoreElements())
			((Scripter)scripters.nextElement()).addViewport(viewport);
	}

	/*package*/ void disposeViewportState(Viewport viewport)
	{
		// remove histories, if any
		getHistoryManager().killHistories(viewport.getId());
		// remove property change listeners
		viewport.removeAllPropertyChangeListeners();
		//
		// tell all scripter about the viewport being removed
		//
		Enumeration scripters = this.scripters.elements();
		while (scripters.hasMoreElements())
			((Scripter)scripters.nextElement()).removeViewport(viewport);
	}

	private void clearViewportInScripters(Viewport viewport)
	{
		// notify scripter that container is cleared
		Enumeration scripters = this.scripters.elements();
		while (scripters.hasMoreElements())
			((Scripter)scripters.nextElement()).clearViewport(viewport);
	}
}
