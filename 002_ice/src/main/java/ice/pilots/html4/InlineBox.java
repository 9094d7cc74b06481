/*
 * Lays out, measures, hit-tests and paints an inline CSS box by walking its child list from first
 * to last, adding each child's extent after a leading offset. layoutContents sets each child's ox
 * and this box's extent and lineCount. assignPositions, measureRange, getBoxAt and paintChildren
 * then use those extents to map an x offset or range onto children. Adding a type 1 child to a box
 * that is not a BlockBox turns this box into a BlockBox, records the swap in cssLayout.redirects,
 * and re-adds all siblings to the parent. On events, dynamic boxes swap attribs for a state and
 * repaint.
 */
package ice.pilots.html4;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Inline box whose children form a singly linked list from first to last through next. For type 0
 * the left margin, border and padding lead the extent and the right ones trail it. For other types
 * attribs.indent is the leading offset.
 */
class InlineBox extends CSSBox  {
    /**
     * DOM node reported by getDomNode; cleared by dispose.
     */
    protected DElement element;

    /**
     * Head and tail of the child list; addChild appends at last.
     */
    protected CSSBox first,last;

    InlineBox(DElement elem, CSSAttribs attrs, CSSLayout layout, byte dynamic) {
	super(attrs,layout);
	this.dynamic = dynamic;
	element = elem;
	last = null;
	first = null;
    }

    void dispose() {
        CSSBox next;
        // Each child's next is read before that child is disposed, so the walk does not rely on
        // the child's link after disposal.
        CSSBox cur = first;
        while (cur != null) {
            next = cur.next;
            cur.dispose();
            cur = next;
        }
        first = null;
        last = null;

	super.dispose();
	element = null;
    }

    DNode getDomNode() { return element; }

    int getType() {	return 0; }

    CSSBox getFirstChild() {
	return first;
    }

    /**
     * Sets display to 41 on the attribs object the new box shares. The BlockBox takes over the
     * parent, child list and next link, and every child is re-parented to it. The old box is
     * emptied and mapped to its replacement in redirects.
     */
    protected BlockBox inline2Block(InlineBox in) {
	in.attribs.display = 41;
	BlockBox out = new BlockBox(in.element,in.attribs, in.cssLayout,in.dynamic);
	out.parentBox = in.parentBox;
	out.first     = in.first;
	out.last      = in.last;
	out.next      = in.next;
	CSSBox c = out.first;
	while (c != null)  {
	    c.setParent(out);
	    c = c.next;
	}
	in.last = null;
	in.first = null;
	in.parentBox = null;
	cssLayout.redirects.put(in,out);
	return out;
    }


    CSSBox addChild(CSSBox child) {
	// Example: the parent holds A, this, C. Every link is cut and the list becomes A, block, C. An
	// InlineBox parent has its list cleared, and each box is added back through
	// thisParent.addChild. Its return value is kept because re-adding the type 1 block may itself
	// turn the parent into a block. The block is returned so the caller adds later children there.
	if (child.getType() == 1 && !(this instanceof BlockBox)) {
	    CSSBox thisParent = parentBox;
	    CSSBox thisSibling = thisParent.getFirstChild();

	    BlockBox block  = inline2Block(this);
	    block.addChild(child);

	    Vector inlines = new Vector();
	    CSSBox sibling, inline;
	    while (thisSibling != null) {
		sibling = thisSibling.next;
		thisSibling.next = null;
		if (thisSibling == this) inline = block;
		else inline = thisSibling;
		inlines.addElement(inline);
		thisSibling = sibling;
	    }

	    if (thisParent instanceof InlineBox) {
		InlineBox p = (InlineBox)thisParent;
		((InlineBox)thisParent).last = null;
		p.first = null;
	    }

	    for (int i=0; i<inlines.size(); i++) {
		thisParent = thisParent.addChild((CSSBox)inlines.elementAt(i));
	    }

	    return block;
	}

	// On an empty list last is null, so child.next becomes null and the child ends the list.
	// Otherwise it takes the old tail's next and becomes the new tail.
	if (first == null) {
	    child.next = last;
	    last = child;
	    first = child;
	} else {
	    child.next = last.next;
	    last.next = child;
	    last = child;
	}
	child.setParent(this);
	return this;
    }

    void findAbsolutePosition(Point p) {
	if (getType() == 0) {
	    p.x += attribs.marginLeft + attribs.borderLeftWidth + attribs.paddingLeft;
	} else {
	    p.x += attribs.indent;
	}
	super.findAbsolutePosition(p);
    }


    /**
     * Walks up and sums each box's leading offset, adding ox for type 0 boxes, until it reaches a
     * type 1 box. The sum is where this box starts inside that block. locateRange then fills r for
     * this box's extent from there.
     */
    void findBoundingBox(Rectangle r) {
	int offset = 0;
	CSSBox cur = this;
	while (cur.parentBox != null) {
	    if (cur.getType() == 0)  {
		offset += cur.attribs.marginLeft + cur.attribs.borderLeftWidth + cur.attribs.paddingLeft + cur.ox;
	    } else {
		offset += cur.attribs.indent;
	    }
	    if (cur.getType() == 1) break;
	    cur = cur.parentBox;
	}
	// no enclosing block box was found
	if (cur.parentBox == null) return;
	BlockBox bbox = (BlockBox)cur;
	bbox.locateRange(r,offset,extent);
	// A zero-width result falls back to the whole block's bounding box.
	if (r.width == 0) {
	    r.x = r.y = r.width = r.height = 0;
	    bbox.findBoundingBox(r);
	    return;
	}
	// Positioning 126 leaves r as it is. Positioning 6 returns here, after r was filled. Any other
	// value shifts r by the block's parent's absolute position.
	if (cur.attribs.positioning != 126) {
	    if (cur.attribs.positioning == 6) return;
	    Point p = new Point();
	    if (cur.parentBox != null) {
		cur.parentBox.findAbsolutePosition(p);
	    }
	    r.x += p.x;
	    r.y += p.y;
	}
    }


    /**
     * The first child whose span [sx, sx + extent) holds x is asked with x relative to its start.
     * Example: leading offset 5 and extents 10 and 20 with x = 18 skip the first span (5 to 15)
     * and ask the second with x = 3. A null answer, or no hit, falls back to super with the
     * original coordinates.
     */
    CSSBox getBoxAt(int x, int y, Point off) {
	int sx = 0;
	if (getType() == 0) {
	    sx += attribs.marginLeft + attribs.borderLeftWidth + attribs.paddingLeft;
	} else {
	    sx += attribs.indent;
	}
	CSSBox box = first;	
	while (box != null) {
	    if ((x >= sx) && (x < sx + box.extent)) {
		CSSBox ret = box.getBoxAt(x - sx, y, off);
		if (ret != null) return ret;
		break;
	    }
	    sx += box.extent;
	    box = box.next;
	}
	return super.getBoxAt(x,y,off);
    }

    /**
     * Returns false with attribs unchanged when no attribs exist for the state. Only states 0 and
     * 4 pass down to InlineBox children, whose results are ignored.
     */
    protected final boolean changeDynamicStyle(int state) {
	CSSAttribs s = cssLayout.getAttribs(this,state);
	if (s == null) return false;
	attribs = s;
	if (state == 0 || state == 4) {
	    CSSBox box = first;
	    while (box != null) {
		if (box instanceof InlineBox) {
		    ((InlineBox)box).changeDynamicStyle(state);
		}
		box = box.next;
	    }
	}
	return true;
    }

    /**
     * Only boxes with dynamic > 0 react. Events 5 and 4 ask for state 1, 3 for state 2 and 21 for
     * state 4. Events 7 and 22 reset the cursor when one is set and then ask for state 0. Event 4
     * falls back to state 0 when state 1 has no attribs. Other events do nothing here.
     */
    void handleEvent(int evt) {
	if (dynamic > 0) {
	    if (evt == 5) {
		if (changeDynamicStyle(1)) {
		    reqRepaint();
		} 
	    } else if (evt == 3) {
		if (changeDynamicStyle(2)) {
		    reqRepaint();
		} 
	    } else if (evt == 4) {
		if (changeDynamicStyle(1)) {
		    reqRepaint();
		} else 	if (changeDynamicStyle(0)) {
		    reqRepaint();
		}
	    } else if (evt == 21) {
		if (changeDynamicStyle(4)) {
		    reqRepaint();
		}
	    } else if ((evt == 7) || (evt == 22)) {
		if (attribs.cursor >= 0) {
		    cssLayout.listener.setCursor(Cursor.DEFAULT_CURSOR);
		}

		if (changeDynamicStyle(0)) {
		    reqRepaint();
		} else {
		    return;
		}
	    }
	} else {
	    super.handleEvent(evt);
	}
    }


    /**
     * Example: a type 0 box with left margin 2, border 1 and padding 3 has a leading offset of 6.
     * Children with extents 10 and 4 get ox 6 and 16. A right side summing 5 gives an extent of
     * 25.
     */
    int layoutContents() {
	extent = 0;
	lineCount = 0;
	int stail = 0;
	if (getType() == 0) {
	    extent += attribs.marginLeft + attribs.borderLeftWidth + attribs.paddingLeft;
	    stail += attribs.marginRight + attribs.borderRightWidth + attribs.paddingRight;
	} else {
	    extent += attribs.indent;
	}

	CSSBox box = first;
	while (box != null) {
	    lineCount += box.layoutContents();
	    box.ox = extent;
	    extent += box.extent;
	    box = box.next;
	} 
	extent += stail;
	return lineCount;	
    }

    /**
     * Each child writes nc strut entries at index. Each entry is moved away from zero by the
     * child's offset in this box, so a negative entry keeps its sign. The first child's leading
     * zero entry stays unshifted when there is a positive leading offset. The return value is
     * lineCount from layoutContents, not the sum of nc.
     */
    int assignPositions(int[] strut, int index) {	
	int extent0 = 0;
	if (getType() == 0) {
	    extent0 += attribs.marginLeft + attribs.borderLeftWidth + attribs.paddingLeft;
	} else {
	    extent0 += attribs.indent;
	}

	int nc;
	CSSBox box = first;
      	
	while (box != null) {
	    nc = box.assignPositions(strut,index);
	    int fixup = 0;
	    if ((box == first) && (extent0 > 0) && (nc > 0) && (strut[index] == 0)) {
		fixup = 1;
	    }
	    for (int i = fixup; i < nc; i++) {
		if (strut[index + i] >= 0) {
		    strut[index + i] += extent0;
		} else {
		    strut[index + i] -= extent0;
		}
	    }
	    extent0 += box.extent;
	    index += nc;
	    box = box.next;
	} 

	return lineCount;
    }



    /**
     * The result packs up in the high 16 bits and down in the low 16. A range that ends inside the
     * leading offset measures 0.
     */
    int measureRange(int offset, int len) {
        int maxup   = 0;
        int maxdown = 0;
	int line = 0;
        CSSBox box = first;
	int rest;
	boolean inl = (getType() == 0);
	int minpos;
        if (inl) {
	    minpos = attribs.marginLeft + attribs.borderLeftWidth + attribs.paddingLeft;
	    if (offset + len <= minpos) return 0;
        } else {
	    minpos = attribs.indent;
	    if (offset + len <= minpos) return 0;
	}

	int x0 = minpos;

	// skip the boxes ending before offset, but stop at an empty box lying right at offset
        while (box != null && x0 + box.extent <= offset && (x0 != offset || box.extent != 0)) {
	    x0 += box.extent;
	    box = box.next;
        }
        if (box == null) {
            return 0;
        }

        // pos is where the range starts inside the first child it hits, and defextent is the part
        // of the range that child covers, capped at len. The rest is measured from 0 in the
        // following children.
        int pos = offset - x0;
	int defextent = box.extent - pos;
	if (defextent > len) defextent = len;
        rest = len - defextent;

	// Example: children measuring (up 8, down 2) and (up 5, down 6). With verticalAlign 16 the
	// result is up 0, down max(10, 11) = 11. With 17 up stays 8 and the total is 11, so down is 3.
	// Otherwise up and down are maxed apart, giving (8, 6).
	if (inl && attribs.verticalAlign == 16) {
	    line = box.measureRange(pos,defextent);
            maxdown = (line >> 16) + (line & 0xffff); 
	    x0 += box.extent;
            CSSBox next = box.next;
	    int w,up,down;
	    while (rest > 0 && next != null) {
		w = next.extent;
		if (w > rest) w = rest;
		line = next.measureRange(0,w);
		up   = line >> 16;
		down = (line & 0xffff); 
                if (up + down > maxdown) {
		    maxdown = up + down;
		}
		rest -= w;
		x0 += w;
		next = next.next;
	    }	            
	} else if (inl && attribs.verticalAlign == 17) {
	    line = box.measureRange(pos,defextent);
	    maxup = line >> 16;
	    int total = maxup + (line & 0xffff);
	    x0 += box.extent;
            CSSBox next = box.next;
	    int w,up,down;
	    while (rest > 0 && next != null) {
		w = next.extent;
		if (w > rest) w = rest;
		line = next.measureRange(0,w);
		up   = line >> 16;
		down = (line & 0xffff); 
                if (up + down > total) {
		    total = up + down;
		}
		rest -= w;
		x0 += w;
		next = next.next;
	    }
	    maxdown = total - maxup;
	} else {       
	    line = box.measureRange(pos,defextent);
	    maxup   = line >> 16;
	    maxdown = (line & 0xffff); 
	    x0 += box.extent;

	    CSSBox next = box.next;
	    int w,maxd;
	    while (rest > 0 && next != null) {
		w = next.extent;
		if (w > rest) w = rest;
		line = next.measureRange(0,w);
		maxd   = line >> 16; 
		if  (maxd > maxup) maxup = maxd;			    
		maxd   = (line & 0xffff); 
		if (maxd > maxdown) maxdown = maxd;

		rest -= w;
		x0 += w;
		next = next.next;
	    }
	}


        return (maxup << 16) + maxdown; 
    }

    void paint(Graphics g, int offset, int len, int start, int height) {
	// Bit 0 of displayFlags clear means nothing is painted.
	if  ((attribs.displayFlags & 1) == 0) return;
	int x0=0,y0=0;
	if (attribs.positioning == 125) {
	    if (attribs.leftOffset != -123456) x0 += attribs.leftOffset;
	    if (attribs.rightOffset != -123456) y0 += attribs.top;
	    if (x0 == 0) {
		if (attribs.rightOffset != -123456) x0 -= attribs.rightOffset;
	    }
	    if (y0 == 0) {
		if (attribs.bottom != -123456) y0 -= attribs.bottom;
	    }
	}
	Rectangle oldclip = g.getClipBounds();
	int nlen = len;
	int nofst = offset;
	// The range starting at 0 leaves out the left margin, and the range ending at extent leaves
	// out the right margin.
	if (nofst == 0) {
	    nofst += attribs.marginLeft;
	    nlen -= nofst;
	}

	if (offset + len == extent) {
	    nlen -= attribs.marginRight;
	}
	// Borders reach past the content height by the top and bottom margin and border widths. Only
	// the range starting at 0 draws the left border, and only the range ending at extent draws the
	// right border.
	int nrt = -attribs.marginTop - attribs.borderTopWidth;
	int nht = -nrt + height + start + attribs.marginBottom + attribs.borderBottomWidth; 
	paintBackground(g, oldclip,nofst,0,nlen,height + start,0);

	paintBorders(g,oldclip,nofst,nrt,nlen,nht,
		     (attribs.borderTopWidth > 0) && (attribs.borderTopStyle != 8),
		     (attribs.borderBottomWidth > 0) && (attribs.borderBottomStyle != 8),
		     (attribs.borderLeftWidth > 0) && (attribs.borderLeftStyle != 8) && (offset == 0),
		     (attribs.borderRightWidth > 0) && (attribs.borderRightStyle != 8) && (offset + len == extent));

	paintChildren(g,offset,len,start,height);
    }


    protected void paintChildren(Graphics g, int offset, int len, int start, int height) {
	int extent0 = 0;
	int stail = 0;
	if (getType() == 0) {
	    extent0 += attribs.marginLeft + attribs.borderLeftWidth + attribs.paddingLeft;
	    stail += attribs.marginRight + attribs.borderRightWidth + attribs.paddingRight;
	    // Returns when the range ends inside the leading offset. The trailing side is trimmed only
	    // when the range reaches extent, and the leading side only when it starts at 0.
	    if (offset + len <= extent0) return;
	} else {
	    extent0 += attribs.indent;
	    if (offset + len <= extent0) return;
	}

	if (offset + len == extent) {
	    len -= stail;
	}
	if (offset == 0) {
	    len -= extent0;
	}

	CSSBox box = first;
	while (box != null) {
	    if  (extent0 + box.extent <= offset) {
		extent0 += box.extent;
		box = box.next;
	    } else {
		break;
	    }
	}
	if (box == null) {
	    return;
	}
	int pos = offset - extent0;
	if (pos < 0) pos = 0;
   	int w;
        w = box.extent - pos;
        if (w > len) w = len;

	OutlinePainter painter = cssLayout.outlinePainter;
	// g and the outline painter are shifted together to the child's start and shifted back after
	// the child paints, so each child paints at its own origin.
	g.translate(extent0, 0);
	painter.shiftOrigin(extent0, 0);
	box.paint(g,pos,w,start,height);
	g.translate(-extent0, 0);				
	painter.shiftOrigin(-extent0, 0);
	
	int lineExtent0 = extent0 + box.extent;

        CSSBox next = box.next;
	int rest = len - w;				   
	while (rest > 0 && next != null) {
	    w = next.extent;
	    if (w > rest) w = rest;
	    g.translate(lineExtent0, 0);
	    painter.shiftOrigin(lineExtent0, 0);
	    next.paint(g,0,w,start,height);
	    g.translate(-lineExtent0, 0);
	    painter.shiftOrigin(-lineExtent0, 0);

	    rest -= w;
	    lineExtent0 += w;
	    next = next.next;
	}	    
    }
}
