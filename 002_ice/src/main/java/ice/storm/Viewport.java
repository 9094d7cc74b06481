package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Viewport describes an area on the screen that exists in the context
 * of other Viewports.  It has access to a variety of functions that 
 * enable it to pass messages up and down the hierarchy of other Viewports.
 *
 */
public class Viewport {

  /**
   * Private key for the per-context current Viewport stored through DynEnv. Only this class can
   * read or replace the entry.
   */
  private static final Object contextKey = new Object();

  /** The unique non-user-settable ID. */
  private String id;

  /** The user-settable name. */
  private String name;

  /** The Viewport that contains us, if any, else set to null. */
  protected Viewport parent;

  /** The Viewports that we contain, if any. */
  protected Vector children = new Vector();

  protected DefaultPilotContext pilotContext;

  protected Container container;

  protected Pilot pilot;

  protected Component pilotComponent;

  protected FramesetInfo frameset;

  protected FramesetInfo curFrameset;

  protected Hashtable params;

  protected final PropertyListenerSet propertyListeners = new PropertyListenerSet();

  private static int idCounter;

  // ----------------------------------------------------------------------

  private static String nextId(String prefix) {
    // The counter is static and not synchronized. The "__" prefix keeps generated ids apart from
    // ordinary names, for example "__view1".
    return "__"+prefix+(++idCounter);
  }

  public Viewport() {
    this(null);
  }

  public Viewport(String nameProperty) {
    if (nameProperty != null) name = nameProperty;
    else name = "view";
    id = nextId(name);
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String nameProperty) {
    if (nameProperty != null && nameProperty.length() != 0) {
      // This needs a pilot context to be set first. Null or empty names are ignored and fire no
      // event.
      this.pilotContext.firePropertyChange("nameChange", this.name, nameProperty);
      this.name = nameProperty;
    }
  }

  public void addPropertyChangeListener( PropertyChangeListener listener )
  {
    this.propertyListeners.addPropertyChangeListener( listener );
  }
  
  public void removePropertyChangeListener( PropertyChangeListener listener )
  {
    this.propertyListeners.removePropertyChangeListener( listener );
  }
  
  public void removeAllPropertyChangeListeners()  {
    this.propertyListeners.removeAllPropertyChangeListeners();
  }
  
  public Container getContainer() {
    return container;
  }

  /**
   *  Finds and returns the top level container. Looks up
   *  the parents repeatedly. Returns NULL if the current
   *  container is NULL.
   */
 
  public Container getTopLevelContainer() {
    Container currentContainer = container;
    if (currentContainer != null) {
      for(;;) {
        Container aContainer = currentContainer.getParent();
        if (aContainer != null) {
          currentContainer = aContainer;
        }
        else {
          break;
        }
      }
    }
    return currentContainer;
  }  

  void setContainer(Container container) {
    this.container = container;
    if (children.size() > 0) {
      // The container is shared by the whole subtree, so it is pushed down to every descendant.
      for (int i = 0; i < children.size(); ++i) {
        ((Viewport)children.elementAt(i)).setContainer(container);
      }
    }
  }

  public void setProperty(Object property, Object value) {
    if (params == null) params = new Hashtable();
	params.put(property, value);
  }

  public void removeProperty(Object property) {
    if (params == null) return;
	params.remove(property);
  }

  public Object getProperty(Object property) {
    return (params == null) ? null : params.get(property);
  }

  void setPilotContext(DefaultPilotContext pilotContext) {
    this.pilotContext = pilotContext;
  }

  PilotContext getPilotContext() {
    return pilotContext;
  }

  /** Returns true if the running script should be stopped immediately. */
  public boolean isStopRequested() {
    if (pilotContext != null) return pilotContext.isStopRequested();
    else return true;
  }

  /**
   * The first call creates the root frameset. Later calls nest under the current one until
   * endFrameset climbs back up.
   */
  public void beginFrameset(int[] x, int[] y, int[] w, int[] h) {
    // Once the root frameset has been closed by endFrameset, further framesets are ignored.
    if (frameset != null && curFrameset == null) {
      return;
    }
    FramesetInfo fi = new FramesetInfo(x, y, w, h);
    if (frameset == null) {
      frameset = fi;
      curFrameset = fi;
    } else {
      curFrameset.addChild(fi);
      curFrameset = fi;
    }
  }

  public void endFrameset() {
    if (curFrameset != null) {
      curFrameset = curFrameset.getParent();
    }
  }

  /** Sets a Viewport as a child of this Viewport. */
  public void addChild(Viewport view) {
    // Once the root frameset has been closed by endFrameset, further children are ignored.
    if (frameset != null && curFrameset == null) {
      return;
    }
    view.setParent(this);
    children.addElement(view);
    if (curFrameset != null) {
      FramesetInfo fs = curFrameset;
      while (fs.getParent() != null && !fs.canAddChild()) fs = fs.getParent();
      fs.addChild(view);
    }
  }

  /**
   * Returns an Enumeration of the children of this Viewport, or null
   * if it has none.
   */
  public Enumeration getChildren() {
    // With no children this returns null, not an empty Enumeration.
    if (children.size() == 0)
      return null;
    return children.elements();
  }

  /**
   * Returns the number of children that this Viewport has
   */
  public int getChildrenCount() {
    return children.size();
  }
  /**
   * This method allows you access the child objects of this Viewport.
   * 
   * All of the child objects can be retrieved from a viewport by using
   * the method getChildrenCount and iterating from 0 to the child count
   * and calling this method.
   */
  public Viewport getChildByIndex(int index)
  {
    if( (index >= 0) && (index < children.size()) ) {
         // the index is valid, so just
         // return the viewport if it exists.
         return (Viewport) children.elementAt(index);
       }
    return null;
  }

  public Viewport getParent() {
    return parent;
  }

  /** 
   * The parent can only be set once; later calls are ignored.
   */
  void setParent(Viewport parent) {
	// A parent is set only once. takeContentsFrom assigns the field directly to move children to a
	// new parent.
	if (this.parent != null) return;
    this.parent = parent;
  }

  public boolean isTopLevel() {
    return (parent != null) ? false : true;
  }


  /** Visit a Viewport tree */
  public void iterate(ViewportVisitor visitor) {
    if (visitor == null) return;
    visitor.visit(this);
    for (int i = 0; i < children.size(); ++i) {
      ((Viewport)children.elementAt(i)).iterate(visitor);
    }
  }

  public void getViewAndAllChildren(Vector result) {
    result.addElement(this);
    Vector tmpV = children;
    int sz = tmpV.size();
    for(int i=0; i!= sz; i++) {
      ((Viewport) tmpV.elementAt(i)).getViewAndAllChildren(result);
    }
  }

  public Viewport findViewportByName(String name) {
    // Both the generated id and the user name match, searching depth-first with this viewport
    // first.
    if (name.equals(id) || name.equals(this.name)) {
      return this;
    }
    for(int i = 0,
          sz = children.size();
        i != sz;
        i++) {
      Viewport r = ((Viewport) children.elementAt(i)).findViewportByName(name);
      if (r != null) return r;
    }
    return null;
  }

  public Viewport findImmediateChild(String name) {
    for(int i = 0,
          sz = children.size();
        i != sz;
        i++) {
      Viewport r = (Viewport) children.elementAt(i);
      if (name.equals(r.id) || name.equals(r.name)) return r;
    }
    return null;
  }

  public Viewport getImmediateChildWithProperty(Object key, Object value) {
    for(int i=0,sz=children.size();i!=sz;i++) {
      Viewport v = (Viewport) children.elementAt(i);
      // Values are compared by identity, not equals().
      if (v.getProperty(key) == value) return v;
    }
    return null;
  }

  /**
   * Try to find a Viewport in this Viewport's hierarchy with the
   * specified name.  First check this Viewport and then recursively
   * search the parents of this Viewport.  If null is
   * returned, then a target with the specified name
   * cannot be found in this Viewport's hierarchy.
   * @param name The name of the target to find
   */
  public Viewport findViewportInTreeByName(String name) {
    // The switch on length only screens the reserved targets. Any other name, including one the
    // same length, falls through to the search up the tree.
    switch (name.length()) {
    case 4:
      if ("_top".equals(name)) {
        Viewport view = this;
        for (;;) {
          Viewport vi = view.getParent();
          if (vi == null) {
            return view;
          }
          view = vi;
        }
      }
      break;
    case 5:
      if ("_self".equals(name)) {
        return this;
      }
      break;
    case 7:
      if ("_parent".equals(name)) {
        return getParent();
      }
      break;
    }
    // Each ancestor searches its whole subtree, so the nearest enclosing match wins. Null means no
    // viewport in the tree has the name.
    Viewport view = this;
    do {
      Viewport viewRes = view.findViewportByName(name);
      if (viewRes != null) {
        return viewRes;
      }
      view = view.getParent();
    } while(view != null);
    return null;
  }

  /** Returns the GUI object associated with this Viewport */
  public Component getPilotComponent() {
    return pilotComponent;
  }

  public Pilot getPilot() {
    return pilot;
  }

  /** 
   * Climb the chain of parent Viewports looking for a Pilot.  Return a 
   * Pilot as soon as we find one, starting with this Viewport and 
   * then working our way upwards until we return null, indicating
   * that no Pilot could be found in our hierarchy.
   */
  public Pilot getParentChainPilot() {
    Viewport view = this;
    do {
      Pilot pil = view.getPilot();
      if (pil != null) return pil;
      view = view.getParent();
    } while (view != null);
    return null;
  }

  /**
   * The component is created only for a leaf viewport. A viewport with children shows its frameset
   * instead. A null newPilot fails here when there are no children.
   */
  public void setPilot(Pilot newPilot) {
    if (this.pilot != null)
        removePilot();
    this.pilot = newPilot;

    if (children.size() == 0) {
      pilotComponent = pilot.createComponent();
      if (pilotComponent!=null && container != null) {
	container.add(pilotComponent);
	container.validate();
      }
    }
  }

  /** Remove the pilot. */
  public void removePilot() {
    if (pilot == null) return;
    if (pilotContext != null)
      pilotContext.removePilot();
    if (pilotComponent != null) {
      if (container != null) {
        container.remove(pilotComponent);
      }
      pilotComponent = null;
    }
    pilot = null;
  }

  public void dispose() {
    removePilot();
    reset();
    if (pilotContext != null)
        pilotContext.dispose();
    container = null;
    parent = null;
    pilotContext = null;
  }

  /**
   * Set this Viewport to have a clean slate.  It will eliminate all
   * references to past content and leave the Viewport ready to load fresh
   * content.
   *
   * If a pilot is set but has no component, a new component is created
   * for it.
   */
  final void reset() {
    // Children are disposed recursively before the list is cleared, so their pilots and contexts
    // are released.
    for (int i = 0; i < children.size(); ++i) {
      Viewport theViewport = (Viewport) children.elementAt(i);
      theViewport.dispose();
    }
    children.removeAllElements();

    if (pilot != null) {
      if (pilotComponent == null) {
        pilotComponent = pilot.createComponent();
        if (pilotComponent!=null && container != null) {
	  container.add(pilotComponent);
	  container.validate();
        }
      }
    }
    if (frameset != null) {
      frameset.dispose();
    }
    frameset = null;
    curFrameset = null;
  }

  /**
   * The frameset and children move from v, whose fields become null. v must not be used for
   * children afterwards, since most methods would then throw.
   */
  void takeContentsFrom(Viewport v) {
    if (pilotComponent != null) {
      if (container != null) container.remove(pilotComponent);
      pilotComponent = null;
    }
    frameset = v.frameset;
    children = v.children;
    v.frameset = null;
    v.children = null;
    for (int i = 0; i < children.size(); ++i) {
      Viewport cv = (Viewport)children.elementAt(i);
      cv.parent = this;
      cv.setContainer(container);
    }
  }

  /** 
   * Called when Container layout changes
   */
  public void viewportLayout(int x, int y, int w, int h) {
    // A pilot component takes the whole area. Only without one is the frameset laid out.
    if (pilotComponent != null) {
      pilotComponent.setBounds(x, y, w, h);
    } else if (frameset != null) {
      frameset.layout(x, y, w, h);
    }
  }

  // ----------------------------------------------------------------------

  /** Get the current location: Where we are located now. */
  public String getLocation() {
    Pilot currentPilot = getParentChainPilot();
	if (currentPilot != null) return currentPilot.getCurrentLocation();
	else return null;
  }

  /** Get the current location as a URL. */
  public URL getLocationURL() {
    Pilot p = getParentChainPilot();
	if (p != null) return p.getCurrentLocationURL();
	else return null;
  }

  /** Get the base location as a URL. */
  public URL getBaseURL() {
    Pilot p = getParentChainPilot();
	if (p != null) return p.getBaseLocation();
	else return null;
  }

  // ----------------------------------------------------------------------

  public static Viewport setContextView(Viewport viewport) {
	// Returns whatever DynEnv hands back for the key, which is cast to Viewport.
	return (Viewport) DynEnv.setContextField(contextKey, viewport);
  }

  public static Viewport contextView() {
	return (Viewport) DynEnv.getContextFieldOrNull(contextKey);
  }

  public static URL getContextViewBaseURL() {
	Viewport viewport = (Viewport) DynEnv.getContextFieldOrNull(contextKey);
	if (viewport != null) {
	  return viewport.getBaseURL(); // may be null
	} else {
	  return null;
	}
  }

  // ----------------------------------------------------------------------

  public DynamicObject getDocumentObject() {
        DynamicObject docObj = null;
        Pilot pilot = getPilot();
        if (pilot != null) {
          docObj = pilot.getDocumentObject();
        }
        if (docObj == null) {
          // When no pilot supplies a document object, a proxy keyed by this viewport's id is
          // returned, so the result is never null.
          docObj = new DocumentProxy(getId());
        }
        return docObj;
  }    
    

}
