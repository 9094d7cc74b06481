/*
 * Groups table rows into a singly linked list from firstRow to lastRow, then lays them out,
 * hit-tests them and paints them relative to the group's own oy. addChild appends rows and drops
 * single-space text. It wraps any other child in one shared anonymous row until a real row
 * arrives. layout sizes the rows, then sizes cells in three passes so row-spanning cells are
 * fitted after the rows they cover. It then stacks the rows with the parent's horizontal border
 * spacing between them. getBoxAt and paint both treat a row with spanning cells as reaching down
 * to the last row its span covers.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableRowGroupBox extends CSSBox {
    private DElement element;
    CSSBox firstRow, lastRow;
    private TableRowBox anonRow;
    /**
     * Per-column count of rows still covered by a spanning cell. Each added row lowers every
     * positive entry among the first columnCount by one, so columnCount must not exceed the array
     * length.
     */
    int[] rowSpans = new int[4];
    int columnCount;

    /**
     * The row is stretched to the group's height only when the group holds exactly one row. Its
     * cells are then adjusted using the parent's horizontal border spacing.
     */
    void fitLastRow() {
        if (firstRow != null && firstRow.next == null) {
            firstRow.height = height;
            if (firstRow instanceof TableRowBox)
                ((TableRowBox) firstRow).adjustCellHeight(parentBox.attribs.borderSpacingH);
        }
    }

    TableRowGroupBox(DElement element, CSSAttribs style, CSSLayout layout) {
        super(style, layout);
        this.element = element;
    }

    void dispose() {
        for (CSSBox b = firstRow; b != null;) {
            CSSBox n = b.next;
            b.dispose();
            b = n;
        }
        lastRow = null;
        firstRow = null;
        anonRow = null;
        super.dispose();
        element = null;
    }

    CSSBox getFirstChild() {
        return firstRow;
    }

    void findAbsolutePosition(Point result) {
        result.y += oy;
        parentBox.findAbsolutePosition(result);
    }

    /**
     * Returns the deepest box under (x, y), with y relative to this group, and writes the hit's
     * local coordinates into newPos. Rows are scanned only while y is at or below their top,
     * because rows are stacked in increasing oy.
     */
    CSSBox getBoxAt(int x, int y, Point newPos) {
        CSSBox result = null, b;
        TableRowBox row;
        int ax = 0, ay = 0;

        /*
         * pass 1: first check the non-spanning boxes
         */
        for (b = firstRow; b != null && y >= b.oy; b = b.next) {
            row = (TableRowBox) b;
            // Pass 1 skips a row with a spanning cell unless it is the last row, because those
            // cells reach past row.height.
            if (!(row.maxRowSpan > 1 && row.next != null) && y < b.oy + b.height) {
                result = b.getBoxAt(x, y - b.oy, newPos);
                // A row that returns itself means no cell was hit. Its coordinates are kept as a
                // fallback while a later row might still hit a cell.
                if (result != b)
                    return result;
                ax = newPos.x;
                ay = newPos.y;
            }
        }

        /*
         * pass 2: check the spanning boxes
         */
        for (b = firstRow; b != null && y >= b.oy; b = b.next) {
            row = (TableRowBox) b;
            if (row.maxRowSpan > 1 && row.next != null) {
                CSSBox n = row.next;
                int span = row.maxRowSpan - 1;

                // Walks forward from the next row by at most maxRowSpan - 2 steps and stops at the
                // first row whose bottom is below y. For maxRowSpan 3, span starts at 2, so n can
                // move at most one row past row.next.
                for (; n.next != null && span > 1 && y >= n.oy + n.height; n = n.next, span--)
                    ;
                if (y < n.oy + n.height) {
                    CSSBox hit = b.getBoxAt(x, y - b.oy, newPos);
                    if (hit != b)
                        return hit;
                    // A row found in pass 1 keeps priority as the fallback over a spanning row
                    // found here.
                    if (result == null) {
                        result = b;
                        ax = newPos.x;
                        ay = newPos.y;
                    }
                }
            }
        }
        if (result != null) {
            newPos.x = ax;
            newPos.y = ay;
            return result;
        } else {
            // With no row under the point, the group itself is the hit and the coordinates pass
            // through unchanged.
            newPos.x = x;
            newPos.y = y;
            return this;
        }
    }

    DNode getDomNode() {
        return element;
    }

    void layout(int max) {
        CSSBox b;
        TableRowBox row;
        TableCellBox cell;
        // The parent's horizontal border spacing is used both by the cell passes and as the
        // vertical gap between stacked rows.
        int spacing = parentBox.attribs.borderSpacingH;

        // Every row's height and oy are reset, so the passes below start from zero.
        for (b = firstRow; b != null; b = b.next)
            b.height = b.oy = 0;
        for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next) {
            row.layout(max);
        }

        /*
         * sizing is done in two passes. pass 1: only size cells that don't
         * span rows, or that sit in the last row
         */
        for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next) {
            // Single-row cells, and every cell in the last row, are sized first. Pass 2 can
            // then size row-spanning cells against rows whose heights are already settled.
            for (cell = (TableCellBox) row.firstCell; cell != null; cell = (TableCellBox) cell.next)
                if (cell.rowSpan == 1 || row.next == null)
                    cell.adjustRowSpanHeight(spacing);
        }

        /* pass 2: do the spanning cells */
        for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next) {
            for (cell = (TableCellBox) row.firstCell; cell != null; cell = (TableCellBox) cell.next)
                if (cell.rowSpan > 1 && row.next != null)
                    cell.adjustRowSpanHeight(spacing);
        }

        /* pass 3: fix the alignment */
        for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next) {
            for (cell = (TableCellBox) row.firstCell; cell != null; cell = (TableCellBox) cell.next)
                cell.adjustHeight(spacing);
        }

        /*
         * calculate the cumulative heights for paint clipping and for total
         * table height control
         */
        height = 0;
        // Rows are stacked top to bottom. For two rows of height 20 and 30 with spacing 2, oy
        // becomes 0 and 22, and height ends as 54 - 2 = 52.
        for (b = firstRow; b != null; b = b.next) {
            b.oy = height;
            height += b.height + spacing;
        }
        if (height > 0)
            height -= spacing; /*
                                 * don't count the bottom cell spacing
                                 */
    }

    void paint(Graphics g) {
        // Bit 1 of displayFlags gates painting; when it is clear, the group paints nothing.
        if ((attribs.displayFlags & 1) == 0)
            return;
        Rectangle clip = g.getClipBounds();
        TableBox table = (TableBox) parentBox;
        TableRowBox row;
        OutlinePainter ol = cssLayout.outlinePainter;

        // Rows are visited while the clip's bottom edge is at or below the row's top, offset by
        // the group's oy. Each painted row is drawn with the graphics and outline origin shifted
        // to its top, then shifted back.
        for (row = (TableRowBox) firstRow; row != null && clip.y + clip.height >= oy + row.oy; row = (TableRowBox) row.next) {
            if (clip.y < oy + row.oy + row.height) {
                g.translate(0, oy + row.oy);
                ol.shiftOrigin(0, oy + row.oy);
                row.paint(g);
                g.translate(0, -oy - row.oy);
                ol.shiftOrigin(0, -oy - row.oy);
            } else if (row.maxRowSpan > 1 && row.next != null) {
                CSSBox b = row.next;
                int span = row.maxRowSpan - 1;

                for (; b.next != null && span > 1; b = b.next, span--)
                    ;

                if (clip.y < oy + b.oy + b.height) {
                    g.translate(0, oy + row.oy);
                    ol.shiftOrigin(0, oy + row.oy);
                    row.paint(g);
                    g.translate(0, -oy - row.oy);
                    ol.shiftOrigin(0, -oy - row.oy);
                }
            }
        }
    }

    /**
     * Returns this group in every case, so callers keep adding to it.
     */
    CSSBox addChild(CSSBox b) {
        if (b instanceof TableRowBox) {
            // Every new row consumes one row of each pending span.
            for (int i = 0; i < columnCount; i++) {
                if (rowSpans[i] > 0)
                    rowSpans[i]--;
            }
            if (firstRow == null) {
                lastRow = b;
                firstRow = b;
                b.next = null;
            } else {
                lastRow.next = b;
                b.next = null;
                lastRow = b;
            }
            b.setParent(this);
            // A real row ends the current anonymous row, so later stray children start a new one.
            anonRow = null;
            return this;
        } else if (b instanceof TextBox && ((TextBox) b).isWhitespace()) {
            return this;
        } else {
            TableRowBox row = anonRow;
            if (row == null) {
                // The anonymous row copies this group's attributes with display set to 51. It is
                // added through this same method, which links it as a row before it becomes
                // anonRow.
                CSSAttribs s = new CSSAttribs(attribs);
                s.display = 51;
                row = new TableRowBox(null, s, cssLayout); /* anon */
                addChild(row);
                anonRow = row;
            }
            row.addChild(b);
            return this;
        }

    }

    public String toString() {
        return "tablerowgroup " + super.toString();
    }

}
