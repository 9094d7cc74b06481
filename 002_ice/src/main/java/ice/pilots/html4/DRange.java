package ice.pilots.html4;

import java.util.Hashtable;

/**
 *		Implements a DOM Range in DStorm.
 *		Ranges have a container and also an ancestorContainer. Start offset is from
 *		startContainer, though ancestorContainer may be a parent of it.
 */
public class DRange{
	// The starting and ending container. They may be
	// at different levels of the hierarchy.
	DDocument doc;
	/**
	 * commonAncestor is null whenever either container is null or the two share no ancestor;
	 * toString and the mark tables depend on it being set.
	 */
	DNode commonAncestor, startContainer, endContainer;
	// Offsets within startContainer and endContainer
	int startOffset, endOffset;
	// Marked table for partially selected nodes
	private Hashtable startMarks = new Hashtable();
	/**
	 * Both tables hold each container and its ancestors below commonAncestor, keyed and valued by
	 * the node itself, so a get() that is not null means marked.
	 */
	private Hashtable endMarks = new Hashtable();

	protected DRange(DDocument doc){
		this.doc = doc;
	}

	/**
	 *	setRange is for use by other DStorm only. Not available via DOM.
	 */
	void setRange(DNode sc, int so, DNode ec, int eo){
		startContainer = sc;
		startOffset = so;
		endContainer = ec;
		endOffset = eo;
		// Recomputed on every set, which also clears the marks and may swap start and end so that
		// start comes first in document order.
		computeCommonAncestor();
	}

	public void empty(){
		commonAncestor = null;
		endContainer = null;
		startContainer = null;
		startMarks.clear();
		endMarks.clear();
	}

	/**
	 *	Gives the text within the range, or null if there is none.
	 */
	public String toString(){
		if (startContainer != null && endContainer != null && commonAncestor != null){
			if (startContainer == endContainer){
				DNode r = startContainer;
				if (r instanceof DTextNode){
					DTextNode t = (DTextNode)r;
					// Assumes startOffset <= endOffset within chars; markPartialNodes swaps the two
					// offsets when they are reversed in the same container.
					return new String(t.chars, startOffset, endOffset - startOffset);
				} else {
					return null;
				}
			} else {
				// This is the complex case - partially selected
				StringBuffer res = new StringBuffer();
				DNode p = commonAncestor.first;
				// Skip children of the ancestor before the branch holding the start; if none is
				// marked, the result is null.
				while (p != null && startMarks.get(p) == null){
					p = p.next;
				}
				// By now, p should be the node containing the startContainer
				if (p != null){
					while (p != null){
						appendNodeText(p, res);
						if (endMarks.get(p) != null){
							break;
						}
						p = p.next;
					}
				}
				if (res.length() == 0){
					return null;
				}
				return res.toString();
			}
		}
		return null;
	}

	/**
	 *	Called recursively during toString. Will be given a wholly selected node unless
	 *  we're at the start or end node. Hmmm, this is tricky, and in fact is precise down 
	 *  to the character level.
	 */
	private final void appendNodeText(DNode n, StringBuffer sb){			 
		if (n == null){
			return;
		}
		if (n instanceof DTextNode){
			DTextNode tn = (DTextNode)n;
			if (n == startContainer){
				// Append from offset, to end of node (may be further)
				sb.append(tn.chars, startOffset, tn.getLength() - startOffset);
			} else if (n == endContainer){
				// End offset counts from the start of this text node, so characters 0 to endOffset
				// are taken.
				sb.append(tn.chars, 0, endOffset);
			} else {
				// We're entirely within
				sb.append(tn.chars);
			}
			return;
		}
		DNode p = n.first;
		// Start marks are tested before end marks, so a node that holds both ends is walked from
		// its start-marked child to its last child.
		if (startMarks.get(n) != null){
			// We are the container of the DTextNode that has the startContainer in it,
			// or the startContainer itself, find the first marked node.
			while (p != null && startMarks.get(p) == null){
				p = p.next;			  
			}
			while (p != null){
				appendNodeText(p, sb);
				p = p.next;
			}
			return;
		} 
		if (endMarks.get(n) != null){
			while (p != null){
				appendNodeText(p, sb);		
				if (endMarks.get(p) != null){
					// In this instance any fully marked nodes come beforehand
					break;
				}
				p = p.next;
			}					
			return;
		}
		while (p != null){
			appendNodeText(p, sb);
			p = p.next;			 
		}				 
	}

	/**
	 *  Again, works up each node
	 */
	private final void computeCommonAncestor(){
		startMarks.clear();
		endMarks.clear();
		commonAncestor = null;		
		if (startContainer != null && endContainer != null){
			DNode s = startContainer;
			while (s != null){
				DNode e = endContainer;
				while (e != null && e != s){
					e = e.parent;
				}
				if (e == s){
					commonAncestor = e;
					markPartialNodes();
					return;
				}
				s = s.parent;
			}
		}
	}

	/**
	 *  Works cleanly up the chain.
	 */
	private final void markPartialNodes(){
		if (startContainer != null && endContainer != null && commonAncestor != null){
			// Go up the start and mark until we hit the commonAncestor
			DNode s = startContainer;
			DNode last_s = null;
			DNode last_e = null;
			startMarks.put(s, s);
			// Leaves last_s as the child of commonAncestor on the start side, or null when
			// startContainer is the ancestor itself.
			while (s != commonAncestor){
				startMarks.put(s, s);
				last_s = s;
				s = s.parent;
			}
			DNode e = endContainer;
			endMarks.put(e, e);
			while (e != commonAncestor){
				endMarks.put(e, e);
				last_e = e;
				e = e.parent;
			}
			// If the ends lie in different branches, or are the same node,
			// check whether the end comes first and reverse if necessary
			if (last_s != last_e || startContainer == endContainer){
				// Look for last_s among the siblings following last_e
				DNode where = last_e;
				while (where != null && where != last_s){
					where = where.next;
				}
				// Swap when the containers differ and the end branch comes before the start branch
				// among the siblings, or when one container holds a start offset past the end
				// offset.
				if (startContainer != endContainer || startOffset > endOffset){
					if (where == last_s){
						// The end comes before the start:
						// exchange the containers, and then exchange the offsets
						DNode t = startContainer;
						startContainer = endContainer;
						endContainer = t;
						int io = startOffset;
						startOffset = endOffset;
						endOffset = io;
						// Also exchange the marks
						Hashtable to = startMarks;
						startMarks = endMarks;
						endMarks = to;
					}
				}
			}
		}
	}

	/**
	 *  This works reasonably efficiently, but it could be better with some
	 *  cached values.
	 */
	boolean isPartiallySelected(DNode n){
		// Containers always count as partial; otherwise siblings are searched at each level up to
		// commonAncestor for the nearest mark.
		if (n == startContainer || n == endContainer){
			return true;
		}
		DNode p = n;
		while (p != null && p != commonAncestor){
			// Look to the prev first
			DNode pp = p.prev;
			while (pp != null){
				// An end mark seen before a start mark while going back means the node lies after
				// the range, so it is not partially selected.
				if (endMarks.get(pp) != null){
					return false;
				}
				if (startMarks.get(pp) != null){
					return true;
				}
				pp = pp.prev;
			}
			pp = p.next;
			while (pp != null){
				if (startMarks.get(pp) != null){
					return false;
				}
				if (endMarks.get(pp) != null){
					return true;
				}
				pp = pp.next;
			}
			p = p.parent;
		}
		return false;
	}
}
