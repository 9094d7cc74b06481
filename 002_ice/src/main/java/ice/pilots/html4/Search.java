package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Finds text in a page (ThePilot.getSearch). The text nodes that have boxes are searched in
 * document order, each find going on after the last match; a match becomes the selection and is
 * scrolled into view.
 */
public class Search {
    DDocument doc;
    CSSLayout cssLayout;

    private String text;
    // the text node of the last match and the offset after it; null to start from the top
    private DTextNode node;
    private int offset;

    public Search(DDocument doc, CSSLayout cssLayout) {
        this.doc = doc;
        this.cssLayout = cssLayout;
    }

    /** Finds the first occurrence of text in the page; false when there is none. */
    public boolean find(String text) {
        this.text = text;
        node = null;
        return findNext();
    }

    /**
     * Finds the occurrence after the last one found. False when there is no more; the next call
     * starts from the top again.
     */
    public boolean findNext() {
        // A null text ends the loop at once, so find(null) returns false. After a match the walk
        // resumes in the matched node itself.
        for (DNode n = node == null ? doc.getDocumentDElement() : node; n != null && text != null; n = nextNode(n)) {
            // Nodes that have no box are not shown, so they are skipped.
            if (n instanceof DTextNode && cssLayout.findBoxForNode(n) != null) {
                // Only the node of the last match resumes at offset, just past that match, so
                // matches never overlap. In "aaa", "aa" is found only at 0.
                int at = ((DTextNode) n).getData().indexOf(text, n == node ? offset : 0);
                if (at >= 0) {
                    select((DTextNode) n, at);
                    return true;
                }
            }
        }
        // Cleared so that the next findNext starts from the top again.
        node = null;
        return false;
    }

    private void select(DTextNode match, int at) {
        node = match;
        offset = at + text.length();
        cssLayout.selection.setRange(match, at, match, offset);
        cssLayout.hasSelection = true;
        CSSLayoutListener view = cssLayout.listener;
        if (view != null) {
            Point box = new Point(), scroll = view.getScrollPosition(new Point());
            cssLayout.findBoxForNode(match).findAbsolutePosition(box);
            // Scrolls only when the top of the match's box lies outside the view. Only the
            // vertical position changes; x is kept.
            if (box.y < scroll.y || box.y >= scroll.y + view.getViewDimension(new Dimension()).height) {
                view.setScrollPosition(scroll.x, box.y);
            }
            view.reqRepaint();
        }
    }

    // the node after n in document order: its first child, else the next sibling of n or of an ancestor
    private static DNode nextNode(DNode n) {
        if (n.first != null) {
            return n.first;
        }
        while (n != null && n.next == null) {
            n = n.parent;
        }
        return n == null ? null : n.next;
    }
}
