package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

/**
 * CSS style values.
 * Fields initialized to -123456 are unspecified.
 */
class CSSAttribs
{
    static final Color BLACK = new Color(0,0,0);
    /**
     * Percentage flags: 0x100000 width, 8 height, 0x200000 line-height (copied by the copy constructor).
     */
    int percentFlags;

    /**
     * The "display" style attribute.
     */
    int display;

    /**
     * The "position" keyword (124 static, 125 relative, 126 absolute, 6 fixed).
     */
    int positioning = 124;
    /**
     * Position offsets.
     */
    int top = -123456;
    int rightOffset = -123456;
    int bottom = -123456;
    int leftOffset = -123456;

    /**
     * Float and clear flags: 1 float left, 2 float right, 4 clear left, 8 clear right.
     */
    byte layoutFlags;

    CSSRect clipRect;

    /**
     * The padding values.
     */
    int paddingTop;
    int paddingRight;
    int paddingLeft;
    int paddingBottom;

    /**
     * CSS border colors.
     */
    Color borderTopColor;
    Color borderRightColor;
    Color borderBottomColor;
    Color borderLeftColor;
    /**
     * Border styles (keyword ids, 8 = none) and widths.
     */
    int borderTopStyle = 8;
    int borderRightStyle = 8;
    int borderBottomStyle = 8;
    int borderLeftStyle = 8;
    int borderTopWidth;
    int borderRightWidth;
    int borderBottomWidth;
    int borderLeftWidth;
    /**
     * Table border spacing, horizontal and vertical.
     */
    int borderSpacingH;
    int borderSpacingV;

    /**
     * The margin attributes
     */
    int marginTop;
    int marginRight;
    int marginLeft;
    int marginBottom;

    /**
     * CSS background attributes.
     * These are not copied by the copy constructor.
     */
    Color backgroundColor;
    Object backgroundImage;
    byte imageFlags;
    /**
     * Line-height style.
     */
    int lineHeight = 15;
    /**
     * The vertical-align keyword (140 = baseline).
     */
    int verticalAlign=140;
    /**
     * Text alignment: 1 left, 2 center, 3 right, 4 justify, 15 unspecified.
     */
    int textAlign = 15;

    /**
     * CSS positioning styles.
     */
    int specifiedHeight = -123456;
    int specifiedWidth = -123456;

    int orphans=3;
    int widows=3;
    int cursor=-1;              // -1 = unspecified
    int zIndex;

    /**
     * CSS Text style attributes.
     */
    Color textColor = Color.black;
    short textDecoration;
    int indent;
    byte fontStyle = 0;

/**
 * Outline width and color.
 */
int outlineWidth;
Color outlineColor;

/**
 * Logical font-size level.
 */
short fontSizeLevel = 8;
/*
* Display flags.
* Bit 0 must be set for the box to be painted.
*/
byte displayFlags = 1;


/**
 * Packed 3-bit values, see setBits and getBits.
 */
int bits;


/**
 * Font family identifier.
 */
int familyIndex = FontCache.defaultFamily;

/**
 * The font size.
 */
int fontSize = 12;

/**
 * The value of the font-variant property.
 */
int fontVariant = 0;


/**
 * Cached font, metrics and character widths, filled in by getFont.
 */
private Font font;
private FontMetrics metrics;
int[] charWidths;


/**
 * Construct an initialized CSSAttribs instance.
 */
CSSAttribs(int sl)
{
    // Only fontSize is derived from sl. Every other field keeps its declared default.
    fontSize = FontCache.getFontSize(3, sl);
}


/**
 * Construct an instance that takes over the inherited values of attribs.
 */
CSSAttribs(CSSAttribs attribs)
{
    // With a null argument every field keeps its declared default.
    if (attribs == null) return;
    indent = attribs.indent;
    textColor = attribs.textColor;

    cursor = attribs.cursor;

    familyIndex = attribs.familyIndex;
    fontVariant = attribs.fontVariant;
    fontSize = attribs.fontSize;
    // The inherited bits are ORed into the current value rather than replacing it.
    fontStyle |= attribs.fontStyle;
    lineHeight = attribs.lineHeight;
    textDecoration =attribs.textDecoration;

    textAlign = attribs.textAlign;
    // Only flag bit 0x200000 and display bit 2 are inherited. Display bit 0 keeps its default of
    // 1.
    percentFlags |= attribs.percentFlags & 0x200000;
    displayFlags |= attribs.displayFlags & 2;


}

/**
 * Store a 3-bit value in slot index of bits.
 */
void setBits(int index, int ch)
{
    // Each slot is 3 bits wide, so slot 2 occupies bits 6 to 8. Slots from 10 up go past the 32
    // bits of the int.
    index *= 3;
    bits &= ~(0x07<<index);
    // ch is not masked. A value above 7 spills into the next slot.
    bits |= ch<<index;
}


/**
 * Get the 3-bit value stored in slot index of bits.
 */
int getBits(int index)
{
    return (bits>>(index*3)) & 0x07;
}


/**
 * Return the font corresponding to this element.
 * The metrics and character widths are loaded on first use; if the
 * metrics report no widths they are measured per character.
 */
Font getFont()
{
    // Font, metrics and widths are filled once and are never refreshed by later field changes.
    if (font == null) {
        metrics = FontCache.getFontMetrics(this);
        font = metrics.getFont();
        charWidths = metrics.getWidths();
        // A zero specifiedWidth for 'a' (index 97) is taken to mean the metrics gave no widths, so the
        // first 256 characters are measured one by one.
        if (charWidths[97] == 0)
            for (int i=0; i<256; i++)
                charWidths[i] = metrics.stringWidth(String.valueOf((char)i));
    }
    return font;
}


/**
 * Return a FontMetrics instance for this font.
 */
FontMetrics getFontMetrics()
{
    // metrics is set only by getFont, so it is loaded here first.
    if (font == null) getFont();
    return metrics;
}


/**
 * Flush the background image if it is flagged for release.
 */
public void finalize()
{
    // The image is flushed only when imageFlags bit 8 marks it as owned by this instance.
    if (backgroundImage != null && backgroundImage instanceof Image && (imageFlags & 8) != 0)
        ((Image)backgroundImage).flush();
}


/**
 * Return a non-unique number for this instance.
 */
public int hashCode()
{
    // The hash uses only fields that equals also compares, so equal instances get equal hashes.
    return display ^ fontSize ^ fontVariant;
}


/**
 * Compare two CSSAttribs instances for equality.
 */
public boolean equals(Object op)
{
    if (!(op instanceof CSSAttribs))
        return false;
    CSSAttribs p = (CSSAttribs)op;
    if (percentFlags != p.percentFlags) return false;
    if (display != p.display) return false;
    if (positioning != p.positioning) return false;
    if (top != p.top) return false;
    if (rightOffset != p.rightOffset) return false;
    if (bottom != p.bottom) return false;
    if (leftOffset != p.leftOffset) return false;
    if (layoutFlags != p.layoutFlags) return false;
    // The instances match when both clip rectangles are null or when the two rectangles are equal.
    // They differ when only one is null.
    if ((clipRect != null || p.clipRect != null) && (clipRect == null || p.clipRect == null || !clipRect.equals(p.clipRect)))
        return false;
    if (paddingTop != p.paddingTop) return false;
    if (paddingRight != p.paddingRight) return false;
    if (paddingLeft != p.paddingLeft) return false;
    if (paddingBottom != p.paddingBottom) return false;
    // Colors, the background image and the outline color are compared by reference. Equal but
    // separate Color objects therefore make the instances unequal.
    if (borderTopColor  != p.borderTopColor) return false;
    if (borderRightColor != p.borderRightColor) return false;
    if (borderBottomColor != p.borderBottomColor) return false;
    if (borderLeftColor != p.borderLeftColor) return false;
    if (borderTopStyle != p.borderTopStyle) return false;
    if (borderRightStyle != p.borderRightStyle) return false;
    if (borderBottomStyle != p.borderBottomStyle) return false;
    if (borderLeftStyle != p.borderLeftStyle) return false;
    if (borderTopWidth != p.borderTopWidth) return false;
    if (borderRightWidth != p.borderRightWidth) return false;
    if (borderBottomWidth != p.borderBottomWidth) return false;
    if (borderLeftWidth != p.borderLeftWidth) return false;
    if (borderSpacingH != p.borderSpacingH) return false;
    if (borderSpacingV != p.borderSpacingV) return false;
    if (marginTop != p.marginTop) return false;
    if (marginRight != p.marginRight) return false;
    if (marginLeft != p.marginLeft) return false;
    if (marginBottom != p.marginBottom) return false;
    if (backgroundColor != p.backgroundColor) return false;
    if (backgroundImage != p.backgroundImage) return false;
    if (imageFlags != p.imageFlags) return false;
    if (lineHeight != p.lineHeight) return false;
    if (verticalAlign != p.verticalAlign) return false;
    if (textAlign != p.textAlign) return false;
    if (specifiedHeight != p.specifiedHeight) return false;
    if (specifiedWidth != p.specifiedWidth) return false;
    if (orphans != p.orphans) return false;
    if (widows != p.widows) return false;
    if (cursor != p.cursor) return false;
    if (zIndex != p.zIndex) return false;
    if (textColor != p.textColor) return false;
    if (textDecoration != p.textDecoration) return false;
    if (indent != p.indent) return false;
    if (fontStyle != p.fontStyle) return false;
    if (outlineWidth != p.outlineWidth) return false;
    if (outlineColor != p.outlineColor) return false;
    if (fontSizeLevel != p.fontSizeLevel) return false;
    if (displayFlags != p.displayFlags) return false;
    // The cached font, metrics and charWidths are leftOffset out of the comparison.
    if (bits != p.bits) return false;

    if (familyIndex != p.familyIndex) return false;
    if (fontSize != p.fontSize) return false;
    if (fontVariant != p.fontVariant) return false;

    return true;
}

}
