/*
 * Chooses where each newly parsed node is attached in a DDocument tree, using two tables that say
 * which tag ids may hold which, and adds synthetic elements when the node doesn't fit. insert runs
 * insertInto twice, first strictly and then leniently. insertInto first handles special tag ids,
 * then checks the target's child set, then climbs through ancestors, asking wrapPending whether a
 * chain of synthetic wrappers can make the node fit. The seen-flags for tags 43, 13, 41 and 86,
 * the remembered 55 element and the result latch persist across calls, so outcomes depend on the
 * order in which nodes are inserted.
 */
package ice.pilots.html4;

class HtmlDOMFixer {
    /**
     * One row per child set, listing the tag ids allowed directly under an element whose flags
     * select that row; row 0 is empty, and a row's order is the order in which wrapPending tries
     * wrapper candidates.
     */
    private static final int[][] CHILD_SETS = {
	{},
	{92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 
	 24, 29, 31, 44, 45, 46, 47, 50, 51, 55, 60, 
	 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91},
	{92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 23, 
	 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44,
	 45, 46, 47, 48, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 
	 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91},
	{92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 
	 24, 29, 31, 44, 45, 46, 47, 50, 51, 55, 60, 64,
	 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91},	
	{92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 
	 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 
	 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 
	 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 82, 88, 89, 90, 91},
	{92, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 
	 29, 31, 44, 45, 46, 47, 50, 51, 55, 60, 67, 68, 
	 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91},
	{4, 6, 12, 17, 25, 26, 27, 30, 32, 35, 36, 37, 38, 39, 40, 42, 49, 56, 58, 59, 61, 64, 66, 79, 90},
	{92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 
	 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 
	 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 
	 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91},
	{92, 1, 2, 3, 7, 10, 14, 15, 18, 19, 24, 29, 44, 45, 46, 47, 50, 51, 55, 67, 68, 69, 70, 71, 73, 74, 75, 82, 88, 89, 91},
	{22, 28},
	{25, 53, 56, 61, 90, 79, 1, 73, 92, 14, 31},
	{92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 
	 19, 24, 25, 26, 27, 29, 30, 31, 35, 36, 37, 38, 39, 40, 
	 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 
	 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91},
	{92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 
	 29, 31, 44, 45, 46, 47, 50, 55, 60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91},
	{62, 63, 70},
	{63},
	{92},
	{92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 
	 40, 42, 44, 45, 46, 47, 49, 50, 51, 52, 55, 56, 58, 59, 60, 61, 
	 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91},
	{92, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 17, 18, 19, 24, 25, 26, 27, 29, 31, 35, 36, 37, 38,
	 39, 40, 42, 44, 46, 50, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 72, 73, 74, 75, 77, 78, 79, 88, 89, 90, 91},
	{16, 20, 21, 70, 80, 83, 85},
	{70, 76, 87},
	{20},
	{70, 76, 81, 84},
	{8, 49, 54, 57, 60, 70, 76, 86},
	{92},
	{13, 34, 41, 58, 70},
	{33, 34, 58},
	{43},
	{92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 13, 14, 15, 17, 18, 
	 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 
	 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 
	 72, 73, 74, 75, 76, 77, 78, 79, 82, 88, 89, 90, 91},
    }; 
    /* the low byte of each entry selects the CHILD_SETS row */
    private static final int[] ELEMENT_FLAGS = new int[93];

    static {
	// Above the low byte, bit 256 stops climbing past the element, 1024 lets the second pass climb
	// past it anyway, and 512 keeps it out of wrapPending's wrapper candidates; for example 1797 =
	// 1024 + 512 + 256 + 5 selects row 5 with all three bits set.
	ELEMENT_FLAGS[0] = 26;
	ELEMENT_FLAGS[1] = 1797;
	ELEMENT_FLAGS[2] = 769;
	ELEMENT_FLAGS[3] = 769;
	ELEMENT_FLAGS[4] = 771;	
	ELEMENT_FLAGS[5] = 775;	
	ELEMENT_FLAGS[6] = 512;
	ELEMENT_FLAGS[7] = 1793;
	ELEMENT_FLAGS[8] = 512;
	ELEMENT_FLAGS[9] = 512;
	ELEMENT_FLAGS[10] = 769;		
	ELEMENT_FLAGS[11] = 769;
	ELEMENT_FLAGS[12] = 1796;
	ELEMENT_FLAGS[13] = 2;
	ELEMENT_FLAGS[14] = 512;
	ELEMENT_FLAGS[15] = 785;	
	ELEMENT_FLAGS[16] = 769;
	ELEMENT_FLAGS[17] = 1796;
	ELEMENT_FLAGS[18] = 769;
	ELEMENT_FLAGS[19] = 1793;
	ELEMENT_FLAGS[20] = 512;
	ELEMENT_FLAGS[21] = 532;
	ELEMENT_FLAGS[22] = 516;
	ELEMENT_FLAGS[23] = 772;
	ELEMENT_FLAGS[24] = 769;
	ELEMENT_FLAGS[25] = 1802;
	ELEMENT_FLAGS[26] = 1796;
	ELEMENT_FLAGS[27] = 1801;
	ELEMENT_FLAGS[28] = 1;
	ELEMENT_FLAGS[29] = 769;	
	ELEMENT_FLAGS[30] = 784;
	ELEMENT_FLAGS[31] = 1793;
	ELEMENT_FLAGS[32] = 1803;
	ELEMENT_FLAGS[33] = 512;
	ELEMENT_FLAGS[34] = 793;
	ELEMENT_FLAGS[35] = 1793;
	ELEMENT_FLAGS[36] = 1793;
	ELEMENT_FLAGS[37] = 1793;
	ELEMENT_FLAGS[38] = 1793;
	ELEMENT_FLAGS[39] = 1793;
	ELEMENT_FLAGS[40] = 1793;
	ELEMENT_FLAGS[41] = 22;
	ELEMENT_FLAGS[42] = 512;
	ELEMENT_FLAGS[43] = 24;
	ELEMENT_FLAGS[44] = 1793;	
	ELEMENT_FLAGS[45] = 772;
	ELEMENT_FLAGS[46] = 512;
	ELEMENT_FLAGS[47] = 512;
	ELEMENT_FLAGS[48] = 772;
	ELEMENT_FLAGS[49] = 512;	
	ELEMENT_FLAGS[50] = 769;
	ELEMENT_FLAGS[51] = 780;		
	ELEMENT_FLAGS[52] = 769;
	ELEMENT_FLAGS[53] = 516;
	ELEMENT_FLAGS[54] = 512;
	ELEMENT_FLAGS[55] = 1798;
	ELEMENT_FLAGS[56] = 778;
	ELEMENT_FLAGS[57] = 512;
	ELEMENT_FLAGS[58] = 795;		
	ELEMENT_FLAGS[59] = 795;		
	ELEMENT_FLAGS[60] = 775;
	ELEMENT_FLAGS[61] = 1802;	
	ELEMENT_FLAGS[62] = 782;
	ELEMENT_FLAGS[63] = 527;
	ELEMENT_FLAGS[64] = 513;
	ELEMENT_FLAGS[65] = 512;
	ELEMENT_FLAGS[66] = 776;
	ELEMENT_FLAGS[67] = 769;
	ELEMENT_FLAGS[68] = 769;
	ELEMENT_FLAGS[69] = 769;	
	ELEMENT_FLAGS[70] = 791;		
	ELEMENT_FLAGS[71] = 781;
	ELEMENT_FLAGS[72] = 1793;
	ELEMENT_FLAGS[73] = 1793;
	ELEMENT_FLAGS[74] = 769;
	ELEMENT_FLAGS[75] = 1793;
	ELEMENT_FLAGS[76] = 791;		
	ELEMENT_FLAGS[77] = 769;
	ELEMENT_FLAGS[78] = 769;
	ELEMENT_FLAGS[79] = 786;
	ELEMENT_FLAGS[80] = 19;
	ELEMENT_FLAGS[81] = 516;
	ELEMENT_FLAGS[82] = 783;
	ELEMENT_FLAGS[83] = 531;
	ELEMENT_FLAGS[84] = 516;
	ELEMENT_FLAGS[85] = 531;
	ELEMENT_FLAGS[86] = 783;
	ELEMENT_FLAGS[87] = 533;
	ELEMENT_FLAGS[88] = 1793;
	ELEMENT_FLAGS[89] = 1793;
	ELEMENT_FLAGS[90] = 1802;
	ELEMENT_FLAGS[91] = 1793;
    }

    private DDocument doc;
    private DMapElement mapElement;
    private int currentTag;
    /**
     * The node being placed; wrapPending replaces it with each synthetic wrapper it builds, and
     * sets it to null once the node has gone into the head.
     */
    private DNode pending;
    /**
     * Reset on each ancestor climb so that wrapPending's recursive search tries each tag at most
     * once.
     */
    private boolean[] visited;								
    /**
     * True during insert's strict first attempt and false during the lenient retry, which changes
     * both climbing and wrapper choice.
     */
    private boolean firstPass = true;
    private boolean headSeen = false;
    private boolean bodySeen = false;
    private boolean htmlSeen = false;
    private boolean formSeen = false;

    /**
     * Once set, when a second tag 86 arrives, every later insert call returns this node without
     * inserting anything.
     */
    DNode result;

    HtmlDOMFixer(DDocument doc) {
	this.doc = doc;
    }

    /**
     * A node with children is always placeable; otherwise the walk goes up while the node is its
     * parent's first child, and it fails if any node on that chain has tag 64, 26 or 81.
     */
    boolean isPlaceable(DNode node) {
	if (node.getFirstDChild() != null) {
	    return true;
	}
	while (node != null) {
	    int tag = node.nameId;
	    if (tag == 64 || 
		tag == 26 ||
		tag == 81) {
		return false;
	    }		
	    if (node.getParentDNode() != null && 
		(node.getParentDNode() == null || 
		 node.getParentDNode().getFirstDChild() == node)) {
		node = node.getParentDNode();
	    } else {
		return true;
	    }
	}
	return true;
    }

    /**
     * Only the pair of tags 7 and 31 match, in either direction; every other element id gives
     * false.
     */
    boolean isPairedWith(DElement element, int tag) {	
	switch (element.nameId) {
	case 7:
	    if (tag == 31) {
		return true;
	    }
	    return false;
	case 31:
	    if (tag == 7) {
		return true;
	    }
	    return false;
	default:
	    return false;
	}
    }

    /**
     * Tags 58 and 59 always fit, as does 60 inside a 45 node; otherwise bit 1024 allows, bit 256
     * refuses, and anything else allows, so type 2 (769 = 512 + 256 + 1) refuses while type 0 (26)
     * accepts.
     */
    boolean canContain(DNode node, int tag) {
	int type = node.nameId;
	switch (tag) {
	case 58:
	case 59:
	    return true;
	case 60:
	    if (type == 45) return true;
	}
	if (type >= ELEMENT_FLAGS.length) {
	    return false;
	}
	int flags = ELEMENT_FLAGS[type];
	if ((flags & 1024) != 0) {
	    return true;
	}
	if ((flags & 256) != 0) {
	    return false;
	}
	return true;
    }
		
    /**
     * Returns the node insertInto reports, which is normally the node itself, or its parent when
     * its flags have a zero low byte; when both passes fail, the target is returned instead.
     */
    DNode insert(DNode target, DNode node) {
	if (result != null) {
	    return result;
	}
	pending = node;
	currentTag = node.nameId;
	firstPass = true;
	DNode retval;
	retval = insertInto(target, node);
	if (retval == null) {
	    firstPass = false;
	    retval = insertInto(target, node); 
	    if (retval == null) {
		// When both passes fail under target tags 79, 87 or 80, the node is placed just before the
		// nearest ancestor with tag 79, inside that ancestor's parent.
		int tag = target.nameId;
		if (tag == 79 ||
		    tag == 87  || 
		    tag == 80) {
		    DNode copy = target;
		    while (copy != null && copy.nameId != 79) {
			copy = copy.getParentDNode();
		    }
		    DNode parent = copy.getParentDNode();
		    if (parent != null) {
			DNode parentNode = node;
			DNode childNode = copy;
			if (parentNode instanceof DNode && (childNode == null || childNode instanceof DNode)) {
			    parent.insertDChildBefore(parentNode, childNode);
			}
		    }
		}
	    }
	    if (retval == null) {
		retval = target;
	    }
	}
	return retval;
    }

    private DNode insertInto(DNode target, DNode node) {
	int tag = target.nameId;
	// Only the first tag 43 is handled; any later one returns the target and is not attached.
	if (currentTag == 43) {
	    if (htmlSeen) {
		return target;
	    }
	    htmlSeen = true;
	}
	if (tag == 43 && bodySeen && currentTag == 14) {
	    target.doc.getDBody().appendDChild(node);
	    return node;
	}
	// A repeated tag 13 is not inserted again: its attributes are copied onto the existing body,
	// or it is appended under the document element if no body exists.
	if (currentTag == 13) {
	    if (bodySeen) {
		DElement body = doc.getDBody();
		if (node != null) {
		    if (body != null) {
			body.copyAttributesFrom((DElement) node);
			return target;
		    }
		    doc.getDocumentDElement().appendDChild(node);
		    return node;
		}
		return null;
	    }
	    bodySeen = true;
	}
	// Targets 59, and 58 unless the incoming tag is 33 or 34, take nothing, and the node is left
	// unattached.
	if (tag == 59) {
	    return target;
	}
	if (tag == 58 && 
	    currentTag != 33 && 
	    currentTag != 34) {

	    return target;
	}
	// Ids beyond the flags table skip every rule and are appended directly; tag 92 keeps the
	// target as the insertion point.
	if (tag >= ELEMENT_FLAGS.length || currentTag >= ELEMENT_FLAGS.length) {
	    target.appendDChild(node);
	    if (currentTag == 92) {
		return target;
	    } else {
		return node;
	    }
	}
	// Direct fit: the target's row lists the incoming tag. The returned point follows the node's
	// own low byte, so tag 92, whose entry is left at zero, returns its parent, which is the
	// target.
	int group = ELEMENT_FLAGS[tag];
	if (group >= 0) {
	    int[] array = CHILD_SETS[group & 255];
	    for (int i = 0; i < array.length; i++) {
		if (array[i] == currentTag) {
		    if (currentTag == 41) {
			if (headSeen) {
			    return target.doc.getHead();
			}
			headSeen = true;
		    } else if (currentTag == 86) {
			formSeen = true;
		    }
		    target.appendDChild(pending);
		    if ((ELEMENT_FLAGS[node.nameId] & 255) != 0) {
			return node;
		    }
		    return node.getParentDNode();
		}
	    }
	}


	/* check for violations */
	if (currentTag == 92) {
	    // Tag 92 nodes are DTextNode, as the cast shows; a single-space one that didn't fit
	    // directly is dropped.
	    if (((DTextNode) node).isSingleSpace()) {
		return target;
	    }
	} else if (currentTag == 41) {
	    if (headSeen) {
		return null;
	    }
	    headSeen = true;
	} 
	if (currentTag == 86) {
	    if (formSeen) {
		result = target;
		return result;
	    }
	} 

	// The most recent 55 element is kept so that a later tag 6 arriving outside a 55 target is
	// moved into it.
	if (currentTag == 55) {
	    mapElement = (DMapElement) node;
	} else if (currentTag == 6 && 
	    tag != 55 && mapElement != null) {
	    mapElement.appendDChild(node);
	    return target;
	}
	DNode current = target;
	visited = new boolean[ELEMENT_FLAGS.length];
	// Each round tries special cases for the current ancestor, then wrapping, then moves up one
	// level, with tag always holding current's id.
	do {
	    if (tag == 43 && bodySeen && 
		doc.getDBody() != null) {
		if (wrapPending(13)) {
		    return doc.getDBody().appendDChild(pending);
		}
	    }
	    // Targets whose low byte is 10 (flags 1802 or 778) take 64 directly, wrap any other tag
	    // except 53 in a synthetic 53 when empty, and pass text on to their parent.
	    if ((ELEMENT_FLAGS[tag] & 255) == 10) {
		if (currentTag == 64) {
		    current.appendDChild(node);
		    return node;
		}
		if (currentTag != 53 && !current.hasChildNodes()) {
		    if (currentTag == 64) {
			return current.appendDChild(node);
		    }
		    DElement dtable = doc.createElement(53);
		    current.appendDChild(dtable);
		    dtable.setSynthetic(true);
		    dtable.appendDChild(node);
		    return node;
		}
		if (node instanceof DTextNode) {
		    return insertInto(current.getParentDNode(), node);
		}
	    } else if (tag == 7 && 
		(currentTag == 64 || 
		 currentTag == 27 || 
		 currentTag == 25)) {
		current.appendDChild(node);
		return node;
	    } else if (tag == 1 && 
		(currentTag == 64 || 
		 currentTag == 17 || 
		 currentTag == 26)) {
		current.appendDChild(node);
		return node;
	    } else if (currentTag == 53 && 
		tag != 53 && tag != 31) {
		if (tag == 64) {
		    DNode parent = current.getParentDNode();
		    while (parent != null) {
			if (parent.nameId == 53) {
			    parent.getParentDNode().appendDChild(
								 node);
			    return node;
			}
			parent = parent.getParentDNode();
		    }
		}
		DNode parent = current;
		while (parent != null) {
		    DNode parentNode = parent.getParentDNode();
		    if (parentNode != null) {
			tag = parentNode.nameId;
		    } else {
			break;
		    }			
		    if (tag == 53) {
			if (((DElement) parentNode).getSynthetic()) {
			    ((DElement) parentNode).setSynthetic(false);
			} else {
			    parentNode.removeDChild(parent);
			    pending.appendDChild(parent);
			    parentNode.getParentDNode().appendDChild(pending);
			}
			return target;
		    }
		    parent = parentNode;
		}
		// After the loop, tag holds the topmost ancestor's id, or is unchanged if current has no
		// parent; unless it is 90, the node is wrapped in a synthetic indented 90 element.
		if (tag != 90) {
		    DElement dquote = doc.createElement(90);
		    dquote.setAttribute("style", "margin-left: 13px");
		    current.appendDChild(dquote);
		    dquote.setSynthetic(true);
		    dquote.appendDChild(node);
		    return node;
		}
	    } else if (tag == 31) {
		if (currentTag == 90 
		    || currentTag == 64 || 
		    currentTag == 17 || 
		    currentTag == 27 || 
		    currentTag == 42 || 
		    currentTag == 53) {
		    current.appendDChild(node);
		    return node;
		}
	    } else if (tag == 73) {
		if (currentTag == 79) {
		    current.appendDChild(node);
		    return node;
		}
	    } else if (currentTag == 53 
		       && tag == 53) {
		current.getParentDNode().appendDChild(pending);
		return node;
	    }
	    // pending may by now be a chain of synthetic wrappers, or null if wrapPending already
	    // placed it in the head.
	    if (wrapPending(tag)) {
		if (pending != null) {
		    current.appendDChild(pending);
		}
		if ((ELEMENT_FLAGS[node.nameId] & 255) != 0) {
		    return node;
		}
		return node.getParentDNode();
	    }
	    if (current != null) {
		// On the first pass, bit 256 stops the climb; on the second pass it stops only if bit 1024
		// is clear, so tag 2 (769) always stops and tag 1 (1797) stops only on the first pass.
		if ((ELEMENT_FLAGS[tag] & 256) != 0) {
		    if (firstPass) {
			return null;
		    }
		    if ((ELEMENT_FLAGS[tag] & 1024) == 0) {

			return null;
		    }
		}
		// Text that reaches this point never climbs; both passes then fail and insert falls back
		// to the target.
		if (currentTag == 92) {

		    return null;
		}
		current = current.getParentDNode();
		if (current != null) {
		    tag = current.nameId;
		}
	    }
	} while (current != null);
	return null;
    }

    /**
     * Depth-first search for a chain of wrapper tags that ends in the incoming tag, built
     * bottom-up around pending; for example, under tag 0 (row 26 = {43}) with incoming 70,
     * candidate 43's row 24 holds 70, so pending is wrapped in a synthetic 43.
     */
    private final boolean wrapPending(int tag) {
	int group = ELEMENT_FLAGS[tag];
	// Only entry 92 is left at zero, so that tag has no row and cannot hold anything.
	if (group == 0) {
	    visited[tag] = true;
	    return false;
	}
	int[] array = CHILD_SETS[group & 255];
	for (int i = 0; i < array.length; i++) {
	    if (array[i] == currentTag) {
		return true;
	    }
	}
	visited[tag] = true;
	for (int i = 0; i < array.length && pending != null; i++) {
	    int curr = array[i];
	    if (!visited[curr]) {
		// Candidates with bit 512 are skipped, except tag 87, which is allowed on the second pass.
		if (!firstPass && curr == 87 || ((ELEMENT_FLAGS[curr] & 512) == 0)) {
		    if (wrapPending(curr)) {
			if (pending == null) {
			    return true;
			}
			// A second 41 wrapper is never created: pending goes into the existing head, or into a
			// new synthetic one under the document element, and the search then reports success.
			if (curr == 41) {
			    if (headSeen) {

				DNode head = doc.getHead();
				if (head != null) {
				    head.appendDChild(pending);
				    pending = null;
				} else {
				    DElement dhead = doc.createElement(curr);
				    doc.getDocumentDElement().appendDChild(
									   dhead);
				    dhead.setSynthetic(true);
				    dhead.appendDChild(pending);
				    pending = null;
				}
				return true;
			    }
			    headSeen = true;
			} else if (curr == 13) {
			    // A repeated 13 or 43 wrapper ends the whole search with false instead of trying
			    // the remaining candidates.
			    if (bodySeen) {
				return false;
			    }
			    bodySeen = true;
			} else if (curr == 43) {
			    if (htmlSeen) {
				return false;
			    }
			    htmlSeen = true;
			}
			// Each successful level adds one synthetic wrapper and makes it the new pending, so
			// the outermost wrapper is what the caller appends.
			DElement dwrapper = doc.createElement(curr);
			dwrapper.setSynthetic(true);
			dwrapper.appendDChild(pending);
			pending = dwrapper;
			return true;
		    }
		} 
	    }
	}
	return false;
    }
}
