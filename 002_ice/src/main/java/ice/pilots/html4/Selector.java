package ice.pilots.html4;

import java.util.Vector;

/**
 * A selector: its simple selectors in source order, the last one being the element matched, its
 * specificity, and the pseudo flags of the state or pseudo-element its rule applies to (1 hover,
 * 2 active, 4 focus, 8 :before, 0x10 :after; 0 for the plain element).
 */
class Selector {
    static final byte HOVER = 1, ACTIVE = 2, FOCUS = 4, BEFORE = 8, AFTER = 0x10;

    int specificity;
    final Vector simpleSelectors = new Vector();
    byte pseudoFlags;

    void add(SimpleSelector s) {
        simpleSelectors.addElement(s);
        // Specificity sums over the parts: "div.a > p" gives 11 + 1 = 12.
        specificity += s.specificity();
    }

    boolean match(DElement elem) {
        return match(elem, simpleSelectors.size() - 1);
    }

    /** Part i matches elem, and the parts before it match along the combinators. */
    private boolean match(DElement elem, int i) {
        SimpleSelector s = (SimpleSelector) simpleSelectors.elementAt(i);
        if (!s.match(elem)) {
            return false;
        }
        if (i == 0) {
            return true;
        }
        // The combinator belongs to part i and links it to part i - 1. '+' accepts only the
        // element sibling directly before.
        if (s.combinator == '+') {
            DElement prev = SimpleSelector.previousElement(elem);
            return prev != null && match(prev, i - 1);
        }
        // A descendant combinator tries every ancestor, backtracking when an earlier part fails.
        // '>' stops after the parent.
        for (DNode p = elem.getParentDNode(); p instanceof DElement; p = p.getParentDNode()) {
            if (match((DElement) p, i - 1)) {
                return true;
            }
            if (s.combinator == '>') {
                return false;
            }
        }
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < simpleSelectors.size(); i++) {
            SimpleSelector s = (SimpleSelector) simpleSelectors.elementAt(i);
            sb.append(i == 0 ? "" : s.combinator == ' ' ? " " : " " + s.combinator + " ").append(s);
        }
        // The order of these names must follow the flag bits: names[i] is flag 1 << i.
        String[] names = {":hover", ":active", ":focus", ":before", ":after"};
        for (int i = 0; i < names.length; i++) {
            sb.append((pseudoFlags & (1 << i)) != 0 ? names[i] : "");
        }
        return sb.toString();
    }
}
