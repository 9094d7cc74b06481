/*
 * Implements an HTML element node on top of DNode, serving the W3C DOM Element and HTMLElement
 * interfaces as well as a script-facing member table. Attribute access turns string names into
 * numeric ids through Names.instance and stores values in the inherited DAttr list. Several HTML
 * properties also copy their value into a style declaration that is created when first needed.
 * Geometry properties ask the document's default view for scroll position, view size or bounding
 * boxes, and give 0 when there is no view. Script access enters through execDynamicMethod,
 * getDynamicValue and setDynamicValue, which map a member name to a flagged id with lookupMemberId
 * and dispatch on that id.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Viewport;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.html.HTMLElement;

/**
 * Each instance is created with its owning DDocument and an id passed to DNode. The tag's identity
 * comes from the inherited nameId, which indexes the Names tables for the tag name, the namespace
 * and the attribute ids that are valid for that tag.
 */
public class DElement extends DNode implements Element, HTMLElement {
    /**
     * When non-null, holds the prefixed tag name. getTagName and getNodeName return it in place of
     * the table name, and getPrefix returns the part before its first colon, while getLocalName
     * still reads the table by nameId.
     */
    String qualifiedName;
    /**
     * Reported to script as sourceIndex through getSourceIndex. afterClone resets it to 0, so a
     * copy does not carry the original element's position.
     */
    int sourceIndex;

    protected DElement(DDocument doc, int id) {
        super(doc, id);
    }
    /**
     * Runs after DNode has copied this element. The style declaration was created bound to the
     * original element, so it is dropped here and getStyle builds a fresh one for the copy on
     * first use. The synthetic mark and the source index are also cleared, so a clone reads as an
     * ordinary element at index 0.
     */
    protected void afterClone(boolean deep) {
        super.afterClone(deep);
        synthetic = false;
        sourceIndex = 0;
        styleDecl = null;
    }
    /**
     * The changed attribute is ignored. Every attribute change produces the same ATTR_MODIFIED
     * event, targeted at this element and dispatched through the owning document.
     */
    protected void onDAttrValueChange(DAttr attr) {
        onDAttrValueChange();
    }
    protected void onDAttrValueChange() {
        doc.dispatchEvent(new DOMEvent(DOMEvent.ATTR_MODIFIED,this));
    }
    /**
     * Walks src's attribute list from its head and stores a deep clone of each entry on this
     * element, rather than the DAttr objects themselves. The false flag matches the other bulk
     * path, setAttributes, while the single-attribute setters pass true.
     */
    void copyAttributesFrom(DElement src) {
        DAttr attr = src.getDAttrListHead();
        for (; attr != null; attr = attr.next) {
            setDAttr((DAttr) attr.clone(true), false);
        }
    }
    /**
     * Applies cnt parallel name-id/value pairs from the last index down to 0; for example, cnt 3
     * sets index 2, then 1, then 0, and cnt 0 sets nothing. Both arrays must hold at least cnt
     * entries.
     */
    void setAttributes(int[] nameIDs, String[] values, int cnt) {
        while (cnt-- != 0) {
            setDAttr(nameIDs[cnt], values[cnt], false);
        }
    }
    /**
     * The int overloads take an attribute id that has already been resolved. They skip the name
     * lookup in the String overloads and are used by the HTML property accessors below.
     */
    protected String getAttribute(int nameID) {
        return getDAttrValue(nameID);
    }
    protected void setAttribute(int nameID, String value) {
        // Passes true, like every other single-attribute setter here, unlike the bulk paths that
        // pass false.
        setDAttr(nameID, value, true);
    }
// Element implementation
    @Override
	public short	getNodeType()
    {
        return Node.ELEMENT_NODE;
    }
    @Override
	public String	getNodeName()
    {
        // The DOM node name is the same value as getTagName, so a prefixed element reports its
        // full qualified name here too.
        return getTagName();
    }

    /**
     * A qualified name (with a prefix) takes precedence over the name table entry for nameId.
     */
    public String	getTagName() {
        if (qualifiedName != null) {
            return qualifiedName;
        }
        return Names.instance.getTagName(nameId);
    }
    /**
     * When not case-sensitive, the name is lowercased before the id lookup, so "ID" and "id"
     * resolve to the same attribute. When case-sensitive, the name goes to the lookup exactly as
     * given.
     */
    public String	getAttribute(String name, boolean caseSensitive) {
        name = (caseSensitive)? name: name.toLowerCase();
        return getAttribute(name);
    }
    public void setAttribute(String name, String value, boolean caseSensitive) {
        // The same case rule as the reading overload above, so a value written with caseSensitive
        // false can be read back with any capitalisation of the name.
        name = (caseSensitive)? name: name.toLowerCase();
        setAttribute(name, value);
    }
    public int getSourceIndex() {
        return sourceIndex;
    }
    /**
     * Attribute ids are looked up within the namespace of this element's tag, so the same
     * attribute name can resolve to different ids on tags from different namespaces. Every
     * String-named attribute method below goes through here.
     */
    protected int attrNameToId(String name) {
        return Names.instance.getAttrId(
          Names.instance.getTagNamespaceId(nameId),name);
    }

    /**
     * The String overloads pass the name to the lookup unchanged. A differently cased name is
     * therefore resolved as given, and may not reach the same id.
     */
    public String	getAttribute(String name) {
        return getDAttrValue(attrNameToId(name));
    }
    public void setAttribute(String name, String value) {
        setDAttr(attrNameToId(name), value, true);
    }
    public void		removeAttribute(String name) {
        // Removal passes the same true flag as the single-attribute setters.
        removeDAttr(attrNameToId(name), true);
    }
    public Attr		getAttributeNode(String name) {
        return getDAttr(attrNameToId(name));
    }
    public Attr		setAttributeNode(Attr attr) {
        // Only DAttr instances can be stored; any other Attr implementation is ignored and null is
        // returned. For a DAttr, the result is whatever setDAttr returns.
        if (attr instanceof DAttr) {
            return setDAttr((DAttr)attr,true);
        } else {
            return null;
        }
    }
    public Attr		removeAttributeNode(Attr attr) {
        // The same DAttr-only rule applies to removal; a foreign Attr leaves this element
        // untouched and gives null.
        if (attr instanceof DAttr) {
            return removeDAttr((DAttr)attr,true);
        } else {
            return null;
        }
    }
    public NodeList	getElementsByTagName(String name) {
        // A new DNodeList rooted at this element is created for the given name on every call.
        return new DNodeList(this, name);
    }
    public NamedNodeMap getAttributes() {
        // A new DAttrMap over this element is built on each call rather than kept.
        return new DAttrMap(this);
    }

    public String	getLocalName (                          ){
        // Always reads the name table by nameId and ignores qualifiedName, so for a prefixed
        // element the result differs from getTagName.
        return Names.instance.getTagName(nameId);
    }
    public String	getPrefix (                            ){
        if (qualifiedName != null) {
            // Returns the text before the first colon of the qualified name; for example, "x:rect"
            // gives "x".
            return qualifiedName.substring(0, qualifiedName.indexOf(':'));
        } else {
            return null;
        }
    }

    public String	getNamespaceURI (                           ){
        // Resolved from the tag's name id alone, so every element with the same nameId reports the
        // same namespace URI.
        return Names.instance.getTagNamespaceURI(nameId);
    }

    public String	getBgColor(){
        return getAttribute(12);
    }
    
    public void	setBgColor ( String bgColor){
        // Writes the attribute first and then sets the inline background-color property with an
        // empty priority, so the value also applies through the style declaration. getStyle
        // creates that declaration if this element has none yet.
        setAttribute(12,bgColor);
        CSSStyleDeclaration style = getStyle();
        style.setProperty("background-color",bgColor,"");
    }

    public String	getColor (                   ){
        return getAttribute(27);
    }

    public void	setColor (String color                   ){
        // Like setBgColor, this writes the attribute and also sets the inline color property with
        // an empty priority, creating the style declaration if needed.
        setAttribute(27,color);
        CSSStyleDeclaration style = getStyle();
        style.setProperty("color",color,"");
    }

    public String	getId (                         ){
        // Falls back from attribute id 50 to id 63 when the first is absent, and to the empty
        // string when both are absent, so the result is never null. setId writes only id 50, so a
        // value read from id 63 stays in place after setId.
        String idValue = getAttribute(50);
        if(idValue == null)
        	idValue = getAttribute(63);
        if(idValue == null)
        	idValue = "";
        return idValue;
    }
    public void	setId (String id                         ){
        setAttribute(50,id);
    }

    public String	getClassName (                  ){
        // The class attribute is read as stored, with no splitting into separate names.
        return getAttribute(21);
    }
    /**
     * changeCount is bumped after the class changes, so anything comparing against that counter
     * notices that style matching may differ.
     */
    public void setClassName (String className                  ){
        setAttribute(21,className);
        doc.changeCount++;
    }

    public String	getTitle (                      ){
        return getAttribute(110);
    }
    public void	setTitle (String title                      ){
        setAttribute(110,title);
    }

    public void	setLang (String language                      ){
        setAttribute(53,language);
    }

    public String	getLang (                      ){
        return getAttribute(53);
    }

    public String getDir(){
        return getAttribute(37);
    }

    public void setDir(String dir){
        setAttribute(37,dir);
    }

    /**
     * Created on first request by getStyle and bound to this element; afterClone sets it back to
     * null so a copy never shares it.
     */
    DStyleDeclaration styleDecl;
    public CSSStyleDeclaration getStyle () {
        // The shared DOM factory is created on first need. The declaration is then made with this
        // element as its owner and cached, so later calls return the same object.
        if (styleDecl == null) {
            if (DOM.sharedDOM == null) {
                DOM.sharedDOM = new DOM();
            }
            styleDecl = DOM.sharedDOM.createDStyleDeclaration(null,this);
        }
        return styleDecl;
    }

    public String toString() {
        // Debug form: DNode's own text followed by the numeric nameId and the tag name in
        // brackets.
        return super.toString()+"["+nameId+" "+getTagName()+"]";
    }

    /**
     * A plain flag exposed to script as synthetic. It can be set through setSynthetic within the
     * package or by script through setDynamicValue, and afterClone resets it to false.
     */
    private boolean synthetic = false;

    public boolean getSynthetic() {
        return synthetic;
    }
    void setSynthetic(boolean value) {
        synthetic = value;
    }
    /**
     * Classifies by numeric nameId only. These three ids are also counted by isLayoutTag, which
     * ends by calling this method.
     */
    boolean isContainerTag() {
        return (nameId == 47
             || nameId == 82 
             || nameId == 71);
    }
    boolean isLayoutTag() {
        // Four further ids are counted as layout tags in addition to the three container ids.
        return (nameId == 46 
             || nameId == 5 
             || nameId == 60 
             || nameId == 45 
             || isContainerTag());
    }
    /**
     * Decides per nameId. Id 47 returns true unless attribute 111 equals "hidden" ignoring case,
     * so "HIDDEN" gives false and an absent attribute gives true. Id 1 returns true only when
     * attribute 46 is present, whatever its value. Ids 15, 82 and 71 always return true, and every
     * other id returns false.
     */
    boolean isRendered() {
        if (nameId == 47) {
            String frames = getAttribute(111);
		    if (frames == null || !frames.equalsIgnoreCase("hidden")) {
		        return true;
		    }
        } else if (nameId == 1) {
		    if (getAttribute(46) != null) {
		        return true;
		    }
        } else if (nameId == 15
                   || nameId == 82
                   || nameId == 71) {
            return true;
        }
        return false;
    }
    /**
     * Returns -1 both when the attribute is absent and when DynEnv.parseInt yields a negative
     * number, so a caller cannot tell the two cases apart. A non-negative result is cast from long
     * to int. The attribute name goes through the lookup twice.
     */
    public int getAttributeAsInt(String attrName) {
        if (getAttribute(attrName) != null) {
            long number = DynEnv.parseInt(getAttribute(attrName));
            if (number >= 0) {
                return (int)number;
            }
        }
        return -1;
    }
    /**
     * Returns null, not an empty table, when the element has no attributes. Keys are attribute
     * names and values are their strings; if two attributes report the same name, the later one in
     * the list overwrites the earlier entry.
     */
    Hashtable getAttributeTable() {
        DAttr attr = getDAttrListHead();
        if (attr == null) {
            return null;
        }
        Hashtable attrTable = new Hashtable();
        do {
            attrTable.put(attr.getName(), attr.getValue());
            attr = attr.next;
        } while (attr != null);
        return attrTable;
    }

// DOM Level 2
    public Attr getAttributeNodeNS(String namespaceURI,String localname) {return null;}
    public Attr setAttributeNodeNS(Attr attr) {return null;}
    public void removeAttributeNS(String namespaceURI,String localname) {}
    public NodeList getElementsByTagNameNS(String namespaceURI,String localname) {return null;}
    public String getAttributeNS(String namespaceURI,String localname) {return null;}
    public void setAttributeNS(String namespaceURI,String localname,String value) {}
    public boolean hasAttribute(String name) {return true;}
    public boolean hasAttributeNS(String namespaceURI,String localname) {return true;}

    /**
     * Reports the viewport's vertical scroll offset, whichever element it is called on, or 0 when
     * the document has no default view. Script reads this same value for both clientTop and
     * scrollTop.
     */
    public int getClientTop() {
        int clientTop = 0;
        TheView view = (TheView) doc.getDefaultView();
        if (view != null) {
            Point viewportScrollPoint = new Point();
            view.getScrollPosition(viewportScrollPoint);
            clientTop = viewportScrollPoint.y;
        }
        return clientTop;
    }

    /**
     * The horizontal counterpart of getClientTop. It gives the view's scroll x, or 0 without a
     * view, and script reads it for both clientLeft and scrollLeft.
     */
    public int getClientLeft() {
        int clientLeft = 0;
        TheView view = (TheView) doc.getDefaultView();
        if (view != null) {
            Point viewportScrollPoint = new Point();
            view.getScrollPosition(viewportScrollPoint);
            clientLeft = viewportScrollPoint.x;
        }
        return clientLeft;
    }

    /**
     * An element with nameId 13 reports the view's width, and any other element reports its
     * bounding-box width from getBoxWidth. Both paths give 0 without a default view, and script's
     * offsetWidth uses this same value.
     */
    public int getClientWidth() {
        int clientWidth = 0;
        if (nameId == 13) {
            TheView view = (TheView) doc.getDefaultView();
            if (view != null) {
                clientWidth = view.getViewWidth();
            }
        } else {
            clientWidth = getBoxWidth();
        }
        return clientWidth;
    }

    /**
     * Same split as getClientWidth: nameId 13 takes the view height and other elements take
     * getBoxHeight. The value is shared with script's offsetHeight.
     */
    private int getClientHeight() {
        int clientHeight = 0;
        if (nameId == 13) {
            TheView view = (TheView) doc.getDefaultView();
            if (view != null) {
                clientHeight = view.getViewHeight();
            }
        } else {
            clientHeight = getBoxHeight();
        }
        return clientHeight;
    }

    private DElement getBodyElement() {
        return doc.getDBody();
    }

    /**
     * The left edge of this element's bounding box as found by the view, or 0 without a view. A
     * new Rectangle is filled on each call, and script's offsetLeft comes from here.
     */
    int getBoundingLeft() {
        int left = 0;
        TheView view = (TheView) doc.getDefaultView();
        if (view != null) {
            Rectangle rect = new Rectangle();
            view.findBoundingBox(this, rect);
            left = rect.x;
        }
        return left;
    }

    /**
     * The top edge from the same bounding-box search, used for script's offsetTop; it gives 0 when
     * there is no default view.
     */
    int getBoundingTop() {
        int top = 0;
        TheView view = (TheView) doc.getDefaultView();
        if (view != null) {
            Rectangle rect = new Rectangle();
            view.findBoundingBox(this, rect);
            top = rect.y;
        }
        return top;
    }

    private int getClientWidthValue() {
        return getClientWidth();
    }

    private int getClientHeightValue() {
        return getClientHeight();
    }

    private int getClientLeftValue() {
        return getClientLeft();
    }

    private int getClientTopValue() {
        return getClientTop();
    }

    /**
     * For nameId 13, the width is the whole document width, falling back to the view width when
     * the document width is 0. For other elements it is the bounding-box width. Script's
     * scrollWidth reads this, as does clientWidth for every element except nameId 13.
     */
    private int getBoxWidth() {
        int width = 0;
        TheView view = (TheView) doc.getDefaultView();
        if (view != null) {
            Rectangle boundingRect = new Rectangle();
            if(nameId == 13) {
                boundingRect.width = view.getDocumentWidth();
                if(boundingRect.width == 0)
                    boundingRect.width = view.getViewWidth();
            } else {
                view.findBoundingBox(this, boundingRect);
            }
            width = boundingRect.width;
        }
        return width;
    }

    /**
     * For nameId 13, the height is the document height raised to at least the view height. For
     * example, a document height of 300 with a view height of 600 gives 600, and a document height
     * of 900 gives 900. Other elements use their bounding-box height, and script's scrollHeight
     * reads this value.
     */
    private int getBoxHeight() {
        int height = 0;
        TheView view = (TheView) doc.getDefaultView();
        if (view != null) {
	        if(nameId == 13) {
	            height = view.getDocumentHeight();
                int viewportHeight = view.getViewHeight();
                if(height < viewportHeight)
                    height = viewportHeight;
	    	} else {
		        Rectangle boundingRect = new Rectangle();
		        view.findBoundingBox(this, boundingRect);
		        height = boundingRect.height;
			}
        }
        return height;
    }

    private Object addBehavior(Object[] args, DynEnv env) {
        return null;
    }

    private boolean isHomePage(String val){
        return false;
    }

    private void insertHTMLBefore(String html) {
        // Parses html inside a shallow clone of the parent, so the fragment is built in the
        // parent's element context without being placed in the live tree. Each resulting top-level
        // node is then moved, in order, in front of this element. A parent is required.
        DNode ctx = (DNode)parent.cloneNode(false);
        doc.parseInto(ctx, html);
        DNode child = ctx.getFirstDChild();
        while (child != null) {
            // The next sibling must be read before the move, because inserting the child into the
            // parent takes it out of ctx and changes its sibling link.
            DNode next = child.getNextDSibling();
            parent.insertDChildBefore(child, this);
            child = next;
        }
    }

    /**
     * The position keyword is lowercased, so "BeforeBegin" works the same as "beforebegin", and an
     * unknown keyword leaves the tree unchanged. beforebegin and afterend parse in the parent's
     * context and need a parent; afterbegin and beforeend parse in this element's context.
     */
    public void insertAdjacentHTML(String where, String html) {
        where = where.toLowerCase();
        if (where.equals("beforebegin")) {
            insertHTMLBefore(html);
        } else {
            if (where.equals("afterbegin")) {
                // For afterbegin, the anchor is the child that was first before anything was
                // inserted. Every parsed node goes in front of that same anchor, so the fragment
                // keeps its source order; for example, parsed X and Y before an existing first
                // child C give X, Y, C.
                DNode ctx = (DNode)cloneNode(false);
                doc.parseInto(ctx, html);
                DNode where_child = getFirstDChild();
                DNode child = ctx.getFirstDChild();
                while (child != null) {
                    DNode next = child.getNextDSibling();
                    insertDChildBefore(child, where_child);
                    child = next;
                }
            } else {
                if (where.equals("beforeend")) {
                    // beforeend parses straight into this element, so the new nodes follow its
                    // existing children without any scratch context.
                    doc.parseInto(this,html);
                } else {
                    if (where.equals("afterend")) {
                        // For afterend, the anchor is this element's next sibling, read once
                        // before insertion, so the parsed nodes land between this element and that
                        // sibling in source order.
                        DNode ctx = (DNode)parent.cloneNode(false);
                        doc.parseInto(ctx, html);
                        DNode where_child = getNextDSibling();
                        DNode child = ctx.getFirstDChild();
                        while (child != null) {
                            DNode next = child.getNextDSibling();
                            parent.insertDChildBefore(child, where_child);
                            child = next;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Removes children one at a time through the first-child link until none remain, then parses
     * html into the emptied element. An empty string leaves the element with no children.
     */
    public void setInnerHTML(String html) {
        while (first != null) {
            removeDChild(first);
        }
        doc.parseInto(this,html);
    }
    public String getInnerHTML() {
        // Concatenates the serialization of each child in order, without this element's own tags.
        // An element with no children gives an empty string.
        if (first != null) {
            StringBuffer sb = new StringBuffer();
            DNode n = first;
            while (n != null) {
                appendOuterHTML(n,sb);
                n = n.next;
            }
            return sb.toString();
        } else {
            return "";
        }
    }
    public void setOuterHTML(String html) {
        // Inserts the parsed nodes while this element is still in place to act as their anchor,
        // and only then detaches it; removing it first would leave insertHTMLBefore without an
        // anchor. This object itself leaves the tree.
        insertHTMLBefore(html);
        parent.removeDChild(this);
    }
    public String getOuterHTML() {
        // Serializes this element including its own start and end tags, using the same recursive
        // writer as getInnerHTML.
        StringBuffer sb = new StringBuffer();
        appendOuterHTML(this,sb);
        return sb.toString();
    }

    private static void appendOuterHTML(DNode node, StringBuffer sb) {
        // Elements are written as a start tag with each attribute as name="value" in list order,
        // then their children recursively, then an end tag, which is written even when there are
        // no children. For example, a p element with align left and no children gives <p
        // align="left"></p>. Any other node is handed to inner_text_r.
        if (node instanceof DElement) {
            DElement e = (DElement)node;
            sb.append("<");
            sb.append(e.getTagName());
            DAttr attrNode = e.getDAttrListHead();
            while (attrNode != null) {
                sb.append(" ");
                sb.append(attrNode.getName());
                sb.append("=\"");
                sb.append(attrNode.getValue());
                sb.append("\"");
                attrNode = attrNode.next;
            }
            sb.append(">");
            DNode child = node.first;
            while (child != null) {
                appendOuterHTML(child,sb);
                child = child.next;
            }
            sb.append("</");
            sb.append(e.getTagName());
            sb.append(">");
        } else {
            inner_text_r(node,sb);
        }
    }
    public Node removeNode(boolean deep) {
        // With deep set, child elements are removed by recursion, which detaches their own
        // subtrees first, and other children are removed directly. The next sibling is captured
        // before each removal because removal changes the sibling links.
        if (deep) {
            DNode child = getFirstDChild();
            while (child != null) {
                DNode next = child.getNextDSibling();
                if (child instanceof DElement) {
                    ((DElement)child).removeNode(deep);
                } else {
                    removeDChild(child);
                }
                child = next;
            }
        }
        // Runs whether or not deep was set, so this element always leaves its parent, which must
        // exist, and is returned.
        parent.removeDChild(this);
        return this;
    }
    public final Node swapNode(Node other) {
        // An argument that is not a DNode gives null and leaves the tree unchanged.
        return (other instanceof DNode)? swapDNode((DNode)other) : null;
    }
    protected DNode swapDNode(DNode other) {
        // Works only for another node with the same parent; a node with a different parent, or
        // this element itself, gives null. A deep copy of this element takes other's place, other
        // moves to this element's position, and this element is detached. The returned copy, not
        // the original object, therefore stands in the tree afterwards; for example, children A,
        // B, C with A swapped against C end as C, B, and the copy of A.
        if (other != this && other.getParentDNode() == parent) {
            DElement copy = (DElement)cloneNode(true);
            parent.insertDChildBefore(copy, other);
            parent.insertDChildBefore(other,this);
            parent.removeDChild(this);
            return copy;
        } else {
            return null;
        }
    }
    public Node getParentElement() {
        // Returns the parent node as it is, without checking that it is an element.
        return parent;
    }
    /**
     * A private identity key, so only this class can tag a viewport with its holder element or
     * look one up.
     */
    private static final Object EMBEDDED_VIEWPORT_KEY = new Object();

    public static DElement getEmbeddedViewHolder(Viewport embedded) {
        // Reads back the element that bindEmbeddedViewport stored on the viewport under the
        // private key.
        return (DElement)embedded.getProperty(EMBEDDED_VIEWPORT_KEY);
    }

    void bindEmbeddedViewport(Viewport viewport){
        // Records this element on the viewport, which is the value findEmbeddedViewport later
        // matches to find the viewport again.
        viewport.setProperty(EMBEDDED_VIEWPORT_KEY, this);
    }
    
    Viewport findEmbeddedViewport(){
        // Searches only the immediate children of the pilot's root viewport. It returns null when
        // the pilot has no root viewport, and otherwise whatever getImmediateChildWithProperty
        // finds for this element.
        Viewport embedded = null, root = doc.pilot.getPilotViewport();
        if (root != null) {
            embedded = root.getImmediateChildWithProperty(EMBEDDED_VIEWPORT_KEY, this);
        }
        return embedded;
    }

    protected DynamicObject getEmbeddedDocument() {
        // The document object of this element's embedded viewport, or null when no embedded
        // viewport is found.
        DynamicObject embedded = null;
        Viewport vp = findEmbeddedViewport();
        if (vp != null) {
            embedded = vp.getDocumentObject();
        }
        return embedded;
    }

    public Object execDynamicMethod(String methodName, Object[] args, DynEnv env) {
        // Entry point for script calls. Method names dispatch to the private method switch,
        // getter-style names to the field reader, and setter-style names write args[0] and return
        // VOID_MARK; unknown names go to DNode. For example, "getTitle" maps to 0x2021: the 0x4000
        // bit is clear and the 0x2000 bit is set, so getDynamicValue(0x21) returns getTitle().
        int id = lookupMemberId(methodName);
        if ((id & METHOD_FLAG) != 0) {
            return execDynamicMethod(id & ~METHOD_FLAG,args,env);
        } else if ((id & GET_VALUE_FLAG) != 0) {
            return getDynamicValue(id & ~GET_VALUE_FLAG);
        } else if ((id & SET_VALUE_FLAG) != 0) {
            setDynamicValue(id & ~SET_VALUE_FLAG,args[0],env);
            return DynamicObject.VOID_MARK;
        } else {
            return super.execDynamicMethod(methodName,args,env);
        }
    }

    public Object getDynamicValue(String fieldName) {
        // Property read. Callable names, whether method, getter or setter forms, return
        // METHOD_MARK so script sees a function. FIELD_FLAG names return the value, and unknown
        // names, for which the lookup gives 0, go to DNode.
        int id = lookupMemberId(fieldName);
        if ((id & (METHOD_FLAG|GET_VALUE_FLAG|SET_VALUE_FLAG)) != 0) {
            return DynamicObject.METHOD_MARK;
        } else if ((id & FIELD_FLAG) != 0) {
            return getDynamicValue(id & ~FIELD_FLAG);
        } else {
            return super.getDynamicValue(fieldName);
        }
    }

    public int setDynamicValue(String fieldName, Object value, DynEnv env) {
        // Property write. Assigning to a callable name is refused with 2, field names go to the
        // private setter, which also returns 2 for read-only fields, and unknown names go to
        // DNode.
        int id = lookupMemberId(fieldName);
        if ((id & (METHOD_FLAG|GET_VALUE_FLAG|SET_VALUE_FLAG)) != 0) {
            return 2;
        } else if ((id & FIELD_FLAG) != 0) {
            return setDynamicValue(id & ~FIELD_FLAG,value,env);
        } else {
            return super.setDynamicValue(fieldName,value,env);
        }
    }

 // kind of a script member name, combined with its field or method id
    private static final int FIELD_FLAG             = 0x8000;
    /**
     * The four flags are distinct single bits above every id below, the largest of which is 0x21,
     * so OR-ing a flag onto an id loses nothing and masking with the flag's complement recovers
     * the id. Field ids and method ids share numbers, for example 0x000A is both _id and
     * _hasAttributeNS, so only the flag tells which switch reads an id.
     */
    private static final int METHOD_FLAG            = 0x4000;
    private static final int GET_VALUE_FLAG         = 0x2000;
    private static final int SET_VALUE_FLAG         = 0x1000;

 // javascript field ids

    final static int _attributes                     = 0x0001;
    final static int _bgColor                        = 0x0002;
    final static int _className                      = 0x0003;
    final static int _clientHeight                   = 0x0004;
    final static int _clientLeft                     = 0x0005;
    final static int _clientTop                      = 0x0006;
    final static int _clientWidth                    = 0x0007;
    final static int _color                          = 0x0008;
    final static int _dir                            = 0x0009;
    final static int _id                             = 0x000A;
    final static int _innerHTML                      = 0x000B;
    final static int _lang                           = 0x000C;
    final static int _localName                      = 0x000D;
    final static int _namespaceURI                   = 0x000E;
    final static int _nodeType                       = 0x000F;
    final static int _nodeName                       = 0x0010;
    final static int _outerHTML                      = 0x0011;
    final static int _offsetParent                   = 0x0012;
    final static int _offsetLeft                     = 0x0013;
    final static int _offsetTop                      = 0x0014;
    final static int _offsetWidth                    = 0x0015;
    final static int _offsetHeight                   = 0x0016;
    final static int _parentElement                  = 0x0017;
    final static int _prefix                         = 0x0018;
    final static int _scrollWidth                    = 0x0019;
    final static int _scrollHeight                   = 0x001A;
    final static int _scrollLeft                     = 0x001B;
    final static int _scrollTop                      = 0x001C;
    final static int _sourceIndex                    = 0x001D;
    final static int _style                          = 0x001E;
    final static int _synthetic                      = 0x001F;
    final static int _tagName                        = 0x0020;
    final static int _title                          = 0x0021;

 // javascript method ids

    final static int _addBehavior                    = 0x0001;
    final static int _getAttribute                   = 0x0002;
    final static int _getAttributeAsInt              = 0x0003;
    final static int _getAttributeNode               = 0x0004;
    final static int _getAttributeNodeNS             = 0x0005;
    final static int _getAttributeNS                 = 0x0006;
    final static int _getElementsByTagName           = 0x0007;
    final static int _getElementsByTagNameNS         = 0x0008;
    final static int _hasAttribute                   = 0x0009;
    final static int _hasAttributeNS                 = 0x000A;
    final static int _insertAdjacentHTML             = 0x000B;
    final static int _isHomePage                     = 0x000C;
    final static int _removeAttribute                = 0x000D;
    final static int _removeAttributeNode            = 0x000E;
    final static int _removeAttributeNS              = 0x000F;
    final static int _removeNode                     = 0x0010;
    final static int _setAttribute                   = 0x0011;
    final static int _setAttributeNode               = 0x0012;
    final static int _setAttributeNodeNS             = 0x0013;
    final static int _setAttributeNS                 = 0x0014;
    final static int _swapNode                       = 0x0015;


    // returns 1 when the value was set, 2 otherwise
    private int setDynamicValue(int id, Object value, DynEnv env) {
        // Only ids with a case here are writable; getter-only ids such as the client and offset
        // sizes fall to default. Values pass through env.toStr, or env.toBoolean for synthetic.
        // Writing outerHTML removes this element from its parent.
        switch (id) {
          case _bgColor                        : setBgColor(env.toStr(value))             ; return 1;
          case _className                      : setClassName(env.toStr(value))           ; return 1;
          case _color                          : setColor(env.toStr(value))               ; return 1;
          case _dir                            : setDir(env.toStr(value))                 ; return 1;
          case _id                             : setId(env.toStr(value))                  ; return 1;
          case _innerHTML                      : setInnerHTML(env.toStr(value))           ; return 1;
          case _lang                           : setLang(env.toStr(value))                ; return 1;
          case _outerHTML                      : setOuterHTML(env.toStr(value))           ; return 1;
          case _synthetic                      : setSynthetic(env.toBoolean(value))       ; return 1;
          case _title                          : setTitle(env.toStr(value))               ; return 1;
          default                              : return 2;
        }
    }

    private Object getDynamicValue(int id) {
        // Reads a field by its bare id. Ints are boxed through DynEnv.wrapInt and synthetic is
        // returned as a Boolean. Several ids share computations: offsetWidth and offsetHeight
        // reuse the client sizes, scrollLeft and scrollTop reuse the view scroll offsets,
        // scrollWidth and scrollHeight use the box sizes, and offsetParent is always the
        // document's body from getDBody. Unknown ids give null.
        switch (id) {
          case _attributes                     : return getAttributes()                  ;
          case _bgColor                        : return getBgColor()                     ;
          case _className                      : return getClassName()                   ;
          case _clientHeight                   : return DynEnv.wrapInt(getClientHeight());
          case _clientLeft                     : return DynEnv.wrapInt(getClientLeft())  ;
          case _clientTop                      : return DynEnv.wrapInt(getClientTop())   ;
          case _clientWidth                    : return DynEnv.wrapInt(getClientWidth()) ;
          case _color                          : return getColor()                       ;
          case _dir                            : return getDir()                         ;
          case _id                             : return getId()                          ;
          case _innerHTML                      : return getInnerHTML()                   ;
          case _lang                           : return getLang()                        ;
          case _localName                      : return getLocalName()                   ;
          case _namespaceURI                   : return getNamespaceURI()                ;
          case _nodeType                       : return DynEnv.wrapInt(getNodeType())    ;
          case _nodeName                       : return getNodeName()                    ;
          case _outerHTML                      : return getOuterHTML()                   ;
          case _offsetParent                   : return doc.getDBody()         ;
          case _offsetLeft                     : return DynEnv.wrapInt(getBoundingLeft());
          case _offsetTop                      : return DynEnv.wrapInt(getBoundingTop()) ;
          case _offsetWidth                    : return DynEnv.wrapInt(getClientWidth()) ;
          case _offsetHeight                   : return DynEnv.wrapInt(getClientHeight());
          case _parentElement                  : return getParentElement()               ;
          case _prefix                         : return getPrefix()                      ;
          case _scrollWidth                    : return DynEnv.wrapInt(getBoxWidth())    ;
          case _scrollHeight                   : return DynEnv.wrapInt(getBoxHeight())   ;
          case _scrollLeft                     : return DynEnv.wrapInt(getClientLeft())  ;
          case _scrollTop                      : return DynEnv.wrapInt(getClientTop())   ;
          case _sourceIndex                    : return DynEnv.wrapInt(getSourceIndex()) ;
          case _style                          : return getStyle()                       ;
          case _synthetic                      : return (getSynthetic())? Boolean.TRUE : Boolean.FALSE;
          case _tagName                        : return getTagName()                     ;
          case _title                          : return getTitle()                       ;
          default                              : return null;
        }
    }

    private Object execDynamicMethod(int id, Object[] args, DynEnv env) {

        // Runs a method by its bare id. Methods with a result return it, with booleans boxed as
        // Boolean and ints through DynEnv.wrapInt. The others break out and return VOID_MARK, as
        // do unknown ids.
        switch (id) {
          case _addBehavior                    : return addBehavior(args,env)            ;
          // A second argument switches to the case-handling overload; with a single argument the
          // name goes to the lookup exactly as given.
          case _getAttribute                   : { String s1 = env.toStr(args[0]); String s2 = (args.length == 1)? getAttribute(s1): getAttribute(s1,env.toBoolean(args[1])); return s2; }
          case _getAttributeAsInt              : return DynEnv.wrapInt(getAttributeAsInt(env.toStr(args[0])));
          case _getAttributeNode               : return getAttributeNode(env.toStr(args[0])) ;
          case _getAttributeNodeNS             : return getAttributeNodeNS(env.toStr(args[0]), env.toStr(args[1])) ;
          case _getAttributeNS                 : return getAttributeNS(env.toStr(args[0]), env.toStr(args[1]));
          case _getElementsByTagName           : return getElementsByTagName(env.toStr(args[0]));
          case _getElementsByTagNameNS         : return getElementsByTagNameNS(env.toStr(args[0]), env.toStr(args[1]));
          case _hasAttribute                   : return (hasAttribute(env.toStr(args[0]))) ? Boolean.TRUE : Boolean.FALSE;
          case _hasAttributeNS                 : return (hasAttributeNS(env.toStr(args[0]), env.toStr(args[1]))) ? Boolean.TRUE : Boolean.FALSE;
          case _insertAdjacentHTML             : insertAdjacentHTML(env.toStr(args[0]), env.toStr(args[1]))    ; break;
          case _isHomePage                     : { boolean b = isHomePage(env.toStr(args[0])); return (b) ? Boolean.TRUE : Boolean.FALSE; }
          case _removeAttribute                : removeAttribute(env.toStr(args[0]))      ; break;
          // The script argument is converted with env.toNative and cast to Attr before the
          // DAttr-only check in removeAttributeNode.
          case _removeAttributeNode            : return removeAttributeNode((Attr)env.toNative(args[0])) ;
          case _removeAttributeNS              : removeAttributeNS(env.toStr(args[0]), env.toStr(args[1]));               break;
          case _removeNode                     : return removeNode(env.toBoolean(args))       ;
          // A third argument is used only when more than two are passed, and it selects case
          // handling as in getAttribute.
          case _setAttribute                   : { String s1 = env.toStr(args[0]); String s2 = env.toStr(args[1]); if (args.length == 2) { setAttribute(s1, s2); } else { setAttribute(s1, s2, env.toBoolean(args[2])); } break;}
          case _setAttributeNode               : return setAttributeNode((Attr)env.toNative(args[0]))  ;
          case _setAttributeNodeNS             : return setAttributeNodeNS((Attr)env.toNative(args[0])) ;
          case _setAttributeNS                 : setAttributeNS(env.toStr(args[0]), env.toStr(args[1]), env.toStr(args[2]));               break;
          // The argument is converted with env.toNative first; anything that is not a DNode gives
          // null, matching swapNode.
          case _swapNode                       : { Node n = (Node)env.toNative(args[0]); return (n instanceof DNode)? swapDNode((DNode)n) : null; }
          default: break;
        }
        return DynamicObject.VOID_MARK;
    }

    // maps a script member name to its id combined with one of the kind flags, 0 if unknown
    private static int lookupMemberId(String name) {
        // Narrows the name to at most one candidate by its length and then by a few distinguishing
        // characters, and the equals check at the end confirms the match, so a wrong name that
        // reaches a candidate still returns 0. For example, "offsetTop" has length 9 and 'f' at
        // index 1, giving _offsetTop | FIELD_FLAG = 0x8014, while "offsetTxp" reaches the same
        // candidate but fails the check. A new name needs character positions that separate it
        // from every other name of the same length, or it will replace one.
        int id = 0;
        String obj = null;
        switch (name.length()) {
          case 2 : obj = "id";                   id =  _id | FIELD_FLAG                 ;break;
          case 3 : obj = "dir";                  id =  _dir | FIELD_FLAG                ;break;
          case 4 : obj = "lang";                 id =  _lang | FIELD_FLAG               ;break;
          case 5 : switch (name.charAt(0)) {
                     case 'c' : obj = "color";            id =  _color | FIELD_FLAG            ;break;
                     case 's' : switch (name.charAt(1)) {
                                    case 'e' : obj = "setId";             id =  _id | SET_VALUE_FLAG           ;break;
                                    case 't' : obj = "style";             id =  _style | FIELD_FLAG            ;break;
                                }
                                break;
                     case 't' : obj = "title";            id =  _title | FIELD_FLAG            ;break;
                     case 'g' : obj = "getId";            id =  _id | GET_VALUE_FLAG           ;break;
                }
                break;
          case 6 : switch (name.charAt(0)) {
                     case 's' : obj = "setDir";            id =  _dir | SET_VALUE_FLAG          ;break;
                     case 'p' : obj = "prefix";            id =  _prefix | FIELD_FLAG           ;break;
                     case 'g' : obj = "getDir";            id =  _dir | GET_VALUE_FLAG          ;break;
                }
                break;
          case 7 : switch (name.charAt(0)) {
                     case 's' : obj = "setLang";           id =  _lang | SET_VALUE_FLAG         ;break;
                     case 'b' : obj = "bgColor";           id =  _bgColor | FIELD_FLAG          ;break;
                     case 't' : obj = "tagName";           id =  _tagName | FIELD_FLAG          ;break;
                     case 'g' : obj = "getLang";           id =  _lang | GET_VALUE_FLAG         ;break;
                }
                break;
          case 8 : switch (name.charAt(3)) {
                     case 'C' : switch (name.charAt(0)) {
                                    case 's' : obj = "setColor";          id =  _color | SET_VALUE_FLAG        ;break;
                                    case 'g' : obj = "getColor";          id =  _color | GET_VALUE_FLAG        ;break;
                                }
                                break;
                     case 'S' : switch (name.charAt(0)) {
                                    case 'g' : obj = "getStyle";          id =  _style | GET_VALUE_FLAG        ;break;
                                    case 's' : obj = "setStyle";          id =  _style | SET_VALUE_FLAG        ;break;
                                }
                                break;
                     case 'T' : switch (name.charAt(0)) {
                                    case 'g' : obj = "getTitle";          id =  _title | GET_VALUE_FLAG        ;break;
                                    case 's' : obj = "setTitle";          id =  _title | SET_VALUE_FLAG        ;break;
                                }
                                break;
                     case 'p' : obj = "swapNode";          id =  _swapNode | METHOD_FLAG        ;break;
                     case 'e' : switch (name.charAt(4)) {
                                    case 'N' : obj = "nodeName";          id =  _nodeName | FIELD_FLAG         ;break;
                                    case 'T' : obj = "nodeType";          id =  _nodeType | FIELD_FLAG         ;break;
                                }
                                break;
                }
                break;
          case 9 : switch (name.charAt(1)) {
                     case 'c' : obj = "scrollTop";         id =  _scrollTop | FIELD_FLAG        ;break;
                     case 'e' : switch (name.charAt(0)) {
                                    case 's' : obj = "setPrefix";         id =  _prefix | SET_VALUE_FLAG       ;break;
                                    case 'g' : obj = "getPrefix";         id =  _prefix | GET_VALUE_FLAG       ;break;
                                }
                                break;
                     case 'f' : obj = "offsetTop";         id =  _offsetTop | FIELD_FLAG        ;break;
                     case 'n' : obj = "innerHTML";         id =  _innerHTML | FIELD_FLAG        ;break;
                     case 'o' : obj = "localName";         id =  _localName | FIELD_FLAG        ;break;
                     case 'y' : obj = "synthetic";         id =  _synthetic | FIELD_FLAG        ;break;
                     case 'u' : obj = "outerHTML";         id =  _outerHTML | FIELD_FLAG        ;break;
                     case 'l' : switch (name.charAt(2)) {
                                    case 'a' : obj = "className";         id =  _className | FIELD_FLAG        ;break;
                                    case 'i' : obj = "clientTop";         id =  _clientTop | FIELD_FLAG        ;break;
                                }
                                break;
                }
                break;
          case 10: switch (name.charAt(4)) {
                     case 'g' : switch (name.charAt(0)) {
                                    case 's' : obj = "setBgColor";        id =  _bgColor | SET_VALUE_FLAG      ;break;
                                    case 'g' : obj = "getBgColor";        id =  _bgColor | GET_VALUE_FLAG      ;break;
                                }
                                break;
                     case 'a' : switch (name.charAt(0)) {
                                    case 's' : obj = "setTagName";        id =  _tagName | SET_VALUE_FLAG      ;break;
                                    case 'g' : obj = "getTagName";        id =  _tagName | GET_VALUE_FLAG      ;break;
                                }
                                break;
                     case 'e' : obj = "offsetLeft";        id =  _offsetLeft | FIELD_FLAG       ;break;
                     case 'i' : obj = "attributes";        id =  _attributes | FIELD_FLAG       ;break;
                     case 'l' : obj = "scrollLeft";        id =  _scrollLeft | FIELD_FLAG       ;break;
                     case 'm' : obj = "isHomePage";        id =  _isHomePage | METHOD_FLAG      ;break;
                     case 'n' : obj = "clientLeft";        id =  _clientLeft | FIELD_FLAG       ;break;
                     case 'v' : obj = "removeNode";        id =  _removeNode | METHOD_FLAG      ;break;
                }
                break;
          case 11: switch (name.charAt(1)) {
                     case 'c' : obj = "scrollWidth";       id =  _scrollWidth | FIELD_FLAG      ;break;
                     case 'e' : switch (name.charAt(0)) {
                                    case 's' : switch (name.charAt(7)) {
                                                    case 'N' : obj = "setNodeName";       id =  _nodeName | SET_VALUE_FLAG     ;break;
                                                    case 'T' : obj = "setNodeType";       id =  _nodeType | SET_VALUE_FLAG     ;break;
                                                }
                                                break;
                                    case 'g' : switch (name.charAt(7)) {
                                                    case 'N' : obj = "getNodeName";       id =  _nodeName | GET_VALUE_FLAG     ;break;
                                                    case 'T' : obj = "getNodeType";       id =  _nodeType | GET_VALUE_FLAG     ;break;
                                                }
                                                break;
                                }
                                break;
                     case 'f' : obj = "offsetWidth";       id =  _offsetWidth | FIELD_FLAG      ;break;
                     case 'd' : obj = "addBehavior";       id =  _addBehavior | METHOD_FLAG     ;break;
                     case 'l' : obj = "clientWidth";       id =  _clientWidth | FIELD_FLAG      ;break;
                     case 'o' : obj = "sourceIndex";       id =  _sourceIndex | FIELD_FLAG      ;break;
                }
                break;
          case 12: switch (name.charAt(4)) {
                     case 'c' : switch (name.charAt(0)) {
                                    case 's' : obj = "setScrollTop";      id =  _scrollTop | SET_VALUE_FLAG    ;break;
                                    case 'g' : obj = "getScrollTop";      id =  _scrollTop | GET_VALUE_FLAG    ;break;
                                }
                                break;
                     case 'o' : switch (name.charAt(0)) {
                                    case 's' : obj = "setLocalName";      id =  _localName | SET_VALUE_FLAG    ;break;
                                    case 'g' : obj = "getLocalName";      id =  _localName | GET_VALUE_FLAG    ;break;
                                }
                                break;
                     case 's' : obj = "namespaceURI";      id =  _namespaceURI | FIELD_FLAG     ;break;
                     case 'u' : switch (name.charAt(0)) {
                                    case 's' : obj = "setOuterHTML";      id =  _outerHTML | SET_VALUE_FLAG    ;break;
                                    case 'g' : obj = "getOuterHTML";      id =  _outerHTML | GET_VALUE_FLAG    ;break;
                                }
                                break;
                     case 'y' : switch (name.charAt(0)) {
                                    case 's' : obj = "setSynthetic";      id =  _synthetic | SET_VALUE_FLAG    ;break;
                                    case 'g' : obj = "getSynthetic";      id =  _synthetic | GET_VALUE_FLAG    ;break;
                                }
                                break;
                     case 'e' : switch (name.charAt(6)) {
                                    case 'H' : obj = "offsetHeight";      id =  _offsetHeight | FIELD_FLAG     ;break;
                                    case 'P' : obj = "offsetParent";      id =  _offsetParent | FIELD_FLAG     ;break;
                                }
                                break;
                     case 'f' : switch (name.charAt(0)) {
                                    case 's' : obj = "setOffsetTop";      id =  _offsetTop | SET_VALUE_FLAG    ;break;
                                    case 'g' : obj = "getOffsetTop";      id =  _offsetTop | GET_VALUE_FLAG    ;break;
                                }
                                break;
                     case 'l' : switch (name.charAt(5)) {
                                    case 'a' : switch (name.charAt(0)) {
                                                    case 's' : obj = "setClassName";      id =  _className | SET_VALUE_FLAG    ;break;
                                                    case 'g' : obj = "getClassName";      id =  _className | GET_VALUE_FLAG    ;break;
                                                }
                                                break;
                                    case 'i' : switch (name.charAt(0)) {
                                                    case 's' : obj = "setClientTop";      id =  _clientTop | SET_VALUE_FLAG    ;break;
                                                    case 'g' : obj = "getClientTop";      id =  _clientTop | GET_VALUE_FLAG    ;break;
                                                }
                                                break;
                                    case 'l' : obj = "scrollHeight";      id =  _scrollHeight | FIELD_FLAG     ;break;
                                }
                                break;
                     case 'n' : switch (name.charAt(0)) {
                                    case 'c' : obj = "clientHeight";      id =  _clientHeight | FIELD_FLAG     ;break;
                                    case 's' : obj = "setInnerHTML";      id =  _innerHTML | SET_VALUE_FLAG    ;break;
                                    case 'g' : obj = "getInnerHTML";      id =  _innerHTML | GET_VALUE_FLAG    ;break;
                                }
                                break;
                     case 't' : switch (name.charAt(0)) {
                                    case 's' : obj = "setAttribute";      id =  _setAttribute | METHOD_FLAG    ;break;
                                    case 'g' : obj = "getAttribute";      id =  _getAttribute | METHOD_FLAG    ;break;
                                    case 'h' : obj = "hasAttribute";      id =  _hasAttribute | METHOD_FLAG    ;break;
                                }
                                break;
                }
                break;
          case 13: switch (name.charAt(3)) {
                     case 'A' : switch (name.charAt(0)) {
                                    case 's' : obj = "setAttributes";     id =  _attributes | SET_VALUE_FLAG   ;break;
                                    case 'g' : obj = "getAttributes";     id =  _attributes | GET_VALUE_FLAG   ;break;
                                }
                                break;
                     case 'S' : switch (name.charAt(0)) {
                                    case 's' : obj = "setScrollLeft";     id =  _scrollLeft | SET_VALUE_FLAG   ;break;
                                    case 'g' : obj = "getScrollLeft";     id =  _scrollLeft | GET_VALUE_FLAG   ;break;
                                }
                                break;
                     case 'O' : switch (name.charAt(0)) {
                                    case 's' : obj = "setOffsetLeft";     id =  _offsetLeft | SET_VALUE_FLAG   ;break;
                                    case 'g' : obj = "getOffsetLeft";     id =  _offsetLeft | GET_VALUE_FLAG   ;break;
                                }
                                break;
                     case 'C' : switch (name.charAt(0)) {
                                    case 's' : obj = "setClientLeft";     id =  _clientLeft | SET_VALUE_FLAG   ;break;
                                    case 'g' : obj = "getClientLeft";     id =  _clientLeft | GET_VALUE_FLAG   ;break;
                                }
                                break;
                     case 'e' : obj = "parentElement";     id =  _parentElement | FIELD_FLAG    ;break;
                }
                break;
          case 14: switch (name.charAt(4)) {
                     case 'o' : switch (name.charAt(0)) {
                                    case 's' : obj = "setSourceIndex";    id =  _sourceIndex | SET_VALUE_FLAG  ;break;
                                    case 'g' : obj = "getSourceIndex";    id =  _sourceIndex | GET_VALUE_FLAG  ;break;
                                }
                                break;
                     case 't' : switch (name.charAt(0)) {
                                    case 's' : obj = "setAttributeNS";    id =  _setAttributeNS | METHOD_FLAG  ;break;
                                    case 'g' : obj = "getAttributeNS";    id =  _getAttributeNS | METHOD_FLAG  ;break;
                                    case 'h' : obj = "hasAttributeNS";    id =  _hasAttributeNS | METHOD_FLAG  ;break;
                                }
                                break;
                     case 'c' : switch (name.charAt(0)) {
                                    case 's' : obj = "setScrollWidth";    id =  _scrollWidth | SET_VALUE_FLAG  ;break;
                                    case 'g' : obj = "getScrollWidth";    id =  _scrollWidth | GET_VALUE_FLAG  ;break;
                                }
                                break;
                     case 'l' : switch (name.charAt(0)) {
                                    case 's' : obj = "setClientWidth";    id =  _clientWidth | SET_VALUE_FLAG  ;break;
                                    case 'g' : obj = "getClientWidth";    id =  _clientWidth | GET_VALUE_FLAG  ;break;
                                }
                                break;
                     case 'f' : switch (name.charAt(0)) {
                                    case 's' : obj = "setOffsetWidth";    id =  _offsetWidth | SET_VALUE_FLAG  ;break;
                                    case 'g' : obj = "getOffsetWidth";    id =  _offsetWidth | GET_VALUE_FLAG  ;break;
                                }
                                break;
                }
                break;
          case 15: switch (name.charAt(3)) {
                     case 'o' : obj = "removeAttribute";   id =  _removeAttribute | METHOD_FLAG  ;break;
                     case 'N' : switch (name.charAt(0)) {
                                    case 's' : obj = "setNamespaceURI";   id =  _namespaceURI | SET_VALUE_FLAG  ;break;
                                    case 'g' : obj = "getNamespaceURI";   id =  _namespaceURI | GET_VALUE_FLAG  ;break;
                                }
                                break;
                     case 'O' : switch (name.charAt(0)) {
                                    case 's' : switch (name.charAt(9)) {
                                                    case 'P' : obj = "setOffsetParent";   id =  _offsetParent | SET_VALUE_FLAG ;break;
                                                    case 'H' : obj = "setOffsetHeight";   id =  _offsetHeight | SET_VALUE_FLAG ;break;
                                                }
                                                break;
                                    case 'g' : switch (name.charAt(9)) {
                                                    case 'P' : obj = "getOffsetParent";   id =  _offsetParent | GET_VALUE_FLAG ;break;
                                                    case 'H' : obj = "getOffsetHeight";   id =  _offsetHeight | GET_VALUE_FLAG ;break;
                                                }
                                                break;
                                }
                                break;
                     case 'S' : switch (name.charAt(0)) {
                                    case 's' : obj = "setScrollHeight";   id =  _scrollHeight | SET_VALUE_FLAG ;break;
                                    case 'g' : obj = "getScrollHeight";   id =  _scrollHeight | GET_VALUE_FLAG ;break;
                                }
                                break;
                     case 'C' : switch (name.charAt(0)) {
                                    case 's' : obj = "setClientHeight";   id =  _clientHeight | SET_VALUE_FLAG ;break;
                                    case 'g' : obj = "getClientHeight";   id =  _clientHeight | GET_VALUE_FLAG ;break;
                                }
                                break;
                }
                break;
          case 16: switch (name.charAt(0)) {
                     case 's' : switch (name.charAt(3)) {
                                    case 'P' : obj = "setParentElement";  id =  _parentElement | SET_VALUE_FLAG ;break;
                                    case 'A' : obj = "setAttributeNode";  id =  _setAttributeNode | METHOD_FLAG ;break;
                                }
                                break;
                     case 'g' : switch (name.charAt(3)) {
                                    case 'P' : obj = "getParentElement";  id =  _parentElement | GET_VALUE_FLAG ;break;
                                    case 'A' : obj = "getAttributeNode";  id =  _getAttributeNode | METHOD_FLAG ;break;
                                }
                                break;
                }
                break;
          case 17: switch (name.charAt(0)) {
                     case 'r' : obj = "removeAttributeNS";      id =  _removeAttributeNS | METHOD_FLAG      ;break;
                     case 'g' : obj = "getAttributeAsInt";      id =  _getAttributeAsInt | METHOD_FLAG      ;break;
                }
                break;
          case 18: switch (name.charAt(0)) {
                     case 's' : obj = "setAttributeNodeNS";     id =  _setAttributeNodeNS | METHOD_FLAG     ;break;
                     case 'i' : obj = "insertAdjacentHTML";     id =  _insertAdjacentHTML | METHOD_FLAG     ;break;
                     case 'g' : obj = "getAttributeNodeNS";     id =  _getAttributeNodeNS | METHOD_FLAG     ;break;
                }
                break;
          case 19: obj = "removeAttributeNode";       id =  _removeAttributeNode | METHOD_FLAG    ;break;
          case 20: obj = "getElementsByTagName";      id =  _getElementsByTagName | METHOD_FLAG   ;break;
          case 22: obj = "getElementsByTagNameNS";    id =  _getElementsByTagNameNS | METHOD_FLAG ;break;
          default: break;
      }
      // The character tests only choose a candidate. This comparison is what rejects names outside
      // the table, returning 0 so that the callers fall through to DNode.
      if (obj != null && obj.equals(name)) {
          return id;
      } else {
          return 0;
      }
  }

    public void setIdAttribute(String name, boolean isId) {
        // Each of the three ID-marking calls throws the exception built by DOM.notSupported,
        // naming the call.
        throw DOM.notSupported("setIdAttribute");
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
        throw DOM.notSupported("setIdAttributeNS");
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) {
        throw DOM.notSupported("setIdAttributeNode");
    }

    public org.w3c.dom.TypeInfo getSchemaTypeInfo() {
        return null;
    }
}
