/*
 * Maps each HTMLIFrameElement property to one numeric attribute id in DElement's storage. A getter
 * and its setter use the same id, so a read returns what was last set under it.
 */
package ice.pilots.html4;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLIFrameElement;

/**
 * IFRAME: its attributes; the page inside is shown by its own pilot, so it has no content
 * document here.
 */
public class DIFrameElement extends DElement implements HTMLIFrameElement {

    protected DIFrameElement(DDocument doc, int tag) {
        super(doc, tag);
    }

    /**
     * The numbers are positions in Names' attribute table: 6 align, 43 frameborder, 45 height, 56
     * longdesc, 57 marginheight, 58 marginwidth, 63 name, 97 scrolling, 102 src, 119 width.
     */
    public String getAlign() { return getAttribute(6); }
    public void setAlign(String v) { setAttribute(6, v); }
    public String getFrameBorder() { return getAttribute(43); }
    public void setFrameBorder(String v) { setAttribute(43, v); }
    public String getHeight() { return getAttribute(45); }
    public void setHeight(String v) { setAttribute(45, v); }
    public String getLongDesc() { return getAttribute(56); }
    public void setLongDesc(String v) { setAttribute(56, v); }
    public String getMarginHeight() { return getAttribute(57); }
    public void setMarginHeight(String v) { setAttribute(57, v); }
    public String getMarginWidth() { return getAttribute(58); }
    public void setMarginWidth(String v) { setAttribute(58, v); }
    public String getName() { return getAttribute(63); }
    public void setName(String v) { setAttribute(63, v); }
    public String getScrolling() { return getAttribute(97); }
    public void setScrolling(String v) { setAttribute(97, v); }
    public String getSrc() { return getAttribute(102); }
    public void setSrc(String v) { setAttribute(102, v); }
    public String getWidth() { return getAttribute(119); }
    public void setWidth(String v) { setAttribute(119, v); }

    /**
     * Always null, whatever src holds, so callers cannot reach the framed page through this
     * element.
     */
    public Document getContentDocument() {
        return null;
    }
}
