package ice.pilots.html4;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Box for a replaced element drawn by an ObjectPainter. It also listens for focus and blur on the
 * areas of the image map named by the parent's usemap attribute, so the focused area can be
 * outlined.
 */
public class ObjectBox
	extends CSSBox
	implements EventListener
{ /** true => output a zero slot. */
	private boolean hasZeroSlot = true;
	/** true => output a width slot. */
	private boolean hasWidthSlot = false;
	private ObjectPainter painter;
	private int boxWidth;
	private int boxHeight;
	private int dy;
	private DAreaElement focusArea;

	/**
	 * The painter is told about this box at once, and dispose() unlinks it again with
	 * setBox(null).
	 */
	ObjectBox(ObjectPainter painter, CSSLayout cssLayout)
	{ super(cssLayout);
		this.painter = painter;
		painter.setBox(this);
	}

	/**
	 * Copies prevBox's attributes and passes its foreground and background colours to the painter.
	 * Null colours leave the painter's colours as they are.
	 */
	void setParent(CSSBox prevBox)
	{	super.setParent(prevBox);
		attribs = prevBox.attribs;
		DMapElement map = getMapElement();
		if(map != null)
		 for(int i = 0; i < map.getAreas().getLength(); i++)
		 { DNode area = (DAreaElement)map.getAreas().item(i);
			 // Listeners added here must be removed in dispose() with the same type, listener and
			 // capture flag, or the areas keep this box alive.
			 area.addEventListener("focus", this, false);
			 area.addEventListener("blur", this, false);
		 }

		Color c = prevBox.attribs.textColor;
		if(c != null) painter.setForeground(c);
		c = prevBox.attribs.backgroundColor;
		if(c != null) painter.setBackground(c);
	}
////////////////////////////////////////////////////////////////////
// Event Processing

	public void handleEvent(Event evt)
	{ DOMEvent m = (DOMEvent)evt;
		// Event type 21 is handled as focus. It counts only while the layout's focusedBox is this box's
		// parent; otherwise it clears the highlight like any other event.
		if(m.target instanceof DAreaElement)
		{ switch(m.typeId)
			{ case 21: // focus
				if(cssLayout.focusedBox == parentBox)
				{ focusArea = (DAreaElement)m.target;
					reqRepaint();
					break;
				}
				// otherwise clear the focus like a blur
			default:
				if(focusArea != null)
				{ focusArea = null;
					reqRepaint();
				}
			}
		}
	}

	/**
	 * Returns null when there is no element, when usemap is missing or is a single character, or
	 * when the named item is not a DMapElement.
	 */
	private DMapElement getMapElement()
	{ DNode node = getDomNode();
		if(node == null) return null;
		if(!(node instanceof DElement)) return null;
		DElement parent = (DElement)node;
		String usemap = parent.getAttribute(112); // "usemap"
		if(usemap == null || usemap.length() <= 1) return null;
		usemap = usemap.substring(1); // Strip the leading '#'
		DMapElement map = null;
		try
		{ map = (DMapElement)parent.doc.getMaps().namedItem(usemap);
		}
		catch(ClassCastException ce) {}
		return map;
	}

	DNode getDomNode()
	{	if(parentBox == null) return null;
		return parentBox.getDomNode();
	}

	/**
	 * Hit-tests the map areas in document order, so the first matching area wins. Falls back to
	 * the parent's node when no area matches or there is no map.
	 */
	DNode getDomNode(int x, int y)
	{ DMapElement map = getMapElement();
		if(map == null) return getDomNode();
		for(int i = 0; i < map.getAreas().getLength(); i++)
		{ DAreaElement area = (DAreaElement)map.getAreas().item(i);
			if(area.containsPoint(x, y, boxWidth, boxHeight)) return area;
		}
		return getDomNode();
	}

	/**
	 * Only the vertical paint offset dy is added here; x comes from the parents.
	 */
	public void findAbsolutePosition(Point pos)
	{	pos.y += dy;
		if(parentBox != null) parentBox.findAbsolutePosition(pos);
	}

	void findBoundingBox(Rectangle r)
	{ Point pos = new Point();
		findAbsolutePosition(pos);
		r.x = pos.x;
		r.y = pos.y;
		r.width = boxWidth;
		r.height = boxHeight;
	}

	/**
	 * Always claims the hit. The y offset is taken relative to the marginTop of this box's attributes.
	 */
	CSSBox getBoxAt(int x, int y, Point offsets)
	{ offsets.x = x;
		offsets.y = y - attribs.marginTop;
		return this;
	}

	/**
	 * Listeners come off before super.dispose(), while getMapElement() can still reach the map
	 * through parentBox.
	 */
	void dispose()
	{ DMapElement map = getMapElement();
		if(map != null)
		 for(int i = 0; i < map.getAreas().getLength(); i++)
		 { DNode area = (DAreaElement)map.getAreas().item(i);
			 area.removeEventListener("focus", this, false);
			 area.removeEventListener("blur", this, false);
		 }

		super.dispose();
		focusArea = null;
		if(painter != null)
		{	painter.setBox(null);
			painter = null;
		}
	}

	/** Compute this box's size and DBox slots. */
	int layoutContents()
	{	CSSAttribs attr = parentBox.attribs;

		// Make sure the painter is using the correct font
		if(painter instanceof Component && ((Component)painter).getFont()!=attr.getFont())
			((Component)painter).setFont(attr.getFont());

		// find the enclosing block box
		CSSBox a = parentBox;
		while(a != null && !(a instanceof BlockBox)) a = a.parentBox;

		// Size
		int defaultWidth = painter.getWidth();
		// A percentage width (percentFlags bit 0x100000) is resolved against the enclosing block, e.g. 50
		// of a 400-wide block gives 200. Painter defaults are scaled by zoom/256, so zoom 512
		// doubles them, and a missing default falls back to 10.
		int defaultHeight = painter.getHeight();
		if(attr.specifiedWidth >= 0)
		{ if (a != null && (attr.percentFlags & 0x100000) != 0)
			{ boxWidth = (attr.specifiedWidth*a.width)/100;
				extent = boxWidth;
			}
			else
			{ boxWidth = attr.specifiedWidth;
				extent = boxWidth;
			}
		}
		else
		{ // Use the default specified by the painter
			if (defaultWidth > 0) {
				boxWidth = (defaultWidth* cssLayout.zoom)>>8;
				extent = boxWidth;
			} else {
				boxWidth=10;
				extent = boxWidth;
			}
		}

		// A percentage height (percentFlags bit 8) applies only if the block's height is known (>= 0).
		// Otherwise it falls back to the painter default, then to 10.
		if(attr.specifiedHeight >= 0)
		{ if(a != null && (attr.percentFlags & 8) != 0)
			{ if(a.height >= 0) boxHeight = (attr.specifiedHeight*a.height)/100;
				else if (defaultHeight > 0) boxHeight = (defaultHeight* cssLayout.zoom)>>8;
				else boxHeight=10;
			}
			else boxHeight = attr.specifiedHeight;
		}
		else
		{ // Use the default specified by the painter
			if (defaultHeight > 0) boxHeight = (defaultHeight* cssLayout.zoom)>>8;
			else boxHeight=10;
		}

		painter.setSize(boxWidth, boxHeight);

		// The slot count must match what assignPositions writes into slots.
		lineCount = 0;
		if(hasZeroSlot) lineCount += 1;
		if(hasWidthSlot) lineCount += 1;
		return lineCount;
	}

	int assignPositions(int[] slots, int s)
	{	if(hasZeroSlot) slots[s++] = 0;
		if(hasWidthSlot) slots[s++] = boxWidth;
		return lineCount;
	}

	/**
	 * Packs marginBottom into the high 16 bits and the baseline (marginTop + box height) into the low 16 bits.
	 */
	int measureRange(int top, int bot)
	{ int baseline = attribs.marginTop + boxHeight;
		return ((attribs.marginBottom) << 16) + baseline;
	}

	void paint(Graphics g, int x, int y, int w, int align)
	{ // paint the object
		CSSAttribs attr = parentBox.attribs;
		// The default places the bottom at align. verticalAlign 16 pins the top at 0, and 17 uses align + w
		// - boxHeight.
		dy = align - boxHeight;
		if(attr.verticalAlign == 16) dy = 0;
		else if(attr.verticalAlign == 17) dy = align + w - boxHeight;
		// Clips painting to the box. The focus outline is drawn in this clipped context, so its
		// coordinates are relative to the box.
		Graphics go = g.create(x, dy, boxWidth, boxHeight);
		cssLayout.paintCallback(go, painter);
		if(focusArea != null) paintArea(go, focusArea);
		go.dispose();

		// Paint the object outline after painting the object (so it will be
		// on top of the object and not behind)
		if((attr.displayFlags & 2) != 0)
		{ cssLayout.outlinePainter.paintOutline(this, x, dy, boxWidth, boxHeight);
		}
	}

	public void invalidate()
	{	super.invalidate();
	}

	public void reqReflow()
	{	super.reqReflow();
	}

	public void reqRepaint()
	{	Point here = new Point();
		findAbsolutePosition(here);
		// Grows the dirty rectangle by outlineWidth on every side, e.g. pad 2 turns a 100x50 box into
		// 104x54.
		if(cssLayout != null && cssLayout.listener != null)
		{ int pad = cssLayout.outlineWidth;
			cssLayout.listener.reqRepaint(here.x					- pad,
														 here.y						- pad,
														 boxWidth  	+ pad + pad,
														 boxHeight 	+ pad + pad);
		}
	}

	/**
	 * Negative coordinates are percentages of the box size, e.g. -50 on a 200-wide box gives 100.
	 * A circle radius uses the smaller side. XOR mode means drawing the same outline twice erases
	 * it.
	 */
	private final void paintArea(Graphics g, DAreaElement area)
	{ if(!area.parseCoords()) return;
		int[] coords = area.coordValues;
		String shape = area.getShape();
		g.setColor(Color.lightGray);
		g.setXORMode(Color.black);
		if(shape == null || shape.equalsIgnoreCase("rect"))
		{ int x1 = coords[0];
			if(x1 < 0) x1 = -x1*boxWidth/100;
			int y1 = coords[1];
			if(y1 < 0) y1 = -y1*boxHeight/100;
			int x2 = coords[2];
			if(x2 < 0) x2 = -x2*boxWidth/100;
			int y2 = coords[3];
			if(y2 < 0) y2 = -y2*boxHeight/100;
			g.drawRect(x1, y1, x2 - x1, y2 - y1);
		}
		else if(shape.equalsIgnoreCase("circle"))
		{ int cx = coords[0];
			if(cx < 0) cx = -cx*boxWidth/100;
			int cy = coords[1];
			if(cy < 0) cy = -cy*boxHeight/100;
			int r = coords[2];
			if(r < 0)
			{ if(boxWidth < boxHeight) r = -r*boxWidth/100;
				else r = -r*boxHeight/100;
			}
			g.drawOval(cx - r, cy - r, r + r, r + r);
		}
		else if(shape.equalsIgnoreCase("poly"))
		{ int i = 0;
			int firstx = coords[i++];
			if(firstx < 0) firstx = -firstx*boxWidth/100;
			int firsty = coords[i++];
			if(firsty < 0) firsty = -firsty*boxHeight/100;
			int prevx = firstx;
			int prevy = firsty;
			// Points are read in pairs; an odd count would read past the end of the array.
			while(i < coords.length)
			{ int x = coords[i++];
				if(x < 0) x = -x*boxWidth/100;
				int y = coords[i++];
				if(y < 0) y = -y*boxHeight/100;
				g.drawLine(prevx, prevy, x, y);
				prevx = x;
				prevy = y;
			}
			g.drawLine(prevx, prevy, firstx, firsty);
		}
	}
}
