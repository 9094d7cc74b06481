package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/** box for a row of table cells.
*/
class TableRowBox extends CSSBox {

    TableRowBox(DElement element, CSSAttribs attribs, CSSLayout cssLayout) {
        super(attribs, cssLayout);
        this.element = element;
    }

    void adjustCellHeight(int spacing) {
        CSSBox child = firstCell;
        // Only a row holding exactly one cell adjusts that cell's height here.
        if (child != null && child.next == null) {
            if (child instanceof TableCellBox)
                ((TableCellBox)child).adjustHeight(spacing); 
        }

    }

    void dispose() {
        for (CSSBox child = firstCell, next; child != null; child = next) {
            next = child.next;
            child.dispose();
        }

        lastCell = null;
        firstCell = null;
        anonCell = null;
        super.dispose();
        element = null;
    }

    CSSBox getFirstChild() {
        return firstCell;
    }

    void findAbsolutePosition(Point point) {
        point.y += oy;
        parentBox.findAbsolutePosition(point);
    }

    CSSBox getBoxAt(int x, int y, Point relativePoint) {  // Point is an i/o parameter (both in and out)
        CSSBox child = firstCell;
        while (child != null) {
            if (x >= child.ox && x < child.ox + child.width &&
                y >= child.oy && y < child.oy + child.height) {
                // Only x is made relative to the cell; the cell gets y unchanged, since the row's
                // cells start at its top.
                x -= child.ox;
                return child.getBoxAt(x, y, relativePoint);
            }
            child = child.next;
        }
        // A point between cells resolves to the row itself.
        relativePoint.x = x;
        relativePoint.y = y;
        return this;
    }

    DNode getDomNode() {
        return element;
    }

    void measureCells() {
        TableBox table = (TableBox)parentBox.parentBox;
        int width = 0;
        // Measure all columns
    	int[] minColWidths = table.minColWidths; // the minimum width of each column.
    	int[] maxColWidths = table.maxColWidths; // the optimum width of each column
        boolean[] hasWidth = table.fixedCols; // whether a column has a fixed pixel width
        int[] fixedWidths = table.percentCols;

        // Assumes every child is a TableCellBox, as addChild keeps it, and that colIndex lies
        // inside the table's column arrays.
        for (TableCellBox cell = (TableCellBox)(firstCell); cell != null; cell = (TableCellBox)(cell.next)) {
            // Spanning cells are handled after all rows are measured, in distributeSpanWidths.
            if (cell.colSpan > 1)
                continue; // Not a simple case
            cell.computeWidths();

            int col = cell.colIndex;
            if (cell.maxWidth > maxColWidths[col]) 
                maxColWidths[col] = cell.maxWidth;
            if (cell.minWidth > minColWidths[col]) 
                minColWidths[col] = cell.minWidth;

            // If the cell or its column has a declared width, record it for the column
            if (cell.attribs.specifiedWidth != -123456) {
                // Flag 0x100000 marks a fixed width, and the largest one in a column wins; other
                // positive widths only mark the column as having a width.
                if ((cell.attribs.percentFlags & 0x100000) != 0) {
                    if (cell.attribs.specifiedWidth > fixedWidths[col])
                        fixedWidths[col] = cell.attribs.specifiedWidth;
                } else if (cell.attribs.specifiedWidth > 0) {
                    hasWidth[col] = true;
                }
            } else if (cell.column != null && cell.column.attribs.specifiedWidth != -123456 &&
                       (cell.column.attribs.percentFlags & 0x100000) != 0) {
                fixedWidths[col] = cell.column.attribs.specifiedWidth;
            }
        }
    }

    void distributeSpanWidths() {
        TableBox table = (TableBox)parentBox.parentBox;
        int[] minColWidths = table.minColWidths; // the minimum width of each column.
    	int[] maxColWidths = table.maxColWidths; // the optimum width of each column
        // If some cell widths are bigger than the total of the intermediate
        // columns, then split extra space between all columns between min and max
        // according to each column's min
        TableCellBox cell = (TableCellBox)(firstCell);
        while (cell != null) {
            if (cell.colSpan == 1) { // Cells with 1 colspan were already measured
                cell = (TableCellBox)(cell.next);
                continue;
            }
            cell.computeWidths(); 

            // Spacing between the spanned columns is part of the cell, so it is taken off what the
            // columns must hold.
            int extraSpacing = table.attribs.borderSpacingH * (cell.colSpan-1);
            int minSpan = cell.minWidth - extraSpacing;
            int maxSpan = cell.maxWidth - extraSpacing;
            int minWidth = 0;
            int maxWidth = 0;
            for (int i = 0; i < cell.colSpan; ++i) {
                minWidth += minColWidths[cell.colIndex + i];
                maxWidth += maxColWidths[cell.colIndex + i];
            }
            // If the cell min width is wider than the total width of the columns
            if (minWidth < minSpan) {
                if (minWidth > 0) {
                    if (maxWidth >= minSpan) {
                      int delta = minSpan - minWidth; // amount needed to add to minWidth
                      int range = maxWidth - minWidth; // amount extra from min to max
                      for (int i = 0; i < cell.colSpan; ++i) {
                          int minDelta = minColWidths[cell.colIndex + i]; // current min width of the column
                          int maxDelta = maxColWidths[cell.colIndex + i]; // current max width of the column
                          // Distribute across the min to max range
                          if (range > 0)
                              minColWidths[cell.colIndex + i] += (maxDelta - minDelta)*delta/range;

                          // Room and need shrink by what this column used, so rounding leftovers
                          // go to later columns.
                          range += -maxDelta + minDelta;
                          delta += -minColWidths[cell.colIndex + i] + minDelta;
                      }
                    } else { // Proportionally add to each column width to cover the span min 
                       int newMinWidth = minSpan;
                       for (int i = 0; i < cell.colSpan; ++i) {
                         // When even the max widths are too small, each min becomes the span min
                         // scaled by the column's max share; this can set a min above the column's
                         // max.
                         minColWidths[cell.colIndex + i] = newMinWidth*maxColWidths[cell.colIndex + i]/maxWidth;
                       }
                    }
                } else {
                  // Columns with no min width share the span min equally.
                  int each = minSpan/cell.colSpan;
                  for (int i = 0; i < cell.colSpan; ++i) {
                      minColWidths[cell.colIndex + i] = each;
                  }
                }
            }
            if (maxWidth < maxSpan) {
                if (maxWidth > 0) {
                    // Distribute the extra width proportionally to each column max.
                    for (int i = 0; i < cell.colSpan; ++i) {
                        maxColWidths[cell.colIndex + i] +=
                            (maxSpan - maxWidth) * maxColWidths[cell.colIndex + i]/maxWidth;
                    }
                } else {
                    // All spans have zero max widths, so just set the widths equally for each.
                    int each = maxSpan/cell.colSpan;
                    for (int i = 0; i < cell.colSpan; ++i) {
                        maxColWidths[cell.colIndex + i] = each;
                    }
                }
            }
            cell = (TableCellBox)(cell.next);
        }
    }

    void layout(int width) {
        TableBox table = ((TableBox)parentBox.parentBox);
        for (TableCellBox cell = (TableCellBox)firstCell; cell != null; cell = (TableCellBox)(cell.next)) {
            int colWidth;
            // colX and colWidths must already be computed by the table for this row's column
            // indexes.
            cell.ox = table.colX[cell.colIndex];    
            colWidth = table.attribs.borderSpacingH * (cell.colSpan-1);
            for(int i = 0 ; i < cell.colSpan; i++) {
                colWidth += table.colWidths[cell.colIndex+i];
            }
            cell.width = colWidth;
            cell.layout(colWidth, width);
        }
    }

    void paint(Graphics gc) {
        if ((attribs.displayFlags & 1) == 0)
            return;

        // A row takes its group's x and width before painting, so its bounds follow the table.
        ox = parentBox.ox;
        width = parentBox.width;
        Rectangle clip = gc.getClipBounds();
        for (TableCellBox cell = (TableCellBox)firstCell, next; cell != null; cell = next) {
            next = (TableCellBox)(cell.next);
            // Cells fully outside the clip's horizontal range are skipped.
            if (cell.ox + cell.width > clip.x && cell.ox < clip.x + clip.width) {
                gc.translate(cell.ox, 0);
                cssLayout.outlinePainter.shiftOrigin(cell.ox, 0);
                cell.paint(gc);
                gc.translate(-cell.ox, 0);
                cssLayout.outlinePainter.shiftOrigin(-cell.ox, 0);
            }
        }
    }

    CSSBox addChild(CSSBox child) {
        if (child instanceof TableCellBox) {
            TableCellBox cell = (TableCellBox)child;
            // maxRowSpan records the tallest rowspan of any cell in this row.
            if (cell.rowSpan > maxRowSpan)
                maxRowSpan = cell.rowSpan;

            if (firstCell == null) {
                lastCell = cell;
                firstCell = cell;
                cell.next = null;
                cell.colIndex = findColumn(cell, 0);
            } else {
                // A new cell is searched for from just past the previous cell's columns.
                cell.colIndex = findColumn(cell, ((TableCellBox)lastCell).colIndex + ((TableCellBox)lastCell).colSpan);
                lastCell.next = cell;
                cell.next = null;
                lastCell = cell;
            }
            child.setParent(this);

            // setColumn needs the parent link set just above.
            cell.setColumn(((TableBox)parentBox.parentBox).colAt(cell.colIndex));
            // Stray content after a real cell starts a new anonymous cell.
            anonCell = null;
        } else {
            // Whitespace-only text does not create an anonymous cell.
            if (child instanceof TextBox && ((TextBox)child).isWhitespace())
                return this;
            TableCellBox cell = anonCell;
            if (cell == null) { // First anonymous child in this row
                CSSAttribs cellAttribs = new CSSAttribs(attribs); 
                // Anonymous cells copy the row's attributes with display set to 54.
                cellAttribs.display = 54;
                cell = new TableCellBox(null, cellAttribs, cssLayout);
                addChild(cell);
                anonCell = cell;
            }
            cell.addChild(child);
        }
        return this;
    }

    /** Update the occupancy array to include the cell's column span, and return the
        first column index that can fit it. */
    private int findColumn(TableCellBox cell, int start) {
        TableRowGroupBox group = (TableRowGroupBox)parentBox;
        if (group.rowSpans == null)
            return start;

        // Loop through the occupancy list and find a run long enough for the cell
        int newStart = -1, maxSpan = -1;
        int span;
        for (; start < group.columnCount; start += span) {
            // Skip all occupied columns
            while (start < group.columnCount && group.rowSpans[start] != 0)
                ++start;
            // Measure the run of free columns
            span = 0;
            while (start + span < group.columnCount &&
                   (cell.colSpan == 0 || span < cell.colSpan) &&
                   group.rowSpans[start + span] <= 0)
                ++span;
            if (span > 0 && span == cell.colSpan)
                break; // Found run that fits
            if (span > 0) {
                newStart = start;
                maxSpan = span;
                // In non-strict mode, or for colspan 0, the first shorter free run is taken.
                if (cell.colSpan == 0  || !DDocument.STRICT) 
                    break; // Found run that is smaller than the cell's colSpan
            }
            if (start + span == group.columnCount)
                break; // Found a run to the end of the occupied list
        }
        if (start < group.columnCount) {
            // A run was found; a zero colspan extends to the end of the occupied columns
            if (cell.colSpan == 0)
                cell.colSpan = group.columnCount - start;
        } else if (newStart >= 0) {
            // Fall back to the shorter run that was found
            start = newStart;
            // The cell's colspan is cut down to the shorter run.
            cell.colSpan = maxSpan;
        } else {
           // No free run was found
           if (cell.colSpan == 0)
               cell.colSpan = 1;
        }
        if (start + cell.colSpan > group.rowSpans.length) {
            // The array grows by doubling until the cell fits; existing counts are copied over.
            int newLength = group.rowSpans.length << 1; // Double it
            while (start + cell.colSpan > newLength)
                newLength <<= 1;
            int[] array = new int[newLength];
            System.arraycopy(group.rowSpans, 0, array, 0, group.rowSpans.length);
            group.rowSpans = array;
        }
        if (start + cell.colSpan > group.columnCount)
            // The cell is outside the occupied range so make it the new end
            group.columnCount = start + cell.colSpan;

        // Mark the occupancy list with the cell
        for (int i = 0; i < cell.colSpan; ++i) {
            // Each covered column records the largest remaining rowspan.
            if (cell.rowSpan > group.rowSpans[start + i])
                group.rowSpans[start + i] = cell.rowSpan;
        }

        return start;
    }

    public String toString() {
        return "tablerow " + super.toString();
    }

    /*---------------------------------------------------------*/
    private DElement element;
    CSSBox firstCell;
    CSSBox lastCell;
    private TableCellBox anonCell;
    /*---------------------------------------------------------*/
    int maxRowSpan = 1;
}
