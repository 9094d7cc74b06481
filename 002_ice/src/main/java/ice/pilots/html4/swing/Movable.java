package ice.pilots.html4.swing;

import ice.pilots.html4.ObjectBox;

import java.awt.Component;
import java.awt.Point;

/**
 * A child of the page panel that places itself at its box's position, less the given origin.
 */
interface Movable
{
    void syncLocation(int x, int y);

    /** Puts c at box's absolute position less x,y; without a box c stays where it is. */
    static void place(Component c, ObjectBox box, int x, int y) {
        if (box != null) {
            // The point starts at the origin and receives the box's absolute position.
            Point p = new Point(0, 0);
            box.findAbsolutePosition(p);
            // For example, a box at (120, 300) with origin (0, 200) puts c at (120, 100).
            c.setLocation(p.x - x, p.y - y);
        }
    }
}
