/*
 * Base node holding id, name and description, a parent link and an opaque user-data slot. The root
 * is found by walking parent links upward, and changing the parent moves the node's registration
 * from the old root to the new one.
 */
package com.welrator.modbus.def;

/**
 * Node Helper
 * 
 */
@SuppressWarnings({ "serial", "unused" })
public class NodeHelper implements Node {

	protected String id = null;
	protected String name = null;
	protected String desc = null;

	protected transient Node parent = null;
	protected transient Object userData = null;

	public NodeHelper() {
	}

	public NodeHelper(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String newId) {
		id = newId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Node getParent() {
		return parent;
	}

	// Unregisters from the old root before the parent changes and registers with the new root
	// after it, so the root's lookup follows the move; passing the current parent again does
	// nothing.
	public synchronized void setParent(Node node) throws DuplicateKeyException {
		if (parent == node)
			return;
		RootNode root = getRoot();
		if (root != null)
			root.unregisterNode(this);
		this.parent = node;
		root = getRoot();
		if (root != null)
			root.registerNode(this);
	}

	public RootNode getRoot() {
		// Recurses up the parent chain; a node without a parent has no root.
		if (parent != null) {
			return parent.getRoot();
		}
		return null;
	}

	public Object getUserData() {
		return userData;
	}

	public Object setUserData(Object data) {
		Object res = userData;
		userData = data;
		return res;
	}

	public void link() {
	};

	@Override
	public String toString() {
		return "Node{" + "id=" + id + ", name=" + name + ", desc=" + desc + '}';
	}

	public String dump(String prefix) {
		if (prefix == null)
			return toString();
		return prefix + toString();
	}

	public String dump() {
		return dump("");
	}
}
