/*
 * Holds the property and keyword name tables with their lookup maps, turns a declaration's text
 * into a linked list of CSSDecl entries, and applies one entry to a CSSAttribs. parseDeclaration
 * finds the property id, drops any '!' suffix, splits the value into tokens, and either passes one
 * token to parseValue or lets a shorthand helper spread the tokens over the longhand ids.
 * parseValue keeps a keyword as the entry's type and stores other values as a negative type with a
 * value object. applyDecl later reads the id and type back, resolving lengths through CSSUtil and
 * font sizes through FontCache against the zoom.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The CSS property and keyword tables, the parsing of a declaration's value into CSSDecl
 * entries, and the application of a declaration to a CSSAttribs.
 * Property ids index propertyNames (CSSMatcher relies on 34 content, 35 counter-increment,
 * 36 counter-reset, 46 font-size); keyword ids index keywordNames and are the values kept in
 * CSSAttribs (8 none, 41 block, 124 static, 140 baseline, 148 dotted...).
 */
class CSSLookup
{
    /**
     * Ids count from 1 in list order: 1 background, 60 margin, 61 to 64 margin-top to margin-left,
     * 102 z-index.
     */
    static final char[][] propertyNames = table(new String[] {
        "background", "background-attachment", "background-color", "background-image",
        "background-position", "background-repeat", "border", "border-collapse", "border-color",
        "border-spacing", "border-style", "border-top", "border-right", "border-bottom",
        "border-left", "border-top-color", "border-right-color", "border-bottom-color",
        "border-left-color", "border-top-style", "border-right-style", "border-bottom-style",
        "border-left-style", "border-top-width", "border-right-width", "border-bottom-width",
        "border-left-width", "border-width", "bottom", "caption-side", "clear", "clip", "color",
        "content", "counter-increment", "counter-reset", "cue", "cursor", "direction", "display",
        "elevation", "empty-cells", "float", "font", "font-family", "font-size",
        "font-size-adjust", "font-stretch", "font-style", "font-variant", "font-weight", "height",
        "left", "letter-spacing", "line-height", "list-style", "list-style-image",
        "list-style-position", "list-style-type", "margin", "margin-top", "margin-right",
        "margin-bottom", "margin-left", "marker-offset", "max-height", "max-width", "min-height",
        "min-width", "orphans", "outline", "outline-color", "outline-style", "outline-width",
        "overflow", "padding", "padding-top", "padding-right", "padding-bottom", "padding-left",
        "page-break-after", "page-break-before", "page-break-inside", "position", "quotes",
        "right", "size", "table-layout", "text-align", "text-decoration", "text-indent",
        "text-shadow", "text-transform", "top", "unicode-bidi", "vertical-align", "visibility",
        "white-space", "widows", "width", "word-spacing", "z-index"});

    /**
     * Keyword ids also count from 1, so a found keyword is always positive: 1 inherit, 8 none, 15
     * auto, 160 pre-line.
     */
    static final char[][] keywordNames = table(new String[] {
        "inherit", "left", "right", "progress", "scroll", "fixed", "transparent", "none",
        "repeat", "repeat-x", "repeat-y", "no-repeat", "collapse", "separate", "auto", "top",
        "bottom", "both", "open-quote", "close-quote", "no-open-quote", "no-close-quote",
        "crosshair", "default", "pointer", "move", "e-resize", "ne-resize", "nw-resize",
        "n-resize", "se-resize", "sw-resize", "s-resize", "w-resize", "text", "wait", "help",
        "ltr", "rtl", "inline", "block", "list-item", "run-in", "compact", "marker", "table",
        "inline-table", "table-row-group", "table-header-group", "table-footer-group",
        "table-row", "table-column-group", "table-column", "table-cell", "table-caption", "show",
        "hide", "caption", "icon", "menu", "message-box", "small-caption", "status-bar", "serif",
        "sans-serif", "cursive", "fantasy", "monospace", "xx-small", "x-small", "small",
        "medium", "large", "x-large", "xx-large", "larger", "smaller", "normal", "wider",
        "narrower", "ultra-condensed", "extra-condensed", "condensed", "semi-condensed",
        "semi-expanded", "expanded", "extra-expanded", "ultra-expanded", "italic", "oblique",
        "small-caps", "bold", "bolder", "lighter", "inside", "outside", "disc", "circle",
        "square", "decimal", "decimal-leading-zero", "lower-roman", "upper-roman",
        "lower-greek", "lower-alpha", "lower-latin", "upper-alpha", "upper-latin", "hebrew",
        "armenian", "georgian", "cjk-ideographic", "hiragana", "katakana", "hiragana-iroha",
        "katakana-iroha", "crop", "cross", "invert", "visible", "hidden", "always", "avoid",
        "static", "relative", "absolute", "portrait", "landscape", "center", "justify",
        "underline", "overline", "line-through", "blink", "capitalize", "uppercase",
        "lowercase", "embed", "bidi-override", "baseline", "sub", "super", "text-top",
        "middle", "text-bottom", "pre", "nowrap", "dotted", "dashed", "solid", "double",
        "groove", "ridge", "inset", "outset", "thin", "thick", "pre-wrap", "hand", "pre-line"});

    private static final Hashtable propertyIds = index(propertyNames);
    private static final Hashtable keywordIds = index(keywordNames);

    /** Unspecified length, as in CSSAttribs. */
    private static final int UNSET = -123456;

    private static char[][] table(String[] names)
    {
        // Slot 0 stays null, so no name gets id 0, and find's -1 stays free for "not found".
        char[][] t = new char[names.length + 1][];
        for (int i = 0; i < names.length; i++)
            t[i + 1] = names[i].toCharArray();
        return t;
    }

    private static Hashtable index(char[][] t)
    {
        Hashtable h = new Hashtable();
        for (int i = 1; i < t.length; i++)
            h.put(new String(t[i]), new Integer(i));
        return h;
    }

    private static int find(Hashtable h, String name)
    {
        // The name is trimmed and lowercased, so " Margin-Top " finds 61.
        Integer id = (Integer)h.get(name.trim().toLowerCase());
        return id == null ? -1 : id.intValue();
    }

    /** The property id of name, or -1. */
    static int property(String name)
    {
        return find(propertyIds, name);
    }

    static int property(char[] buf, int off, int len)
    {
        return find(propertyIds, new String(buf, off, len));
    }

    /** The keyword id of name, or -1. */
    static int keyword(String name)
    {
        return find(keywordIds, name);
    }

    /**
     * The list style keyword named by name; 100 (decimal) when it names none.
     */
    static int getListStyle(String name)
    {
        int id = keyword(name);
        // 97 to 116 are disc to katakana-iroha; "square" gives 99, while an unknown name gives
        // 100.
        return (id >= 97 && id <= 116) || id == 8 ? id : 100;
    }

    //======================================================= parsing

    /**
     * Parse the declaration whose property name is at propOff and value at valOff.
     * A shorthand gives a list of declarations linked by next; null when the
     * property is unknown or the value is not valid for it.
     */
    static CSSDecl parseDeclaration(char[] buf, int propOff, int propLen, int valOff, int valLen)
    {
        int id = property(buf, propOff, propLen);
        if (id < 0)
            return null;
        String value = new String(buf, valOff, valLen).trim();
        // Everything from '!' onward is dropped, so "red !important" parses as "red" and no
        // importance is kept.
        int bang = value.indexOf('!');
        if (bang >= 0)
            value = value.substring(0, bang).trim();
        if (value.length() == 0)
            return null;
        // content and font-family take the whole value, because their strings and comma lists can
        // contain spaces.
        if (id == 34 || id == 45)
            return parseValue(id, value);
        String[] tokens = split(value);
        switch (id) {
        // Each shorthand names its first longhand; for margin, 61 to 64 are top, right, bottom and
        // left.
        case 60: return sides(61, tokens);                      // margin
        case 76: return sides(77, tokens);                      // padding
        case 28: return sides(24, tokens);                      // border-width
        case 11: return sides(20, tokens);                      // border-style
        case 9:  return sides(16, tokens);                      // border-color
        case 7:                                                 // border
            CSSDecl all = null;
            // Sides are built from left down to top and each one is put in front, so the list runs
            // top, right, bottom, left. Each side parses the tokens again, so every entry is its
            // own object with its own next.
            for (int side = 3; side >= 0; side--)
                all = append(border(side, tokens), all);
            return all;
        case 12: case 13: case 14: case 15:                     // border-top ... border-left
            // border-top is 12, so id - 12 gives side 0 to 3.
            return border(id - 12, tokens);
        case 1:  return background(tokens);
        case 44: return font(value, tokens);
        case 56: return listStyle(tokens);
        case 71: return outline(tokens);
        case 35: case 36: return counters(id, tokens);
        case 90:                                                // text-decoration
            CSSDecl list = null;
            // Builds one entry per token, kept in token order; applyDecl ORs their bits together.
            for (int i = tokens.length - 1; i >= 0; i--)
                list = append(parseValue(id, tokens[i]), list);
            return list;
        default:
            // Longhands use only the first token. A trimmed, non-empty value always gives at least
            // one token.
            return parseValue(id, tokens[0]);
        }
    }

    /** Split a value at white space, keeping quoted strings and parentheses whole. */
    private static String[] split(String value)
    {
        Vector v = new Vector();
        int depth = 0, start = -1;
        char quote = 0;
        // The extra pass at i == length sees a sentinel space that flushes the last token.
        for (int i = 0; i <= value.length(); i++) {
            char c = i < value.length() ? value.charAt(i) : ' ';
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                // Whitespace splits only outside quotes and parentheses, so "url(a b.png)
                // no-repeat" gives two tokens.
                depth--;
            } else if (depth <= 0 && Character.isWhitespace(c)) {
                if (start >= 0) v.addElement(value.substring(start, i));
                start = -1;
                continue;
            }
            // Any character that does not split, including an opening quote or parenthesis, starts
            // a token when none is open.
            if (start < 0) start = i;
        }
        String[] tokens = new String[v.size()];
        v.copyInto(tokens);
        return tokens;
    }

    /** Link list after decl (which may be a list itself); either may be null. */
    private static CSSDecl append(CSSDecl decl, CSSDecl list)
    {
        // A null decl leaves list as it is, so in font, list-style, outline and text-decoration a
        // value that failed to parse is simply left out.
        if (decl == null) return list;
        CSSDecl last = decl;
        while (last.next != null) last = last.next;
        // Walks to the end of decl's own chain so that a multi-entry decl, such as one side of
        // border, stays whole.
        last.next = list;
        return decl;
    }

    /** One to four values for the top, right, bottom and left properties from first on. */
    private static CSSDecl sides(int first, String[] t)
    {
        if (t.length > 4) return null;
        // pick maps sides to tokens: one token gives {0,0,0,0}, two give {0,1,0,1}, three give
        // {0,1,2,1}, and four give {0,1,2,3}.
        int[] pick = { 0, t.length > 1 ? 1 : 0, t.length > 2 ? 2 : 0, t.length > 3 ? 3 : t.length > 1 ? 1 : 0 };
        CSSDecl list = null;
        for (int side = 3; side >= 0; side--) {
            CSSDecl d = parseValue(first + side, t[pick[side]]);
            // One bad value fails the whole shorthand.
            if (d == null) return null;
            d.next = list;
            list = d;
        }
        return list;
    }

    /** width, style and colour of one side (0 top, 1 right, 2 bottom, 3 left). */
    private static CSSDecl border(int side, String[] t)
    {
        CSSDecl list = null;
        for (int i = t.length - 1; i >= 0; i--) {
            int kw = keyword(t[i]);
            // Style keywords (none, hidden, dotted to outset) go to 20, the style properties;
            // thin, medium, thick or a number-like token go to 24, the widths; anything else goes
            // to 16, the colours. side adds 0 to 3.
            int id = isBorderStyle(kw) ? 20 : kw == 156 || kw == 72 || kw == 157 || isLength(t[i]) ? 24 : 16;
            CSSDecl d = parseValue(id + side, t[i]);
            if (d == null) return null;
            d.next = list;
            list = d;
        }
        return list;
    }

    private static boolean isBorderStyle(int kw)
    {
        // 8 is none, 121 hidden, and 148 to 155 dotted to outset.
        return kw == 8 || kw == 121 || (kw >= 148 && kw <= 155);
    }

    private static boolean isLength(String s)
    {
        // Only the first character is tested, and parseLength later rejects text that is not a
        // length. Callers pass non-empty tokens only.
        char c = s.charAt(0);
        return (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+';
    }

    private static CSSDecl background(String[] t)
    {
        CSSDecl list = null;
        for (int i = t.length - 1; i >= 0; i--) {
            int kw = keyword(t[i]);
            int id;
            // repeat to no-repeat go to 6 (repeat), scroll or fixed to 2 (attachment), and none or
            // url( to 4 (image). The position words top, bottom, left, right and center, and any
            // length, are skipped, so the shorthand never sets background-position; every other
            // token is tried as colour 3.
            if (kw >= 9 && kw <= 12) id = 6;
            else if (kw == 5 || kw == 6) id = 2;
            else if (kw == 8 || t[i].regionMatches(true, 0, "url(", 0, 4)) id = 4;
            else if (kw == 16 || kw == 17 || kw == 2 || kw == 3 || kw == 129 || isLength(t[i])) continue;
            else id = 3;
            CSSDecl d = parseValue(id, t[i]);
            if (d == null) return null;
            d.next = list;
            list = d;
        }
        return list;
    }

    private static CSSDecl font(String value, String[] t)
    {
        CSSDecl list = null;
        int i = 0;
        for (; i < t.length; i++) {
            int kw = keyword(t[i]);
            int id;
            // Tokens before the size: italic or oblique give 49, small-caps gives 50, and bold,
            // bolder, lighter or a three-character weight such as "700" give 51; normal is
            // skipped. The first other token is taken as the size.
            if (kw == 89 || kw == 90) id = 49;
            else if (kw == 91) id = 50;
            else if (kw >= 92 && kw <= 94 || (isLength(t[i]) && t[i].length() == 3 && t[i].endsWith("00"))) id = 51;
            else if (kw == 78) continue;
            else break;
            // append(list, x) adds x at the end, so entries keep token order.
            list = append(list, parseValue(id, t[i]));
        }
        // With no size token, the font shorthand gives nothing.
        if (i >= t.length) return null;
        String size = t[i];
        int slash = size.indexOf('/');
        // Example "bold 12px/1.5 Arial" gives a weight entry, line-height "1.5" (55), font-size
        // "12px" (46) and then family "Arial" (45).
        if (slash > 0) {
            list = append(list, parseValue(55, size.substring(slash + 1)));
            size = size.substring(0, slash);
        }
        CSSDecl d = parseValue(46, size);
        if (d == null) return null;
        list = append(list, d);
        // The family is cut from the original value rather than from the tokens, so quoted names
        // and commas survive; indexOf finds the first place where the size token appears.
        int at = value.indexOf(t[i]) + t[i].length();
        // Without a token after the size, no family entry is made.
        if (i + 1 < t.length)
            list = append(list, parseValue(45, value.substring(at).trim()));
        return list;
    }

    private static CSSDecl listStyle(String[] t)
    {
        CSSDecl list = null;
        for (int i = t.length - 1; i >= 0; i--) {
            int kw = keyword(t[i]);
            // inside or outside give 58 (position), url( gives 57 (image), and anything else gives
            // 59 (type).
            int id = kw == 95 || kw == 96 ? 58 : t[i].regionMatches(true, 0, "url(", 0, 4) ? 57 : 59;
            list = append(parseValue(id, t[i]), list);
        }
        return list;
    }

    private static CSSDecl outline(String[] t)
    {
        CSSDecl list = null;
        for (int i = t.length - 1; i >= 0; i--) {
            int kw = keyword(t[i]);
            // Same scheme as border, with 73 for style, 74 for width and 72 for colour.
            int id = isBorderStyle(kw) ? 73 : kw == 156 || kw == 72 || kw == 157 || isLength(t[i]) ? 74 : 72;
            list = append(parseValue(id, t[i]), list);
        }
        return list;
    }

    /** counter-reset and counter-increment: name and Integer pairs, the number defaulting to 0 or 1. */
    private static CSSDecl counters(int id, String[] t)
    {
        // "none" on its own is kept as keyword 8.
        if (t.length == 1 && keyword(t[0]) == 8)
            return new CSSDecl(id, 8, null);
        Vector v = new Vector();
        for (int i = 0; i < t.length; i++) {
            // Example: counter-increment "chapter 2 section" gives [chapter, 2, section, 1];
            // counter-reset defaults to 0. A number-like token that is not an integer, such as
            // "1.5", fails the whole value.
            int n = id == 36 ? 0 : 1;
            v.addElement(t[i]);
            if (i + 1 < t.length && isLength(t[i + 1])) {
                try {
                    n = Integer.parseInt(t[i + 1]);
                    i++;
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            v.addElement(new Integer(n));
        }
        // Type -13 marks the Vector of name and count pairs.
        return new CSSDecl(id, -13, v);
    }

    /** One value of property id: a keyword, a colour, a string, a URL, a rect or a length. */
    static CSSDecl parseValue(int id, String s)
    {
        if (s.length() == 0) return null;
        // Any keyword is accepted for any property here; whether it means something for that
        // property is left to applyDecl.
        int kw = keyword(s);
        if (kw > 0)
            return new CSSDecl(id, kw, null);
        char c = s.charAt(0);
        switch (id) {
        case 34:                                                // content
            // The quotes are stripped, so "'abc'" gives abc; when the closing quote is missing,
            // only the opening one is dropped.
            if (c == '"' || c == '\'')
                s = s.substring(1, s.length() > 1 && s.charAt(s.length() - 1) == c ? s.length() - 1 : s.length());
            return new CSSDecl(id, -1, s);
        case 45:                                                // font-family
            return new CSSDecl(id, -1, s);
        case 32: {                                              // clip
            CSSDecl d = new CSSDecl(id, 0, null);
            CSSUtil.parseRect(d, s);
            // parseRect leaves type 0 when the text is not a rect.
            return d.type == 0 ? null : d;
        }
        case 4: case 57:                                        // background-image, list-style-image
            // Image properties accept only url(...) values besides keywords; type -3 marks the url
            // string.
            if (!s.regionMatches(true, 0, "url(", 0, 4)) return null;
            char[] u = s.toCharArray();
            return new CSSDecl(id, -3, CSSUtil.parseURL(u, 0, u.length));
        case 3: case 16: case 17: case 18: case 19: case 33: case 72: {
            char[] cs = s.toCharArray();
            Color col = CSSUtil.parseColor(cs, 0, cs.length);
            // Type -2 marks a Color.
            return col == null ? null : new CSSDecl(id, -2, col);
        }
        default:
            break;
        }
        // Whatever remains must start like a number.
        if (!isLength(s))
            return null;
        CSSDecl d = new CSSDecl(id, 0, null);
        char[] cs = s.toCharArray();
        CSSUtil.parseLength(d, cs, 0, cs.length);
        if (d.type == 0)
            return null;
        // a unitless line-height is a factor of the font size
        if (id == 55 && Character.isDigit(s.charAt(s.length() - 1))) {
            // Stored as a percentage, so 1.5 becomes type -4 with 150.
            d.type = -4;
            d.value = new Float(((Float)d.value).floatValue() * 100);
        }
        return d;
    }

    //======================================================= applying

    /**
     * The font size in pixels that decl (a font-size declaration) gives an element whose
     * parent font size is attribs.fontSize.
     */
    static int fontSize(CSSDecl decl, CSSAttribs attribs, int zoom)
    {
        // The base is attribs.fontSize, the parent's size as the doc comment states.
        return fontSize(decl, attribs, attribs.fontSize, zoom);
    }

    private static int fontSize(CSSDecl decl, CSSAttribs attribs, int base, int zoom)
    {
        int t = decl.type;
        int size;
        // 69 to 75 (xx-small to xx-large) give FontCache sizes 0 to 6; 76 (larger) and 77
        // (smaller) step one up or down from base. Type -4 is a percentage, so 150 with base 16
        // gives 24. Type -5 multiplies base by the number and -6 takes half of that, so 2 with
        // base 16 gives 32 or 16. Other keywords, such as none, return base without clamping.
        if (t >= 69 && t <= 75)
            size = FontCache.getFontSize(t - 69, zoom);
        else if (t == 76 || t == 77)
            size = FontCache.getRelativeFontSize(t == 76 ? 1 : -1, base);
        else if (t == -4)
            size = (int)(((Float)decl.value).floatValue() * base / 100);
        else if (t == -5 || t == -6)
            size = (int)(((Float)decl.value).floatValue() * base / (t == -6 ? 2 : 1));
        else if (t < 0)
            size = CSSUtil.resolveLength(decl, attribs, zoom);
        else
            return base;
        // Results below FontCache.minFontSize are raised to it.
        return size < FontCache.minFontSize ? FontCache.minFontSize : size;
    }

    /** A length in pixels; thin, medium and thick border widths are 1, 3 and 5. */
    private static int length(CSSDecl d, CSSAttribs a, int zoom)
    {
        switch (d.type) {
        case 156: return 1;
        case 72:  return 3;
        case 157: return 5;
        // Keywords other than thin, medium and thick, such as none or auto, give 0.
        default:  return d.type < 0 ? CSSUtil.resolveLength(d, a, zoom) : 0;
        }
    }

    /**
     * A width, height, offset or side margin: unset for auto, else the length or, for a
     * percentage, the number with flag set in percentFlags.
     */
    private static int size(CSSDecl d, CSSAttribs a, int zoom, int flag)
    {
        // The flag is cleared first so a later value that is not a percentage replaces an earlier
        // percentage; a flag of 0 tracks nothing.
        a.percentFlags &= ~flag;
        // auto (15), none (8) and any other keyword give UNSET.
        if (d.type == 15 || d.type == 8 || d.type > 0)
            return UNSET;
        if (d.type == -4)
            a.percentFlags |= flag;
        return length(d, a, zoom);
    }

    private static int number(CSSDecl d)
    {
        // Only Float values give a number, truncated; anything else, such as a keyword, gives 0.
        return d.value instanceof Float ? ((Float)d.value).intValue() : 0;
    }

    /**
     * Apply decl to attribs. zoom is the 8.8 fixed point scale, parent the parent's
     * computed values (null for the root).
     */
    static void applyDecl(CSSAttribs a, CSSDecl decl, int zoom, CSSAttribs parent)
    {
        int t = decl.type;
        if (t == 1)
            return;                     // inherit: the copied parent values stay
        // Only a colour entry (-2) gives a Color. Any keyword leaves it null, so for background,
        // border and outline colours a keyword such as transparent clears the colour.
        Color color = t == -2 ? (Color)decl.value : null;
        switch (decl.id) {
        // fixed (6) sets bit 4; any other value clears it.
        case 2:  a.imageFlags = (byte)(t == 6 ? a.imageFlags | 4 : a.imageFlags & ~4); break;
        case 3:  a.backgroundColor = color; break;
        case 4:  a.backgroundImage = t == -3 ? decl.value : null; break;
        case 6:                                                 // background-repeat
            // paintBackground reads bit 1 as one column and bit 2 as one row: repeat-x gives 2,
            // repeat-y gives 1, no-repeat gives 3 and repeat gives 0.
            int norepeat = t == 10 ? 2 : t == 11 ? 1 : t == 12 ? 3 : 0;
            a.imageFlags = (byte)((a.imageFlags & ~3) | norepeat);
            break;
        case 10: a.borderSpacingH = a.borderSpacingV = length(decl, a, zoom); break;
        case 16: a.borderTopColor = color; break;
        case 17: a.borderRightColor = color; break;
        case 18: a.borderBottomColor = color; break;
        case 19: a.borderLeftColor = color; break;
        // hidden is stored as none.
        case 20: a.borderTopStyle = t == 121 ? 8 : t; break;
        case 21: a.borderRightStyle = t == 121 ? 8 : t; break;
        case 22: a.borderBottomStyle = t == 121 ? 8 : t; break;
        case 23: a.borderLeftStyle = t == 121 ? 8 : t; break;
        case 24: a.borderTopWidth = length(decl, a, zoom); break;
        case 25: a.borderRightWidth = length(decl, a, zoom); break;
        case 26: a.borderBottomWidth = length(decl, a, zoom); break;
        case 27: a.borderLeftWidth = length(decl, a, zoom); break;
        case 29: a.bottom = size(decl, a, zoom, 0); break;
        case 31:                                                // clear
            // left gives 4, right 8 and both 12, in bits 2 and 3 of layoutFlags; float uses bits 0
            // and 1, so the two never overlap.
            int clear = t == 2 ? 4 : t == 3 ? 8 : t == 18 ? 12 : 0;
            a.layoutFlags = (byte)((a.layoutFlags & ~12) | clear);
            break;
        case 32:
            // Type -16 marks a parsed rect; any other value, such as auto, removes the clip.
            if (t == -16) CSSUtil.applyRect((CSSRect)decl.value, a, zoom);
            else a.clipRect = null;
            break;
        // A keyword leaves the previous text colour in place.
        case 33: if (color != null) a.textColor = color; break;
        case 38: a.cursor = CSSUtil.mapType(t); break;
        // Only none or 40 to 55 (inline to table-caption) are taken; other values are ignored.
        case 40: if (t == 8 || (t >= 40 && t <= 55)) a.display = t; break;
        case 43:                                                // float
            int side = t == 2 ? 1 : t == 3 ? 2 : 0;
            a.layoutFlags = (byte)((a.layoutFlags & ~3) | side);
            break;
        case 45:
            // A keyword family takes its name from the table, such as serif.
            String family = t == -1 ? (String)decl.value : new String(keywordNames[t]);
            int comma = family.indexOf(',');
            // "'Times New Roman', serif" gives Times New Roman: the first family is cut off and
            // its quotes stripped.
            family = (comma > 0 ? family.substring(0, comma) : family).trim();
            if (family.length() > 1 && (family.charAt(0) == '"' || family.charAt(0) == '\''))
                family = family.substring(1, family.length() - 1);
            a.familyIndex = FontCache.getFontIndex(family);
            break;
        // Relative sizes resolve against the parent's size; the root resolves against its own.
        case 46: a.fontSize = fontSize(decl, a, parent != null ? parent.fontSize : a.fontSize, zoom); break;
        // italic or oblique set ITALIC; normal or any other value clears it.
        case 49: a.fontStyle = (byte)(t == 89 || t == 90 ? a.fontStyle | Font.ITALIC : a.fontStyle & ~Font.ITALIC); break;
        case 50: a.fontVariant = t == 91 ? 1 : 0; break;
        case 51:
            // bold and bolder set BOLD, as does any number from 600 up; lighter, normal and
            // smaller numbers clear it.
            boolean bold = t == 92 || t == 93 || (t < 0 && number(decl) >= 600);
            a.fontStyle = (byte)(bold ? a.fontStyle | Font.BOLD : a.fontStyle & ~Font.BOLD);
            break;
        case 52: a.specifiedHeight = size(decl, a, zoom, 8); break;
        case 53: a.leftOffset = size(decl, a, zoom, 0); break;
        case 55:                                                // line-height
            a.percentFlags &= ~0x200000;
            if (t == -4) a.percentFlags |= 0x200000;
            // normal gives 0; a percentage, including a unitless factor, sets flag 0x200000.
            a.lineHeight = t < 0 ? length(decl, a, zoom) : 0;
            break;
        // Top and bottom margins use length, so auto gives 0; left and right go through size, so
        // auto gives UNSET, with flags 0x80 and 0x100.
        case 61: a.marginTop = length(decl, a, zoom); break;
        case 62: a.marginRight = size(decl, a, zoom, 0x100); break;
        case 63: a.marginBottom = length(decl, a, zoom); break;
        case 64: a.marginLeft = size(decl, a, zoom, 0x80); break;
        case 70: a.orphans = number(decl); break;
        case 72: a.outlineColor = color; break;
        // Bit 2 is set only for a style that draws, not for none or hidden.
        case 73: a.displayFlags = (byte)(isBorderStyle(t) && t != 8 && t != 121 ? a.displayFlags | 2 : a.displayFlags & ~2); break;
        case 74: a.outlineWidth = length(decl, a, zoom); break;
        case 77: a.paddingTop = length(decl, a, zoom); break;
        case 78: a.paddingRight = length(decl, a, zoom); break;
        case 79: a.paddingBottom = length(decl, a, zoom); break;
        case 80: a.paddingLeft = length(decl, a, zoom); break;
        case 81: case 82:                                       // page-break-after, -before
            // before uses index 0 and after index 1; always gives 1, avoid 2, left 3, right 4, and
            // auto or anything else 0.
            a.setBits(decl.id == 82 ? 0 : 1, t == 122 ? 1 : t == 123 ? 2 : t == 2 ? 3 : t == 3 ? 4 : 0);
            break;
        // Only fixed or static, relative and absolute are taken.
        case 84: if (t == 6 || (t >= 124 && t <= 126)) a.positioning = t; break;
        case 86: a.rightOffset = size(decl, a, zoom, 0); break;
        // left gives 1, center 2, right 3, justify 4; any other value keeps the current alignment.
        case 89: a.textAlign = t == 2 ? 1 : t == 129 ? 2 : t == 3 ? 3 : t == 130 ? 4 : a.textAlign; break;
        case 90:                                                // text-decoration
            int bit = t == 131 ? 1 : t == 133 ? 2 : t == 132 ? 4 : t == 134 ? 8 : 0;
            // Bits build up over the shorthand's entries: "underline overline" gives 1 and then 5.
            // Any other keyword, such as none, resets to 0.
            a.textDecoration = (short)(bit == 0 ? 0 : a.textDecoration | bit);
            break;
        case 91: a.indent = length(decl, a, zoom); break;
        case 94: a.top = size(decl, a, zoom, 0); break;
        // Only keywords are taken; lengths leave the current value.
        case 96: if (t > 0) a.verticalAlign = t; break;
        // visible sets bit 1; hidden or collapse clear it.
        case 97: a.displayFlags = (byte)(t == 120 ? a.displayFlags | 1 : a.displayFlags & ~1); break;
        // pre or nowrap set bit 4 of percentFlags; normal clears it.
        case 98: a.percentFlags = t == 146 || t == 147 ? a.percentFlags | 4 : a.percentFlags & ~4; break;
        case 99: a.widows = number(decl); break;
        case 100: a.specifiedWidth = size(decl, a, zoom, 0x100000); break;
        // auto gives 0.
        case 102: a.zIndex = t < 0 ? number(decl) : 0; break;
        default:
            break;
        }
    }
}
