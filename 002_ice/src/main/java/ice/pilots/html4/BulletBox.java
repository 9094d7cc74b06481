package ice.pilots.html4;

import java.awt.Graphics;

/**
 * CSSBox that draws 'bullets'.  This class handles simple
 * graphical list markers: outlined circle, square and filled circle.
 * @see CSSBox 
 */
class BulletBox extends CSSBox
{
    private DElement element;
    private int type;

    /** Create a CSSBox that displays bullets.
     * @param e the element owning this box.
     * @param attribs the graphic attributes to apply to the box.
     * @param type 98: outlined circle, 99: square, otherwise filled circle
     */
    BulletBox(DElement e, CSSAttribs attribs, int type, CSSLayout l) {
        super(attribs, l);
        this.type = type;
        this.element = e;
    }

    /**
     * Dispose of this box.
     */
    void dispose() {
        super.dispose();
        element = null;
    }

    /**
     * Get the element corresponding to this BulletBox.
     * @return the owning element.
     */
    DNode getDomNode() {
        return element;
    }

    /**
     * Layout the contents of this box.
     * Since bullets are replaced elements, there are
     * no contents to layout.
     * @return 0 always.
     */
    int layoutContents() {
        // Layout sets extent to 10 to match the fixed width returned by getWidth.
        extent = 10;
        return 0;
    }

    /**
     * Set the line-breaks for this box.
     * Since bullets are replaced elements, there are
     * no line-breaks to set.
     * @param breaks an array of x locations for line breaks.
     * @param i the index into breaks to start setting those values.
     * @return 0 always.
     */
    int assignPositions(int breaks[], int i) {
        return 0;
    }

    /**
     * Get the width of this box.
     * @return 10 always.
     */
    int measureRange(int lineNum, int cellnum) {
        return 10;
    }

    /**
     * Paint the bullet.
     * @param g the graphics to paint on.
     * @param left the left of the bullet.
     * @param bottom the bottom of the line.
     */
    void paint(Graphics g, int left, int top, int width, int bottom) {
        g.setColor(attribs.textColor);

        // The type codes are 98 for an outlined circle and 99 for a square. Any other value gives
        // a filled circle.
        if (type==98)
            g.drawOval(left, bottom-3, 4, 4);
        else if (type==99)
            g.drawRect(left, bottom-3, 4, 4);
        else
            g.fillOval(left, bottom-3, 4, 4);
    }
}
