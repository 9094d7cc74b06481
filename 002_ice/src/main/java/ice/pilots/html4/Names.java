/*
 * Maps tag and attribute names to integer ids and back through two fixed tables and three
 * namespace slots: 0 for no namespace, 1 for the extras with a null URI, and 2 for XHTML. The
 * constructor fills slot 2 with lower-case tag names and the standard attributes, and slot 1 with
 * the extra attributes. Lookups normalize HTML names and then fall back to slot 1, while the
 * reverse getters index the tables directly.
 */
package ice.pilots.html4;

/**
 * The tag and attribute ids. A tag's id is its 1-based position in the HTML 4.01 element index,
 * an attribute's id its position in the HTML 4.01 attribute index; 92 is the internal id of text
 * nodes. Names used by pages but not in HTML 4.01 follow in their own namespace (1). HTML names
 * are in namespace 2; lookups in 2, and in 0 (no namespace mode), also find the extras, ignoring
 * case.
 */
public class Names {
    static final String XHTML = "http://www.w3.org/1999/xhtml";

    /**
     * Slot 0 is null so ids start at 1. The last entry, #text at 92, is not put in any lookup map,
     * so it is reached only through getTagName.
     */
    private static final String[] TAGS = {
        null, "A", "ABBR", "ACRONYM", "ADDRESS", "APPLET", "AREA", "B", "BASE", "BASEFONT", "BDO",
        "BIG", "BLOCKQUOTE", "BODY", "BR", "BUTTON", "CAPTION", "CENTER", "CITE", "CODE", "COL",
        "COLGROUP", "DD", "DEL", "DFN", "DIR", "DIV", "DL", "DT", "EM", "FIELDSET", "FONT", "FORM",
        "FRAME", "FRAMESET", "H1", "H2", "H3", "H4", "H5", "H6", "HEAD", "HR", "HTML", "I", "IFRAME",
        "IMG", "INPUT", "INS", "ISINDEX", "KBD", "LABEL", "LEGEND", "LI", "LINK", "MAP", "MENU",
        "META", "NOFRAMES", "NOSCRIPT", "OBJECT", "OL", "OPTGROUP", "OPTION", "P", "PARAM", "PRE",
        "Q", "S", "SAMP", "SCRIPT", "SELECT", "SMALL", "SPAN", "STRIKE", "STRONG", "STYLE", "SUB",
        "SUP", "TABLE", "TBODY", "TD", "TEXTAREA", "TFOOT", "TH", "THEAD", "TITLE", "TR", "TT", "U",
        "UL", "VAR", "#text"
    };

    private static final String[] ATTRS = {
        null, "abbr", "accept-charset", "accept", "accesskey", "action", "align", "alink", "alt",
        "archive", "axis", "background", "bgcolor", "border", "cellpadding", "cellspacing", "char",
        "charoff", "charset", "checked", "cite", "class", "classid", "clear", "code", "codebase",
        "codetype", "color", "cols", "colspan", "compact", "content", "coords", "data", "datetime",
        "declare", "defer", "dir", "disabled", "enctype", "face", "for", "frame", "frameborder",
        "headers", "height", "href", "hreflang", "hspace", "http-equiv", "id", "ismap", "label",
        "lang", "language", "link", "longdesc", "marginheight", "marginwidth", "maxlength", "media",
        "method", "multiple", "name", "nohref", "noresize", "noshade", "nowrap", "object", "onblur",
        "onchange", "onclick", "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup",
        "onload", "onmousedown", "onmousemove", "onmouseout", "onmouseover", "onmouseup", "onreset",
        "onselect", "onsubmit", "onunload", "profile", "prompt", "readonly", "rel", "rev", "rows",
        "rowspan", "rules", "scheme", "scope", "scrolling", "selected", "shape", "size", "span",
        "src", "standby", "start", "style", "summary", "tabindex", "target", "text", "title", "type",
        "usemap", "valign", "value", "valuetype", "version", "vlink", "vspace", "width",
        // extras, namespace 1
        "topmargin", "event", "leftmargin", "point-size"
    };
    /**
     * This is the index of topmargin. Ids from here up are the extras, filed under namespace 1 by
     * the constructor and by getAttrNamespaceId.
     */
    private static final int FIRST_EXTRA_ATTR = 120;

    public static final Names instance = new Names();

    private final Namespace[] namespaces = {
        new Namespace("", 0), new Namespace(null, 1), new Namespace(XHTML, 2)
    };

    private Names() {
        // Stops before #text and stores keys in lower case, which is why lookups normalize names
        // first.
        for (int i = 1; i < TAGS.length - 1; i++) {
            namespaces[2].elements.put(TAGS[i].toLowerCase(), Integer.valueOf(i));
        }
        for (int i = 1; i < ATTRS.length; i++) {
            namespaces[i < FIRST_EXTRA_ATTR ? 2 : 1].attributes.put(ATTRS[i], Integer.valueOf(i));
        }
    }

    /** Lower case, the form HTML names and case-insensitive values are compared in. */
    public static String normalize(String s) {
        return s == null ? null : s.toLowerCase();
    }

    public int getNamespace(String uri) {
        for (int i = 0; i < namespaces.length; i++) {
            // Slot 1 has a null URI and is never returned. An empty string gives 0, the XHTML URI
            // gives 2, and anything else gives -1.
            if (namespaces[i].name != null && namespaces[i].name.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getTagId(int ns, char[] name, int off, int len) {
        return getTagId(ns, new String(name, off, len));
    }

    public int getTagId(int ns, String name) {
        return lookup(ns, name, true);
    }

    public int getAttrId(int ns, String name) {
        return lookup(ns, name, false);
    }

    private int lookup(int ns, String name, boolean tag) {
        if (ns < 0 || ns >= namespaces.length || name == null) {
            return -1;
        }
        // Namespace 1 is searched as given, without lowering case. getAttrId(0, "TopMargin")
        // lowers to topmargin, misses slot 2 and finds 120 in slot 1, but getAttrId(1,
        // "TopMargin") gives -1.
        boolean html = ns == 0 || ns == 2;
        String key = html ? normalize(name) : name;
        Object id = find(namespaces[html ? 2 : ns], key, tag);
        if (id == null && html) {
            id = find(namespaces[1], key, tag);
        }
        return id == null ? -1 : ((Integer) id).intValue();
    }

    private static Object find(Namespace n, String key, boolean tag) {
        return tag ? n.elements.get(key) : n.attributes.get(key);
    }

    public String getTagName(int id) {
        // Id 0, negatives and ids past the table give null, and 92 gives #text.
        return id > 0 && id < TAGS.length ? TAGS[id] : null;
    }

    public String getAttrName(int id) {
        return id > 0 && id < ATTRS.length ? ATTRS[id] : null;
    }

    /** The size of a table indexed by tag id. */
    public int getNumTags() {
        // This is 93, counting the unused slot 0 and #text, so an array of this size can be
        // indexed by any tag id.
        return TAGS.length;
    }

    public int getTagNamespaceId(int id) {
        // Every tag, whatever its id, reports namespace 2, so getTagNamespaceURI always gives the
        // XHTML URI.
        return 2;
    }

    public String getTagNamespaceURI(int id) {
        return namespaces[getTagNamespaceId(id)].name;
    }

    public int getAttrNamespaceId(int id) {
        // Extras from 120 up give 1, whose URI getAttrNamespaceURI returns as null.
        return id < FIRST_EXTRA_ATTR ? 2 : 1;
    }

    public String getAttrNamespaceURI(int id) {
        return namespaces[getAttrNamespaceId(id)].name;
    }
}
