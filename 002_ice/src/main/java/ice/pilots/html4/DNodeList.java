package ice.pilots.html4;

import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * A live list of the elements under a root, in document order, with a tag name ("*" for all) and
 * optionally an attribute that must be present. The tag "_links_" stands for the links of a
 * document: A and AREA. The list is rebuilt when the document's changeCount has moved.
 */
public class DNodeList extends DynamicList implements NodeList, HTMLCollection {
    private final DNode root;
    private final String tag;
    private final int attrId;
    private final Vector items = new Vector();
    /**
     * -1 makes the first read build the list.
     */
    private int version = -1;

    DNodeList(DNode root, String tag) {
        this.root = root;
        this.tag = tag;
        this.attrId = -1;
    }

    DNodeList(DDocument doc, String tag, String attr) {
        this.root = doc;
        this.tag = tag;
        // Looked up in namespace 2, so the attribute name is case-insensitive. An unknown name
        // gives -1, which turns the attribute test off.
        this.attrId = Names.instance.getAttrId(2, attr);
    }

    private Vector items() {
        // Without an owner document the list is never filled and stays empty.
        if (root.doc != null && version != root.doc.changeCount) {
            version = root.doc.changeCount;
            items.removeAllElements();
            // Only descendants are collected; the root itself is never an item.
            for (DNode c = root.getFirstDChild(); c != null; c = c.next) {
                collect(c);
            }
        }
        return items;
    }

    /**
     * The element is added before its children, which gives document order. Recursion goes as deep
     * as the tree.
     */
    private void collect(DNode node) {
        if (node instanceof DElement && matches((DElement) node)) {
            items.addElement(node);
        }
        for (DNode c = node.getFirstDChild(); c != null; c = c.next) {
            collect(c);
        }
    }

    private boolean matches(DElement e) {
        // Tag names compare ignoring case, but "*" and "_links_" must match exactly. Ids 1 and 6
        // are A and AREA in Names.
        boolean tagOk = tag.equals("*") || tag.equalsIgnoreCase(e.getTagName())
            || (tag.equals("_links_") && (e.nameId == 1 || e.nameId == 6));
        // attrId is -1 for the first constructor, so only the tag is tested there.
        return tagOk && (attrId < 0 || e.getAttribute(attrId) != null);
    }

    public Node item(int index) {
        Vector v = items();
        return index >= 0 && index < v.size() ? (Node) v.elementAt(index) : null;
    }

    public int getLength() {
        return items().size();
    }

    /** The first element whose id, or else name, is the given one. */
    public Node namedItem(String name) {
        Vector v = items();
        for (int i = 0; i < v.size(); i++) {
            // 50 is id and 63 is name. Every id is tried before any name, so a later id wins over
            // an earlier name. name must not be null.
            if (name.equals(((DElement) v.elementAt(i)).getAttribute(50))) {
                return (Node) v.elementAt(i);
            }
        }
        for (int i = 0; i < v.size(); i++) {
            if (name.equals(((DElement) v.elementAt(i)).getAttribute(63))) {
                return (Node) v.elementAt(i);
            }
        }
        return null;
    }

    protected Object script_item(int index) {
        return item(index);
    }

    protected Object script_namedItem(String name) {
        return namedItem(name);
    }
}
