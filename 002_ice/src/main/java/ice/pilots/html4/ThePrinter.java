/*
 * Lays a document out at a given page size and cuts the resulting tall layout into printable
 * pages. setPageSize must run first: it lays out at the reduced size, gathers candidate break
 * heights from block boxes and table rows, and sorts them. layoutNextPage then advances pageTop
 * and pageBottom to the next chosen break, preferring forced breaks. printPage paints only that
 * band, moved to the page's margin. The break lists and page bounds persist across calls, so pages
 * are produced strictly in order.
 */
package ice.pilots.html4;

import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

class ThePrinter extends CSSLayout implements StormPrinter {
    private int pageWidth, pageHeight, pageTop = -1, pageBottom;
    private boolean lastPage = false;
    private int marginLeft = 12, marginTop = 12;
    private Vector breaks = new Vector(), forcedBreaks = new Vector();

    /**
     * Background printing stays off unless the ice.pilots.html4.printBackgrounds system property
     * is true. A RuntimeException while reading the property also keeps it off.
     */
    ThePrinter(DDocument doc, CSSMatcher matcher) {
        super(doc, matcher);
        this.doc = doc;
        setPrintBack(false);
        try {
            setPrintBack(Boolean.getBoolean("ice.pilots.html4.printBackgrounds"));
        } catch (RuntimeException e) {
        }
    }

    public void setPageSize(int width, int height) {
        /*
         * slightly conservative
         */
        pageWidth = width - 20;
        pageHeight = height - 20;

        /*
         * lay out the pages
         */

        layout(pageWidth, pageHeight);

        /*
         * now collect the candidate page breaks and order them numerically
         */
        collectBreaks(topBox);

        // Bubble sort into ascending order by swapping Vector elements. A pass that makes no swap
        // ends the sort, because the flag records whether any swap happened.
        for (int i = breaks.size() - 1; i >= 0; i--) {
            boolean sorted = false;

            for (int j = 0; j < i; j++) {
                int a = ((Integer) breaks.elementAt(j)).intValue();
                int b = ((Integer) breaks.elementAt(j + 1)).intValue();

                if (a > b) {
                    sorted = true;
                    breaks.removeElementAt(j);
                    breaks.insertElementAt(new Integer(b), j);
                    breaks.removeElementAt(j + 1);
                    breaks.insertElementAt(new Integer(a), j + 1);
                }
            }
            if (!sorted)
                return;
        }
    }

    /**
     * Adds the top and bottom of candidate boxes, in absolute y, to breaks. Tables add each row of
     * their leading row groups, stopping at the first child that is not a row group, and recurse
     * into tables found directly in cells. Blocks add their own edges and, when isPureBlock,
     * recurse into their children.
     */
    private void collectBreaks(CSSBox parent) {
        if (parent instanceof TableBox) {
            TableBox table = (TableBox) parent;
            CSSBox g = table.getFirstChild(), b;

            for (; g != null; g = g.next) {
                if (!(g instanceof TableRowGroupBox))
                    break;
                for (b = ((TableRowGroupBox) g).firstRow; b != null; b = b.next) {
                    Point pos = new Point();

                    b.findAbsolutePosition(pos);
                    breaks.addElement(new Integer(pos.y));
                    breaks.addElement(new Integer(pos.y + b.height));
                    for (BlockBox c = (BlockBox) b.getFirstChild(); c != null; c = (BlockBox) c.next) {
                        for (CSSBox d = c.first; d != null; d = d.next) {
                            if (d != null) {
                                if (d instanceof TableBox)
                                    collectBreaks(d);
                            }
                        }
                    }
                }
            }
        } else if (parent instanceof BlockBox) {
            BlockBox block = (BlockBox) parent;
            // Bits 0 and 1 hold the start and end page-break settings. Only the value 1 adds a
            // forced break, at the block's top or bottom respectively.
            int startBreak = block.attribs.getBits(0);
            int endBreak = block.attribs.getBits(1);

            if (startBreak != 0 || endBreak != 0) {
                Point pos = new Point();

                block.findAbsolutePosition(pos);
                // The block's top is taken as its absolute position less its top padding.
                pos.y -= block.attribs.paddingTop;
                if (startBreak == 1)
                    forcedBreaks.addElement(new Integer(pos.y));
                if (endBreak == 1)
                    forcedBreaks.addElement(new Integer(pos.y + block.height));
            }

            Point pos = new Point();

            block.findAbsolutePosition(pos);
            pos.y -= block.attribs.paddingTop;
            breaks.addElement(new Integer(pos.y));
            breaks.addElement(new Integer(pos.y + block.height));
            if (block.isPureBlock)
                for (CSSBox i = block.first; i != null; i = i.next)
                    collectBreaks(i);
        }
    }

    private void collectBreaksIn(BlockBox block) {
        for (CSSBox b = block.first; b != null; b = b.next) {
            collectBreaks(b);
            if (b instanceof BlockBox) {
                CSSBox c = ((BlockBox) b).first;
                if (c instanceof BlockBox)
                    collectBreaksIn((BlockBox) c);
            }
        }
    }

    /*
     * dynamic layout
     */

    public boolean layoutNextPage() {
        if (lastPage)
            return false;
        pageTop = pageBottom;
        // The page ends at the next break found within one page height below the previous page's
        // bottom.
        pageBottom = nextBreak(pageTop, pageHeight);

        /*
         * look ahead 2 pages; if the breaks make no progress, use a full page
         */
        int b2 = nextBreak(pageBottom, pageHeight);
        int b3 = nextBreak(b2, pageHeight);

        // In the non-forced path, a break can equal the y it starts from. If the two following
        // breaks both equal this one, a full page height is used so paging still advances.
        if (b2 == pageBottom && b3 == pageBottom)
            pageBottom = pageTop + pageHeight;

        // Reaching the layout height clamps the page and marks it last, so the next call returns
        // false.
        if (pageBottom >= getHeight()) {
            pageBottom = getHeight();
            lastPage = true;
        }
        return true;
    }

    public void printPage(Graphics g) {
        // The child graphics is offset by the margins, clipped to this page's band height and
        // translated up by pageTop. Layout y values between pageTop and pageBottom therefore land
        // on the page.
        g = g.create(marginLeft, marginTop, pageWidth, pageHeight);
        g.setClip(0, 0, pageWidth, pageBottom - pageTop);
        g.translate(0, -pageTop);
        paint(g);
        g.dispose();
    }

    public void dispose() {
        clear();
    }

    public void paintCallback(Graphics g, ObjectPainter painter) {
        // Painters that are AWT components are drawn with printAll, and others go through the
        // normal layout callback.
        if (painter instanceof Component) {
            ((Component) painter).printAll(g);
        } else {
            super.paintCallback(g, painter);
        }
    }

    private int nextBreak(int y, int pageHeight) {
        /*
         * forced page breaks?
         */
        if (forcedBreaks.size() > 0) {
            // The first forced break in list order that lies above y and within one page wins. If
            // there is none, contentEnd decides how far content fits, falling back to a full page.
            for (int i = 0; i < forcedBreaks.size(); i++) {
                int b = ((Integer) forcedBreaks.elementAt(i)).intValue();

                if (b > y && b <= y + pageHeight)
                    return b;
            }
            /*
             * we need to have a least one page
             */
            int cy = contentEnd(topBox, y, pageHeight);

            if (cy > y)
                return cy;
            else
                return y + pageHeight;
        } else {
            /*
             * is there something on the page?
             */
            ((Integer) breaks.elementAt(breaks.size() - 1)).intValue();

            // Picks the first adjacent pair whose first value lies on this page and whose second
            // lies on the following page. For y 0, pageHeight 100 and breaks 40, 150, this returns
            // 40.
            for (int i = 0; i < breaks.size() - 1; i++) {
                Integer a = (Integer) breaks.elementAt(i);
                Integer b = (Integer) breaks.elementAt(i + 1);

                if (a.intValue() >= y && a.intValue() < y + pageHeight && b.intValue() > y + pageHeight && b.intValue() < y + pageHeight + pageHeight) {
                    return a.intValue();
                }
            }
        }

        /*
         * no luck. just force a break.
         */
        return y + pageHeight;
    }

    /*
     * how far the content of a box fits on a page starting at childTop
     */
    int contentEnd(CSSBox block, int childTop, int pageHeight) {
        // Returns the lowest y, in block's coordinates, that content fills on a page starting at
        // childTop. Children of a pure block that end on the page are taken whole, shrinking the
        // remaining pageHeight. The first child that reaches the page bottom is entered
        // recursively, in its own coordinates.
        int cy = childTop;

        if (block instanceof BlockBox) {
            BlockBox parent = (BlockBox) block;

            if (parent.isPureBlock) {
                for (CSSBox b = parent.first; b != null; b = b.next) {
                    /*
                     * skip boxes that end above the current position
                     */
                    if (b.oy + b.height > cy) {
                        if (b.oy + b.height >= cy + pageHeight) {
                            int childPageTop = cy - b.oy;
                            int _pageHeight = pageHeight;

                            // When the child starts below cy, its page loses that gap in height
                            // and its own page starts at 0.
                            if (childPageTop < 0) {
                                _pageHeight += childPageTop;
                                childPageTop = 0;
                            }
                            int currentSize = contentEnd(b, childPageTop, _pageHeight);

                            /*
                             * we have some content
                             */
                            if (currentSize > childPageTop)
                                cy = b.oy + currentSize;
                            return cy;
                        } else {
                            int __pageHeight = b.oy + b.height;

                            pageHeight -= __pageHeight - cy;
                            cy = __pageHeight;
                        }
                    }
                }
            } else {
                // Line blocks store three ints per line, and the third packs two 16-bit heights
                // that are summed: 0x000A0005 gives 10 + 5 = 15. Lines are added until one would
                // reach the page bottom.
                int[] lines = parent.lines;
                int _sizeLines = parent.sizeLines;

                for (int i = 0; i < _sizeLines; i += 3) {
                    int lineHeight = (lines[i + 2] & 0xffff) + (lines[i + 2] >> 16);

                    if (cy + lineHeight >= childTop + pageHeight)
                        break;
                    else
                        cy += lineHeight;
                }
            }
        }
        return cy;
    }
}
