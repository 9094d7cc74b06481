/*
 * Describes one font file of a family and turns its parsed parameters into weight, width and slant
 * values, style flags and a logical name such as "Sans Bold Italic". The constructor derives all
 * of these once from params. distance scores how far the font is from a request, and getFont loads
 * the file lazily through the family's cache, falls back to a system font, and keeps one derived
 * Font per point size.
 */
package com.welrator.fontconfig;

import java.awt.Font;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Representation of a concrete Font-File!
 */
public class FcFont {


    protected FcFamily family;
    protected String fileName;
    protected FcParams params;

    protected String style;
    protected String logicalName;

    /**
     * These defaults match what processParams uses when a parameter is absent: weight 80, width
     * 100, slant 0.
     */
    protected int weight = 80;
    protected int width = 100;
    protected int slant = 0;

    protected boolean light = false;
    protected boolean bold = false;
    protected boolean italic = false;
    protected boolean oblique = false;
    protected boolean condensed = false;
    protected boolean extended = false;

    /**
     * Set on the first getFont call and reused afterwards; its size decides whether a font must be
     * derived.
     */
    protected Font baseFont = null;

    /**
     * Per-size cache of derived fonts, keyed by the boxed Integer size.
     */
    protected HashMap fonts = new HashMap();


    protected FcFont(FcFamily family, String fileName, FcParams params) {
        this.family = family;
        this.fileName = fileName;
        this.params = params;

        processParams();
    }

    //-----------------------------------------------------------------------

    public FcFamily getFamily() {
        return family;
    }


    public String getLogicalName() {
        return logicalName;
    }


    /**
     * Only bold and italic map to AWT flags, so an oblique font reports PLAIN or BOLD here.
     */
    public int getAwtStyle() {
        int s = 0;

        if (bold) {
            s |= Font.BOLD;
        }

        if (italic) {
            s |= Font.ITALIC;
        }

        return s;
    }

    //-----------------------------------------------------------------------


    private void processParams() {
        // Reads WEIGHT, SLANT, WIDTH and STYLE. The numeric values are cast to Number and STYLE to
        // String[], so params must hold those types or a ClassCastException ends construction.
        Number par;

        // ---------[ Weight ]--------------------------------------

        par = (Number) params.getValue("WEIGHT");

        if (par != null) {
            weight = par.intValue();
        } else {
            weight = 80;
        }

        // A weight of 180 or more is bold and 50 or less is light; e.g. 200 gives bold, and 80
        // gives neither.
        bold = (weight >= 180);
        light = (weight <= 50);

        // ---------[ Slant ]---------------------------------------

        par = (Number) params.getValue("SLANT");

        if (par != null) {
            slant = par.intValue();

            // Only exactly 100 is italic and exactly 110 is oblique; any other value, such as 105,
            // sets neither flag but is still kept for distance.
            switch (slant) {
                case 100:
                    italic = true;
                    oblique = false;
                    break;
                case 110:
                    italic = false;
                    oblique = true;
                    break;
                default:
                    italic = false;
                    oblique = false;
            }
        } else {
            slant = 0;

            italic = false;
            oblique = false;
        }

        // --------[ Width ]----------------------------------------

        par = (Number) params.getValue("WIDTH");

        if (par != null) {
            width = par.intValue();
        } else {
            width = 100;
        }

        // 75,87  100  113,125
        if (width <= 87) {
            // The bounds are inclusive, so 87 is still condensed, 113 is already extended, and
            // only 88 to 112 is normal.
            condensed = true;
            extended = false;
        } else if (width >= 113) {
            condensed = false;
            extended = true;
        } else {
            condensed = false;
            extended = false;
        }

        // --------[ logical Name ]---------------------------------

        StringBuilder sb = new StringBuilder();
        sb.append(family.name);

        String[] styles = (String[]) params.getValue("STYLE");

        // The first STYLE entry wins. Otherwise style is built from the flags: bold plus italic
        // gives "Bold Italic", and no flags gives "Plain".
        if ((styles != null) && (styles.length > 0)) {
            style = styles[0];
        } else {
            StringBuilder ssb = new StringBuilder();

            if (light) {
                ssb.append(" Light");
            }

            if (bold) {
                ssb.append(" Bold");
            }

            if (italic) {
                ssb.append(" Italic");
            }

            if (oblique) {
                ssb.append(" Oblique");
            }

            style = ssb.toString().trim();

            if (style.length() == 0) {
                style = "Plain";
            }
        }

        // The logical name always comes from the flags, not from style, and leaves out condensed
        // and extended. FcCache.match compares it case-insensitively against the requested name.
        if (light) {
            sb.append(" Light");
        }

        if (bold) {
            sb.append(" Bold");
        }

        if (italic) {
            sb.append(" Italic");
        }

        if (oblique) {
            sb.append(" Oblique");
        }

        logicalName = sb.toString();
    }


    public String getFileName() {
        return fileName;
    }


    /**
     * Averages the absolute differences of the three values. Non-positive weight or width and
     * negative slant fall back to 80, 100 and 0. E.g. a font at 200/100/100 against a request of
     * 80/100/0 scores (120+0+100)/3 = 73.33.
     */
    protected double distance(int aWeight, int aWidth, int aSlant) {
        double sum = 0.0;

        if (aWeight <= 0) {
            aWeight = 80;
        }

        if (aWidth <= 0) {
            aWidth = 100;
        }

        if (aSlant < 0) {
            aSlant = 0;
        }

        sum += (double) Math.abs(weight - aWeight);
        sum += (double) Math.abs(width - aWidth);
        sum += (double) Math.abs(slant - aSlant);

        return sum / 3.0;
    }

    //-----------------------------------------------------------------------


    public synchronized Font getFont(int size) {
        // load the font(..if possible)
        if (baseFont == null) {
            // The cache's loader opens the file, and its directory prefixes the name. Any
            // exception thrown while opening or parsing is caught and leads to the system-font
            // fallback.
            FcLoader loader = family.cache.loader;
            String fname = family.cache.dir.getPath(fileName);

            try {
                InputStream in = loader.open(fname);
                baseFont = Font.createFont(Font.TRUETYPE_FONT, in);
            } catch (Exception e) {
                System.err.println("Unable to load font '" + fname + "' try to use System-Font!");
            }

            // fallback to System-Font...
            if (baseFont == null) {
                // The fallback treats oblique as ITALIC too, and uses size 1 so that every
                // requested size is derived later.
                int s;

                if (bold) {
                    if (!italic && !oblique) {
                        s = Font.BOLD;
                    } else {
                        s = Font.BOLD | Font.ITALIC;
                    }
                } else {
                    if (!italic && !oblique) {
                        s = Font.PLAIN;
                    } else {
                        s = Font.ITALIC;
                    }
                }

                baseFont = new Font(family.name, s, 1);
            }
        }

        // Does the requested size already match?
        if (baseFont.getSize() == size) {
            // Font.createFont yields a 1-point font, so most requests go on to the size cache
            // below.
            return baseFont;
        }

        // request size is new...
        Font font = (Font) fonts.get(new Integer(size));

        // Each size is derived once, so repeated requests for e.g. 12 return the same object; the
        // method is synchronized to guard baseFont and this map.
        if (font == null) {
            font = baseFont.deriveFont((float) size);
            fonts.put(new Integer(size), font);
        }

        return font;
    }

    //-----------------------------------------------------------------------

    public String toString() {
        StringBuilder sb = new StringBuilder("FcFont[name='");
        sb.append(family.name);
        sb.append("' logName='");
        sb.append(logicalName);
        sb.append("'");

        if (light) {
            sb.append(",Light");
        }

        if (bold) {
            sb.append(",Bold");
        }

        if (italic) {
            sb.append(",Italic");
        }

        if (oblique) {
            sb.append(",Oblique");
        }

        if (condensed) {
            sb.append(",Condensed");
        }

        if (extended) {
            sb.append(",Extended");
        }

        sb.append(",file='");
        sb.append(fileName);
        sb.append("' params=");
        sb.append(params);
        sb.append("]");

        return sb.toString();
    }

}
