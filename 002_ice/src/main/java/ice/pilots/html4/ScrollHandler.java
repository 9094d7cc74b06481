package ice.pilots.html4;

/**
 * Turns scroll requests into scroll positions of a DocumentView.
 */
public interface ScrollHandler {
    /** 1 up, 2 down, 3 left, 4 right, 5 page up, 6 page down, 7 top, 8 bottom. */
    void scrollRequest(int action);

    /** Brings the document point (x, y) into view. */
    void scrollRequest(int x, int y);

    /**
     * SmoothScrollHandler's thread stops at its next step after this.
     */
    void dispose();
}
