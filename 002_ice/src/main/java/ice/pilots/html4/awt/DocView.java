/*
 * Wraps the drawing DocPanel and, when created, two scrollbars in a BorderLayout panel, and serves
 * as the CSSLayout's listener. It turns DOM key events, scrollbar adjustments and mouse drags into
 * scroll, selection, clipboard and zoom actions. Scroll state lives in DocPanel: DocView reads
 * scrollX/scrollY and moves the view through scrollTo, while reflow requests only set DocPanel's
 * reflowPending flag for its background thread. The constructor reads system properties for mouse
 * buttons, cursor handling and the scroll handler before registering listeners.
 */
package ice.pilots.html4.awt;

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

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
* DocView is used as a plugin to the ThePilot module. It is
* the visual component that holds two scroll bars and a DocPanel view.
*/
class DocView extends Panel implements EventListener, DocumentView, AdjustmentListener, MouseListener, MouseMotionListener, CSSLayoutListener
{
	CSSLayout			cssLayout;
	DDocument			doc;

	// UI components: scrollbars and the inner drawing panel
	Scrollbar			vScroll;
	Scrollbar			hScroll;
	DocPanel	docPanel;

	ThePilot			pilot;

	// width used for layout
	int					layoutWidth = 1;

	/*
	==============================================
	Mouse config
	==============================================
	*/

	// 0 = left button, 1 = right button, -1 = none
	private int selectButton;
	/**
	 * Scrolling drags default to the right button; selectButton keeps the int default 0, so
	 * selection uses the left button unless a property changes it.
	 */
	private int scrollButton = 1;

	/*
	==============================================
	Scrolling state
	==============================================
	*/

	private int				dragX = -1, dragY = -1;
	/**
	 * A value of -1 means no drag is in progress; the first drag event only records the anchor
	 * point.
	 */
	private int				selectX = -1, selectY = -1;
	/**
	 * When true, no scrollbars are created, and setScrollPosition clamps coordinates itself.
	 */
	private boolean			pjava = false;
	/**
	 * When false, setCursor does nothing.
	 */
	private boolean			cssCursor = true;

	/*
	==============================================
	Focus
	==============================================
	*/

	private FocusManager	focusManager;
	private ScrollHandler	scrollHandler;

	// base class is non focus traversable.... but being a panel, the inner panel can grab focus
	public boolean isFocusTraversable()
	{
		return false;
	}

	DocView(ThePilot pilot, CSSLayout cssLayout, int mode)
	{
		String pjavaProp;

		this.pilot = pilot;
		// The pilot's document must be a DDocument, or this cast throws.
		doc = (DDocument) pilot.getDocument();
		this.cssLayout = cssLayout;
		pilot.addPersistentDOMEventListener("focus", this, false);
		setLayout(new BorderLayout());
		// the drawing panel
		docPanel = new DocPanel(this);

        // Reading a property can throw; any failure skips the remaining reads and keeps their
        // defaults.
        try {
		    // enable pjava
		    pjavaProp = System.getProperty("ice.browser.pjava");
		    if (pjavaProp != null && pjavaProp.equalsIgnoreCase("true"))
			    pjava = true;

		    // enable css cursor change
		    pjavaProp = System.getProperty("ice.pilots.html4.cssCursor");
		    if (pjavaProp != null && pjavaProp.equalsIgnoreCase("false"))
			    cssCursor = false;

		    // configure mouse
		    String pname;
		    pname = System.getProperty("ice.pilots.html4.selectButton");
		    if (pname != null) {
			    // Values other than left, right and none leave the default in place.
			    if (pname.equals("left"))
				    selectButton = 0;
			    else if (pname.equals("right"))
				    selectButton = 1;
			    else if (pname.equals("none"))
				    selectButton = -1;
		    }

		    pname = System.getProperty("ice.pilots.html4.scrollButton");
		    if (pname != null) {
			    if (pname.equals("left"))
				    scrollButton = 0;
			    else if (pname.equals("right"))
				    scrollButton = 1;
			    else if (pname.equals("none"))
				    scrollButton = -1;
		    }
        }
        catch (Exception e) {}

		if (pjava == false) {
			// Both scrollbars are created together, so later code tests only vScroll before using
			// hScroll.
			if (mode != 2) {
				// scrollbars
				vScroll = new Scrollbar(Scrollbar.VERTICAL);
				hScroll = new Scrollbar(Scrollbar.HORIZONTAL);
			}
		}

		docPanel.addMouseMotionListener(this);
		docPanel.addMouseListener(this);
		add(docPanel,"Center");

		if (vScroll != null) {
			add(vScroll, "East");
			add(hScroll, "South");

			// funnel scrollbar value changed events to adjustmentValueChanged
			vScroll.addAdjustmentListener(this);
			hScroll.addAdjustmentListener(this);
		}

		// Registers this view as the layout's listener, the role filled by the CSSLayoutListener
		// methods below.
		cssLayout.addCSSLayoutListener(this);

		// focus manager
		setFocusManager(new FocusManager(doc, cssLayout));

		pilot.addPersistentDOMEventListener("keydown", getFocusManager(), false);
		pilot.addPersistentDOMEventListener("mousedown", getFocusManager(), false);

		// choose the scroll handler
		String scrollMode = null;

		try {
			scrollMode = System.getProperty("ice.browser.scroll");
		} catch (RuntimeException e) {
			// If a security exception happened reading system properties, then just do the
			// default scrolling behavior
		}

		// Any value other than "smooth", or a missing property, selects the default handler.
		if (scrollMode != null && scrollMode.equalsIgnoreCase("smooth")) {
			setScrollHandler(new SmoothScrollHandler(this));
		} else {
			setScrollHandler(new DefaultScrollHandler(this));
		}

		pilot.addPersistentDOMEventListener("keydown", this, false);
	}

	void dispose()
	{
		docPanel.stop();
	}

	public void setScrollHandler(ScrollHandler handler)
	{
		if (scrollHandler != null) {
			// The old handler is disposed before it is replaced; the first call from the
			// constructor finds none.
			scrollHandler.dispose();
		}
		scrollHandler = handler;
	}

	public ScrollHandler getScrollHandler()
	{
		return scrollHandler;
	}

	public void setFocusManager(FocusManager fm)
	{
		focusManager = fm;
		// Keeps the layout's focus manager the same as the one this view returns.
		cssLayout.setFocusManager(fm);
	}

	public FocusManager getFocusManager() {
		return focusManager;
	}

	public void handleEvent(Event evt)
	{
		DOMUIEvent	uiEvent;
		ScrollHandler sh;
		int id;
		String text;
		Clipboard clipboard;
		StringSelection ss;

		// Assumes every event delivered here is a DOMUIEvent; only type ids 21 and 9 are acted on.
		uiEvent = (DOMUIEvent) evt;
		sh = getScrollHandler();
		id = uiEvent.getTypeId();

		// Type 21 carries a target position that goes straight to the scroll handler.
		if (id == 21) {
			sh.scrollRequest(uiEvent.getPosX(), uiEvent.getPosY());
		}
		else if (id == 9) {
			// drop the event on the floor if someone lower down the chain cancelled it
			if (uiEvent.isDefaultCancelled()) {
				return;
			}

			// drop event if an object painter is handling it
			if (uiEvent.getObjectPainter() != null) {
				return;
			}

			// this class deals with scrolling events
			switch ((int) uiEvent.getKeyCode()) {
				case 36:	// home
					sh.scrollRequest(7);
					return;

				case 35:	// end
					sh.scrollRequest(8);
					return;

				case 34:	// page down
					sh.scrollRequest(6);
					return;

				case 33:	// page up
					sh.scrollRequest(5);
					return;

				case 37:	// left
					sh.scrollRequest(3);
					return;

				case 38:	// up
					sh.scrollRequest(1);
					return;

				case 39:	// right
					sh.scrollRequest(4);
					return;

				case 40:	// down
					sh.scrollRequest(2);
					return;

				// Ctrl+X and Ctrl+C both only copy the selection; nothing is removed, and an empty
				// selection leaves the clipboard unchanged.
				case 88:
				case 67:
					if (uiEvent.getCtrlKey()) {
						text = pilot.getSelectedText();
						if (text != null && text.length() > 0) {
							clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
							ss = new StringSelection(text);
							clipboard.setContents(ss, ss);
						}
					}
				return;

				case 107:	// +
					// Each press changes the zoom by 16; no bound is checked here.
					cssLayout.setZoom(cssLayout.getZoom() + 16);
				return;

				case 109:	// -
					cssLayout.setZoom(cssLayout.getZoom()-16);
				return;

				default:
				return;
			}
		}
	}

	public Point getScrollPosition(Point point)
	{
		if (docPanel != null) {
			// Reports the position last painted, not targetX/targetY, so a scroll still waiting
			// for paint is not seen yet.
			point.x = docPanel.scrollX;
			point.y = docPanel.scrollY;
		}
		return point;
	}

	public Dimension getViewDimension(Dimension dim)
	{
		if (docPanel != null) {
			Dimension	d = docPanel.getSize();
			dim.width = d.width;
			dim.height = d.height;
		}
		return dim;
	}

	public Dimension getDocumentDimension(Dimension dim)
	{
		dim.width = cssLayout.getWidth();
		dim.height = cssLayout.getHeight();
		return dim;
	}

	public void setScrollPosition(int x, int y)
	{
		int		maxx, maxy;

		// AWT's Scrollbar.setValue clamps to the bar's range, so scrollTo receives the clamped
		// values.
		if (vScroll != null) {
			hScroll.setValue(x);
			vScroll.setValue(y);
			docPanel.scrollTo(hScroll.getValue(), vScroll.getValue());
		}
		else {
			// For example, a document 1000 wide in a 300 wide panel gives maxx 700: x = 900
			// becomes 700 and x = -5 becomes 0.
			maxx = cssLayout.getWidth() - docPanel.getSize().width;
			if (maxx < 0) maxx = 0;
			maxy = cssLayout.getHeight() - docPanel.getSize().height;
			if (maxy < 0) maxy = 0;

			if (x < 0) x = 0;
			else if (x >= maxx) x = maxx;

			if (y < 0) y = 0;
			else if (y >= maxy) y = maxy;

			docPanel.scrollTo(x, y);
		}
	}

	public boolean isVisibleOnScreen(int x, int y)
	{
		Point p = new Point();
		getScrollPosition(p);

		Dimension d = new Dimension();
		getViewDimension(d);

		// short cut computation based on viewdim and scrollpos
		if (x < p.x || x > p.x + d.width || y < p.y || y > p.y + d.height)
			return false;
		return true;
	}

	public void setCursor(int id)
	{
		Cursor c;

		if (cssCursor) {
			c = Cursor.getPredefinedCursor(id);
			// Skips the call when the panel already shows this cursor.
			if (c != null && c != docPanel.getCursor()) {
				docPanel.setCursor(c);
			}
		}
	}

	/*
	==============================================
	CSSLayoutListener Interface
	==============================================
	*/

	public void reqReflow()
	{
		// Only sets a flag; DocPanel's thread runs the relayout on its next loop, so several
		// requests in a row lead to one layout.
		docPanel.reflowPending = true;
	}

	public void reqRepaint()
	{
		docPanel.repaint();
	}

	public void reqRepaint(int x, int y, int w, int h)
	{
		// Converts document coordinates to panel coordinates: a box at y = 500 with scrollY = 400
		// is repainted at y = 100.
		x -= docPanel.scrollX;	// adjust to scroll position
		y -= docPanel.scrollY;
		Dimension d = docPanel.getSize();

		// cull the update request depending on the viewport
		if (x >= d.width)
			return;
		if (y >= d.height)
			return;
		if (x + w < 0)
			return;
		if (y + h < 0)
			return;

		docPanel.repaint(x, y, w, h);
	}

	public void reqClear()
	{
		docPanel.removeAll();
		docPanel.scrollY = docPanel.scrollX = 0;
		// The targets are reset as well, so the next paint does not apply a scroll left over from
		// the old document.
		docPanel.targetY = docPanel.targetX = 0;
		if (vScroll != null)
			vScroll.setValue(0);
		if (vScroll != null)
			hScroll.setValue(0);
	}

	public void beginAutoLayout()
	{
		// DocPanel's thread checks the auto layout after 2 idle cycles, then waits 4, 8 and so on,
		// doubling each time.
		docPanel.autoLayoutDelay = 2;
		docPanel.autoLayoutCountdown = 2;
	}

	public void endAutoLayout()
	{
		// With the delay at 0, the next check sets the countdown to 0 * 2 = 0, which stops further
		// checks.
		docPanel.autoLayoutDelay = 0;
	}

	public void setAutoRepaint(boolean auto)
	{
	}

	public boolean doesAutoRepaint()
	{
		// we actually use a repaint thread
		return true;
	}

	/*
	==============================================
	 Events from scrollbars and mouse
	==============================================
	*/

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		// scrollbar events
		docPanel.scrollTo(hScroll.getValue(), vScroll.getValue());
	}

	public void mouseMoved(MouseEvent e)
	{
	}

	public void mouseDragged(MouseEvent e)
	{
		if (matchesButton(scrollButton, e)) {
			// Content follows the mouse: dragging down 10 pixels subtracts 10 from the scroll y,
			// and the anchor then moves to the new point.
			if (dragX >= 0)
				setScrollPosition(docPanel.scrollX + dragX - e.getX(), docPanel.scrollY + dragY - e.getY());
			dragX = e.getX();
			dragY = e.getY();
		}
		else if (matchesButton(selectButton, e)) {
			if (selectX >= 0) {
				// The selection runs from the anchor to the current point, and the scroll offsets
				// are passed along with the panel coordinates.
				cssLayout.setSelection(selectX, selectY, e.getX(), e.getY(), docPanel.scrollX, docPanel.scrollY);
			}
			else {
				selectX = e.getX();
				selectY = e.getY();
			}
		}
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		docPanel.requestFocus();
		cssLayout.clearSelection();
	}

	public void mouseReleased(MouseEvent e)
	{
		docPanel.dragging = false;
		dragX = -1;
		// Resetting only the x anchors is enough, since mouseDragged tests only dragX and selectX.
		selectX = -1;
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
		docPanel.dragging = false;
		// Leaving the panel ends a scroll drag but keeps the selection anchor.
		dragX = -1;
	}

	private boolean matchesButton(int btn, InputEvent e)
	{
		if (btn < 0) return false;

		int mod = e.getModifiers();

		if (btn == 0) {
			// The left button also matches an event with no modifiers at all; the right button
			// matches only when BUTTON3_MASK is set.
			if (mod == 0 || (mod & InputEvent.BUTTON1_MASK) != 0)
				return true;
		}
		else if (btn == 1) {
			if ((mod & InputEvent.BUTTON3_MASK) != 0)
				return true;
		}

		return false;
	}
}
