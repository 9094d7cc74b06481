package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

import org.w3c.dom.views.AbstractView;

/**
 * Maps DOM nodes to their laid-out CSS boxes and answers geometry, focus and style requests
 * through them. Node-to-box lookups are cached while the document version equals cachedVersion.
 */
public class TheView implements AbstractView
{
	private DDocument		doc;
	private CSSLayout		cssLayout;

	// lookup cache
	private final Hashtable	cache = new Hashtable();
	private int				cachedVersion;		// compared against the doc version to invalidate the cache

	TheView(DDocument doc, CSSLayout cssLayout)
	{
		this.doc = doc;
		this.cssLayout = cssLayout;
	}

	void clear()
	{
		cache.clear();
	}

	void dispose()
	{
		clear();
		doc = null;
		cssLayout = null;
	}

	public org.w3c.dom.views.DocumentView getDocument()
	{
		return doc;
	}

	int getDocumentWidth()
	{
		return cssLayout.getWidth();
	}

	int getDocumentHeight()
	{
		return cssLayout.getHeight();
	}

	int getViewWidth()
	{
		Dimension d = new Dimension();
		cssLayout.listener.getViewDimension(d);
		return d.width;
	}

	int getViewHeight()
	{
		Dimension d = new Dimension();
		cssLayout.listener.getViewDimension(d);
		return d.height;
	}

	/**
	 * r is left unchanged when the node has no box.
	 */
	public void findBoundingBox(DNode node, Rectangle r)
	{
		CSSBox	cssBox;

		// find the appropriate CSS box
		cssBox = findBox(node);
		// fill in the bounding box
		if (cssBox != null)
			cssBox.findBoundingBox(r);
	}

	public void findPosition(DNode node, Point point)
	{
		CSSBox	cssBox;

		// find the appropriate CSS box
		cssBox = findBox(node);
		// fill in the position
		if (cssBox != null)
			cssBox.findAbsolutePosition(point);
	}

	public void giveFocus(DElement node)
	{
		FocusManager fm;

		// A null node is passed to the focus manager as is; a non-focusable element is ignored.
		if ((node == null) || node.isRendered()) {
			fm = cssLayout.getFocusManager();
			if (fm != null) {
				fm.setFocusedBox(node);
			}
		}
	}

	/**
	 * Returns false when the element has no box, or once any declaration in the list has id 39 or
	 * 46. Otherwise it returns true and a repaint is requested.
	 */
	boolean changeStyle(DElement elem, CSSDecl decl)
	{
		CSSBox		box;
		int			oldTop, oldLeft;
		boolean		paint = true;
		CSSAttribs	parAttr = null;

		try {
			// find the box
			box = findBox(elem);
			if (box == null)
				return false;

			if (box.parentBox != null)
				parAttr = box.parentBox.attribs;

			// modify the attributes
			while (decl != null) {
				// -123456 marks an unset offset
				if (box.attribs.top != -123456)
					oldTop = box.attribs.top;
				else
					oldTop = 0;

				if (box.attribs.leftOffset != -123456)
					oldLeft = box.attribs.leftOffset;
				else
					oldLeft = 0;

				CSSLookup.applyDecl(box.attribs, decl, cssLayout.getZoom(), parAttr);

				switch (decl.id) {
					case 39:
					case 46:
						// no repaint for these properties
						paint = false;
						break;

					// The box is shifted by the change in left and is not laid out again. For
					// example, left going from 10 to 25 moves ox by 15; an unset old value counts
					// as 0.
					case 52:
                        box.ox += (box.attribs.leftOffset - oldLeft);
						break;

					case 94:
                        box.oy += (box.attribs.top - oldTop);
						break;

					default:
						break;
				}
				decl = decl.next;
			}

			// tell the client to repaint
			if (paint && (cssLayout.listener != null)) {
				cssLayout.listener.reqRepaint();
			}
		} catch (Exception e) {
			System.out.println("style not changed");
		}
		return paint;
	}

	////////////////////////
	// findBox
	////////////////////////
	// find the specified box
	// Description:
	//	This function returns the box associated with the specified node
	//	and caches the node to box mapping.
	// Parameters:
	//	node	= input node which might be a Element.
	// Returns:
	//	the CSSBox if found, NULL otherwise.
	final CSSBox findBox(DNode node)
	{
		CSSBox	retb;

		// A differing version drops every mapping, so boxes from an older layout are never
		// returned.
		if (doc.changeCount != cachedVersion) {
			cache.clear();
		}

		retb = (CSSBox) cache.get(node);
		if (retb == null) {
			retb = cssLayout.findBoxForNode(node);

			// cache the node to box mapping
			if (retb != null) {
				cache.put(node, retb);
			}
		}

		return retb;
	}

	Point getScrollPosition(Point point)
	{
		point.y = 0;
		point.x = 0;

		cssLayout.listener.getScrollPosition(point);
		return point;
	}
}
