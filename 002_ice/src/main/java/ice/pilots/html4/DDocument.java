/*
 * Implements the root node of the html4 pilot's DOM tree, combining the W3C Document,
 * HTMLDocument, style, event and view interfaces on top of DNode. It owns one root element plus
 * document-wide state: base URL, HTTP-style headers, stylesheets, link colours, a selection range
 * and lazily built element collections. clear() returns all of that state to empty. Events are
 * dispatched in two passes. A capture pass runs from the outermost ancestor down, then a bubbling
 * pass runs upward and also picks the anchor or map whose default action the pilot runs. Script
 * access goes through dynamicId, which turns a member name into a flagged id that the get, set and
 * exec handlers switch on. Work that needs rendering or networking, such as write, parseInto and
 * the base URL fallback, is delegated to the ThePilot set with setPilot.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.PilotContext;
import ice.storm.Viewport;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.stylesheets.DocumentStyle;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;

/**
 * HTML document object.
 * An object of this class is the root of DOM tree in html4 pilot.
 * @see ice.pilots.html4.DNode
 */
public class DDocument extends DNode implements Document, HTMLDocument,
DocumentStyle, DocumentEvent, org.w3c.dom.views.DocumentView
{
    /**
     * Shared by every document. getStrictErrorChecking reports this static flag, and
     * setStrictErrorChecking cannot change it.
     */
    public static boolean STRICT;
    
    /**
     * Set through setBaseUrl with any query removed. When null, getBaseURL falls back to the
     * parent viewport's base URL.
     */
    private URL baseUrl;
    private String target = "_self";
    /**
     * Namespace id passed to Names when resolving tag and attribute names. setNamespaceMode
     * switches it between 2 and 0.
     */
    int namespace = 2;
    ThePilot pilot;
    boolean dirty = false;
    /**
     * The only child this node may have. appendDChild refuses a second one, and getFirstDChild and
     * getLastDChild both return it.
     */
    private DElement rootElement;
    // number of changes in document
    int changeCount;
    boolean hasFrameset;
    int appletCount;
    /**
     * Collections are built on first request and dropped by clear, so the next request builds them
     * again over the new tree.
     */
    private DAllList all;
    private DNodeList images;
    private DNodeList forms;
    private DNodeList links;
    private DNodeList maps;
    /**
     * Created on the first getSelection call. clear empties this range rather than discarding it.
     */
    private DRange selection;
    private String defaultCharset;
    private DStyleSheetList styleSheets; // collection of all stylesheets, inline and linked
    private String linkColor;
    private String visitedColor;
    private String activeColor;
    /**
     * Marked volatile. getHeader copies it to a local before use, so a clear() that nulls it
     * between the check and the lookup cannot cause a null dereference there.
     */
    private volatile Hashtable headers;

    /**
     * Passes a null document to DNode and then sets doc to itself, so the document is its own
     * owner. The stylesheet list is created here once, not in clear, because clear relies on it
     * existing.
     */
    protected DDocument(boolean namespaceMode) {
        super(null, 0);
        doc = this;
        setNamespaceMode(namespaceMode);
        styleSheets = new DStyleSheetList();
    }

    public Object javaReflectionTarget() { return null; }

    /**
     * Clears the content while pilot is still set, so clear re-registers the pilot's persistent
     * listeners; only then are the references dropped. Afterwards styleSheets is null, so this
     * must be the last call on the document.
     */
    public void dispose()
    {
        clear();
        
        // to make objects unreachable
        selection = null;
        styleSheets = null;        
        
        pilot = null;
    }

    protected void setPilot(ThePilot pilot) { this.pilot = pilot; }

    void setNamespaceMode(boolean on)
    {
        if (on) {
            namespace = 2;            
        } else {
            namespace = 0;
        }
    }

    /**
     * Removes all children of this document node.
     */
    protected void clear()
    {
        unlinkAllSlots();
        target = "_self";
        headers = null; 

        // The old root subtree is disposed before the rootElement reference is dropped further
        // down.
        DNode node = rootElement;
        if (node != null) {
            node.dispose();            
        }

        dirty = false;
        styleSheets.clear();
        if (selection != null) {
            selection.empty();
        }
        rootElement = null;
        dirty = false;
        defaultCharset = null;
        changeCount = 0;
        hasFrameset = false;
        appletCount = 0;
        
        // Nulling the cached collections makes the next getter build fresh ones over whatever tree
        // follows.
        all = null;
        images = null;
        forms = null;
        links = null;
        maps = null;
        
        // Runs last, after every field is reset, and is skipped when no pilot is attached.
        if (pilot != null) {
            pilot.registerPersistentListeners();
        }
    }

    /**
     * Returns the viewport for this document pilot.
     * @return viewport
     */
    public final Viewport getDocumentVieport() { return pilot.getPilotViewport(); }
    
    /**
     * Each call makes a new range, whereas getSelection keeps a single one.
     */
    DRange createRange() { return new DRange(this); }
    
    /**
     * The type string goes to DOMUIEvent unchanged; createDOMEvent does the same with a numeric
     * type id.
     */
    public Event createEvent(String type)
    {
        return new DOMUIEvent(type);
    }

    public DOMEvent createDOMEvent(int type)
    {
        return new DOMUIEvent(type);
    }

    /**
     * Builds the event already aimed at target and runs the full capture and bubble dispatch at
     * once.
     */
    public void createDOMEventAndProcess(int type, DNode target)
    {
        dispatchEvent(new DOMUIEvent(type, target, null));        
    }
    
    /**
     * Runs capture over the target's ancestors, then listeners on the target and its ancestors in
     * bubble order, then at most one default action. Stopping propagation silences further
     * listeners, but the walk still goes on so the default anchor or map can be found. Only
     * cancelDefault suppresses that action.
     */
    void dispatchEvent(DOMEvent e)
    {
        DNode node = e.target;
        if (node != null) {
            e.setEventPhase(Event.CAPTURING_PHASE);
            // Capture starts at the parent, so the target itself is handled only by the bubbling
            // loop below.
            captureEvent(node.parent, e);            
        }
        
        // process BUBBLING phase in direct order, to get default action
        DNode defaultNode = null;
        while (node != null) {
            if (!e.propagationStopped) {
                e.currentNode = node;
                node.processEventListeners(e);
            }
            // A LOAD event ends the walk after the target's own listeners, before the default
            // check. Ancestors therefore get no listeners and no default node is chosen.
            if (e.typeId == DOMEvent.LOAD) {
                break;
            }
            // anchor (1) or map (55) receives the default action
            if (defaultNode == null && (node.nameId == 1 || node.nameId == 55)) {
                defaultNode = node;
                // When a map carries relatedNode, the walk jumps there and continues through that
                // node's ancestors instead of the map's. defaultNode is already set by then, so a
                // later map cannot redirect the walk again.
                if (node.nameId == 55 && e.relatedNode != null) {                    
                    // start propagation of event on external map, as regular node
                    node = e.relatedNode;
                    // dont shift to parent
                    continue;
                }
            }
            node = node.parent;
        }

        // Example: a click on an a element nested inside a map gets the anchor as defaultNode,
        // since the anchor is met first when walking up.
        if (!e.cancelDefault && defaultNode != null) {
            // The local copy makes the null check and the call use the same pilot reference.
            ThePilot pilot = this.pilot;            
            if (pilot != null) {
                e.currentNode = defaultNode;
                pilot.handleEventDefaultAction(e);
            }
        }        
    }

    /**
     * Recurses to the top of the ancestor chain before handling any node, so capture listeners run
     * from the outermost ancestor inward. For a target inside body under the root element, the
     * document runs first, then the root element, then body. Once a listener stops propagation,
     * each node still waiting on the way back returns without running its listeners.
     */
    private void captureEvent(DNode node, DOMEvent e)
    {
        if (node == null) {
            return;
        }

        // A map with relatedNode continues up through relatedNode and its ancestry instead of the
        // map's own parent, matching the jump made in the bubbling loop.
        if (node.nameId == 55 && e.relatedNode != null) {                    
            // start propagation of event on external map, as regular node
            captureEvent(e.relatedNode, e);
            // do not shift to parent!
        } else {
            captureEvent(node.parent, e);            
        }
        if (e.propagationStopped) {
            return;
        }
        e.currentNode = node;
        node.processCaptureListeners(e);
    }

    /**
     * Picks the element class for a tag id, and ids without a dedicated class get a plain
     * DElement. Form elements receive the pilot's context, or null when no pilot is attached yet.
     */
    protected DElement createElement(int name) {
        switch (name)
        {
            case 1: // a
                return new DAnchorElement(this, name);                
            case 5: // applet
                return new DAppletElement(this, name);
            case 6: // area
                return new DAreaElement(this, name);
            // Ids 15 and 47 both produce a DInputElement.
            case 15:
            case 47:
                return new DInputElement(this, name);
            case 32: // form
                PilotContext ctx = null;
                if (pilot != null) { ctx = pilot.getPilotContext(); }
                return new DFormElement(this, name, ctx);
            case 45: // iframe
                return new DIFrameElement(this, name);
            case 46: // img
                return new DImageElement(this, name);
            case 55: // map
                return new DMapElement(this, name);
            case 63: // option
                return new DOptionElement(this, name);
            case 71: // select
                return new DSelectElement(this, name);
            case 82: // textarea
                return new DTextAreaElement(this, name);
            default:
                return new DElement(this, name);
        }
    }

    /**
     * fixWS is passed through to DTextNode unchanged. The one-argument String form below passes
     * false.
     */
    protected DTextNode createDTextNode(char[] chars, int offset, int count, boolean fixWS) {
        return new DTextNode(this, chars, offset, count, fixWS);
    }

    protected DTextNode createDTextNode(String text, boolean fixWS) {
        return new DTextNode(this, text, fixWS);
    }
    
    protected final DTextNode createDTextNode(String text) {
        return createDTextNode(text, false);
    }

    /**
     * Takes an id from Names. createAttribute(String) does that lookup and returns null for
     * unknown names before reaching here.
     */
    protected DAttr createAttribute(int name) {
        return new DAttr(name);
    }

    /**
     * Appends the root element; fails if a root element
     * already exists.
     */
    protected DNode appendDChild(DNode n)
    {        
        // A second root is rejected with a console message and a null result rather than an
        // exception, so callers must check for null.
        if (rootElement != null) {
            System.err.println("Document already has root element "
            + rootElement);
            return null;
        }

        if (!(n instanceof DElement)) {
            System.err.println("Document cannot have root that is not an Element");
            return null;
        }

        rootElement = (DElement)n;
        n.setParent(this);
        // Adding or removing the root both count as a document change.
        changeCount++;
        return n;
    }

    protected DNode removeDChild(DNode node)
    {
        // Only the current root can be removed. Any other node yields null and leaves the document
        // unchanged.
        if (rootElement == node) {
            rootElement.setParent(null);
            rootElement = null;
            changeCount++;
            return node;
        }
        return null;
    }

    public String getNodeName() { return "#document"; }
    
    public short getNodeType() { return Node.DOCUMENT_NODE; }
    
    public DocumentType getDoctype() { return null; }
        
    /**
     * Creates the shared DOM on first use, and every document returns that same instance
     * afterwards.
     */
    public DOMImplementation getImplementation()
    {
        if (DOM.sharedDOM == null) {
            DOM.sharedDOM = new DOM();
        }
        return DOM.sharedDOM;
    }

    public Element getDocumentElement()
    {
        return getDocumentDElement();
    }

    public DElement getDocumentDElement() { return rootElement; }

    protected DNode getFirstDChild() { return rootElement; }
    
    protected DNode getLastDChild() { return rootElement; }
    
    /**
     * Unknown tag names yield null rather than a DOM exception. Known names go through the
     * id-based factory, so a name that resolves to the form id gets a DFormElement.
     */
    public Element createElement(String n)
    {
        int name = Names.instance.getTagId(namespace, n);
        if (name < 0) {
            return null;
        }
        return createElement(name);
    }
    
    /**
     * Creating a fragment, comment, CDATA section, processing instruction or entity reference
     * returns null.
     */
    public DocumentFragment createDocumentFragment() { return null; }
    
    public final Text createTextNode(String n) { return createDTextNode(n, false); }
    
    public Comment createComment(String n) { return null; }
    
    public CDATASection createCDATASection(String n) { return null; }
    
    public ProcessingInstruction createProcessingInstruction(String n1, String n2) { return null; }
    
    public Attr createAttribute(String n)
    {
        int name = Names.instance.getAttrId(namespace, n);
        if (name < 0) {
            return null;
        }
        return createAttribute(name);
    }
    
    public EntityReference createEntityReference(String n) { return null; }
    
    /**
     * Returns a new list on each call, unlike getImages or getForms, which cache theirs.
     */
    public NodeList getElementsByTagName(String name)
    {
        return new DNodeList(this, name);
    }
    
    /**
     * Searches only the direct children of head for the first title element, then joins the node
     * values of that element's direct children. Example: a title holding text nodes "Foo" and
     * "Bar" gives "FooBar". A missing head or title gives an empty string.
     */
    public String getTitle() {
        DNode head = getHead();
        if (head == null) { return ""; }
        for (DNode node = head.getFirstDChild(); node != null; node = node.next) {
            // title element
            if (node.nameId == 86) {
                String title = "";
                for (DNode node2 = node.getFirstDChild(); node2 != null; node2 = node2.next) {
                    title += node2.getNodeValue();
                }
                return title;
            }
        }
        return "";
    }
    
    /**
     * Ignores its argument, so assigning title through setDynamicValue changes nothing.
     */
    public void setTitle(String n) { }
    
    /**
     * Reads the stored _http_referer header. A missing header gives an empty string, not null.
     */
    public String getReferrer() {
        String ref = getHeader("_http_referer");
        if (ref == null) {
            ref = "";
        }
        return ref;
    }
    
    /**
     * Uses the document's own base URL when set; otherwise it asks the parent viewport. It returns
     * null when there is no parent viewport. pilot must be set whenever baseUrl is null.
     */
    public URL getBaseURL() {
        URL baseUrl = this.baseUrl;
        if (baseUrl == null) {
            final Viewport view = pilot.getPilotViewport();
            if (view != null) {
                final Viewport parent = view.getParent();
                if (parent != null) {
                    baseUrl = parent.getBaseURL();                    
                }
            } 
        }
        return baseUrl;
    }
    
    /**
     * Returns the host part of the base URL, or null when no base URL can be found through
     * getBaseURL.
     */
    public String getDomain() {
        URL baseUrl = getBaseURL();
        if (baseUrl != null) {
            return baseUrl.getHost();
        }
        else {
            return null;
        }
    }
    
    public final String getURL() {
        String s = null;
        URL baseUrl = getBaseURL();
        if (baseUrl != null) { s = baseUrl.toString(); }
        return s;
    }
    
    public final HTMLElement getBody() { return getDBody(); }
    
    /**
     * Searches only the direct children of the root element. A miss leaves node null, so the cast
     * yields null for a missing body as well as a missing root.
     */
    protected DElement getDBody() {
        if (rootElement == null) {
            return null;
        }

        DNode node = rootElement.getFirstDChild();
        while (node != null) {
            // body element
            if (node.nameId == 13) {
                break;
            }
            node = node.next;
        }
        return (DElement)node;
    }
    
    public void setBody(HTMLElement n) { }
    
    /**
     * Images, links, forms and maps are cached until clear. Applets and anchors build a new list
     * on each call.
     */
    public HTMLCollection getImages() {
        if (images == null) {
            images = new DNodeList(this, "img");
        }
        return images;
    }
    
    public HTMLCollection getApplets() {
        return new DNodeList(this, "applet");
    }
    
    public HTMLCollection getLinks() {
        if (links == null) {
            links = new DNodeList(this, "_links_", "href");
        }
        return links;
    }
    
    public HTMLCollection getForms() {
        if (forms == null) {
            forms = new DNodeList(this, "form");
        }
        return forms;
    }
    
    public HTMLCollection getAnchors() {
        return new DNodeList(this, "a", "name");
    }
    
    public HTMLCollection getMaps() {
        if (maps == null) {
            maps = new DNodeList(this, "map");
        }
        return maps;
    }
    
    /**
     * Returns the accumulated _http_set-cookie header, or an empty string when none was stored.
     */
    public String getCookie() {
        String c = getHeader("_http_set-cookie");
        if (c == null) {
            c = "";
        }
        return c;
    }
    
    /**
     * Appends n to the stored cookie string unless it is already present, then also passes it to
     * the global cookie store.
     */
    public void setCookie(String n) {
        String cookie = getCookie();
        if (cookie != null && cookie.length() != 0) {
            // compare cookie with new given value
            if (cookie.equals(n)) {
                return;
            }
            // Example: with "a=1; b=2" stored, n "a=1" matches "a=1;" at index 0 and returns. n
            // "b=2" matches "; b=2" at index 3 and returns. n "c=3" produces "a=1; b=2; c=3".
            if (cookie.indexOf(n + ";") >= 0) {
                return;
            }
            if (cookie.indexOf("; " + n) > 0) {
                return;
            }
            cookie += "; " + n;
        } else {
            cookie = n;
        }
        putHeader("_http_set-cookie", cookie);
        
        // store cookie also into global cookie database
        try {
            // Reflection looks up a static hidden_addCookie(URL, String) on
            // ice.net.HttpURLConnection, using parameter Class objects cached in static fields. If
            // the class or method is absent or the call throws an Exception, the cookie stays only
            // in the header table.
            Class[] tt = new Class[2];
            tt[0] = (classUrl != null) ? classUrl : (classUrl = loadClass("java.net.URL"));
            tt[1] = (classString != null) ? classString : (classString = loadClass("java.lang.String"));
            
            Class cls = Class.forName("ice.net.HttpURLConnection");
            Method meth = cls.getMethod("hidden_addCookie", tt);
            meth.invoke(null, getBaseURL(), n);
        }
        catch (Exception e) {
            // ignored
        }
    }
    
    /**
     * A missing header gives "0" rather than null.
     */
    public String getLastModified() { 
        String d = getHeader("_http_last-modified");
        if (d == null) {
            d = "0";
        }
        return d; 
    }
        
    /** 
     * Returns not-direct, dependent part of DOM
     * specification. 
     */
    public String getDefaultCharset() { return defaultCharset; }
    
    void setDefaultCharset(String charset) { defaultCharset = charset; }
    
    /**
     * Delegates to open(Object[]), which does nothing and returns null; close is likewise empty.
     */
    public final void open() { open(DynEnv.EMPTY_OBJECT_ARRAY); }
    
    public Object open(Object[] args) { return null; }
    
    public void close() { }
    
    /**
     * Hands the text to the pilot to parse into the current content, so a pilot must be attached.
     */
    public void write(String s) { pilot.appendParsedContent(s); }
    
    public void writeln(String s) { write(s + "\n"); }
    
    /**
     * Returns null when there is no root before consulting the all collection; getElementsByName
     * goes to the collection without that check.
     */
    public Element getElementById(String n) {
        if (rootElement == null) {
            return null;
        }
        return getAll().getElementById(n);
    }
    
    public NodeList getElementsByName(String n) {
        return getAll().getElementsByName(n);
    }
    
    public StyleSheetList getStyleSheets() { return styleSheets; }

    /**
     * Returns null when no pilot is attached; getWidth and getHeight treat that as a size of 0.
     */
    public AbstractView getDefaultView()
    {
        if (pilot != null) {
            return pilot.getView();
        } else {
            return null;
        }
    }
    
    /**
     * Resolves the namespace from its name first, then the tag within that namespace, bypassing
     * the document's own namespace field. Unknown tags give null.
     */
    public Element createElementWithNameSpace(String n1, String n2) {
        int ns = Names.instance.getNamespace(n2);
        int name = Names.instance.getTagId(ns, n1);
        if (name < 0) {
            return null;
        }
        return createElement(name);
    }

    /**
     * Returns the larger of the visible width and the laid-out document width, so a document width
     * of 1200 in a view width of 800 reports 1200. The default view is cast to TheView, so the
     * pilot's view must be of that class.
     */
    public int getWidth()
    {
        TheView view = (TheView)getDefaultView();
        if (view == null) {
            return 0;
        }
        int result = view.getViewWidth();
        int result2 = view.getDocumentWidth();
        if (result < result2) { result = result2; }
        return result;
    }
    
    public int getHeight()
    {
        TheView view = (TheView)getDefaultView();
        if (view == null) {
            return 0;
        }
        int result = view.getViewHeight();
        int result2 = view.getDocumentHeight();
        if (result < result2) { result = result2; }
        return result;
    }

    /**
     * Built on first use. getElementById, getElementsByName and getSlot all search through this
     * collection.
     */
    public DAllList getAll() {
        if (all == null) {
            all = new DAllList(this, true);
        }
        return all;
    }
    
    public DRange getSelection() {
        if (selection == null) {
            selection = createRange();
        }
        return selection;
    }

    String getCurrentLocation()
    {
        if (pilot != null) {
            return pilot.getCurrentLocation();
        }
        return null;
    }
    
    /**
     * Creates the table on the first write. Keys used in this class carry an _http_ prefix.
     */
    void putHeader(String name, String value)
    {
        if (headers == null) {
            headers = new Hashtable();
        }
        headers.put(name, value);
    }

    String getHeader(String name)
    {
        Hashtable headers = this.headers;
        if (headers != null) { return (String)headers.get(name); }
        else { return null; }
    }

    /**
     * Items the all collection finds under the given name shadow inherited slots, but only once a
     * root element exists.
     */
    public Object getSlot(String name) {
        if (rootElement != null) {
            Node n = getAll().namedItem(name);
            if (n != null) {
                return n;
            }
        }
        
        return super.getSlot(name);
    }

    /**
     * Adding or removing a style sheet bumps changeCount, like tree and colour changes.
     */
    public void addStyleSheet(DStyleSheet styleSheet)
    {
        styleSheets.addStyleSheet(styleSheet);
        changeCount++;
    }

    public void removeStyleSheet(DStyleSheet styleSheet)
    {
        styleSheets.removeStyleSheet(styleSheet);
        changeCount++;
    }
    
    /**
     * Resolves path against the base URL, falling back to the context view's base URL. With
     * neither, it parses path as an absolute URL. A malformed result is swallowed and null is
     * returned.
     */
    public URL resolveURL(String path)
    {
        URL url = null;
        URL baseUrl = getBaseURL();
        if (baseUrl == null) {
            baseUrl = Viewport.getContextViewBaseURL();
        }
        try {
            if (baseUrl != null) {
                url = new URL(baseUrl, path);
            } else {
                url = new URL(path);
            }
        } catch (MalformedURLException e) { }
        return url;
    }
    
    /**
     * Cuts the external form at the first question mark, dropping the query and anything after it.
     * If the shortened text cannot be parsed, the original URL is kept. A null argument clears the
     * base, so getBaseURL falls back to the parent viewport.
     */
    void setBaseUrl(URL baseUrl)
    {
        if (baseUrl != null) {
            // strip the question mark part of file
            String purefile = baseUrl.getFile();
            if (purefile.indexOf('?') >= 0) {
                // just cut it out - the reference probably doesn't make
                // much sense here
                String turl = baseUrl.toExternalForm();
                turl = turl.substring(0, turl.indexOf('?'));
                try {
                    baseUrl = new URL(turl);
                } catch (MalformedURLException ex) {
                }
            }
        }
        this.baseUrl = baseUrl;
    }
    
    void setTarget(String target) { this.target = target; }
    
    String getTarget() { return target; }

    /**
     * Same direct-children search as getDBody, but for the head id. Returns null when there is no
     * root or no head.
     */
    public DElement getHead() {
        if (rootElement == null) {
            return null;
        }

        DNode node = rootElement.getFirstDChild();
        while (node != null) {
            // head element
            if (node.nameId == 41) {
                break;
            }
            node = node.next;
        }
        return (DElement)node;
    }
    
    void firePropertyChange(String name, Object oldValue, Object newValue)
    {
        if (pilot != null) {
            pilot.firePropertyChange(name, oldValue, newValue);
        }
    }
    
    /**
     * Begin and end are reported as the "contentRendering" property with values "begin" and "end".
     * The end notice also tells the pilot to finish parsing, after the event.
     */
    void fireRenderingBegin()
    {
        if (pilot != null) {
            pilot.firePropertyChange("contentRendering", null, "begin");
        }
    }

    /**
     * Empty, so changes during rendering fire no event.
     */
    void fireRenderingChange()
    {
    }

    void fireRenderingEnd()
    {
        if (pilot != null) {
            pilot.firePropertyChange("contentRendering", null, "end");
            pilot.finishParsing();
        }
    }

    /**
     * Applies parsing to given HTML-syntax string.
     * The parsed new DOM subtree is inserted as child into given node.
     */
    void parseInto(DNode parent, String text) {
        // Any parse exception is swallowed, leaving whatever was already built under parent.
        // refresh runs in either case, so pilot must be set.
        try {
            DOMBuilder builder = new DOMBuilder(this, parent, pilot);
            Lex2 lexer = new Lex2(builder);
            lexer.setReader(new StringReader(text));
            lexer.parse();
        }
        catch (Exception e) { }
        pilot.refresh(); // deffered changes visual effect
    }

    /**
     * Reads the body's text attribute. The setter normalises to hex through CSSUtil and bumps
     * changeCount even when there is no body, in which case the colour is not stored anywhere.
     */
    public String getFgColor()
    {
        DElement body = getDBody();
        if (body != null) {
            // text attribute
            return body.getAttribute(109);
        }
        return null;
    }

    public void setFgColor(String s)
    {
        if (s != null) { s = CSSUtil.colorToHex(s); }
        DElement body = getDBody();
        if (body != null) {
            body.setAttribute(109, s);
        }
        changeCount++;
    }
    
    /**
     * Same pattern as the foreground colour, using the body's bgcolor attribute.
     */
    public String getBgColor()
    {
        DElement body = getDBody();
        if (body != null) {
            // bgcolor attribute
            return body.getAttribute(12);
        }
        return null;
    }
    
    public void setBgColor(String s)
    {
        if (s != null) { s = CSSUtil.colorToHex(s); }
        DElement body = getDBody();
        if (body != null) {
            body.setAttribute(12, s);
        }
        changeCount++;
    }
    
    /**
     * Link colours live in fields rather than on the body element, and each setter normalises its
     * value to hex before storing it.
     */
    public String getLinkColor() { return linkColor; }
    
    public void setLinkColor(String s) {
        if (s != null) { s = CSSUtil.colorToHex(s); }
        linkColor = s;
        changeCount++;
    }
    
    public String getAlinkColor() { return activeColor; }
    
    public void setAlinkColor(String s) {
        if (s != null) { s = CSSUtil.colorToHex(s); }
        activeColor = s;
        changeCount++;
    }

    public String getVlinkColor() { return visitedColor; }
    
    public void setVlinkColor(String s) {
        if (s != null) { s = CSSUtil.colorToHex(s); }
        visitedColor = s;
        changeCount++;
    }

    /**
     * Returns null, as do the three namespace-aware methods below.
     */
    public Node importNode(Node importedNode, boolean deep)
    {
        return null;
    }

    public Element createElementNS(String namespaceURI, String qualifiedName) { return null; }
    public Attr createAttributeNS(String namespaceURI, String qualifiedName) { return null; }
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) { return null; }
        
    /**
     * Routes by the flag bits from dynamicId. Method ids run the matching call, getter-style names
     * such as getTitle return the property, and setter-style names such as setTitle assign
     * args[0], so they need at least one argument. Plain property names and unknown names go to
     * DNode. Example: "write" gives 16409 = 0x4000 | 25, so case 25 of the private handler runs.
     */
    public Object execDynamicMethod(String method, Object[] args, DynEnv env) {
        int id = dynamicId(method);
        if ((id & 0x4000) != 0) { return execDynamicMethod(id & ~0x4000, args, env); }
        else if ((id & 0x2000) != 0) { return getDynamicValue(id & ~0x2000); }
        else if ((id & 0x1000) != 0) { setDynamicValue(id & ~0x1000, args[0], env); return DynamicObject.VOID_MARK; } 
        else { return super.execDynamicMethod(method, args, env); }       	
    }   
    
    /**
     * Reading any method, getter or setter name as a property yields METHOD_MARK. Property names
     * use the private getter; for example "title" maps to 32795 = 0x8000 | 27, and case 27 returns
     * getTitle().
     */
    public Object getDynamicValue(String name) {
        int id = dynamicId(name);
        if ((id & 0x7000) != 0) { return DynamicObject.METHOD_MARK; }
        else if ((id & 0x8000) != 0) { return getDynamicValue(id & ~0x8000); }        
        else { return super.getDynamicValue(name); }
    }
    
    /**
     * Assigning to a method, getter or setter name returns 2 without changing anything. Property
     * names go to the private setter, which returns 1 when it has a case for the id and 2 when it
     * does not.
     */
    public int setDynamicValue(String name, Object value, DynEnv env) {
        int id = dynamicId(name);
        if ((id & 0x7000) != 0) { return 2; }
        else if ((id & 0x8000) != 0) { return setDynamicValue(id & ~0x8000, value, env); }  	
        else { return super.setDynamicValue(name, value, env); }        	
    }
    
    /**
     * Case numbers are the low bits of the property ids from dynamicId. They follow the
     * alphabetical order of the property names, from 1 for alinkColor to 30 for width.
     */
    private Object getDynamicValue(int id) {
    	switch (id) {
            
            case 1: return getAlinkColor();
            case 2: return getAll();
            case 3: return getAnchors();
            case 4: return getApplets();
            case 5: return getBgColor();
            case 6: return getDBody();
            case 7: return getCookie();
            case 8: return getDefaultCharset();
            case 9: return getDefaultView();
            case 10: return getDoctype();
            case 11: return getDocumentElement();
            case 12: return getDomain();
            case 13: return getFgColor();
            case 14: return getForms();
            case 15: return getHead();
            // Numeric results are wrapped through DynEnv before being handed back to the script
            // side.
            case 16: return DynEnv.wrapInt(getHeight());
            case 17: return getImages();
            case 18: return getImplementation();
            case 19: return getLastModified();
            case 20: return getLinkColor();
            case 21: return getLinks();
            case 22: return getMaps();
            case 23: return getNodeName();
            case 24: return DynEnv.wrapInt(getNodeType());
            case 25: return getReferrer();
            case 26: return getSelection();
            case 27: return getTitle();
            case 28: return getURL();
            case 29: return getVlinkColor();
            case 30: return DynEnv.wrapInt(getWidth());
    	}
    	return null;
    }
    
    /**
     * Only eight properties have cases here. Each value is converted through env before the public
     * setter runs.
     */
    private int setDynamicValue(int id, Object value, DynEnv env) {
    	switch (id) {
            
            case 1: setAlinkColor(env.toStr(value)); return 1;        
            case 5: setBgColor(env.toStr(value)); return 1;
            case 6: setBody((HTMLElement)env.toNative(value)); return 1;
            case 7: setCookie(env.toStr(value)); return 1;
            case 13: setFgColor(env.toStr(value)); return 1;
            case 20: setLinkColor(env.toStr(value)); return 1;
            case 27: setTitle(env.toStr(value)); return 1;
            case 29: setVlinkColor(env.toStr(value)); return 1;
    	}
    	return 2;
    }
    
    /**
     * Cases whose public method returns nothing break out and yield VOID_MARK; the others return
     * the method's result directly.
     */
    private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
    	switch (id) {
			case 1: addStyleSheet((DStyleSheet)env.toNative(args[0])); break;    		
            case 2: open(DynEnv.EMPTY_OBJECT_ARRAY); break;
            case 3: close(); break;
            case 4: return createAttribute(env.toStr(args[0]));
            case 5: return createAttributeNS(env.toStr(args[0]), env.toStr(args[1]));
            case 6: return createCDATASection(env.toStr(args[0]));
            case 7: return createComment(env.toStr(args[0]));
            case 8: return createDocumentFragment();
            case 9: return createElement(env.toStr(args[0]));
            case 10: return createElementNS(env.toStr(args[0]), env.toStr(args[1]));
            case 11: return createElementWithNameSpace(env.toStr(args[0]), env.toStr(args[1]));
            case 12: return createEntityReference(env.toStr(args[0]));
            case 13: return createEvent(env.toStr(args[0]));
            case 14: return createProcessingInstruction(env.toStr(args[0]), env.toStr(args[1]));
            case 15: return createDTextNode(env.toStr(args[0])); 
            case 16: return getElementById(env.toStr(args[0]));
            case 17: return getElementsByName(env.toStr(args[0]));
            case 18: return getElementsByTagName(env.toStr(args[0]));
            case 19: return getElementsByTagNameNS(env.toStr(args[0]),env.toStr(args[1]));
            case 20: return getStyleSheets();    
    		// The deep flag defaults to false when only one argument is given.
    		case 21: return importNode((Node)env.toNative(args[0]), args.length >= 2 ? env.toBoolean(args[1]) : false);
    		case 22: return open(args); 
            case 23: removeStyleSheet((DStyleSheet)env.toNative(args[0]));break;
            case 24: return resolveURL(env.toStr(args[0]));
            // write and writeln join all their arguments into one string through env before
            // writing.
            case 25: write(env.fuseArgsToString(args)); break;
            case 26: writeln(env.fuseArgsToString(args)); break;           
    	}
    	return DynamicObject.VOID_MARK;
    }
    
    // Maps a script name to an id: 0x8000 property, 0x4000 method,
    // 0x2000 getter, 0x1000 setter; the low bits select the handler case.
    private static int dynamicId(String name) {
    	int id = 0;
    	String matchname = null;
    	
    	// Narrows by length and then by one or two probe characters to a single candidate name, so
    	// each lookup makes at most one full string comparison. Example: "cookie" has length 6 and
    	// starts with c, giving 32775 = 0x8000 | 7.
    	switch (name.length()) {
    		case 3:
    			switch (name.charAt(0)) {
    				case 'a': matchname = "all"; id = 32770; break;
    				case 'U': matchname = "URL"; id = 32796; break;
    			}; break;
    		case 4:
    			switch (name.charAt(0)) {
    				case 'b': matchname = "body"; id = 32774; break;
    				case 'h': matchname = "head"; id = 32783; break;
    				case 'm': matchname = "maps"; id = 32790; break;
    				case 'o': matchname = "open"; id = 16406; break;
    			}; break;
    		case 5:
    			switch (name.charAt(2)) {
    				case 'd': matchname = "width"; id = 32798; break;
    				case 'e': matchname = "clear"; id = 16386; break;
    				case 'i': matchname = "write"; id = 16409; break;
    				case 'n': matchname = "links"; id = 32789; break;
    				case 'o': matchname = "close"; id = 16387; break;
    				case 'r': matchname = "forms"; id = 32782; break;
    				case 't': matchname = "title"; id = 32795; break;
    			}; break;
    		case 6:
    			switch (name.charAt(0)) {
    				case 'c': matchname = "cookie"; id = 32775; break;
    				case 'd': matchname = "domain"; id = 32780; break;
    				// Six-letter names starting with g or s are the getter and setter forms of all
    				// and URL, told apart by the fourth letter.
    				case 'g':
    					switch (name.charAt(3)) {
    						case 'A': matchname = "getAll"; id = 8194; break;
    						case 'U': matchname = "getURL"; id = 8220; break;
    					}; break;
    				case 'h': matchname = "height"; id = 32784; break;
    				case 'i': matchname = "images"; id = 32785; break;
    				case 's':
    					switch (name.charAt(3)) {
    						case 'A': matchname = "setAll"; id = 4098; break;
    						case 'U': matchname = "setURL"; id = 4124; break;
    					}; break;
    			}; break;
    		case 7:
    			switch (name.charAt(0)) {
    				case 'a':
    					switch (name.charAt(1)) {
    						case 'n': matchname = "anchors"; id = 32771; break;
    						case 'p': matchname = "applets"; id = 32772; break;
    					}; break;
    				case 'b': matchname = "bgColor"; id = 32773; break;
    				case 'd': matchname = "doctype"; id = 32778; break;
    				case 'f': matchname = "fgColor"; id = 32781; break;
    				case 'g':
    					switch (name.charAt(3)) {
    						case 'B': matchname = "getBody"; id = 8198; break;
    						case 'H': matchname = "getHead"; id = 8207; break;
    						case 'M': matchname = "getMaps"; id = 8214; break;
    					}; break;
    					case 's':
    					switch (name.charAt(3)) {
    						case 'B': matchname = "setBody"; id = 4102; break;
    						case 'H': matchname = "setHead"; id = 4111; break;
    						case 'M': matchname = "setMaps"; id = 4118; break;
    					}; break;
    				case 'w': matchname = "writeln"; id = 16410; break;
    			}; break;
    		case 8:
    			switch (name.charAt(5)) {
    				case 'a': matchname = "nodeName"; id = 32791; break;
    				case 'd':
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getWidth"; id = 8222; break;
    						case 's': matchname = "setWidth"; id = 4126; break;
    					}; break;
    				case 'n':
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getLinks"; id = 8213; break;
    						case 's': matchname = "setLinks"; id = 4117; break;
    					}; break;
    				case 'r':
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getForms"; id = 8206; break;
    						case 'r': matchname = "referrer"; id = 32793; break;
    						case 's': matchname = "setForms"; id = 4110; break;
    					}; break;
    				case 't':
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getTitle"; id = 8219; break;
    						case 's': matchname = "setTitle"; id = 4123; break;
    					}; break;
    				case 'y': matchname = "nodeType"; id = 32792; break;
    			}; break;
    		case 9:
    			switch (name.charAt(3)) {
    				case 'C':
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getCookie"; id = 8199; break;
    						case 's': matchname = "setCookie"; id = 4103; break;
    					}; break;
    				case 'D':
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getDomain"; id = 8204; break;
    						case 's': matchname = "setDomain"; id = 4108; break;
    					}; break;
    				case 'H':
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getHeight"; id = 8208; break;
    						case 's': matchname = "setHeight"; id = 4112; break;
    					}; break;
    				case 'I':
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getImages"; id = 8209; break;
    						case 's': matchname = "setImages"; id = 4113; break;
    					}; break;
    				case 'e': matchname = "selection"; id = 32794; break;
    				case 'k': matchname = "linkColor"; id = 32788; break;
    			}; break;
    		case 10:
    			switch (name.charAt(4)) {
    				case 'g': 
    					switch (name.charAt(0)) {
    						case 'g':
    							switch (name.charAt(3)) {
    								case 'B': matchname = "getBgColor"; id = 8197; break;
    								case 'F': matchname = "getFgColor"; id = 8205; break;
    							}; break;
    						case 's':
    							switch (name.charAt(3)) {
    								case 'B': matchname = "setBgColor"; id = 4101; break;
    								case 'F': matchname = "setFgColor"; id = 4109; break;
    							}; break;
    					}; break;
    				case 'k':
    					switch (name.charAt(0)) {
    						case 'a': matchname = "alinkColor"; id = 32769; break;
    						case 'v': matchname = "vlinkColor"; id = 32797; break;
    					}; break;
    				case 'l': matchname = "resolveURL"; id = 16408; break;
    				case 'n': 
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getAnchors"; id = 8195; break;
    						case 's': matchname = "setAnchors"; id = 4099; break;
    					}; break; 
    				case 'o': 
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getDoctype"; id = 8202; break;
    						case 's': matchname = "setDoctype"; id = 4106; break;
    					}; break; 
    				case 'p': 
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getApplets"; id = 8196; break;
    						case 's': matchname = "setApplets"; id = 4100; break;
    					}; break;
    				case 'r': matchname = "importNode"; id = 16405; break;
    			}; break;
    		case 11:
    			switch (name.charAt(7)) {
    				case 'N': 
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getNodeName"; id = 8215; break;
    						case 's': matchname = "setNodeName"; id = 4119; break;
    					}; break;
    				case 'T': 
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getNodeType"; id = 8216; break;
    						case 's': matchname = "setNodeType"; id = 4120; break;
    					}; break;
    				case 'V': matchname = "defaultView"; id = 32777; break;
    				case 'r': 
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getReferrer"; id = 8217; break;
    						case 's': matchname = "setReferrer"; id = 4121; break;
    					}; break;
    				case 'v': matchname = "createEvent"; id = 16397; break;
    			}; break;
    		case 12:
    			switch (name.charAt(0)) {
    				case 'g': 
    					switch (name.charAt(3)) {
    						case 'L': matchname = "getLinkColor"; id = 8212; break;
    						case 'S': matchname = "getSelection"; id = 8218; break;
    					}; break;
    				case 'l': matchname = "lastModified"; id = 32787; break;
    				case 's': 
    					switch (name.charAt(3)) {
    						case 'L': matchname = "setLinkColor"; id = 4116; break;
    						case 'S': matchname = "setSelection"; id = 4122; break;
    					}; break;
    			}; break;
    		case 13:
    			switch (name.charAt(0)) {
    				case 'a': matchname = "addStyleSheet"; id = 16385; break;
    				case 'c': 
    					switch (name.charAt(6)) {
    						case 'C': matchname = "createComment"; id = 16391; break;
    						case 'E': matchname = "createElement"; id = 16393; break;
    					}; break;
    				case 'g': 
    					switch (name.charAt(3)) {
    						case 'A': matchname = "getAlinkColor"; id = 8193; break;
    						case 'V': matchname = "getVlinkColor"; id = 8221; break;
    					}; break;
    				case 's': 
    					switch (name.charAt(3)) {
    						case 'A': matchname = "setAlinkColor"; id = 4097; break;
    						case 'V': matchname = "setVlinkColor"; id = 4125; break;
    					}; break;
    			}; break;
    		case 14:
    			switch (name.charAt(6)) {
    				case 'T': matchname = "createTextNode"; id = 16399; break;
    				case 'a': 
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getDefaultView"; id = 8201; break;
    						case 's': matchname = "setDefaultView"; id = 4105; break;
    					}; break;
    				case 'e': matchname = "implementation"; id = 32786; break;
    				case 'l': matchname = "getStyleSheets"; id = 16404; break;
    				case 'm': matchname = "getElementById"; id = 16400; break;
    				case 't': matchname = "defaultCharset"; id = 32776; break;
    			}; break;
    		case 15:
    			switch (name.charAt(0)) {
    				case 'c': 
    					switch (name.charAt(6)) {
    						case 'A': matchname = "createAttribute"; id = 16388; break;
    						case 'E': matchname = "createElementNS"; id = 16394; break;
    					}; break;	
    				case 'd': matchname = "documentElement"; id = 32779; break;
    				case 'g': matchname = "getLastModified"; id = 8211; break;
    				case 's': matchname = "setLastModified"; id = 4115; break;				
    			}; break;
    		case 16:
    			matchname = "removeStyleSheet"; id = 16407; break; 
    		case 17:	
    			switch (name.charAt(3)) {
    				case 'D': 
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getDefaultCharset"; id = 8200; break;
    						case 's': matchname = "setDefaultCharset"; id = 4104; break;
    					}; break;
    				case 'E': matchname = "getElementsByName"; id = 16401; break;
    				case 'I': 
    					switch (name.charAt(0)) {
    						case 'g': matchname = "getImplementation"; id = 8210; break;
    						case 's': matchname = "setImplementation"; id = 4114; break;
    					}; break;
    				case 'a': matchname = "createAttributeNS"; id = 16389; break;
    			}; break;
    		case 18:
    			switch (name.charAt(0)) {
    				case 'c': matchname = "createCDATASection"; id = 16390; break;
    				case 'g': matchname = "getDocumentElement"; id = 8203; break;
    				case 's': matchname = "setDocumentElement"; id = 4107; break;
    			}; break;
    		case 20:
    			matchname = "getElementsByTagName"; id = 16402; break; 
    		case 21:
    			matchname = "createEntityReference"; id = 16396; break;
    		case 22:
    			switch (name.charAt(0)) {
    				case 'c': matchname = "createDocumentFragment"; id = 16392; break;
    				case 'g': matchname = "getElementsByTagNameNS"; id = 16403; break;
    			}; break;
    		case 26:
    			matchname = "createElementWithNameSpace"; id = 16395; break; 
    		case 27:
    			matchname = "createProcessingInstruction"; id = 16398; break;  					
    	}
    	// The final equals check makes a name that only shares the length and probe characters
    	// with a candidate return 0. For example, "tXtle" reaches the "title" candidate but fails
    	// the comparison.
    	return matchname != null && matchname.equals(name) ? id : 0;
    }
    
    /**
     * Turns a checked ClassNotFoundException into NoClassDefFoundError, an Error that setCookie's
     * catch of Exception does not catch.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Filled on first use by setCookie and reused by later calls.
     */
    static Class classUrl;
    static Class classString;

    /**
     * DOM Level 3 members either throw the exception that DOM.notSupported builds or reuse
     * existing behaviour. normalizeDocument calls normalize, getDocumentURI returns getURL, and
     * getInputEncoding returns the default charset.
     */
    public Node adoptNode(Node source) { throw DOM.notSupported("adoptNode"); }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) { throw DOM.notSupported("renameNode"); }

    public void normalizeDocument() { normalize(); }

    public org.w3c.dom.DOMConfiguration getDomConfig() { throw DOM.notSupported("getDomConfig"); }

    public String getDocumentURI() { return getURL(); }

    public void setDocumentURI(String uri) { throw DOM.notSupported("setDocumentURI"); }

    public String getInputEncoding() { return getDefaultCharset(); }

    public String getXmlEncoding() { return null; }

    public boolean getXmlStandalone() { return false; }

    public void setXmlStandalone(boolean standalone) { throw DOM.notSupported("setXmlStandalone"); }

    public String getXmlVersion() { return null; }

    public void setXmlVersion(String version) { throw DOM.notSupported("setXmlVersion"); }

    public boolean getStrictErrorChecking() { return STRICT; }

    public void setStrictErrorChecking(boolean strict) { throw DOM.notSupported("setStrictErrorChecking"); }

    /**
     * A document node's text content is null, and setting it has no effect, as the DOM defines for
     * document nodes.
     */
    public String getTextContent() { return null; }

    public void setTextContent(String text) { }
}
