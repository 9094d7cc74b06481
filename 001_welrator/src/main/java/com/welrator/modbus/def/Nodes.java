/*
 * Container node keeping an ordered list of child nodes; it becomes each child's parent on add,
 * clears that on remove, and passes link and dump down to every child.
 */
package com.welrator.modbus.def;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/** Nodes is a logical grouping of various modbus nodes. */
@SuppressWarnings({"serial", "unused"})
public class Nodes extends NodeHelper implements Node {

	protected final ArrayList<Node> nodes = new ArrayList<Node>();

	///////////////////////////////////////////////////////////////////////////

	public Nodes() {
		super();
	}

	public Nodes(String id) {
		super(id);
	}

	///////////////////////////////////////////////////////////////////////////

	/**
	 * An unmodifiable collection of nested nodes.
	 */
	public Collection<Node> nodes() {
		return Collections.unmodifiableCollection(nodes);
	}

	public Iterator<Node> iterator() {
		return nodes().iterator();
	}

	public void add(Node node) throws DuplicateKeyException {
		// Appended before setParent, so a DuplicateKeyException from registration propagates with
		// the node already in the list.
		nodes.add(node);
		node.setParent(this);
	}

	public boolean remove(Node node) {
		if (nodes.remove(node)) {
			try {
				// Clearing the parent unregisters the child from its root; the checked exception
				// is declared but ignored here.
				node.setParent(null);
			} catch (DuplicateKeyException ex) {
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void link() {
		// Links this node first, then every child in insertion order.
		super.link();
		for (Node n : nodes) {
			n.link();
		}
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Nodes{");
		sb.append("id=").append(id);
		sb.append(", name=").append(name);
		sb.append(", desc=").append(desc);
		sb.append(", nodes=[");
		boolean first = true;
		for (Node n : nodes) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");
			}
			sb.append(n);
		}
		sb.append("]}");
		return sb.toString();
	}

	///////////////////////////////////////////////////////////////////////////

	public String dump(String prefix) {
		if (prefix == null)
			prefix = "";
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("Nodes{ ");
		sb.append("id=").append(id);
		sb.append(", name=").append(name);
		sb.append(", desc=").append(desc);
		sb.append(", nodes=[");
		boolean first = true;
		for (Node n : nodes) {
			if (first) {
				sb.append("\n");
				first = false;
			}
			// Each child goes on its own line with two more spaces of indent, so nesting shows as
			// indentation; with no children the output ends in "nodes=[]}" on one line.
			sb.append(n.dump(prefix + "  "));
			sb.append("\n");
		}
		// Only when children were printed does the closing bracket get the prefix, lining it up
		// with the opening line.
		if (!first)
			sb.append(prefix);
		sb.append("]}");
		return sb.toString();
	}

}
