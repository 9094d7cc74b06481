/*
 * Root of a node tree that keeps an id-to-node index for lookups anywhere in the tree, plus a list
 * of messages gathered while linking. Nodes enter the index recursively through registerNode.
 * Because the index and the error list are transient, readResolve rebuilds parent links and the
 * index after deserialization. All index access is guarded by the instance's monitor.
 */
package com.welrator.modbus.def;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class RootNode extends Nodes {
    protected transient Map<String, Node> registry = null;
    protected transient LinkedList<String> linkErrors = null;

    protected void registerNode(Node node) throws DuplicateKeyException {
        synchronized (this) {
            if (registry == null) registry = new HashMap<>();
            if (node.getId() != null) {
                Node prev = registry.get(node.getId());
                // Registering the same instance again returns at once and also skips its children;
                // _linkParentAndRegister depends on this, because it registers subtrees that are
                // already registered below.
                if (prev == node) return;

                // A different node with the same id throws before anything is stored, so the
                // earlier entry stays in place.
                if (prev != null)
                    throw new DuplicateKeyException(node.getId());

                registry.put(node.getId(), node);
            }

            // Children are walked even when this node has no id, so unnamed containers still
            // expose their named descendants.
            if (node instanceof Nodes) {
                for (Node n : ((Nodes) node).nodes) {
                    registerNode(n);
                }
            }
        }
    }

    protected void unregisterNode(String id) {
        if (id == null) return;

        synchronized (this) {
            if (registry == null) return;
            registry.remove(id);
        }
    }

    protected void unregisterNode(Node node) {
        synchronized (this) {
            if (registry == null) return;

            Node res;

            res = registry.get(node.getId());
            // Nothing is removed unless the id maps to this exact instance, so a node that lost an
            // id clash cannot evict the node that holds the id.
            if (res != node) return;

            registry.remove(node.getId());
            if (node instanceof Nodes) {
                for (Node n : ((Nodes) node).nodes) {
                    unregisterNode(n);
                }
            }
        }
    }

    /**
     * looks up the specified id. returns null if not found
     */
    public Node getNode(String id)
    {
        if (id == null)
            return null;

        synchronized (this) {
            if (registry == null) return null;

            return registry.get(id);
        }
    }

    @Override
    public Node getParent() {
        return null;
    }

    @Override
    public void setParent(Node node) {
        throw new UnsupportedOperationException("BUG: RootNode cannot have parent!");
    }

    @Override
    public RootNode getRoot() {
        return this;
    }

    /**
     * Sets parents depth-first and registers each node after its subtree. DuplicateKeyException is
     * printed instead of thrown, so one clash does not stop the remaining nodes from linking.
     */
    protected void _linkParentAndRegister(Node parent, Node node) {
        try {
            node.setParent(parent);
        } catch (DuplicateKeyException ex) {
            ex.printStackTrace();
        }

        if (node instanceof Nodes) {
            for (Node n : ((Nodes) node).nodes) {
                _linkParentAndRegister(node, n);
            }
        }

        try {
            registerNode(node);
        } catch (DuplicateKeyException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deserialization hook: the transient index is null when an instance is read back, so every
     * top-level child is relinked to this root and the index is rebuilt before the object is
     * returned.
     */
    protected Object readResolve() {
        for (Node n : nodes) {
            _linkParentAndRegister(this, n);
        }
        return this;
    }

    protected synchronized void addLinkError(String linkError) {
        if (linkErrors == null) {
            linkErrors = new LinkedList<>();
        }
        linkErrors.addLast(linkError);
    }

    /**
     * When errors exist, returns the same list that addLinkError appends to and link clears.
     */
    public synchronized Collection<String> getLinkErrors() {
        if (linkErrors == null) return Collections.emptyList();
        return linkErrors;
    }

    @Override
    public void link() {
        if (linkErrors != null) linkErrors.clear();
        super.link();
    }
}
