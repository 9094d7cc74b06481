package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * Block that lays out its own floats and keeps them in a FloatPainter, so they are hit-tested and
 * painted with this box.
 */
class PositionedBox extends BlockBox
{	private FloatPainter floatPainter;

	PositionedBox(DElement node, CSSAttribs attribs, CSSLayout cssLayout, byte positioning)
	{	super(node, attribs, cssLayout, positioning);
		floatPainter = new FloatPainter();
	}

	void dispose()
	{	super.dispose();
	}

	CSSBox getBoxAt(int x, int y, Point offsets)
	{	CSSBox box = floatPainter.getBoxAt(x, y, offsets);
		if(box == null) box = super.getBoxAt(x, y, offsets);
		return box;
	}

	void layout(int x, int y)
	{	floatPainter.clear();

		// The float manager is created fresh on every layout and disposed at the end, so no float
		// state carries over between layouts.
		FloatManager floats = FloatManager.obtain(0, x);

		// Layout the children in the rectangle for this box
		super.layout(x, y, floats);

		// Add to our height any space for floats that go below our children
		height += floats.clear(x);

		// Create the floatPainter from the remaining state left in the float
		// manager.
		CSSBox floatBox = floats.getFirst();
		// Floats are taken out before dispose, which may clear the manager.
		if(floatBox != null) floatPainter.add(floatBox);
		floats.dispose();
	}

	public void paint(Graphics g)
	{	floatPainter.paintBelow(g);
		super.paint(g);
		// Floats above paint after the content, so they sit on top of it.
		floatPainter.paintAbove(g);
	}
}
