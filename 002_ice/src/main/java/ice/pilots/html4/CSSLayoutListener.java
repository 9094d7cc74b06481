package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * The view that shows a CSSLayout: the layout asks it to clear, reflow, repaint, scroll and change the cursor.
 */
public interface CSSLayoutListener {
    void reqClear();

    /**
     * CSSBox.invalidate and CSSBox.reqReflow end here.
     */
    void reqReflow();

    /**
     * The whole view; CSSBox.reqRepaint uses the other form with its bounding box.
     */
    void reqRepaint();

    /** The area in document coordinates. */
    void reqRepaint(int x, int y, int w, int h);

    /** id is a java.awt.Cursor predefined type. */
    void setCursor(int id);

    Point getScrollPosition(Point point);

    void setScrollPosition(int x, int y);

    Dimension getViewDimension(Dimension dim);

    /** While the page loads, the view lays it out again from time to time. */
    void beginAutoLayout();

    void endAutoLayout();
}
