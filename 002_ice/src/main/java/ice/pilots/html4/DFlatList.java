/*
 * Holds nodes in append order in a growable array and exposes them as a NodeList; DFormElement
 * uses it to group controls that share one key.
 */
package ice.pilots.html4;

import ice.storm.DynamicList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DFlatList extends DynamicList implements NodeList {
    private DNode[] nodes;
    private int size;

    DFlatList () {
    }

    void append (DNode node) {
	if (nodes == null) {
	    nodes = new DNode[4];
	}
	// Growth happens right after the write that fills the array, so the next append always has
	// room: the fourth node makes size 4 and the array becomes 8 long.
	nodes[size++] = node;
	if (nodes.length == size) {
	    DNode[] temp = new DNode[nodes.length * 2];
	    System.arraycopy(nodes, 0, temp, 0, nodes.length);
	    nodes = temp;
	}
    }

    int indexOf (DNode node) {
	if (nodes == null) {
	    return -1;
	}
	for (int i = 0; i < size; i++) {
	    if (nodes[i] == node) {
		return i;
	    }
	}
	return -1;
    }

    // NodeList ---------------------------------------
    public Node item (int index) {
	if (index >= 0 && index < size)
	    return nodes[index];
	return null;
    }

    /** Script Item.*/
    protected Object script_item(int index) {
	return item(index);
    }

    /** Get Named Item */
    protected Object script_namedItem(String name) {
	return null;
    }

    /** get Length */
    public int getLength() {
	return size;
    }
}
