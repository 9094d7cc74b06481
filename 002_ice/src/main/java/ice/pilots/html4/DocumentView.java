package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * A scrolling view of the laid out document; each getter fills and returns its argument.
 */
public interface DocumentView {
    /**
     * One Point can be reused across calls, so no object is allocated per query.
     */
    Point getScrollPosition(Point point);

    void setScrollPosition(int x, int y);

    Dimension getViewDimension(Dimension dim);

    Dimension getDocumentDimension(Dimension dim);
}
