package ice.pilots.html4;

import java.awt.Graphics;

/**
 * A CSSBox for processing a button element.
 * This box consists of a BlockBox child containing renderable boxes.
 */
class ButtonBox extends InlineBox
{
    /**
     * Used to layout children and paint buttons.
     */
    BlockBox block;

    /**
     * Create a CSSBox for processing buttons.
     * @param e Element corresponding to this CSSBox.
     * @param attrs Graphic attributes of the button; switched to block display for the inner block.
     * @param bflags Flags as described for CSSBox.
     */
    ButtonBox(DElement e, CSSAttribs attrs, CSSLayout l, byte bflags) {
        // The inline box gets a copy made by the copy constructor, which keeps only the inherited
        // values. The caller's attrs object itself is switched to block display for the inner
        // block, so the caller's instance is changed.
        super(e, new CSSAttribs(attrs), l, bflags);
        CSSAttribs block_attribs = attrs;
        block_attribs.display = 41;
        block = new BlockBox(e, block_attribs, l, bflags);
        block.setParent(this);
        first = last = block;
    }

    /**
     * Dispose of this box.
     */
    void dispose() {
        block.dispose();
        block = null;
        super.dispose();
    }

    /**
     * Add a child box to the inner block.
     */
    CSSBox addChild(CSSBox c) {
        // addChild on the block may return a different BlockBox, so the field is reassigned. This
        // box is still returned to the caller.
        block = (BlockBox)block.addChild(c);
        return this;
    }

    /**
     * Layout the contents.
     */
    int layoutContents() {
        // The block is measured first so that its widths can be copied before laying it out at maxWidth
        // width.
        block.computeWidths();
        minWidth = block.minWidth;
        maxWidth = block.maxWidth;
        extent = block.maxWidth;
        // The float manager covers only this layout call and is disposed straight after it.
        FloatManager fm = FloatManager.obtain(0, extent);
        block.layout(block.maxWidth,-1,fm);
        fm.dispose();
        // The offsets move the block by minus its margin and padding, so its content starts at
        // this box's origin.
        block.ox = -block.attribs.marginLeft - block.attribs.paddingLeft;
        block.oy = -block.attribs.marginTop - block.attribs.paddingTop;
        return 0;
    }

    /**
     * Set the line-breaks for this box.
     * Buttons don't contain line-breaks, so this method always
     * returns 0.
     */
    int assignPositions(int[] breaks, int i) {
        return 0;
    }

    /**
     * Get the nominal width of this box.
     * The value returned is the width of the button plus the margins and
     * padding defined for the button block box, ie, block.height.
     * @return Outside width of the button (margin+padding+contentwidth).
     */
    int measureRange(int lineNum, int cellNum) {
        return ((CSSBox)block).height;
    }

    /**
     * Paint the contents and border of the box.
     * Calls BlockBox.paint.
     */
    void paint(Graphics g, int left, int top, int width, int bottom) {
        // Bit 0 of displayFlags must be set, otherwise nothing is painted.
        if (((attribs.displayFlags & 1)==0)) return;
        block.paint(g);
    }

}
