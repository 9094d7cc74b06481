/*
 * Lays out and hit-tests the boxes on this painter's first/next list, which sit outside normal
 * flow. For each child, layout resolves the CSS horizontal and vertical equations, with -123456
 * meaning auto, and positions the child against the nearest ancestor that is not fixed. It then
 * lays the child out and grows contentWidth and contentHeight to the child's far edges. The
 * visibility and clipping helpers walk the parent chain and skip fixed ancestors.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Rectangle;

class FixedPainter extends FloatPainter
{
	private Rectangle bounds;
	/**
	 * These are reset on every layout and end as the largest right and bottom edge of any child.
	 */
	int contentWidth;
	int contentHeight;

	FixedPainter()
	{
		bounds = new Rectangle();
	}

	void layout(int width, int height)
	{
		int rt,rb,ow,oh,rw,rh;
		int lt,rm,lm,mh,mw;
		int tp,tm,bm;
		int aby,abx;
		CSSBox child;
		CSSBox par;

		contentHeight = 0;
		contentWidth = 0;

		// -123456 marks an auto value; position 124 is fixed, 125 absolute
		for (child=first; child!=null; child=child.next)
		{
			ow = width;
			oh = height;
			aby = abx = 0;

			// find the desired bounding box (might not be the one we inherit)
			bounds.x = bounds.y = bounds.width = bounds.height = 0;
			// bounds is zeroed first, so a child with no parent keeps the origin as its preflow
			// placement.
			par = child.parentBox;
			if (par != null)
				par.findBoundingBox(bounds);

			// find the offset and size of the nearest parent that is not fixed
			for (par=child.parentBox; par!=null; par=par.parentBox)
			{
				// Fixed ancestors are skipped, and the first other ancestor decides the origin.
				// For an absolute ancestor, abx/aby come from bounds, and bounds becomes relative
				// to that ancestor's own bounding box; otherwise its ox/oy are used. A BlockBox
				// ancestor supplies the containing width and height; otherwise the values passed
				// in stay.
				if (par.attribs.positioning == 124) continue;
				if (par.attribs.positioning == 125)
				{
					abx = bounds.x;
					aby = bounds.y;

					Rectangle actBounds = new Rectangle();
					par.findBoundingBox(actBounds);

					bounds.x -= actBounds.x;
					bounds.y -= actBounds.y;
				}
				else
				{
					abx = par.ox;
					aby = par.oy;
				}

				if (par instanceof BlockBox)
				{
					ow = ((BlockBox)par).width;
					oh = ((BlockBox)par).height;
				}

				break;
			}

			child.resolveStyle();

			lt = child.attribs.leftOffset;
			rt = child.attribs.rightOffset;
			lm = child.attribs.marginLeft;
			rm = child.attribs.marginRight;
			mw = child.attribs.specifiedWidth;

			// calculate the relative width
			if ((child.attribs.percentFlags&0x100000) != 0)
				mw = (ow*mw) / 100;

			// Example: ow 800, borders 2 and 2, padding 10 and 10 give rw 776.
			rw = ow - (child.attribs.borderLeftWidth + child.attribs.borderRightWidth
							+ child.attribs.paddingLeft + child.attribs.paddingRight);

			// resolve auto
			if (lt==-123456 && rt==-123456)
				lt = bounds.x; // preflow placement
			if (mw == -123456)
			{
				if (lt==-123456)
					lt = 0;
				if (rt==-123456)
					rt = 0;
			}
			if (lt==-123456 || rt==-123456 || mw==-123456)
			{
				if (lm==-123456)
					lm = 0;
				if (rm==-123456)
					rm = 0;
			}

			// center if all margins are auto
			if (lm==-123456 && rm==-123456)
				lm = rm = (rw - lt - rt - mw) / 2;

			// resolve margin auto with non auto
			if (lm == -123456)
				lm = rw - lt - rt - mw - rm;
			else if (rm == -123456)
			{
				// the resolved margin does not alter the layout
				rm = rw - lt - rt - mw - lm;
			}
			else if (mw == -123456)
			{
				// Example: rw 776, offsets 0, margins 10 and 10 give mw 756. With maxWidth 500,
				// the excess of 256 goes to lt when a right offset was specified, otherwise to rm,
				// and mw becomes 500.
				mw = rw - lt - rt - rm - lm;
				if (mw > child.maxWidth)
				{
					if (child.attribs.rightOffset != -123456)
						lt += (mw - child.maxWidth);
					else
						rm += (mw - child.maxWidth);
					mw = child.maxWidth;
				}
				else if (mw < child.minWidth)
					mw = child.minWidth;
			}
			else if (lt == -123456)
				lt = rw - mw - rt - lm - rm;
			else if (rt == -123456)
				rt = rw - lt - mw - rm - lm;
			else
				rt = rw - lt - mw - rm - lm;

			// calculate the vertical parameters
			tp = child.attribs.top;
			rb = child.attribs.bottom;
			tm = child.attribs.marginTop;
			bm = child.attribs.marginBottom;
			mh = child.attribs.specifiedHeight;

			// calculate the relative height
			if ((child.attribs.percentFlags&8) != 0)
				mh = (oh*mh) / 100;

			rh = oh - (child.attribs.borderTopWidth + child.attribs.borderBottomWidth
				+ child.attribs.paddingTop + child.attribs.paddingBottom);

			// An auto top keeps the static vertical position found in bounds.
			if (tp == -123456)
				tp = bounds.y; // preflow placement

			// resolve auto
			if (mh==-123456 && rb==-123456)
				rb = 0;
			if (mh==-123456 || rb==-123456)
			{
				if (tm==-123456)
					tm = 0;
				if (bm==-123456)
					bm = 0;
			}

			// center if all margins are auto
			if (tm==-123456 && bm==-123456)
				tm = bm = (rh - tp - rb - mh) / 2;

			// resolve margin auto with non auto
			if (tm == -123456)
				tm = rh - tp - rb - mh - bm;
			else if (bm == -123456)
			{
				// the resolved margin does not alter the layout
				bm = rh - tp - rb - mh - tm;
			}
			else if (mh == -123456)
				mh = -1; // let the content decide the height
			else if (tp == -123456)
				tp = rh - mh - rb - tm - bm;
			else if (rb == -123456)
				rb = rh - tp - mh - tm - bm;
			else
				tp = rh - rb - mh - tm - bm;

			// Example: lt 0, lm 10 and abx 100 give ox 110.
			child.ox = lt + lm + abx;
			child.oy = tp + tm + aby;

			// Other boxes get a new FloatManager of width mw; clearing it adds the height of
			// floats still pending, and it is disposed after use.
			if (child instanceof PositionedBox)
				((PositionedBox)child).layout(mw, mh);
			else
			{
				FloatManager fm = FloatManager.obtain(0,mw);
				child.layout(mw, mh, fm);
				child.height += fm.clear(mw);
				fm.dispose();
			}

			// mh is -1 when the height was auto, so only an explicit height applies. Taller
			// content moves up when top was auto, and shorter content is stretched to mh.
			if (mh >= 0)
			{
				if (child.height > mh)
				{
					if (child.attribs.top == -123456)
						child.oy -= (child.height - mh);
				}
				else
					child.height = mh;
			}

			if (child.ox + child.width > contentWidth)
				contentWidth = child.ox + child.width;
			if (child.oy + child.height > contentHeight)
				contentHeight = child.oy + child.height;
		}
	}
	boolean isEmpty()
	{
		if (first != null)
			return(false);
		else
			return(true);
	}
	/**
	 * The box itself is checked as well as its ancestors; fixed boxes are ignored, and any other
	 * box with displayFlags bit 1 clear hides the whole chain.
	 */
	protected boolean isVisible(CSSBox box)
	{
		while (box != null)
		{
			if (box.attribs.positioning != 124)
			{
				if ((box.attribs.displayFlags&1) == 0)
					return(false);
			}
			box = box.parentBox;
		}
		return(true);
	}
	protected void applyClippingFromParents(Graphics g, CSSBox box)
	{
		// Clipping starts at the parent; each non-fixed clip rectangle is offset by that box's
		// origin and intersected into g.
		box = box.parentBox;
		while (box != null)
		{
			if (box.attribs.positioning != 124)
			{
				if (box.attribs.clipRect != null)
					g.clipRect(box.ox + box.attribs.clipRect.left,
										 box.oy + box.attribs.clipRect.top,
										 box.attribs.clipRect.right-box.attribs.clipRect.left,
										 box.attribs.clipRect.bottom-box.attribs.clipRect.top);
			}
			box = box.parentBox;
		}
	}
	protected boolean isClippedByParents(CSSBox box, int mx, int my)
	{
		// Uses the same rectangles as applyClippingFromParents; left and top are inclusive and
		// right and bottom exclusive.
		box = box.parentBox;
		while (box != null)
		{
			if (box.attribs.positioning != 124)
			{
				if (box.attribs.clipRect != null)
				{
					if (mx < box.ox + box.attribs.clipRect.left ||
							my < box.oy + box.attribs.clipRect.top ||
							mx >= box.ox + box.attribs.clipRect.right ||
							my >= box.oy + box.attribs.clipRect.bottom)
						return(true);
				}
			}
			box = box.parentBox;
		}
		return(false);
	}
}
