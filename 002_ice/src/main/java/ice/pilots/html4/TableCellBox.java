/*
 * Models one table cell as a block box: the constructor reads and clamps its column and row spans,
 * and setColumn then fills unset background, alignment and width from the row, row group, column
 * and column group. layout lays out the contents with a fresh float manager. adjustRowSpanHeight
 * then grows the spanned rows to fit the cell, and adjustHeight stretches the cell to those rows
 * and computes yOffset. yOffset shifts the content down inside the box, and paint, getBoxAt,
 * adjustClip and findAbsolutePosition all apply it. setColumn dereferences parentBox and its
 * parent, so the cell must already be attached to a row that sits in a group.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableCellBox extends BlockBox {

    // Largest colspan and rowspan values permitted by the HTML table model
    private static final int MAX_COL_SPAN = 1000;
    private static final int MAX_ROW_SPAN = 65534;

    TableCellBox(DElement node, CSSAttribs attribs, CSSLayout cssLayout) {
        super(node, attribs, cssLayout, (byte)0);
        if (node == null) return;
        // Unparsable text falls back to 1 and values are clamped, so "abc" gives 1 and "2000"
        // gives 1000. A colspan of 0 is kept, because only negatives are reset; the row's
        // findColumn later widens a 0 span to the end of the occupied columns.
        String span = node.getAttribute(29);
        if (span != null) {
            try {colSpan = Integer.parseInt(span);  
            } catch (Exception e) {
                colSpan = 1;
            }
            if (colSpan < 0)
                colSpan = 1;
            else if (colSpan > MAX_COL_SPAN)
                colSpan = MAX_COL_SPAN;
        }
        span = node.getAttribute(93);
        if (span != null) {
            // Unlike colspan, a zero or negative rowspan becomes 1.
            try {rowSpan = Integer.parseInt(span);  
            } catch (Exception e) {
                rowSpan = 1;
            }
            if (rowSpan <= 0)
                rowSpan = 1;
            else if (rowSpan > MAX_ROW_SPAN)
                rowSpan = MAX_ROW_SPAN;
        }
    }


    /**
     * floats is null after this, so the box must not be laid out, painted or hit-tested again.
     */
    void dispose() {
        column = null;
        super.dispose();
        if (floats != null) {
            floats.clear();
            floats = null;
        }
    }

    /*---------------------------------------------------------*/

    void setColumn(TableColBox column) {
        this.column = column;
        
        CSSBox row = parentBox;
        CSSBox group = row.parentBox;

        // Each property takes the first value that is set, looking in order at the cell, row, row
        // group, column and column group.
        if (attribs.backgroundColor == null) {
            if (row.attribs.backgroundColor != null) {
                attribs.backgroundColor = row.attribs.backgroundColor;
            } else if (group.attribs.backgroundColor != null) {
                attribs.backgroundColor = group.attribs.backgroundColor;
            } else {
                if (column != null) {
                    if (column.attribs.backgroundColor != null) {
                        attribs.backgroundColor = column.attribs.backgroundColor;
                    } else if (column.parentBox != null && column.parentBox.attribs.backgroundColor != null) {
                        attribs.backgroundColor = column.parentBox.attribs.backgroundColor;
                    }
                }
            }
        }

        // Values meaning the alignment has not been set
        final int DEFAULT_VERALIGN = 140;
        final int DEFAULT_TEXTALIGN = 15;
        if (attribs.verticalAlign == DEFAULT_VERALIGN) {
            if (row.attribs.verticalAlign != DEFAULT_VERALIGN) {
                attribs.verticalAlign = row.attribs.verticalAlign;
            } else if (group.attribs.verticalAlign != DEFAULT_VERALIGN) {
                attribs.verticalAlign = group.attribs.verticalAlign;
            } else {
                if (column != null) {
                    if (column.attribs.verticalAlign != DEFAULT_VERALIGN) {
                        attribs.verticalAlign = column.attribs.verticalAlign;
                    } else if (column.parentBox != null && column.parentBox.attribs.verticalAlign != DEFAULT_VERALIGN) {
                        attribs.verticalAlign = column.parentBox.attribs.verticalAlign;
                    }
                }
            }
            // When nothing in the chain sets a vertical alignment, it falls back to 144. Text
            // alignment has no such final fallback and may stay at its default.
            if (attribs.verticalAlign == DEFAULT_VERALIGN) {
		        attribs.verticalAlign = 144;
	        }
        }

        if (attribs.textAlign == DEFAULT_TEXTALIGN) {
            if (row.attribs.textAlign != DEFAULT_TEXTALIGN) {
                attribs.textAlign = row.attribs.textAlign;
            } else if (group.attribs.textAlign != DEFAULT_TEXTALIGN) {
                attribs.textAlign = group.attribs.textAlign;
            } else {
                if (column != null) {
                    if (column.attribs.textAlign != DEFAULT_TEXTALIGN) {
                        attribs.textAlign = column.attribs.textAlign;
                    } else if (column.parentBox != null && column.parentBox.attribs.textAlign != DEFAULT_TEXTALIGN) {
                        attribs.textAlign = column.parentBox.attribs.textAlign;
                    }
                }
            }
        }

        // Width is inherited only from the column or column group, never from the row. Only the
        // 0x100000 bit of percentFlags is OR-ed in along with it, so the cell's other flag bits
        // are kept.
        if (attribs.specifiedWidth == -123456 && column != null) {
            if (column.attribs.specifiedWidth != -123456) {
                attribs.specifiedWidth = column.attribs.specifiedWidth;
                attribs.percentFlags |= column.attribs.percentFlags & 0x100000;
            } else if (column.parentBox != null && column.parentBox.attribs.specifiedWidth != -123456) {
                attribs.specifiedWidth = column.parentBox.attribs.specifiedWidth;
                attribs.percentFlags |= column.parentBox.attribs.percentFlags & 0x100000;
            }
        }

    }

    void findAbsolutePosition(Point point) {
        // The offset is added before the parent chain so that the position reflects content pushed
        // down by vertical alignment.
        point.y += yOffset;
        super.findAbsolutePosition(point);
    }

    /*---------------------------------------------------------*/

    void adjustClip(Rectangle clip, int boxWidth, int boxHeight) {
        super.adjustClip(clip, boxWidth, boxHeight);
        // An empty clip (width 0) is left unshifted.
        if (clip.width > 0) clip.y += yOffset;
    }

    void layout(int width, int decimalOffset) {
        // Resetting contentHeight makes the next adjustHeight record the laid-out height as the
        // content height before it replaces height with the height of the spanned rows.
        contentHeight = 0; 
        floats.clear();
        // Each layout uses its own float manager sized to the cell width. The height it reports
        // for clearing the floats is added to the cell height, and FloatPainter keeps the box
        // returned by getFirst for painting and hit testing.
        FloatManager floater = FloatManager.obtain(0, width);
        super.layout(width, decimalOffset, floater);
        height += floater.clear(width);
        CSSBox floatBox = floater.getFirst();
        if (floatBox != null)
            floats.add(floatBox);
        floater.dispose();

        // The cell width never ends up narrower than the width it was laid out with.
        if (width > this.width) this.width = width;

        // A cell with no children takes its specified height, or 1 when that is -123456, so an
        // empty cell with no height is 1 pixel tall.
        if (first == null) {
            int h = attribs.specifiedHeight;
            if (h == -123456) h = 1;
            height = h;
        }
    }

    void adjustRowSpanHeight(int spacing) {
        // A single-row cell without the flag bit 8 only raises its own row's height to its own
        // height.
        if (rowSpan == 1 && (attribs.percentFlags & 8) == 0) {
            int oldHeight = parentBox.height;
            if (height > oldHeight)
                parentBox.height = height;
            return;
        }
        int totalHeight = 0;
        int count = 0;
        CSSBox child = parentBox; // row box
        // Follows next links from the cell's own row, so near the end of a group fewer rows than
        // rowSpan may be counted.
        while (count < rowSpan && child != null) {
            totalHeight += child.height;
            ++count;
            child = child.next;
        }
        // Shadows the field so that the spacing and distribution below use only the rows that
        // actually exist.
        int rowSpan = count;

		int newHeight = this.height;
		// Gaps between the spanned rows count toward the cell's height, so they are taken off what
		// the rows must supply.
		newHeight -= spacing * (rowSpan - 1);
        if (totalHeight < newHeight) {
            if (totalHeight > 0) {
                // Distribute the extra height proportionally to each row's height
                child = parentBox;
                for (int i = 0; i < rowSpan && child != null; ++i) {
                    int oldHeight = child.height;
                    if (totalHeight <= 0)
                        break;
		            // Example: newHeight 100 and rows of 20 and 30 (total 50). The first row
		            // becomes 20 + 50*20/50 = 40, leaving newHeight 60 and total 30. The second
		            // becomes 30 + 30*30/30 = 60. Each later row absorbs the rounding lost on
		            // earlier ones.
		            child.height += (newHeight - totalHeight) * child.height / totalHeight;
		            newHeight -= child.height;
		            totalHeight -= oldHeight;
                    child = child.next;
                }
            } else if (rowSpan > 0) {
                // Split the height equally across the spanned rows
                int height = newHeight / rowSpan;
                child = parentBox;
                for (int i = 0; i < rowSpan && child != null; ++i) {
                    child.height += height;
                    child = child.next;
                }
            }
        }
    }

    /** Sets the height of the box to be equivalent including as many
     rows as the sum of its row spans. */
    void adjustHeight(int spacing) {
        int totalHeight = 0;
        CSSBox child = parentBox;  // row box
        for (int i = 0; i < rowSpan && child != null; ++i) {
            // Example: rows of 20 and 30 with spacing 2 give 22 + 32 = 54, and removing the
            // trailing spacing below gives 52.
            totalHeight += child.height + spacing;
            child = child.next;
        }
        if (totalHeight > 0)
            totalHeight -= spacing;


        // Adjust vertical alignment
        yOffset = 0;
        // contentHeight is 0 only on the first call after layout, so repeated calls keep the
        // original content height.
        if (contentHeight == 0)
            contentHeight = height;
        // With 52 available and 20 of content, value 144 puts half the free space (16) above the
        // content and value 17 puts all of it (32) above. Other values leave the content at the
        // top.
        if (contentHeight > 0 && contentHeight < totalHeight) {
            if (attribs.verticalAlign == 144)
                yOffset = (totalHeight - contentHeight) / 2;
            else if (attribs.verticalAlign == 17)
                yOffset = totalHeight - contentHeight;
        }
        height = totalHeight;
    }

    CSSBox getBoxAt(int x, int y, Point relativePoint) {  // Point is an i/o parameter (both in and out)
        // The point is moved into content coordinates, and floats are tested first so that they
        // win over in-flow boxes beneath them.
        CSSBox box = floats.getBoxAt(x, y - yOffset, relativePoint);
        if (box == null)
            box = super.getBoxAt(x, y - yOffset, relativePoint);
        return box;
    }

    public void paint(Graphics gc) {
        if ((attribs.displayFlags & 1) == 0)
            return;

        Rectangle clip = gc.getClipBounds();
        // The background and borders cover the whole box and are not shifted; only the content
        // below is moved by yOffset.
        paintBackground(gc, clip, 0, 0, width, height, yOffset);
        {
            // A side is drawn only if its width is positive and its style is not 8.
            boolean topBotBorder = (attribs.borderTopWidth > 0 && attribs.borderTopStyle != 8);
            boolean rightBorder = (attribs.borderRightWidth > 0 && attribs.borderRightStyle != 8);
            boolean leftBorder = (attribs.borderLeftWidth > 0 && attribs.borderLeftStyle != 8);
            boolean bottomBorder = (attribs.borderBottomWidth > 0 && attribs.borderBottomStyle != 8);
            paintBorders(gc, clip, 0, 0, width, height, topBotBorder, rightBorder, leftBorder, bottomBorder);
        }

        final OutlinePainter outliner = cssLayout.outlinePainter;

        if (yOffset > 0) {
            // The graphics context and the outline painter are always shifted together and
            // restored together at the end.
            gc.translate(0, yOffset);
            outliner.shiftOrigin(0, yOffset);

            // The clip is moved into the shifted content coordinates so that the visibility tests
            // below compare like with like.
            clip.y -= yOffset;
        }

        if (isPureBlock) {
            // Paint the in-flow children
            CSSBox child = first;
            while (child != null) {
                // Skips children that end above the clip and stops at the first one that starts
                // below it, which relies on the children being ordered by oy.
                if (child.oy + child.height >= clip.y) {
                    if (child.oy > clip.y + clip.height) 
                        break;
                    gc.translate(child.ox, child.oy);
                    outliner.shiftOrigin(child.ox, child.oy);
                    child.paint(gc);
                    gc.translate(-child.ox, -child.oy);
                    outliner.shiftOrigin(-child.ox, -child.oy);
                }
                child = child.next;
            }
        } else {
            int leftBound = attribs.borderLeftWidth + attribs.paddingLeft;
            int topBound = attribs.borderTopWidth + attribs.paddingTop;
            // Each line takes three ints: the index of its first child, an x offset, and a packed
            // value with the extent in the upper 16 bits and an offset in the lower 16. lines[i +
            // 3], the next line's start, ends the current line, so the array must hold one entry
            // past the last line.
            for (int i = 0; i < sizeLines; i += 3) {
                int left = lines[i];
                int right = lines[i + 2];
                int extent = right >> 16;
                int offset = right & 0xFFFF;
                // Lines entirely above the clip only advance topBound. For example, a packed value
                // of 0x00140003 gives an extent of 20 and an offset of 3.
                if (topBound + offset + extent < clip.y) {
                    topBound += extent + offset;
                    continue;
                } else if (topBound > clip.y + clip.height) 
                    break;
                // A line whose next start equals its own start has no children and only takes up
                // vertical space.
                if (lines[i + 3] == left) {
                    topBound += extent + offset;
                    continue;
                }
                gc.translate(leftBound - left + lines[i + 1], topBound);
                outliner.shiftOrigin(leftBound - left + lines[i + 1], topBound);
                paintChildren(gc, left, lines[i + 3] - left, extent, offset);
                gc.translate(-leftBound + left - lines[i + 1], -topBound);
                outliner.shiftOrigin(-leftBound + left - lines[i + 1], -topBound);
                topBound += extent + offset;
            }
        }

        // Floats are painted after the in-flow content, still inside the yOffset shift.
        floats.paintBelow(gc);
        floats.paintAbove(gc);

        if (yOffset > 0) {
            gc.translate(0, -yOffset);
            outliner.shiftOrigin(0, -yOffset);
        }
    }

    /*---------------------------------------------------------*/

    public String toString() {
        return "tablecell " + super.toString();
    }

    /*---------------------------------------------------------*/
    int contentHeight;
    int yOffset;
    TableColBox column;
    /*---------------------------------------------------------*/
    int colIndex; // the index in the columns array
    int colSpan = 1;
    int rowSpan = 1; 
    /*---------------------------------------------------------*/
    private FloatPainter floats = new FloatPainter();
}
