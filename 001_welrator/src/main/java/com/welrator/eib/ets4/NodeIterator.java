/*
 * Walks the DOM subtree below a parent node in depth-first pre-order and yields only the nodes a
 * subclass accepts in matchNode. The walk starts lazily, on the first call to hasNext or next.
 * After that, next hands out the match it already found and looks ahead to the following one. The
 * depth counter is state shared across calls and limits descent to maxDeep levels. The parent
 * itself is never returned.
 */
package com.welrator.eib.ets4;

import java.util.Iterator;

import org.w3c.dom.Node;

public abstract class NodeIterator implements Iterator<Node>
{
    protected Node parent;
    
    protected Node next = null;
    protected boolean initialized = false;
    
    protected int deep = 0;
    protected int maxDeep = Integer.MAX_VALUE;

    public NodeIterator(Node parent)
    {
        this.parent = parent;
        this.next = null;
        this.initialized = false;
    }
    
    public NodeIterator(Node parent, int maxDeep)
    {
        this.parent = parent;
        this.next = null;
        this.initialized = false;
        this.maxDeep = maxDeep;
    }
    
    protected void init()
    {
        if (!initialized) {
            initialized = true;
            next = getNextFiltered(parent);
        }
    }

    public boolean hasNext() 
    {
        if (!initialized) init(); 
        return (next != null); 
    }

    public Node next() 
    {
        if (!initialized) init();

        Node result = next;
        if (next != null) {
            next = getNextFiltered(next);
        }
        
        return result;
    }

    public void remove() 
    {
        throw new UnsupportedOperationException("remove() is not supported by this iterator!");
    }
    
    public abstract boolean matchNode(Node node);
    
    /**
     * Gives the pre-order successor of cur, or null once the walk would climb back up to the
     * parent. For parent P with children A (holding A1) and B, the order is A, A1, B.
     */
    protected Node getNext(Node cur) 
    {
        if (cur == null) return null;

        Node res = null;

        if (deep < maxDeep) {
            res = cur.getFirstChild();
            if (res != null) {
                deep++;
                return res;
            }
        } 
        
        if (deep == 0) {
        	return null; // don't allow more than one element at top level
        }

        res = cur.getNextSibling();
        if (res != null) {
            return res;
        }

        do {
            cur = cur.getParentNode();
            deep--;
            if (deep == 0) {
            	return null; // don't allow more than one element at top level
            }
            res = cur.getNextSibling();
        } while(res == null);
        
        return res;
    }
    
    /**
     * Nodes that do not match still become the starting point, so their children are visited.
     */
    protected Node getNextFiltered(Node cur) 
    {
        for(;;) {
            Node res = getNext(cur);
            if (res == null) return null;
            if (matchNode(res)) return res;
            cur = res;
        }
    }
}
