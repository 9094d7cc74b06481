package ice.pilots.html4;

import java.awt.Rectangle;
import java.util.Arrays;

// keeps a list of available areas in lines, to position floats
class FloatManager {
    // pool of re-usable FloatManager instances
    private static FloatManager pool = null;
    protected FloatManager next;

    /**
     * Not referenced by any code in this class.
     */
    int scratch [] = new int[1000];

    private CSSBox firstBox; // list of floated boxes
    private CSSBox lastBox; // last entry in list of floated boxes
    private CSSBox pendingBox; // first entry in list of floated boxes
                               // whose layout is pending.

    private Rectangle leftFloats [];
    private Rectangle rightFloats [];
    private int leftCount;
    private int rightCount;
    private int x1, x2;
    private int y;
    private int leftEdge, rightEdge; // x-coordinates

    /**
     * Reuses a pooled instance when one exists; init always runs, so every field that layout reads
     * starts fresh (y = 0, both edges at x1/x2, empty float stacks).
     */
    static FloatManager obtain(int x1, int x2) {
        FloatManager fm;
        if (pool != null) {
            fm = pool;
            pool = pool.next;
        } else {
            fm = new FloatManager();
        }
        fm.init(x1, x2);
        return fm;
    }

    static void clearPool() {
        pool = null;
    }

    protected void init(int x1, int x2) {
        this.y = 0;
        this.leftEdge = this.x1 = x1;
        this.rightEdge = this.x2 = x2;
        leftFloats = new Rectangle[20];
        rightFloats = new Rectangle[20];
        leftCount = rightCount = 0;
    }

    void dispose() {
        lastBox = firstBox = pendingBox = null;
        leftFloats = null;
        rightFloats = null;
        // Pushes this onto the pool stack. The instance must not be used after dispose, because
        // the float arrays are null until the next init.
        next = pool;
        pool = this;
    }

    int getLeftOffset() {
        // This is zero when no left float reaches into the current line. Example: x1 = 10 and a
        // left float ending at x = 60 gives 50.
        return leftEdge - x1;
    }

    /**
       Returns the available width for the current line.
    */
    int getAvailableWidth() {
        return rightEdge - leftEdge;
    }

    /**
       Add a box to the list of floated boxes.
    */
    void add(CSSBox cb) {
        // pendingBox marks the first box that placeFloats has not positioned yet. Once set, later
        // adds only extend the list behind it.
        if (pendingBox == null) pendingBox = cb;
        if (firstBox != null) {
            lastBox.next = cb;
            cb.next = null;
            lastBox = cb;
        } else {
            firstBox = lastBox = cb;
            cb.next = null;
        }
    }
    
    /**
       Move next left-aligned float down to line up with bottom edge of
       all preceding left-aligned floats.
       Returns the number of pixels to shift the float.
    */
    int clearLeft() {
        // Takes the lowest bottom edge of all left floats and empties the stack. y never moves up.
        // Example: y = 40 and floats ending at 30 and 70 give dy = 30.
        int y0 = y;
        while (leftCount > 0) {
            Rectangle r = leftFloats[leftCount - 1];
            if (r != null && r.y + r.height > y0) y0 = r.y + r.height;
            leftFloats[--leftCount] = null;
            // Let GC pick up extra floats
        }
        int dy = y0 - y;
        y += dy;
        leftEdge = x1;
        return dy;
    }
    
    /**
       Move next right-aligned float down to line up with bottom edge
       of all preceding right-aligned floats.
       Returns the number of pixels to shift the float.
    */
    int clearRight() {
        int y0 = y;
        while (rightCount > 0) {
            Rectangle r = rightFloats[rightCount - 1];
            if (r != null && r.y + r.height > y0) y0 = r.y + r.height;
            rightFloats[--rightCount] = null;
            // Let GC pick up extra floats
        }
        int dy = y0 - y;
        y += dy;
        rightEdge = x2;
        return dy;
    }
    
    /**
     * Same as clearLeft and clearRight together, but both sides share one y0, so y drops below the
     * lower of the two sides.
     */
    int clear(int clear) {
        int y0 = y;
        while (leftCount > 0) {
            Rectangle r = leftFloats[leftCount - 1];
            if (r != null && r.y + r.height > y0) y0 = r.y + r.height;
            leftFloats[--leftCount] = null;
            // Let GC pick up extra floats
        }
        while (rightCount > 0) {
            Rectangle r = rightFloats[rightCount - 1];
            if (r != null && r.y + r.height > y0) y0 = r.y + r.height;
            rightFloats[--rightCount] = null;
            // Let GC pick up extra floats
        }
        int dy = y0 - y;
        y += dy;
        leftEdge = x1;
        rightEdge = x2;
        return dy;
    }
    
    /**
       Called before starting a new line. Advances y by the given
       height and shifts the left and right boundaries past floats
       that still reach into the new line. Rectangles whose bottom
       edge is above the new line are removed from the float lists.
       Finally, this places the pending floated boxes by adding the
       current boundaries to their ox and oy offsets.
       @param lineHeight height to advance y by
    */
    void placeFloats(int lineHeight) {
        // Floats are stacked in the order they were placed, so only the top entry is checked. The
        // first one that still reaches below y sets the edge, and entries under it are kept
        // without being checked.
        y += lineHeight;
        leftEdge = x1;
        rightEdge = x2;
        while (leftCount > 0) {
            Rectangle r = leftFloats[leftCount - 1];
            if (r != null && r.y + r.height > y) {
                leftEdge = r.x + r.width;
                break;
            }
            leftFloats[--leftCount] = null;
            // Let GC pick up extra floats
        }
        while (rightCount > 0) {
            Rectangle r = rightFloats[rightCount - 1];
            if (r != null && r.y + r.height > y) {
                rightEdge = r.x;
                break;
            }
            rightFloats[--rightCount] = null;
            // Let GC pick up extra floats
        }

        if (pendingBox != null) {
            // set left/right offsets of left/right floats from box list
            CSSBox cb = pendingBox;
            while (cb != null) {
                // The rectangle includes ox/oy on both sides as margins. ox and oy are then turned
                // from offsets into absolute positions by adding the edge and y, so a box must be
                // placed only once.
                Rectangle r = new Rectangle(0, 0,
                                            cb.width + cb.ox * 2,
                                            cb.height + cb.oy * 2);
                // Bit 1 of floatFlags means a left float and bit 2 a right float. A box with
                // neither bit set is skipped and not recorded. The arrays start with 20 entries
                // and grow when full.
                if ((cb.attribs.layoutFlags & 1) != 0) {
                    r.x = leftEdge;
                    cb.ox += r.x;
                    leftEdge = r.x + r.width;
                    r.y = y;
                    cb.oy += y;
                    if (leftCount == leftFloats.length) leftFloats = Arrays.copyOf(leftFloats, leftCount * 2);
                    leftFloats[leftCount++] = r;
                } else if ((cb.attribs.layoutFlags & 2) != 0) {
                    r.x = rightEdge - r.width;
                    cb.ox += r.x;
                    rightEdge = r.x;
                    r.y = y;
                    cb.oy += y;
                    if (rightCount == rightFloats.length) rightFloats = Arrays.copyOf(rightFloats, rightCount * 2);
                    rightFloats[rightCount++] = r;
                }
                cb = cb.next;
            }
            // cb is always null here, so every pending box has now been placed.
            pendingBox = cb;
        }
    }
    
    /**
       Shift the left boundary by dx and the right boundary by dy.
    */
    void offset(int dx, int dy) {
        // dy shifts the right boundary x2, not a vertical position. Painting calls this with +ox
        // and then -ox to restore the boundary.
        x1 += dx;
        x2 += dy;
    }

    /**
       Returns true if there are floats in the current position.
    */
    boolean hasFloats() {
        return (leftCount > 0 || rightCount > 0);
    }
    
    /**
       Returns the first entry in the list of floated boxes.
    */
    CSSBox getFirst() {
        return firstBox;
    }

}
