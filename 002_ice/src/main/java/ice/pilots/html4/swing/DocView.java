package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.CSSLayoutListener;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DefaultScrollHandler;
import ice.pilots.html4.DocumentView;
import ice.pilots.html4.FocusManager;
import ice.pilots.html4.ScrollHandler;
import ice.pilots.html4.SmoothScrollHandler;
import ice.pilots.html4.ThePilot;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The Swing view of a page: a scroll pane whose panel paints the laid-out document at the
 * panel's own coordinates and holds the form controls and embedded objects at their boxes. The
 * scroll pane's keys and scrollbars scroll it; layout runs on the event thread.
 */
class DocView extends JScrollPane implements EventListener, DocumentView, CSSLayoutListener
{
    CSSLayout cssLayout;
    ThePilot pilot;

    /** The page; form controls and embedded objects are its children. */
    JPanel panel;

    /** The heavyweight container the view is shown in, if any: popups over it must be heavyweight too. */
    Component popupHost;

    private ScrollHandler scrollHandler;
    private boolean reflowPending;
    private Timer autoLayout;
    private Point selectFrom;
    /**
     * Any value other than "false", including no property, lets CSS set the panel's cursor.
     */
    private boolean cssCursor = !"false".equalsIgnoreCase(System.getProperty("ice.pilots.html4.cssCursor"));

    DocView(ThePilot pilot, CSSLayout cssLayout, int mode)
    {
        this.pilot = pilot;
        this.cssLayout = cssLayout;
        DDocument doc = (DDocument) pilot.getDocument();
        panel = new JPanel(null) {
            public Dimension getPreferredSize() {
                // Never shorter than the viewport, so the panel fills the view for painting and
                // mouse input.
                return new Dimension(DocView.this.cssLayout.getWidth(), Math.max(DocView.this.cssLayout.getHeight(), getViewport().getHeight()));
            }

            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                DocView.this.cssLayout.paint(g);
                Point p = getViewport().getViewPosition();
                g.translate(p.x, p.y);
                DocView.this.cssLayout.paintFixed(g);
                g.translate(-p.x, -p.y);
            }
        };
        panel.setFocusable(true);
        setViewportView(panel);
        // the whole view repaints on scroll, so fixed boxes stay in place
        getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        if (mode == 2) {
            setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
            setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
        }
        getViewport().addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // Layout width follows the viewport extent, so every resize lays out again.
                reqReflow();
            }
        });
        // left button: press clears the selection, drag selects from the press point
        MouseAdapter select = new MouseAdapter() {
            // Any button clears the selection and records the press point. Only a left-button drag
            // selects.
            public void mousePressed(MouseEvent e) {
                panel.requestFocusInWindow();
                DocView.this.cssLayout.clearSelection();
                selectFrom = e.getPoint();
            }

            public void mouseDragged(MouseEvent e) {
                Point p = getViewport().getViewPosition();
                if (SwingUtilities.isLeftMouseButton(e) && selectFrom != null)
                    DocView.this.cssLayout.setSelection(selectFrom.x - p.x, selectFrom.y - p.y, e.getX() - p.x, e.getY() - p.y, p.x, p.y);
            }
        };
        panel.addMouseListener(select);
        panel.addMouseMotionListener(select);

        pilot.addPersistentDOMEventListener("focus", this, false);
        cssLayout.addCSSLayoutListener(this);
        FocusManager focusManager = new FocusManager(doc, cssLayout);
        cssLayout.setFocusManager(focusManager);
        pilot.addPersistentDOMEventListener("keydown", focusManager, false);
        pilot.addPersistentDOMEventListener("mousedown", focusManager, false);
        // Chosen once, at construction, from the system property.
        scrollHandler = "smooth".equalsIgnoreCase(System.getProperty("ice.browser.scroll"))
            ? new SmoothScrollHandler(this) : new DefaultScrollHandler(this);
        pilot.addPersistentDOMEventListener("keydown", this, false);
    }

    public void addNotify()
    {
        super.addNotify();
        // The nearest ancestor that is heavyweight and not a root pane container. Once found, it
        // is kept.
        for (Container c = getParent(); c != null && popupHost == null; c = c.getParent()) {
            if (!c.isLightweight() && !(c instanceof RootPaneContainer))
                popupHost = c;
        }
    }

    /**
     * A focused element is scrolled into view. Keys not cancelled and not meant for a control:
     * Ctrl+C or Ctrl+X copies the selected text, + and - change the zoom by 16.
     */
    public void handleEvent(Event evt)
    {
        DOMUIEvent uiEvent = (DOMUIEvent) evt;
        if (uiEvent.getTypeId() == 21) {
            scrollHandler.scrollRequest(uiEvent.getPosX(), uiEvent.getPosY());
        } else if (uiEvent.getTypeId() == 9 && !uiEvent.isDefaultCancelled() && uiEvent.getObjectPainter() == null) {
            int key = (int) uiEvent.getKeyCode();
            String text = pilot.getSelectedText();
            if ((key == 67 || key == 88) && uiEvent.getCtrlKey() && text != null && text.length() > 0) {
                StringSelection ss = new StringSelection(text);
                // The selection is also its own clipboard owner.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
            } else if (key == 107 || key == 109) {
                cssLayout.setZoom(cssLayout.getZoom() + (key == 107 ? 16 : -16));
            }
        }
    }

    /** Lays out at the view's width, places the controls at their boxes and shows them. */
    private void relayout()
    {
        // Cleared first, so a reflow requested during layout queues another pass.
        reflowPending = false;
        Dimension size = getViewport().getExtentSize();
        cssLayout.layout(size.width, size.height);
        panel.revalidate();
        for (Component c : panel.getComponents()) {
            if (c instanceof Movable) {
                ((Movable) c).syncLocation(0, 0);
                c.setVisible(true);
            }
        }
        cssLayout.postLayout();
        panel.repaint();
    }

    public Point getScrollPosition(Point point)
    {
        point.setLocation(getViewport().getViewPosition());
        return point;
    }

    /** Clamped to 0..(document size less view size). */
    public void setScrollPosition(int x, int y)
    {
        Dimension view = getViewport().getExtentSize();
        // The upper bound can be negative when the document is smaller than the view; max then
        // gives 0. Width 1000 in a 1200 view gives x 0.
        x = Math.max(0, Math.min(x, cssLayout.getWidth() - view.width));
        y = Math.max(0, Math.min(y, cssLayout.getHeight() - view.height));
        getViewport().setViewPosition(new Point(x, y));
    }

    public Dimension getViewDimension(Dimension dim)
    {
        dim.setSize(getViewport().getExtentSize());
        return dim;
    }

    public Dimension getDocumentDimension(Dimension dim)
    {
        dim.setSize(cssLayout.getWidth(), cssLayout.getHeight());
        return dim;
    }

    public void setCursor(int id)
    {
        if (cssCursor)
            panel.setCursor(Cursor.getPredefinedCursor(id));
    }

    /*
     * CSSLayoutListener
     */

    public void reqReflow()
    {
        // Requests made before the event thread runs the pending relayout are merged into that one
        // pass.
        if (!reflowPending) {
            reflowPending = true;
            SwingUtilities.invokeLater(this::relayout);
        }
    }

    public void reqRepaint()
    {
        panel.repaint();
    }

    public void reqRepaint(int x, int y, int w, int h)
    {
        panel.repaint(x, y, w, h);
    }

    public void reqClear()
    {
        panel.removeAll();
        // The view returns to the top for the next content.
        getViewport().setViewPosition(new Point());
    }

    /** The first check comes after 200 ms, then the gap doubles. */
    public void beginAutoLayout()
    {
        // Any earlier timer is stopped, so only one checks at a time.
        endAutoLayout();
        autoLayout = new Timer(200, e -> {
            cssLayout.checkAutoLayout();
            // The timer repeats, and each change of delay applies to the next gap: 200, 400, 800
            // ms.
            autoLayout.setDelay(autoLayout.getDelay() * 2);
        });
        autoLayout.start();
    }

    public void endAutoLayout()
    {
        if (autoLayout != null)
            autoLayout.stop();
    }
}
