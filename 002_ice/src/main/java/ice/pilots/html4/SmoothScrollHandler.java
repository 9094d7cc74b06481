/*
 * Animates scrolling toward a target position. The inherited scroll logic writes through a wrapper
 * view, which records the target and starts one daemon thread. Every 20 ms the thread moves a
 * quarter of the remaining distance and posts each move to the event queue. dispose stops the loop
 * at its next pass.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;

/**
 * The scroll handler of -Dice.browser.scroll=smooth: the same requests as DefaultScrollHandler, but the
 * view moves to the new position in steps of a fourth of the way left, every 20 ms.
 */
public class SmoothScrollHandler extends DefaultScrollHandler implements Runnable {
    private final DocumentView target;
    private int targetX, targetY;
    private Thread thread;

    public SmoothScrollHandler(DocumentView view) {
        super(view);
        target = view;
        // Replaces the inherited view, so the inherited scroll logic reads the real view but its
        // position writes land in scrollTo.
        this.view = new DocumentView() {
            public Point getScrollPosition(Point point) { return target.getScrollPosition(point); }
            public Dimension getViewDimension(Dimension dim) { return target.getViewDimension(dim); }
            public Dimension getDocumentDimension(Dimension dim) { return target.getDocumentDimension(dim); }
            public void setScrollPosition(int x, int y) { scrollTo(x, y); }
        };
    }

    private synchronized void scrollTo(int x, int y) {
        targetX = x;
        targetY = y;
        // While a thread runs, a new request only moves its target.
        if (thread == null) {
            thread = new Thread(this, "smooth scroll");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void dispose() {
        thread = null;
    }

    public void run() {
        Point p = new Point();
        while (true) {
            int x, y;
            synchronized (this) {
                // Ends after dispose, or once the target has been reached.
                if (thread != Thread.currentThread()) return;
                target.getScrollPosition(p);
                // From 0 toward 100: 25, 43, 57 and so on; once less than 4 remains, both steps
                // are 0 and the view jumps to the target.
                x = p.x + (targetX - p.x) / 4;
                y = p.y + (targetY - p.y) / 4;
                if (x == p.x && y == p.y) {
                    x = targetX;
                    y = targetY;
                    thread = null;
                }
            }
            final int fx = x, fy = y;
            // Applies the position on the AWT event thread rather than this one.
            EventQueue.invokeLater(new Runnable() {
                public void run() { target.setScrollPosition(fx, fy); }
            });
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
