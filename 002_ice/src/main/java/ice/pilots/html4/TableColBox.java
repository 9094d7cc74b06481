/*
 * Represents a table column or column group: it keeps its DOM element and a span taken from the
 * span attribute, where values of 0 or less give 1. A group instead takes its span from its number
 * of child nodes when it has any. A group keeps a singly linked list of non-group column children,
 * and addChild drops anything else while still returning itself. dispose frees the children before
 * clearing the list and the element.
 */
package ice.pilots.html4;

class TableColBox extends CSSBox {

    TableColBox(DElement node, CSSAttribs attribs, CSSLayout cssLayout, boolean isGroup) {
        super(attribs, cssLayout);
        element = node;
        this.isGroup = isGroup;

	    int val = element.getAttributeAsInt("span");
        if (val <= 0) 
            span = 1;
        else 
            span = val;
        if (isGroup) {
           val = 1;
           // A group with no child nodes keeps the span from its attribute.
           val = element.getChildNodes().getLength();
           if (val > 0)
               span = val;
        }
    }

    void dispose() {
        for (CSSBox child = firstChild, next; child != null; child = next) {
            next = child.next;
            child.dispose();
        }

        lastChild = null;
        firstChild = null;
        super.dispose();
        element = null;
    }

    CSSBox getFirstChild() {
        return firstChild;
    }

    DNode getDomNode() {
        return element;
    }

    CSSBox addChild(CSSBox child) {
        if (child instanceof TableColBox && isGroup && !((TableColBox)child).isGroup) {
            if (firstChild == null) {
                lastChild = child;
                firstChild = child;
                child.next = null;
            } else {
                lastChild.next = child;
                child.next = null;
                lastChild = child;
            }
            child.setParent(this);
        }
        return this;
    }

    public String toString() {
        return "tablecol" + super.toString();
    }

    /*---------------------------------------------------------*/
    private DElement element;
    CSSBox firstChild;
    CSSBox lastChild;
    /*---------------------------------------------------------*/
    int span = 1;
    boolean isGroup = false;
}
