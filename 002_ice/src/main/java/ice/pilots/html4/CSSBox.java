package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * The base of the layout boxes. A box has the computed style of its element, a parent, and a
 * next sibling. Block level boxes are placed at ox, oy in their parent and have a width and a
 * height. Inline boxes are a run of extent pixels at offset ox of their block's inline content;
 * they are measured (layoutContents), broken into lines (assignPositions), measured per line
 * (measureRange) and painted per line fragment (paint with offset and length).
 */
class CSSBox implements ImageObserver
{
    /**
     * null for boxes made without a style until resolveStyle copies the parent's.
     */
    CSSAttribs attribs;
    CSSLayout cssLayout;
    CSSBox parentBox;
    CSSBox next;

    /** Position in the parent box. */
    int ox, oy;
    int width, height;
    /** Narrowest and widest preferred widths, set by computeWidths. */
    int minWidth, maxWidth;
    /** Length of an inline box in its block's inline content, and its number of break slots. */
    int extent, lineCount;
    /** The dynamic states (hover, active, focus) this box has styles for. */
    byte dynamic;

    CSSBox(CSSAttribs attribs, CSSLayout layout)
    {
        this.attribs = attribs;
        this.cssLayout = layout;
    }

    CSSBox(CSSLayout layout)
    {
        this(null, layout);
    }

    /** 0 inline, 1 block, 2 float; leaves give -1. */
    int getType()
    {
        return -1;
    }

    DNode getDomNode()
    {
        return null;
    }

    CSSBox getFirstChild()
    {
        return null;
    }

    /** Add child and return the box that holds it afterwards. */
    CSSBox addChild(CSSBox child)
    {
        return this;
    }

    void setParent(CSSBox parent)
    {
        parentBox = parent;
    }

    /** A box made without a style (text) takes its parent's. */
    void resolveStyle()
    {
        // Needs parentBox set first; with no parent the style stays null.
        if (attribs == null && parentBox != null)
            attribs = parentBox.attribs;
    }

    //================================================ block protocol

    /** Set minWidth and maxWidth. */
    void computeWidths()
    {
    }

    /** Lay the box out at width fw and available height fh (-1 unknown). */
    void layout(int fw, int fh, FloatManager fm)
    {
        width = fw;
    }

    void paint(Graphics g)
    {
    }

    //================================================ inline protocol

    /** Set extent and return the number of break slots. */
    int layoutContents()
    {
        return 0;
    }

    /** Write the positions of the break slots from index on; return their number. */
    int assignPositions(int[] strut, int index)
    {
        return 0;
    }

    /** Height above (high 16 bits) and below (low 16 bits) the baseline of a range. */
    int measureRange(int offset, int len)
    {
        return 0;
    }

    /** Paint the range offset..offset+len of a line with the given baseline and height. */
    void paint(Graphics g, int offset, int len, int start, int height)
    {
    }

    //================================================ geometry

    /** Add the position of this box in the document to p. */
    void findAbsolutePosition(Point p)
    {
        // Adds the offsets of every ancestor, so p must start at 0, 0 for document coordinates: a
        // box at 10, 5 in a root placed at 100, 20 gives 110, 25.
        p.x += ox;
        p.y += oy;
        if (parentBox != null)
            parentBox.findAbsolutePosition(p);
    }

    void findBoundingBox(Rectangle r)
    {
        Point p = new Point();
        findAbsolutePosition(p);
        // The rectangle is in document coordinates, the ones CSSLayoutListener.reqRepaint takes.
        r.setBounds(p.x, p.y, width, height);
    }

    /** The box at x, y (relative to this box); offsets receives x, y relative to it. */
    CSSBox getBoxAt(int x, int y, Point offsets)
    {
        offsets.x = x;
        offsets.y = y;
        return this;
    }

    /** Narrow clip to the part of the box that its clip style leaves visible. */
    void adjustClip(Rectangle clip, int boxWidth, int boxHeight)
    {
        CSSRect r = attribs == null ? null : attribs.clipRect;
        // CSSRect has edges and Rectangle a size: left 10 and right 50 give width 40. The
        // intersection can only narrow clip.
        if (r != null)
            clip.setBounds(clip.intersection(new Rectangle(r.left, r.top, r.right - r.left, r.bottom - r.top)));
    }

    //================================================ events and updates

    /** Dynamic-state events go up to the nearest box that has styles for them. */
    void handleEvent(int evt)
    {
        // The base box has no dynamic styles; an event that reaches the root is dropped.
        if (parentBox != null)
            parentBox.handleEvent(evt);
    }

    void invalidate()
    {
        // A change may move other boxes, so it asks for a reflow, not only a repaint.
        reqReflow();
    }

    void reqReflow()
    {
        if (cssLayout != null && cssLayout.listener != null)
            cssLayout.listener.reqReflow();
    }

    void reqRepaint()
    {
        if (cssLayout == null || cssLayout.listener == null)
            return;
        Rectangle r = new Rectangle();
        findBoundingBox(r);
        cssLayout.listener.reqRepaint(r.x, r.y, r.width, r.height);
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
    {
        // Repaints once the image is complete or an animation frame is done; partial pixel data
        // brings no repaint.
        if ((flags & (ALLBITS | FRAMEBITS)) != 0)
            reqRepaint();
        // false stops further notifications once the image is complete, aborted or failed.
        return (flags & (ALLBITS | ABORT | ERROR)) == 0;
    }

    void dispose()
    {
        // Only this box's links are dropped; children are not visited here.
        parentBox = null;
        next = null;
    }

    //================================================ painting helpers

    /**
     * Fill x, y, w, h with the background colour and tile the background image over it;
     * imageOffset shifts the image up.
     */
    void paintBackground(Graphics g, Rectangle clip, int x, int y, int w, int h, int imageOffset)
    {
        if (w <= 0 || h <= 0)
            return;
        Rectangle area = new Rectangle(x, y, w, h);
        if (clip != null)
            area = area.intersection(clip);
        if (area.isEmpty())
            return;
        // attribs must be set here; there is no null check.
        if (attribs.backgroundColor != null) {
            g.setColor(attribs.backgroundColor);
            g.fillRect(area.x, area.y, area.width, area.height);
        }
        if (!(attribs.backgroundImage instanceof Image))
            return;
        Image img = (Image)attribs.backgroundImage;
        int iw = img.getWidth(this);
        int ih = img.getHeight(this);
        // Sizes are -1 until the image is loaded; passing this as observer brings an imageUpdate
        // and a repaint later.
        if (iw <= 0 || ih <= 0)
            return;
        // ig is clipped to area and has its origin at area's corner, hence the minus area.x and
        // area.y below.
        Graphics ig = g.create(area.x, area.y, area.width, area.height);
        int y0 = y - imageOffset;
        // imageFlags 1 stops horizontal tiling and 2 vertical: x1 = x + 1 lets only the tile at x
        // through. Tiles start at x and y0, not at the clip, so they stay fixed to the box: w 100
        // and iw 30 give tiles at x, x+30, x+60 and x+90.
        int x1 = (attribs.imageFlags & 1) != 0 ? x + 1 : x + w;
        int y1 = (attribs.imageFlags & 2) != 0 ? y0 + 1 : y + h;
        for (int ty = y0; ty < y1; ty += ih)
            for (int tx = x; tx < x1; tx += iw)
                ig.drawImage(img, tx - area.x, ty - area.y, this);
        ig.dispose();
    }

    /** Paint the borders of the sides whose flag is set around x, y, w, h. */
    void paintBorders(Graphics g, Rectangle clip, int x, int y, int w, int h,
                      boolean top, boolean bottom, boolean left, boolean right)
    {
        CSSAttribs a = attribs;
        // Top and bottom span the full width and left and right the full height, so corners are
        // painted twice, the later side on top. Bottom and right lie inside the box, ending at its
        // edge.
        if (top)
            paintSide(g, x, y, w, a.borderTopWidth, true, a.borderTopStyle, a.borderTopColor, true);
        if (bottom)
            paintSide(g, x, y + h - a.borderBottomWidth, w, a.borderBottomWidth, true, a.borderBottomStyle, a.borderBottomColor, false);
        if (left)
            paintSide(g, x, y, h, a.borderLeftWidth, false, a.borderLeftStyle, a.borderLeftColor, true);
        if (right)
            paintSide(g, x + w - a.borderRightWidth, y, h, a.borderRightWidth, false, a.borderRightStyle, a.borderRightColor, false);
    }

    /**
     * One side from x, y, len long and size thick. Inset and outset sides are darker on the
     * top-left (outer) or the bottom-right.
     */
    private void paintSide(Graphics g, int x, int y, int len, int size, boolean horizontal,
                           int style, Color color, boolean topLeft)
    {
        if (size <= 0 || len <= 0)
            return;
        Color c = color != null ? color : attribs.textColor;
        // 152 to 155 are groove, ridge, inset and outset; without a colour they shade from light
        // gray, not from the text colour.
        if (style == 154 || style == 155 || style == 152 || style == 153) {
            Color base = color != null ? color : Color.lightGray;
            // groove and inset are darker on the top and left sides, ridge and outset on the
            // bottom and right.
            c = (style == 154 || style == 152) == topLeft ? base.darker() : base.brighter();
        }
        g.setColor(c);
        // Dotted and dashed are one segment of thickness size along the middle of the side; every
        // other style is a solid fill.
        if (style == 148 || style == 149) {
            int mid = size / 2;
            if (horizontal)
                CSSUtil.drawBorderSegment(g, x, y + mid, x + len - 1, y + mid, style, size);
            else
                CSSUtil.drawBorderSegment(g, x + mid, y, x + mid, y + len - 1, style, size);
        } else if (horizontal) {
            g.fillRect(x, y, len, size);
        } else {
            g.fillRect(x, y, size, len);
        }
    }
}
