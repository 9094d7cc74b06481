/*
 * Groups the fonts of one family, keyed by file name, and picks the member closest to a requested
 * weight, width and slant. Language defaults to "en" when none is given. The cache field links
 * back to the owning cache, whose directory and loader each font uses when getFont loads its file.
 */
package com.welrator.fontconfig;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Representation of a Font-Family.
 */
public class FcFamily {

    protected String name;
    protected String lang;

    protected HashMap<String, FcFont> fonts = new HashMap<String, FcFont>();

    protected FcCache cache = null;


    protected FcFamily(String name) {
        this.name = name;
        this.lang = "en";
    }


    protected FcFamily(String name, String lang) {
        this.name = name;
        this.lang = lang;
    }

    //-----------------------------------------------------------------------

    public String getName() {
        return name;
    }


    protected void add(FcFont font) {
        // Keyed by file name, so adding a second font with the same file name replaces the first.
        fonts.put(font.getFileName(), font);
    }


    public Iterator<FcFont> getFontsIterator() {
        return fonts.values().iterator();
    }

    //-----------------------------------------------------------------------


    public FcFont match(int weight, int width, int slant) {
        Iterator<FcFont> iter = getFontsIterator();
        FcFont result = null;
        double distance = 0.0;

        // Linear scan that keeps the smallest distance. The null check makes sure the first font
        // is always taken, even though distance starts at 0.0. On a tie the font met first wins,
        // in unspecified HashMap order, and an empty family returns null.
        while (iter.hasNext()) {
            FcFont font = iter.next();
            double d = font.distance(weight, width, slant);

            if ((result == null) || (d < distance)) {
                result = font;
                distance = d;
            }
        }

        return result;
    }

    //-----------------------------------------------------------------------


    public String toString() {
        Iterator<FcFont> iter;
        StringBuilder sb = new StringBuilder("FcFamily[ name='");
        sb.append(name);
        sb.append("' lang=");
        sb.append(lang);
        sb.append(" fonts={");

        iter = getFontsIterator();

        while (iter.hasNext()) {
            FcFont font = iter.next();
            sb.append(font.getFileName());

            // The comma goes only between names, so two fonts print as {a.ttf,b.ttf}.
            if (iter.hasNext()) {
                sb.append(",");
            }
        }

        sb.append("} ]");

        return sb.toString();
    }

}
