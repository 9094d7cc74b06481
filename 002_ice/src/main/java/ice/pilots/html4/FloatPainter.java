package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
   List of floating boxes sorted by z-index. If the z-index is the same
   document order is respected.
 */
class FloatPainter {
    protected CSSBox first, last;

    void clear() {
        first = last = null;
    }

    CSSBox getFirst() {
        return first;
    }

    /**
       Insert a float to list while preserving ordering based on z-index.
    */
    void add(CSSBox cb) {
        // The whole chain starting at cb is appended, and last moves to its tail.
        if (first == null) {
            // First entry in list
            first = cb;
            while (cb.next != null) cb = cb.next;
            last = cb;
        } else if (cb.attribs.zIndex < first.attribs.zIndex) {
            // Insert as first element in list
            CSSBox next = first;
            first = cb;
            first.next = next;
        } else {
            // Insert element anywhere in list - b is the predecessor of into
            CSSBox b = first;
            CSSBox into = first.next;
            boolean inserted = false;
            while (into != null) {
                if (cb.attribs.zIndex < into.attribs.zIndex) {
                    // Insert element here
                    b.next = cb;
                    cb.next = into;
                    inserted = true;
                    break;
                }
                b = b.next;
                into = into.next;
            }
            if (!inserted) {
                // Larger z-index, insert at end
                last.next = cb;
                while (cb.next != null) cb = cb.next;
                last = cb;
            }
        }
    }
    
    // ----- Painting methods -----
    
    /**
       Paint one floating box.
    */
    private void paintBox(Graphics g, CSSBox cb) {
        if (isVisible(cb)) {
            // The offset is undone after painting. Both calls must stay paired, or the float
            // manager's bounds drift.
            cb.cssLayout.outlinePainter.shiftOrigin(cb.ox, cb.oy);
            Graphics g2 = g.create();
            applyClippingFromParents(g2, cb);
            g2.translate(cb.ox, cb.oy);
            // The clip is applied after translate, so painting is limited to the box's own width
            // and height.
            g2.clipRect(0, 0, cb.width, cb.height);
            cb.paint(g2);
            g2.dispose();
            cb.cssLayout.outlinePainter.shiftOrigin(-cb.ox, -cb.oy);
        }
    }

    /**
       Paint all floating boxes with negative z-index.
    */
    void paintBelow(Graphics g) {
        CSSBox cb = first;
        // This relies on the list being sorted by z-index: painting stops at the first
        // non-negative entry. paintAbove skips the same prefix, so each box is painted exactly
        // once.
        while (cb != null && cb.attribs.zIndex < 0) {
            paintBox(g, cb);
            cb = cb.next;
        }
    }

    void paintAbove(Graphics g) {
        CSSBox cb = first;
        while (cb != null && cb.attribs.zIndex < 0) cb = cb.next; // Skip
        while (cb != null) {
            paintBox(g, cb);
            cb = cb.next;
        }
    }

    /**
       Get the floating CSS box at (x, y).
    */
    CSSBox getBoxAt(int x, int y, Point p) {
        CSSBox cb = first;
        CSSBox best = null;
        // No early exit. Later entries have higher z-index, so the last hit, the topmost box,
        // wins. A hit box whose getBoxAt returns null still overrides an earlier match.
        while (cb != null) {
            if (isVisible(cb) && !isClippedByParents(cb, x, y)) {
                boolean here = false;
                if (cb.attribs.clipRect != null) {
                    here = (x >= cb.ox + cb.attribs.clipRect.left && y >= cb.oy + cb.attribs.clipRect.top &&
                            x < cb.ox + cb.attribs.clipRect.right && y < cb.oy + cb.attribs.clipRect.bottom);
                } else {
                    here = (x >= cb.ox && y >= cb.oy &&
                            x < cb.ox + cb.width && y < cb.oy + cb.height);
                }
                if (here) {
                    best = cb.getBoxAt(x - cb.ox, y - cb.oy, p);
                }
            }
            cb = cb.next;
        }
        return best;
    }

   /**
      Check if box is visible. Subclasses may override this.
   */
   protected boolean isVisible(CSSBox cb) {
       return true;
   }

   /**
      Apply clipping area from parent boxes to given graphics
      context. Subclasses may override this.
   */
    protected void applyClippingFromParents(Graphics g, CSSBox cb) {
    }


   /**
      Check if given coordinates are within a clipping area from
      parent boxes. Subclasses may override this.
   */
   protected boolean isClippedByParents(CSSBox cb, int x, int y) {
       return false;
   }

} // FloatPainter
