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
     * Style flags. Bit 0x200000 is copied by the copy constructor.
     */
    int flags;

    /**
     * The "display" style attribute.
     */
    int display;

    /**
     * Font identifier.
     */
    int fontId = 124;
    /**
     * Position offsets.
     */
    int top = -123456;
    int right = -123456;
    int bottom = -123456;
    int left = -123456;

    byte position;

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
     * Border spacing values.
     */
    int spacingTop = 8;
    int spacingRight = 8;
    int spacingBottom = 8;
    int spacingLeft = 8;
    int borderTop;
    int borderRight;
    int borderBottom;
    int borderLeft;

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
     * The width for word wrapping.
     */
    int wrapWidth=140;
    /**
     * CSS Clear values.
     */
    int clearSide;

    /**
     * CSS positioning styles.
     */
    int height = -123456;
    int width = -123456;

    int orphans=3;
    int widows=3;
    int zIndex=-1;              // -1 = unspecified

    /**
     * CSS Text style attributes.
     */
    Color color = Color.black;
    short textDecoration;
    int tabSize;
    byte inheritFlags = 0;

/**
 * Letter spacing.
 */
int letterSpacing;

/**
 * Outline color.
 */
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
int fontFamily = FontCache.$pi;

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
    fontSize = FontCache.$qi(3, sl);
}


/**
 * Construct an instance that takes over the inherited values of attribs.
 */
CSSAttribs(CSSAttribs attribs)
{
    // With a null argument every field keeps its declared default.
    if (attribs == null) return;
    tabSize = attribs.tabSize;
    color = attribs.color;

    zIndex = attribs.zIndex;

    fontFamily = attribs.fontFamily;
    fontVariant = attribs.fontVariant;
    fontSize = attribs.fontSize;
    // The inherited bits are ORed into the current value rather than replacing it.
    inheritFlags |= attribs.inheritFlags;
    lineHeight = attribs.lineHeight;
    textDecoration =attribs.textDecoration;

    clearSide = attribs.clearSide;
    // Only flag bit 0x200000 and display bit 2 are inherited. Display bit 0 keeps its default of
    // 1.
    flags |= attribs.flags & 0x200000;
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
        metrics = FontCache.$nc(this);
        font = metrics.getFont();
        charWidths = metrics.getWidths();
        // A zero width for 'a' (index 97) is taken to mean the metrics gave no widths, so the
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
    if (flags != p.flags) return false;
    if (display != p.display) return false;
    if (fontId != p.fontId) return false;
    if (top != p.top) return false;
    if (right != p.right) return false;
    if (bottom != p.bottom) return false;
    if (left != p.left) return false;
    if (position != p.position) return false;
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
    if (spacingTop != p.spacingTop) return false;
    if (spacingRight != p.spacingRight) return false;
    if (spacingBottom != p.spacingBottom) return false;
    if (spacingLeft != p.spacingLeft) return false;
    if (borderTop != p.borderTop) return false;
    if (borderRight != p.borderRight) return false;
    if (borderBottom != p.borderBottom) return false;
    if (borderLeft != p.borderLeft) return false;
    if (marginTop != p.marginTop) return false;
    if (marginRight != p.marginRight) return false;
    if (marginLeft != p.marginLeft) return false;
    if (marginBottom != p.marginBottom) return false;
    if (backgroundColor != p.backgroundColor) return false;
    if (backgroundImage != p.backgroundImage) return false;
    if (imageFlags != p.imageFlags) return false;
    if (lineHeight != p.lineHeight) return false;
    if (wrapWidth != p.wrapWidth) return false;
    if (clearSide != p.clearSide) return false;
    if (height != p.height) return false;
    if (width != p.width) return false;
    if (orphans != p.orphans) return false;
    if (widows != p.widows) return false;
    if (zIndex != p.zIndex) return false;
    if (color != p.color) return false;
    if (textDecoration != p.textDecoration) return false;
    if (tabSize != p.tabSize) return false;
    if (inheritFlags != p.inheritFlags) return false;
    if (letterSpacing != p.letterSpacing) return false;
    if (outlineColor != p.outlineColor) return false;
    if (fontSizeLevel != p.fontSizeLevel) return false;
    if (displayFlags != p.displayFlags) return false;
    // The cached font, metrics and charWidths are left out of the comparison.
    if (bits != p.bits) return false;

    if (fontFamily != p.fontFamily) return false;
    if (fontSize != p.fontSize) return false;
    if (fontVariant != p.fontVariant) return false;

    return true;
}

}
