package ice.pilots.html4;

import java.awt.FontMetrics;

/**
 * CSSBox that processes <BR> elements.
 * @see DElement
 */
class BreakBox extends CSSBox
{
    private DElement element;
    /** Font descent in the upper 16 bits, height minus descent in the lower bits. */
    private int packedMetrics;
    /**
     * True if the <BR> contributes its line metrics, i.e. it starts
     * its block or inline parent or follows another break.
     */
    private boolean breaksLine = false;

    /**
     * Construct a line-break CSSBox.
     * @param e the DElement that owns this box.
     * @param attribs the graphic attributes to apply to the box.
     */
    BreakBox(DElement e, CSSAttribs attribs, CSSLayout l) {
        super(attribs, l);
        element = e;
        lineCount = 1;
        extent = 1;
        FontMetrics fm = attribs.getFontMetrics();
        int descent = fm.getDescent();
        // Descent goes in the upper 16 bits and the rest of the height in the lower 16, so one int
        // carries both. A descent of 3 and a height of 14 give (3<<16)+11 = 196619.
        packedMetrics = (descent<<16) + (fm.getHeight() - descent);
    }

    /**
     * Dispose of this box.
     */
    void dispose() {
        super.dispose();
        element = null;
    }

    /**
     * Get the element corresponding to this BreakBox.
     * @return the owning element.
     */
    DNode getDomNode() {
        return element;
    }

    /**
     * Layout the contents of this box.
     * Since <BR> are replaced elements, there are
     * no contents to layout.
     * @return 1 always.
     */
    int layoutContents() {
        return 1;
    }

    /**
     * Set the line-breaks for this box.
     * @param breaks an array of x locations for line breaks.
     * @param i the index into breaks to start setting those values.
     * @return the number of line-breaks set.
     */
    int assignPositions(int breaks[], int i) {
        breaksLine = false;
        if (i == 0) {
            if (parentBox instanceof BlockBox) {
                DNode e = parentBox.getDomNode();
                // A block parent whose element has nameId 14 does not make a leading <br> break the
                // line. Any other block parent, or one with no element, does.
                if (e == null || e.nameId != 14)
                    breaksLine = true; // needed for layout of blocks containing just a <br> element
            }
            else if (parentBox instanceof InlineBox) {  // inline parent whose first child is this <br>
                if (((InlineBox)parentBox).first==this)
                    breaksLine = true;
            } else breaksLine = true;
        } else if (breaks[i-1] < 0)
            breaksLine = true;
        // The -1 marks a break position, which the next BreakBox tests through breaks[i-1] < 0.
        breaks[i] = -1;
        return 1;
    }

    /**
     * Get the width of this box.
     * @return the packed line metrics if this box breaks the line, otherwise 0.
     */
    int measureRange(int lineNum, int cellnum) {
        // getWidth returns the packed metrics in place of a pixel width, and returns them only
        // when setBreak has just set breaksLine.
        if (breaksLine)
            return packedMetrics;
        return 0;
    }
}
