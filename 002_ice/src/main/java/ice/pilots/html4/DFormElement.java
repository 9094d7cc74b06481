/*
 * Models an HTML form that serves as its own collection of controls and submits their values. The
 * control list and a key lookup are rebuilt lazily whenever the document's change count differs
 * from the one saved at the last rebuild, taking associated elements still in the document first
 * and then the form's descendants. submit asks getSubmitData to walk the controls, and each
 * control calls back addField or appendData while submitBuffer exists. Those either append
 * url-encoded pairs or, for a multipart POST, fill multipartData, and the request then goes to the
 * pilot context as a GET URL, a url-encoded POST or a multipart POST.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.PilotContext;
import java.io.File;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

/**
 * The form is its own elements collection. controls and namedElements are a cache, rebuilt
 * whenever doc.changeCount no longer equals the docVersion stored at the last rebuild.
 */
public class DFormElement extends DElement
    implements HTMLFormElement, NodeList, HTMLCollection {

    /**
     * Null when the protected constructor is used; submit then returns without sending anything.
     */
    private PilotContext  pc;
    private Vector controls = new Vector();
    private Hashtable namedElements = new Hashtable ();
    private int docVersion;
    /**
     * Elements tied to this form through associate, which may lie outside its subtree;
     * refreshAssociated drops those that have left the document.
     */
    Vector associated;

    private boolean multipart = false;
    private Hashtable multipartData;
    private Vector fileFieldNames;

    DFormElement (DDocument doc, int elemId, PilotContext pc) {
	super(doc, elemId);
	this.pc = pc;
    }

    protected DFormElement (DDocument doc, int elemId) {
	super(doc, elemId);
    }

    /**
     * Besides recording the element, this sets the control's form, so the getForm checks in
     * registerElement accept it.
     */
    void associate (DElement elem) {
	if (associated == null)
	    associated = new Vector ();

	associated.addElement (elem);
	if (elem instanceof DInputElement)
	    ((DInputElement)elem).setOwnerForm (this);
	else if (elem instanceof DSelectElement)
	    ((DSelectElement)elem).setForm (this);
	else if (elem instanceof DTextAreaElement)
	    ((DTextAreaElement)elem).setForm (this);
    }

    // NodeList, HTMLCollection (aliased) ------------------
    public HTMLCollection getElements () {
	return this;
    }

    private final void rebuildElements () {
	// The version is saved before the rebuild, and the caches are emptied so no control from an
	// earlier rebuild stays behind.
	docVersion = doc.changeCount;
	controls.removeAllElements ();
	namedElements.clear ();
	refreshAssociated ();
	registerTree ((DNode)this);
    }

    private final void refreshAssociated () {
	if (associated == null)
	    return;

	for (int i=0; i < associated.size(); i++) {
	    DNode n = (DNode)associated.elementAt (i);
	    // go to root node
	    DNode t = n;
	    // Walk up the parent chain: reaching doc means the element is still attached, running out
	    // at null means it was removed.
	    while (t != doc && t != null)
		t = t.getParentDNode ();
	    // not part of document, remove
	    if (t == null) {
		// The i-- makes the loop look again at index i, where the next element has just shifted.
		associated.removeElementAt (i--);
		continue;
	    }
	    registerElement(n);
	}
    }

    private final void registerTree (DNode node) {
	registerElement(node);
	for (DNode c = node.getFirstDChild (); c != null; c = c.next) {
	    registerTree(c);
	}
    }

    private final void registerElement (DNode node) {
	if (node instanceof DElement) {
	    DElement elem = (DElement)node;
	    if (elem.isContainerTag() || elem.nameId == 15) {
		// An element that is both associated and a descendant is reached twice; this keeps it in
		// controls once.
		if (controls.contains (elem))
		    return;		// already in controls

		// A nested control whose getForm reports another form is left out of this form's
		// collection.
		if (elem instanceof DInputElement) {
		    if (((DInputElement)elem).getForm () != (HTMLFormElement)this)
			return;
		}
		else if (elem instanceof DSelectElement) {
		    if (((DSelectElement)elem).getForm () !=(HTMLFormElement)this)
			return;
		}
		else if (elem instanceof DTextAreaElement) {
		    if (((DTextAreaElement)elem).getForm () != (HTMLFormElement)this)
			return;
		}

		controls.addElement(elem);
		// The key is attribute 63, falling back to the id; with no usable key the control is still
		// in controls but has no named entry.
		String key = elem.getAttribute (63);
		if (key == null) {
		    key = elem.getId ();
		}
		if (key == null || key.length () <= 0)
		    return;
		// The first element with a key is stored alone; a second one with the same key replaces it
		// by a DFlatList holding both, and further ones are appended. Two controls keyed "a" give
		// a list of the earlier one then the later one.
		Object existing = namedElements.get(key);
		if (existing == null) {
		    namedElements.put(key,elem);
		} else if (existing instanceof DElement) {
		    DFlatList list = new DFlatList ();
		    list.append((DNode)existing);
		    list.append(elem);
		    namedElements.put(key, list);
		} else if (existing instanceof DFlatList) {
		    ((DFlatList)existing).append(elem);
		} else {
		    // Just overwrite whatever else the object might be.
		    namedElements.put(key, elem);
		}
	    }
	}
    }

    public Node item (int index) {
	if (doc.changeCount != docVersion)
	    rebuildElements ();

	if (index >= 0 && index < controls.size ())
	    return (Node)controls.elementAt (index);
	else
	    return null;
    }

    public int getLength () {
	if (doc.changeCount != docVersion)
	    rebuildElements ();

	return controls.size ();
    }

    /**
     * Lookup order: length, then a list for a shared key, then a single control, then the
     * document's getAll collection, then the superclass.
     */
    public Object getDynamicValue(String name) {
	if ("length".equals(name))
	    return DynEnv.wrapInt(getLength());

	Object val = namedItems (name);
	if (val == null) {
	    val = namedItem(name);
	    if (val == null) {
		val = getAll().namedItem (name);
		if (val == null) {
		    val = super.getDynamicValue(name);
		}
	    }
	}
	return val;
    }

    /**
     * A numeric slot maps to the control at that index; an out-of-range index falls through to the
     * superclass.
     */
    public Object getSlot(int slot) {
	Node d = item(slot);
	if (d != null)
	    return d;
	return super.getSlot(slot);
    }

    public Node namedItem (String index) {
	if (doc.changeCount != docVersion)
	    rebuildElements ();

	Object val = namedElements.get(index);
	// For a shared key the first element registered under it is returned.
	if (val != null && val instanceof DFlatList)
	    val = ((DFlatList)val).item(0);
	return (Node)val;
    }

    public NodeList namedItems (String index) {
	if (doc.changeCount != docVersion)
	    rebuildElements ();

	Object val = namedElements.get(index);
	// Returns a list only when the stored value is a NodeList, such as the DFlatList built for a
	// repeated key; otherwise null.
	if (val != null && val instanceof NodeList)
	    return (NodeList)val;
	return null;
    }

    // attributes ------------------------------------------------------
    public String getName () {
	String name = getAttribute (63);
	if (name==null){
	    name=getId();
	}
	return name;
    }

    public void setName (String name) {
	setAttribute (63, name);
    }

    public String getAcceptCharset () {
	return null;
    }

    public void setAcceptCharset (String accCharSet) {
    }

    public String getAction () {
	return getAttribute (5);
    }

    public void setAction (String action) {
	setAttribute (5, action);
    }

    public String getEnctype () {
	return "application/x-www-form-urlencoded";
    }

    public void setEnctype (String encType) {
    }

    public String getMethod () {
	return getAttribute (61);
    }

    public void setMethod (String method) {
	setAttribute (61, method);
    }

    public String getTarget () {
	return getAttribute (108);
    }

    public void setTarget (String method) {
	setAttribute (108, method);
    }

    // Public interfaces -----------------------------------------------
    // check if FILE form element is within this form
    boolean hasFileInput () {
	HTMLCollection c = getElements ();
	for (int i = 0; i < c.getLength (); i++) {
	    DElement e = null;
	    // A control that is not a DElement ends the search with false.
	    try {
		c.item (i);
		e = (DElement)c.item (i);
	    }
	    catch (ClassCastException exc){
		return false;
	    }

	    // Any control whose attribute 111 equals "file", ignoring case, makes the result true.
	    if ("file".equalsIgnoreCase
		    (e.getAttribute (111)))
		return true;
	}
	return false;
    }

    public void submit () {
	submit(false);
    }

    public void submit (boolean checkEvent) {
	// check for MIME-multipart request (file input element)
	if (hasFileInput () && "POST".equalsIgnoreCase (getAttribute (61))) {
	    // These are set before getSubmitData runs, so addField and appendData route values into
	    // multipartData instead of the query string.
	    multipart = true;
	    multipartData = new Hashtable();
	    fileFieldNames = new Vector();
	}

	if (checkEvent) {
	    // The event can cancel the submit; the data gathering above has already run by then.
	    DOMEvent evt = new DOMEvent (19, this);
	    doc.dispatchEvent(evt);
	    if (evt.cancelDefault)
		return;
	}

	String queryString = getSubmitData();
	// Nothing is sent when there is no pilot context, or without multipart when there is no data.
	if (pc == null || (queryString == null && !multipart)) {
	    return;
	}
	String baseUrl = getAttribute (5);
	if (baseUrl == null)
	    baseUrl = "";

	//
	//  Determine target
	//
	String target;
	target = getAttribute(108);
	// With no attribute 108 on the form, the document's own target is used.
	if(target == null)
	    target = doc.getTarget();

	String method = getAttribute (61);
	if (method != null && method.equalsIgnoreCase("POST")) {
	    if (multipart) {
		MultipartEncoder mp = new MultipartEncoder();
		String name, data;
		URL url;
		ContentLoader cl;

		url = null;
		data = null;
		// Parts follow Hashtable key order, not document order, and a repeated name keeps only its
		// last value. A file field that names no file, such as an empty one, goes as text.
		Enumeration e = multipartData.keys();
		while (e.hasMoreElements()) {
		    name = (String)e.nextElement();
		    data = (String)multipartData.get(name);
		    // A part is sent as a file only when addField recorded the name and the value is the
		    // path of an existing file.
		    if (fileFieldNames.contains(name) && new File(data).isFile()) {
			mp.addFile(name, data);
		    } else {
			mp.appendData(name, data);
		    }
		}
		url = doc.resolveURL(baseUrl);
		cl = new ContentLoader(url, null);
		cl.setPostStream(mp.contentType(), mp);
		// Add "Referer" specification
		cl.setReferer(doc.getCurrentLocation());
		pc.renderContent(cl, target, false);
	    }  else {
		URL url = doc.resolveURL (baseUrl);
		// When the action does not resolve to a URL and starts with javascript:, the string is
		// handed to renderContent unchanged.
		if(url == null && baseUrl.toLowerCase().startsWith("javascript:")) {
		    pc.renderContent(baseUrl, null, target);
		    return;
		}
		ContentLoader cl = new ContentLoader (url, null);
		cl.setPostData ("application/x-www-form-urlencoded",
				queryString.getBytes ());
		cl.setReferer (doc.getCurrentLocation ());
		pc.renderContent (cl, target, false);
	    }
	} else {
	    //
	    //  Handle Forms with GET method.
	    //
	    URL url = doc.resolveURL (baseUrl);
	    if (url != null)
		baseUrl = url.toExternalForm();

	    // The data is appended after "?": a base B with data q=a+b gives B?q=a+b, and an empty
	    // data string leaves a trailing "?".
	    String urlString = baseUrl + "?" + queryString;
	    pc.renderContent(urlString, null, target);
	}

    }

    public void reset () {
	// Event 20 is dispatched first, and cancelling it leaves every control unchanged.
	DOMEvent evt = new DOMEvent (20, this);
	doc.dispatchEvent(evt);
	if (evt.cancelDefault)
	    return;

	HTMLCollection c = getElements ();
	for (int i=0; i < c.getLength (); i++) {
	    DNode x = (DNode)c.item (i);
	    // Each control's nameId and class decide which reset runs; elements matching none of these
	    // cases are skipped.
	    switch (x.nameId) {
		case 15:
		case 47:
		    if (x instanceof DInputElement)
			((DInputElement)x).reset ();
		    break;
		case 71:
		    if (x instanceof DSelectElement)
			((DSelectElement)x).reset ();
		    break;
		case 82:
		    if (x instanceof DTextAreaElement)
			((DTextAreaElement)x).reset ();
		    break;
	    }
	}
    }

    /**
     * Exists only while getSubmitData runs; at other times it is null and addField and appendData
     * ignore every call.
     */
    private StringBuffer submitBuffer;
    public String getSubmitData () {
	submitBuffer = new StringBuffer ();

	HTMLCollection c = getElements ();
	for (int i=0; i < c.getLength (); i++) {
	    DNode x = (DNode)c.item (i);
	    // Each control gets this form passed in and calls back addField or appendData, which fill
	    // submitBuffer in control order.
	    switch (x.nameId) {
		case 15:
		case 47:
		    if (x instanceof DInputElement)
			((DInputElement)x).appendFormData (this);
		    break;
		case 71:
		    if (x instanceof DSelectElement)
			((DSelectElement)x).appendSelectedData (this);
		break;
	    case 82:
		if (x instanceof DTextAreaElement)
			((DTextAreaElement)x).appendFormData (this);
		break;
	    }
	}

	String res = submitBuffer.toString ();
	submitBuffer = null;

	return res;
    }

    // Adds a field that is sent as a file part in multipart requests
    void addField (String name, String value) {
	if (name == null || value == null || submitBuffer == null ||
	    name.length() == 0) {
	    return;
	}

	if(multipart) {
	    multipartData.put(name, value);
	    // Recording the name lets submit send this value as a file part instead of plain text.
	    fileFieldNames.addElement(name);
	    return;
	}
	if(submitBuffer.length () > 0) {
	    submitBuffer.append ('&');
	}
	submitBuffer.append (URLEncoder.encode(name));
	submitBuffer.append ('=');
	submitBuffer.append (URLEncoder.encode(value));
    }

    // Adds a plain (non file) text field
    void appendData (String name, String value) {
	if (name == null || value == null || submitBuffer == null ||
	    name.length() == 0) {
	    return;
	}

	if(multipart) {
	    // Hashtable put replaces an earlier value stored under the same name, so only the last one
	    // is sent.
	    multipartData.put(name, value);
	    return;
	}
	if(submitBuffer.length () > 0) {
	    submitBuffer.append ('&');
	}
	submitBuffer.append (URLEncoder.encode(name));
	submitBuffer.append ('=');
	submitBuffer.append (URLEncoder.encode(value));
    }
}
