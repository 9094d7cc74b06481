package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

/**
 * Collects the outlines of boxes while the document is painted, so that they can be drawn last,
 * on top of everything. The boxes paint with a translated Graphics; shiftOrigin follows those
 * translations, so that recorded outlines are in document coordinates.
 */
class OutlinePainter
{
    private int originX, originY;
    /** Rectangle x, y, width, height, outline width, and the Color, per recorded outline. */
    private Vector outlines = new Vector();

    /**
     * Drops all recorded outlines and resets the origin, ready for the next paint pass.
     */
    void clear()
    {
        outlines.removeAllElements();
        originX = originY = 0;
    }

    void shiftOrigin(int dx, int dy)
    {
        originX += dx;
        originY += dy;
    }

    /** Record the outline of box around x, y, w, h (relative to the current origin). */
    void paintOutline(CSSBox box, int x, int y, int w, int h)
    {
        // A box without attribs takes its outline settings from its parent box.
        CSSAttribs a = box.attribs != null ? box.attribs : box.parentBox.attribs;
        int size = a.outlineWidth > 0 ? a.outlineWidth : 1;
        Color c = a.outlineColor != null ? a.outlineColor : a.textColor;
        // The rectangle grows outward by the outline width on every side. For example, box 10, 10,
        // 50, 20 with width 2 records 8, 8, 54, 24.
        outlines.addElement(new Object[] {
            new int[] { originX + x - size, originY + y - size, w + 2 * size, h + 2 * size, size }, c });
    }

    /** Draw the recorded outlines onto g, in document coordinates. */
    void paint(Graphics g)
    {
        for (int i = 0; i < outlines.size(); i++) {
            Object[] o = (Object[])outlines.elementAt(i);
            int[] r = (int[])o[0];
            g.setColor((Color)o[1]);
            // Each pass draws one 1-pixel ring, moving inward. drawRect covers width + 1 pixels,
            // hence the -1: ring 0 of the example above spans x 8 to 61.
            for (int k = 0; k < r[4]; k++)
                g.drawRect(r[0] + k, r[1] + k, r[2] - 2 * k - 1, r[3] - 2 * k - 1);
        }
    }
}
