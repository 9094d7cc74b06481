package ice.pilots.html4;

import java.util.Vector;

/**
 * One compound part of a selector: a tag id (0 for any, -1 for a name that is no tag), its
 * attribute conditions (class, id and [attr] tests) and the static pseudo-classes :link and
 * :first-child. combinator joins it to the part before it: ' ', '>' or '+'.
 */
class SimpleSelector {
    static final int LINK = 1, FIRST_CHILD = 2;

    int tag;
    char combinator = ' ';
    private final Vector attributes = new Vector();
    private int pseudoClasses;
    private int attributeWeight;

    SimpleSelector(int tag) {
        this.tag = tag;
    }

    /** weight is the condition's share of the specificity: 100 for an id, 10 for others. */
    void addAttribute(AttributeSelector a, int weight) {
        attributes.addElement(a);
        attributeWeight += weight;
    }

    void addPseudoClass(int pseudoClass) {
        pseudoClasses |= pseudoClass;
    }

    /** The CSS2 specificity of this part: ids count 100, other attributes and pseudo-classes 10, the tag 1. */
    int specificity() {
        // Any tag other than 0 counts 1, including -1. For example, p.x:first-child gives 1 + 10 +
        // 10 = 21.
        return (tag != 0 ? 1 : 0) + attributeWeight + 10 * Integer.bitCount(pseudoClasses);
    }

    boolean match(DElement elem) {
        if (tag != 0 && tag != elem.nameId) {
            return false;
        }
        for (int i = 0; i < attributes.size(); i++) {
            if (!((AttributeSelector) attributes.elementAt(i)).match(elem)) {
                return false;
            }
        }
        // :link puts a fixed condition on nameId and one attribute of the element.
        if ((pseudoClasses & LINK) != 0 && !(elem.nameId == 1 && elem.getAttribute(46) != null)) {
            return false;
        }
        // :first-child holds when no element sibling comes before; text and other non-element
        // nodes before it are ignored.
        return (pseudoClasses & FIRST_CHILD) == 0 || previousElement(elem) == null;
    }

    static DElement previousElement(DNode n) {
        for (DNode p = n.prev; p != null; p = p.prev) {
            if (p instanceof DElement) {
                return (DElement) p;
            }
        }
        return null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(tag > 0 ? Names.instance.getTagName(tag).toLowerCase() : tag == 0 ? "" : "?");
        for (int i = 0; i < attributes.size(); i++) {
            sb.append(attributes.elementAt(i));
        }
        sb.append((pseudoClasses & LINK) != 0 ? ":link" : "").append((pseudoClasses & FIRST_CHILD) != 0 ? ":first-child" : "");
        // A part with no tag, attribute or pseudo-class prints as "*".
        return sb.length() == 0 ? "*" : sb.toString();
    }
}
