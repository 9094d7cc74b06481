package ice.pilots.html4;

import ice.storm.DynamicList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A live list of the children of a node, optionally filtered by tag.
 */
public class DChildrenList extends DynamicList implements NodeList {
    DNode parent;

    protected DChildrenList (DNode parent) {
	this(parent, null);
    }

    /**
     * A null tag or "*" gives tagId 0, meaning no filter. Any other tag is resolved once, here,
     * through the document's name table.
     */
    protected DChildrenList (DNode parent, String tag) {
	this.parent = parent;
	if (tag == null || "*".equals (tag)) {
	    tagId = 0;
	}
	else {
	    tagId = Names.instance.getTagId (parent.doc.namespace, tag);
	}
    }

    int tagId;

    // NodeList ---------------------------------------
    /** @param index Index into the collection.
     * @return The <code>Node</code> at the <code>index</code>th position in
     *   the <code>NodeList</code>, or <code>null</code> if that is not a
     *   valid index.
     */
    public Node item (int index) {
	// The sibling chain is walked on every call, so the list stays live but access is linear. A
	// negative or too-large index runs off the chain and returns null.
	DNode n = parent.first;
	while (n != null) {
	    if (tagId == 0 || tagId == n.nameId) {
		if (index == 0)
		    return n;
		index--;
	    }

	    n = n.next;
	}
	return n;
    }

    /** Script Item.*/
    protected Object script_item(int index) {
	return item(index);
    }

    /** Get Named Item */
    protected Object script_namedItem(String name) {
	return null;
    }

    /** Get Tags */
    protected Object script_tags(String tag) {
	return new DChildrenList(parent, tag);
    }

    /** get Length */
    public int getLength() {
	// Counts on each call rather than caching, matching item's filter.
	int l = 0;
	DNode n = parent.first;
	while (n != null) {
	    if (tagId == 0 || tagId == n.nameId)
		l++;
	    n = n.next;
	}
	return l;
    }
}
