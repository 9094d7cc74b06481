/*
 * Wraps a floated box so that layout sees a type-2 box. Its content is the child itself when the
 * child is a block box (type 1), otherwise a new BlockBox holding the child. Sizes start at zero
 * and floatState at 1. measureRange hands the content to the nearest enclosing type-1 box's
 * layoutFloat, and findAbsolutePosition adds offsets up to the nearest table cell or positioned
 * box.
 */
package ice.pilots.html4;

import java.awt.Point;

class FloatBox extends CSSBox
{
	private DElement element;
	private CSSBox content;
	int maxHeight, floatState;

	FloatBox(DElement el, CSSBox child)
	{
		super(new CSSAttribs(child.attribs), child.cssLayout);

		this.element = el;

		if (child.getType() == 1) // block boxes serve as the content directly
			content = child;
		else
		{
			content = new BlockBox(el, child.attribs, child.cssLayout, (byte) 0);
			// content becomes whatever addChild returns, which is the box this float then owns and
			// disposes.
			content = content.addChild(child);
		}

		content.setParent(this);
		width = height = maxWidth = minWidth = maxHeight = 0;

		floatState = 1;
	}

	void findAbsolutePosition(Point abpos)
	{
		CSSBox box = parentBox;
		while (box != null)
		{
			// A table cell adds its offset and yOffset and continues from its own parent; a
			// positioned box adds its own position. Boxes between this float and either one add
			// nothing.
			if (box instanceof TableCellBox)
			{
				abpos.x += box.ox;
				abpos.y += box.oy + ((TableCellBox)box).yOffset;
				if (box.parentBox != null)
					box.parentBox.findAbsolutePosition(abpos);
				break;
			}
			if (box instanceof PositionedBox)
			{
				box.findAbsolutePosition(abpos);
				break;
			}
			box = box.parentBox;
		}
	}

	void dispose()
	{
		super.dispose();
		this.element = null;
		if (content != null)
		{
			content.dispose();
			content = null;
		}
	}

	CSSBox getContent()
	{
		return(content);
	}

	DNode getDomNode()
	{
		return(element);
	}

	int getType()
	{
		return(2);
	}

	/**
	 * y and circa are ignored and the result is always 0; the type-1 ancestor is cast to BlockBox.
	 */
	int measureRange(int y, int circa)
	{
		CSSBox box;

		for (box=parentBox; box != null; box=box.parentBox)
		{
			if (box.getType() == 1)
				break;
		}

		if (box != null)
			((BlockBox)box).layoutFloat(content);
		return(0);
	}

	public String toString()
	{
		DNode node;
		String name = "NoNode";

		if ((node = getDomNode()) != null)
			name = node.toString();

		return(new StringBuffer("floatbox[").append(name).append("]").toString());
	}
}
