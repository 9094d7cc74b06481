package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;

/**
 * Drawing panel with its own thread. The thread runs layout and validation outside paint; paint is
 * double-buffered and scrolls by copying pixels when it can.
 */
class DocPanel extends Panel implements Runnable
{
	private DocView        docView;

	// shadows the scrollbar settings
	int scrollX;
	/**
	 * The position the screen and buffer were last painted at. targetX and targetY hold the
	 * requested one, and paint moves these to it.
	 */
	int scrollY;

	// offscreen buffer and graphics
	private Image					buffer;
	private Graphics				gg;

	// true when we have a pending validate
	boolean validatePending = false;

	// Our drawing support thread
	private volatile Thread  thread;
	private boolean running=false;
	// layout needs to be redone
	boolean reflowPending=false;
	// do we need to clear all components on next update loop
	private boolean clearPending=false;

	private boolean hidden = false;

	boolean dragging=false;

	// idle cycles left before hidden components are shown again
	private int syncDelay;

	// auto layout check countdown and delay
	int autoLayoutCountdown;
	int autoLayoutDelay = 2;

	DocPanel(DocView dv) {
		docView=dv;
		// A null layout manager: children are placed by Movable.syncLocation, not by AWT.
		setLayout(null);
	}

	void stop() {
		running=false;
		thread=null;
	}

   /**
	* The drawing panel takes the focus; DocView itself does not.
	*/
	public boolean isFocusTraversable() {
		return true;
	}

  	/**
 	* Adds a component initially hidden; it is shown again by showComponents.
 	*/
 	public Component add(Component c) {
  		// set the subcomponents invisible
  		c.setVisible(false);
  		// Children start hidden; showComponents reveals them after placing them.
  		super.add(c);
  		return c;
 	}

	/**
	 * The thread lives from peer creation until removeNotify. stop only clears the flag, so the
	 * loop ends after its current pass, including up to one 100 ms sleep.
	 */
	public void addNotify() {
		super.addNotify();
		thread=new Thread(this, "html4-awt");
		running=true;
		thread.start();
	}

	public void removeNotify() {
		stop();
		super.removeNotify();
	}

	/**
	* implementation of run, exits if running == false or this thread is no longer the panel's thread
	* relays out and repaints when reflowPending is set
	*/
	public void run() {
		while(running && thread == Thread.currentThread()) {

			if(clearPending) {
				removeAll();
				clearPending = false;
			}

			if (validatePending) {
				validatePending = false;
				// reflowPending is cleared before validating, so a reflow requested by the
				// resulting doLayout survives.
				reflowPending = false;
				// The parent is validated because showing or hiding a scrollbar in relayout
				// changes the panel's size. That size change then reaches doLayout.
				getParent().validate();
			}

			boolean performUpdate = reflowPending;

			// While invisible, reflowPending stays set and the layout waits.
			if (performUpdate && isVisible()) {
				reflowPending = false;
				relayout(docView.layoutWidth);
				repaint();
			}

			// The thread sleeps only when nothing is pending, so queued work runs back to back.
			if (!reflowPending && !validatePending && !clearPending) {

				// trigger a minimum of 1/10 secs
				try {
					Thread.sleep(100);
				}
				catch(InterruptedException e) {}

				// all components shown after a couple frames
				if (syncDelay > 0) {
					syncDelay--;
					if (syncDelay == 0) {
						showComponents();
					}
				}

				// periodically check auto layout, doubling the delay each time
				if (autoLayoutCountdown > 0) {
					autoLayoutCountdown--;
					if (autoLayoutCountdown == 0) {
						docView.cssLayout.checkAutoLayout();
						autoLayoutDelay *= 2;
						// Checks come at growing gaps: after the initial countdown, then 4, 8, 16
						// idle passes of at least 100 ms each.
						autoLayoutCountdown = autoLayoutDelay;
					}
				}
			}
		}
	}

	private void hideComponents() {
		// components are shown again after a few idle cycles
		syncDelay = 3;
		synchronized(getTreeLock()) {
			if (!hidden) {
				hidden = true;
				int n = getComponentCount();
				for(int i=0; i<n; i++) {
					java.awt.Component c = getComponent(i);
					if(c.isVisible())
						c.setVisible(false);
				}
			}
		}
	}

	private void showComponents() {
		synchronized(getTreeLock()) {
			hidden = false;
			int n = getComponentCount();
			for (int i = 0; i < n; i++) {
				java.awt.Component c = getComponent(i);

				// Only Movable children are shown again; any others stay hidden.
				if (c instanceof Movable) {
					Movable p = (Movable)c;
					// A child is placed from its box position less the scroll position the panel
					// now paints at.
					p.syncLocation(scrollX, scrollY);
					c.setVisible(true);
				}
			}
		}
	}

	public void doLayout() {
		Dimension d = getSize();
		int width = d.width;
		int height = d.height;

		// A buffer of the wrong size is dropped, and paint creates a new one.
		if (buffer != null && (buffer.getWidth(null)!=width || buffer.getHeight(null)!=height))
			buffer = null;

		// Layout width is frozen while dragging.
		if (!dragging)
			docView.layoutWidth = width;

		docView.reqReflow();
	}

	void scrollTo(int x, int y) {
		if (scrollChanged(x, y)) {
			targetX = x;
			targetY = y;
			hideComponents();
			repaint();
		}
	}

	private boolean scrollChanged(int x, int y) {
		int maxx, maxy;

		// The scroll range is 0 to (document size less panel size). A document of height 800 in a
		// 600-high panel gives maxy 200, so y 500 becomes 200.
		maxx = docView.cssLayout.getWidth() - getSize().width;
		if (maxx < 0) maxx = 0;

		maxy = docView.cssLayout.getHeight() - getSize().height;
		if (maxy < 0) maxy = 0;

		// check if the value changed since we last repainted
		if (x < 0) x = 0;
		else if (x >= maxx) x = maxx;

		if (y < 0) y = 0;
		else if (y >= maxy) y = maxy;

		// A request that clamps to the current position causes no repaint.
		if (x == scrollX && y == scrollY)
			return false;
		return true;
	}

	/*
	==========================================
	Laying out
	==========================================
	*/

	void relayout(int width) {
		// relayout
		long t=System.currentTimeMillis();

		CSSLayout cssLayout = docView.cssLayout;

		try {
			// A failed layout is reported, and the scrollbars are still set from the sizes the
			// layout reports.
			cssLayout.layout(width, getSize().height);
		}
		catch(Exception e) {
			System.err.println("layout exception");
			e.printStackTrace();
		}

		Scrollbar vScroll = docView.vScroll;
		Scrollbar hScroll = docView.hScroll;

		if ( (vScroll != null) && (isVisible()) ) {
			// vertical scrollbar
			int syValue = vScroll.getValue();
			int syMax   = cssLayout.getHeight();
			int syVis   = getSize().height;
			// visible is capped at the document size. A position past the end is pulled back:
			// height 800, view 600 and value 300 give 200.
			if (syVis >= syMax)
				syVis = syMax;
			if (syValue+syVis >= syMax) {
				syValue = syMax - syVis;
				targetY = syValue;
				scrollY     = syValue;
			}

			vScroll.setValues(syValue, syVis, 0, syMax);
			vScroll.setBlockIncrement(syVis);
			// FIX: Need to make the unitIncrement relative to the document size?
			vScroll.setUnitIncrement(20);

			// horizontal scrollbar
			int sxValue = hScroll.getValue();
			int sxMax   = cssLayout.getWidth();
			int sxVis   = getSize().width;
			if (sxVis >= sxMax)
				sxVis = sxMax;
			if (sxValue+sxVis >= sxMax) {
				sxValue = sxMax - sxVis;
				targetX = sxValue;
				scrollX = sxValue;
			}

			hScroll.setValues(sxValue, sxVis, 0, sxMax);
			hScroll.setBlockIncrement(sxVis);
			// FIX: Need to make the unitIncrement relative to the document size?
			hScroll.setUnitIncrement(20);

			// show or hide the scrollbars as needed
			if (syMax <= syVis) {
				if (vScroll.isVisible()) {
					vScroll.setVisible(false);
					// A scrollbar changing visibility resizes the panel. The thread then validates
					// the parent, and doLayout requests a new reflow at the new width.
					validatePending = true;
				}
			} else {
				if (!vScroll.isVisible()) {
					vScroll.setVisible(true);
					validatePending = true;
				}
			}

			if (sxMax <= sxVis) {
				if (hScroll.isVisible()) {
					hScroll.setVisible(false);
					validatePending = true;
				}
			} else {
				if (!hScroll.isVisible()) {
					hScroll.setVisible(true);
					validatePending = true;
				}
			}
		}

		cssLayout.postLayout();

		t=System.currentTimeMillis()-t;

		// Children are placed at the new box positions and shown.
		showComponents();
	}

	/*
	=========================================
	Paint
	=========================================
	*/

	public void update(Graphics g)
	{
		// The background clear is skipped, so pixels kept by copyArea are not erased.
		paint(g);
	}

	int targetX,targetY;

	public void paint(Graphics g) {
		long t=System.currentTimeMillis();

		Rectangle cr = g.getClipBounds();
		Dimension d = getSize();

		if (cr != null) {
			// cull the update request depending on the viewport
			if(cr.x >= d.width)
				return;
			if(cr.y >= d.height)
				return;
			if(cr.x + cr.width < 0)
				return;
			if(cr.y + cr.height < 0)
				return;
			// repaints that AWT coalesced can reach past the panel: only the panel's part counts,
			// so a whole-panel repaint is seen as one and applies a pending scroll
			g.clipRect(0, 0, d.width, d.height);
			cr = g.getClipBounds();
		}

		if (buffer==null) {
			try {
				buffer = createImage(d.width, d.height);
				gg = buffer.getGraphics();
			}
			catch(Exception e) {
				// createImage gives null while the panel has no peer. The failure is caught and
				// this paint is skipped.
				return;
			}
		}

		// if only one direction is scrolled and containsFixedBoxes is false, then scroll and render the diff
		if ( (docView.cssLayout.containsFixedBoxes() == false) &&
			((targetX == scrollX) || (targetY == scrollY)) ) {

			// Pixels are copied only on a whole-panel repaint, as this relies on the screen
			// holding the last frame at scrollX, scrollY. A partial repaint keeps the old
			// position.
			if (cr == null || (cr.width == d.width && cr.height == d.height)) {

				if (targetY < scrollY) {
					// For example, scrolling up 40 in a 600-high view copies 560 rows down 40 and
					// repaints the top 40. A jump of the full height or more copies nothing and
					// repaints all.
					if (scrollY - targetY < d.height) {
						g.copyArea(0, 0, d.width, d.height-(scrollY - targetY), 0, scrollY - targetY);
						g.setClip(0, 0, d.width, scrollY - targetY);
					}
				}
				else if (targetY > scrollY) {
					if (targetY - scrollY < d.height) {
						// For example, scrolling down 40 in a 600-high view copies rows 40 to 600
						// up by 40, and repaints only the bottom 40.
						g.copyArea(0, targetY - scrollY, d.width, d.height - (targetY - scrollY), 0, scrollY - targetY);
						g.setClip(0, d.height - (targetY - scrollY), d.width, targetY - scrollY);
					}
				}
				else if (targetX < scrollX) {
					if (scrollX - targetX < d.width) {
						g.copyArea(0, 0, d.width - (scrollX - targetX), d.height, scrollX - targetX, 0);
						g.setClip(0, 0, scrollX - targetX, d.height);
					}
				}
				else if (targetX > scrollX) {
					if (targetX - scrollX < d.width) {
						g.copyArea(targetX - scrollX, 0, d.width - (targetX - scrollX), d.height, scrollX - targetX, 0);
						g.setClip(d.width - (targetX - scrollX), 0, targetX - scrollX, d.height);
					}
				}

				// set a new client rect to be updated
				cr = g.getClipBounds();

				scrollY = targetY;
				scrollX = targetX;
			}
		}
		else {
			// With fixed boxes or a move on both axes, nothing is copied: fixed boxes would move
			// with the copied pixels.
			scrollX = targetX;
			scrollY = targetY;
		}

		// paint offscreen buffer
		if (cr == null) {
			g.setClip(0,0,d.width,d.height);
			cr = g.getClipBounds();
		}

		// Only the clip area of the buffer is repainted and then copied to the screen.
		gg.setClip(cr);
		paintContent(gg, cr);

		// transfer to displayable graphics
		if (buffer != null)
			g.drawImage(buffer, cr.x, cr.y, cr.x + cr.width, cr.y + cr.height, cr.x, cr.y, cr.x + cr.width, cr.y + cr.height, null);

		t=System.currentTimeMillis()-t;
	}

	private void paintContent(Graphics g, Rectangle clip) {
		// the buffer keeps the last frame: clear the area first, as a fresh buffer is
		g.setColor(getBackground());
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		// The document is painted in scrolled coordinates; fixed boxes are painted after
		// translating back, in panel coordinates.
		g.translate(-scrollX, -scrollY);
		// After the translation the clip is in document coordinates, so it is shifted by the
		// scroll position.
		g.setClip(clip.x + scrollX, clip.y + scrollY, clip.width, clip.height);

		docView.cssLayout.paint(g);	// paint the document (scrolled)

		g.translate(scrollX, scrollY);

		docView.cssLayout.paintFixed(g);	// paint fixed boxes

		// just drawing a vertical line to help visualise the layoutwidth
		g.setColor(Color.blue);
		int i = docView.layoutWidth;
		g.drawLine(i, 0, i, getSize().height);
	}
}
