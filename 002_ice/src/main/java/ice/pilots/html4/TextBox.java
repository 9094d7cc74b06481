/*
 * Measures and paints the characters of one text node as a sequence of runs whose end offsets come
 * from node.breaks. measure runs lazily from layoutContents and caches ascent, descent and the
 * cumulative pixel widths in xPositions. assignPositions copies xPositions out, while paint and
 * offsetAt map pixel positions back to character offsets. paint draws the slice between two run
 * boundaries with its decorations and outline, then overlays the part of the selection that falls
 * inside this node. findBoundingBox walks up the parent boxes, adding their offsets, until a block
 * box clips and places the text.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Text for one text node. xPositions holds the cumulative pixel width at the end of each run. A
 * negative entry marks a run that ends in a break, mirroring the sign of node.breaks.
 */
class TextBox extends CSSBox {
    private DTextNode node;
    private int[] xPositions;
    /**
     * spaceWidth doubles as the measured flag, since layoutContents calls measure only while it is
     * zero.
     */
    private int spaceWidth, ascent, descent;

    TextBox(DTextNode node, CSSLayout layout) {
        super(layout);
        this.node = node;
    }

    void dispose() {
        super.dispose();
        xPositions = null;
        node = null;
    }

    boolean isWhitespace() {
        return node.isSingleSpace();
    }

    DNode getDomNode() {
        return node;
    }

    int layoutContents() {
        if (spaceWidth == 0)
            measure();
        return lineCount;
    }

    /**
     * Copies one entry per run, keeping the break signs, so target needs lineCount free slots from
     * start.
     */
    int assignPositions(int[] target, int start) {
        System.arraycopy(xPositions, 0, target, start, lineCount);
        return lineCount;
    }

    /**
     * Both arguments are ignored. The result packs descent into the high 16 bits and ascent into
     * the low 16: ascent 12 and descent 3 give 3 * 65536 + 12 = 196620.
     */
    int measureRange(int line, int col) {
        return (descent << 16) + ascent;
    }

    private final void measure() {
        // Attributes come from the parent box, so measure requires parentBox to be set.
        attribs = parentBox.attribs;

        lineCount = node.breakCount;
        xPositions = new int[lineCount];

        int pos = 0, width, wi;
        char[] chars = node.chars;
        int[] breaks = node.breaks;
        FontMetrics metrics = attribs.getFontMetrics();

        descent = metrics.getDescent();
        // ascent takes the rest of the font height, so ascent + descent equals metrics.getHeight()
        // before any line-height adjustment.
        ascent = metrics.getHeight() - descent;

        // With bit 0x200000 of percentFlags set, lineHeight is a percentage that scales both
        // parts. Otherwise half its difference from the font height is added to each part:
        // lineHeight 20 with font height 14 adds 3 to ascent and 3 to descent.
        if (attribs.lineHeight != 0) {
            if ((attribs.percentFlags & 0x200000) != 0) {
                descent = descent * attribs.lineHeight / 100;
                ascent = ascent * attribs.lineHeight / 100;
            } else {
                int dy = (attribs.lineHeight - metrics.getHeight()) >> 1;

                ascent += dy;
                descent += dy;
            }
        }

        spaceWidth = metrics.charWidth(' ');

        width = 0;
        int[] charWidths = attribs.charWidths;

        for (int i = 0; i < lineCount; i++) {
            /* determine the length of the word */
            wi = breaks[i];
            if (wi < 0)
                wi = -wi;
            // Characters below charWidths.length use the cached width table and others ask the
            // font metrics. Newlines inside the table count as one pixel.
            for (; pos < wi; pos++) {
                if (chars[pos] >= charWidths.length)
                    width += metrics.charWidth(chars[pos]);
                else if (chars[pos] == '\n')
                    width += 1;
                else
                    width += charWidths[chars[pos]];
            }
            /*
             * a negative offset marks a break: keep the sign on the position
             */
            if (breaks[i] < 0)
                xPositions[i] = -width;
            else
                xPositions[i] = width;

        }
        // Text after the last run offset still counts toward extent, but it gets no xPositions
        // entry.
        for (; pos < chars.length; pos++) {
            if (chars[pos] >= charWidths.length)
                width += metrics.charWidth(chars[pos]);
            else
                width += charWidths[chars[pos]];
        }
        // extent is the width of every character, so it can exceed the last xPositions entry.
        extent = width;
    }

    /**
     * start and length are pixel positions. They must equal run boundaries held in xPositions, or
     * 0 and extent. The loops map them back to character offsets wi and boxEnd.
     */
    void paint(Graphics g, int start, int length, int below, int ypos) {
        int wi, wj;
        // Both boundary searches compare pixel widths and ignore the break sign. A nonzero start
        // that matches no run leaves wi at 0, and the end search then begins from the first run.
        attribs = parentBox.attribs;
        wi = 0;
        int boxEnd = node.chars.length;
        int boxPos = 0;

        /*
         * find the first character of the visible portion
         */
        if (start != 0) {
            // The visible text begins at the character offset where the run ending at pixel start
            // ends.
            for (boxPos = 0; boxPos < lineCount; boxPos++) {
                wj = xPositions[boxPos];
                if (wj < 0 && wj == -start || wj >= 0 && wj == start) {
                    wi = node.breaks[boxPos];
                    if (wi < 0)
                        wi = -wi;
                    break;
                }
            }
        }

        /*
         * find end position of the visible portion
         */
        if (boxPos == lineCount)
            boxPos = 0;
        // boxEnd becomes one less than the end offset of the run ending at start + length; a run
        // ending at offset 6 gives boxEnd 5. For the full extent, boxEnd is lowered only when the
        // final run is a break; otherwise it stays at the node's length.
        if (start + length != extent) {
            for (; boxPos < lineCount; boxPos++) {
                wj = xPositions[boxPos];
                if (wj < 0 && wj == -(start + length) || wj >= 0 && wj == start + length) {
                    boxEnd = node.breaks[boxPos];
                    if (boxEnd < 0)
                        boxEnd = -boxEnd;
                    boxEnd--;
                    break;
                }
            }
        } else if (lineCount > 0 && xPositions[lineCount - 1] == -extent) {
            boxEnd--;
        }

        /* nothing visible? */
        if (wi >= boxEnd)
            return;

        Font font = attribs.getFont();

        if (g.getFont() != font)
            g.setFont(font);

        boolean selected = false;

        // When the node is only partly selected and is neither selection endpoint, the whole slice
        // gets a blue fill and white text. An endpoint node is drawn normally first, and its
        // selected part is overdrawn further down.
        if (cssLayout.hasSelection && cssLayout.selection.isPartiallySelected(node)) {
            if (cssLayout.selection.startContainer == node || cssLayout.selection.endContainer == node) {
                selected = true;
                g.setColor(attribs.textColor);
            } else {
                g.setColor(Color.blue);
                g.fillRect(start, 0, length, ypos + below);
                g.setColor(Color.white);
            }
        } else
            g.setColor(attribs.textColor);

        // verticalAlign 16 puts the baseline at ascent, and 17 moves it down by below minus
        // descent.
        if (attribs.verticalAlign == 16)
            ypos = ascent;
        else if (attribs.verticalAlign == 17)
            ypos += below - descent;

        g.drawChars(node.chars, wi, boxEnd - wi, start, ypos);

        if ((attribs.textDecoration & 1) != 0) {
            int base = ypos + below - 2;
            g.drawLine(start, base, start + length, base);
        }
        if ((attribs.textDecoration & 4) != 0) {
            int base = ypos + below - ascent - descent + 1;
            g.drawLine(start, base, start + length, base);
        }
        if ((attribs.textDecoration & 2) != 0) {
            int base = ypos + below - 2;
            int top = ypos + below - ascent - descent + 1;
            base = base + (top - base) / 2;
            g.drawLine(start, base, start + length, base);
        }
        if ((attribs.displayFlags & 2) != 0)
            cssLayout.outlinePainter.paintOutline(this, start, 0, length, ypos + below);

        if (!selected)
            return;

        // The selection range starts as the whole visible slice and is narrowed at whichever
        // endpoint lies in this node.
        int selStart = wi, selEnd = boxEnd, selX = start, selEndX = start + length;

        if (cssLayout.selection.startContainer == node) {
            selStart = cssLayout.selection.startOffset;
            if (selStart >= boxEnd)
                return;
            // A start offset inside the slice snaps to a run boundary. An exact match uses that
            // run's end pixel; otherwise it moves back to the end of the previous run, or to wi
            // before the first run.
            if (selStart > wi) {
                boxPos = 0;
                for (; boxPos < lineCount; boxPos++) {
                    int pos = node.breaks[boxPos];

                    if (pos < 0)
                        pos = -pos;
                    if (pos < selStart)
                        continue;
                    if (pos == selStart) {
                        selX = xPositions[boxPos];
                        if (selX < 0)
                            selX = -selX;
                    } else {
                        if (boxPos <= 0) {
                            selStart = wi;
                            break;
                        }
                        selStart = node.breaks[boxPos - 1];
                        if (selStart < 0)
                            selStart = -selStart;
                        selX = xPositions[boxPos - 1];
                        if (selX < 0)
                            selX = -selX;
                    }
                    break;
                }

                /* we outsized the box */
                if (boxPos == lineCount) {
                    if (boxPos > 0) {
                        selStart = node.breaks[boxPos - 1];
                        if (selStart < 0)
                            selStart = -selStart;
                        selX = xPositions[boxPos - 1];
                        if (selX < 0)
                            selX = -selX;

                    } else {
                        selStart = wi;
                        selX = start;
                    }
                }
            } else
                selStart = wi;

        }

        if (cssLayout.selection.endContainer == node) {
            selEnd = cssLayout.selection.endOffset;
            if (selEnd <= wi)
                return;

            // An end offset inside the slice rounds up to the first run end at or after it, taking
            // that run's end pixel. At or past boxEnd it clamps to boxEnd and keeps start + length
            // as its pixel end.
            if (selEnd < boxEnd) {
                for (boxPos = 0; boxPos < lineCount; boxPos++) {
                    int pos = node.breaks[boxPos];

                    if (pos < 0)
                        pos = -pos;

                    if (pos < selEnd) {
                        continue;
                    }
                    if (pos > selEnd)
                        selEnd = pos;
                    selEndX = xPositions[boxPos];
                    if (selEndX < 0)
                        selEndX = -selEndX;
                    break;
                }
                /* we ran off the end of the box */
                if (boxPos == lineCount)
                    selEnd = boxEnd;
            } else
                selEnd = boxEnd;

        }

        // The selected part is refilled in blue and its characters are redrawn in white over the
        // normal text.
        if (selStart < selEnd) {
            g.setColor(Color.blue);
            g.fillRect(selX, 0, selEndX - selX, ypos + below);
            g.setColor(Color.white);
            g.drawChars(node.chars, selStart, selEnd - selStart, selX, ypos);
        }
    }

    /**
     * Maps pixel x to a run-end character offset. Without round it returns the end of the first
     * run whose end pixel lies past x, or the node length. With round it returns the previous
     * run's end, or 0 for the first run. With xPositions 30, 70 and breaks 5, 12, x 40 gives 12
     * without round and 5 with round.
     */
    int offsetAt(int x, boolean round) {

        /* with round set, use the start of the run before the one under x */

        if (round) {
            for (int i = 0; i < lineCount; i++) {
                int width = xPositions[i];
                if (width < 0)
                    width = -width;
                if (x < width) {
                    if (i == 0)
                        return 0;
                    width = node.breaks[i - 1];
                    if (width < 0)
                        width = -width;
                    return width;
                }
            }
            if (lineCount > 0) {
                int width = node.breaks[lineCount - 1];
                if (width < 0)
                    width = -width;
                return width;
            } else
                return 0;
        } else {
            for (int i = 0; i < lineCount; i++) {
                int width = xPositions[i];
                if (width < 0)
                    width = -width;
                if (x < width) {
                    width = node.breaks[i];
                    if (width < 0)
                        width = -width;
                    return width;
                }
            }

            return node.getLength();
        }
    }

    /**
     * Accumulates the absolute x of this text. For each ancestor below the root, it adds the
     * indent when getType is not 0, and otherwise the left margin, border, padding and ox.
     */
    void findBoundingBox(Rectangle bbox) {
        CSSBox b = null, parent = parentBox;
        int ax = ox;

        while (parent.parentBox != null) {
            b = parent;
            /*
             * calculate the absolute position of the word
             */
            if (b.getType() != 0)
                ax += b.attribs.indent;
            else
                ax += b.attribs.marginLeft + b.attribs.borderLeftWidth + b.attribs.paddingLeft + b.ox;

            if (b.getType() == 1) {
                BlockBox block = (BlockBox) b;

                /* do the clipping */
                block.locateRange(bbox, ax, extent);

                /* no bounding box if our word (part) is clipped off */
                if (bbox.width == 0) {
                    bbox.x = bbox.y = bbox.height = bbox.width = 0;
                    block.findBoundingBox(bbox);
                    return;
                }
                /*
                 * some overflow modes end the search here
                 */
                if (b.attribs.positioning == 126)
                    break;
                if (b.attribs.positioning == 6)
                    return;

                Point pos = new Point();

                b = b.parentBox;
                if (b != null)
                    b.findAbsolutePosition(pos);
                bbox.x += pos.x;
                bbox.y += pos.y;
                return;
            }
            parent = b.parentBox;
        }
    }

}
