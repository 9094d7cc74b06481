package com.welrator.modbus.def;

/**
 * A node in a hierarchy of nodes of various types.
 * 
 */
public interface Node {

	/** Convenient id to refer to this node by. The ID should be unique. */
	String getId();

	/** Name and/or short user-friendly description of this node. */
	String getName();

	/** Long multi-line description of this node. */
	String getDesc();

	//////////////////////////////////////////////////////////////////////////

	/** Parent of this node or null if node is root or not attached to tree. */
	Node getParent();

	/**
	 * Changing the parent can move the node into another root's registry; a DuplicateKeyException
	 * comes from the new root when the id is already registered.
	 */
	void setParent(Node node) throws DuplicateKeyException;

	/** Root node of this node or null if node tree is not attached. */
	RootNode getRoot();

	//////////////////////////////////////////////////////////////////////////

	/** An opaque object that can be used by advanced clients to attach data. */
	Object getUserData();

	/**
	 * Returns the previous user data.
	 */
	Object setUserData(Object userData);

	//////////////////////////////////////////////////////////////////////////

	/** Resolve references to other nodes, recursively in sub-nodes. */
	void link();

	//////////////////////////////////////////////////////////////////////////

	String dump(String indent);

	String dump();
}
