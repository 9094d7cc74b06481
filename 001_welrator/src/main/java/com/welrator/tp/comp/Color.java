package com.welrator.tp.comp;

import java.io.Serializable;

/**
 * A colour of the touch panel components. The low 24 bits hold RGB; the high byte holds the
 * alpha of a colour made with one, and is 0 for an opaque colour, so that argb stays >= 0.
 */
public class Color implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final Color BLACK = new Color(0, 0, 0);
    public static final Color GREEN = new Color(0, 255, 0);
    public static final Color RED = new Color(255, 0, 0);

    public int argb;

    public Color(int r, int g, int b) {
        // Each channel is cut to 8 bits, so 256 becomes 0; (1, 2, 3) gives 0x010203.
        this.argb = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    public Color(int r, int g, int b, int a) {
        this(r, g, b);
        // (1, 2, 3, 4) gives 0x04010203; an alpha of 0 leaves the colour as if made without one.
        this.argb |= (a & 0xFF) << 24;
    }

    public static Color fromRgb(int rgb) {
        Color c = new Color(0, 0, 0);
        // Stored as given, high byte included.
        c.argb = rgb;
        return c;
    }

    public static boolean equals(Color c1, Color c2) {
        return c1 == null ? c2 == null : c1.equals(c2);
    }

    public int getRed() {
        return (argb >> 16) & 0xFF;
    }

    public int getGreen() {
        return (argb >> 8) & 0xFF;
    }

    public int getBlue() {
        return argb & 0xFF;
    }

    public boolean hasAlpha() {
        // The unsigned shift keeps an alpha of 128 to 255 positive though argb is then negative.
        return (argb >>> 24) != 0;
    }

    public int getAlpha() {
        // A colour with no alpha counts as fully opaque.
        return hasAlpha() ? argb >>> 24 : 255;
    }

    public boolean equals(Object o) {
        // Compares argb only, so BLACK does not equal (0, 0, 0, 255) though both are opaque.
        return (o instanceof Color) && ((Color)o).argb == argb;
    }

    public int hashCode() {
        return argb;
    }

    public String toString() {
        return "Color[" + getRed() + "," + getGreen() + "," + getBlue() + (hasAlpha() ? "," + getAlpha() : "") + "]";
    }
}
