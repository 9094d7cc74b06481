package com.welrator.fontconfig;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A singleton class managing all fontconfig font information. 
 *
 * <p>A singleton is a class which allows
 * only one instance to be created. To get the only instance
 * use FcManager.getInstance().</p>
 */

public class FcManager 
{

    private static FcManager instance = null;

    /**
     * Default, logical font name.
     */
    private final static String DEFAULT = "Dialog";

    /**
     * Caches keep load order, and the first cache wins for logical-name lookups.
     */
    private LinkedList  caches = new LinkedList(); // of FcCache
    /**
     * Built lazily by getFamilyNames() and set back to null whenever a cache is added.
     */
    private String[]    familyNames = null;        // caching!

    /**
     * Fonts made by getSystemFontInstance(), reused when family, style and size match; the list
     * only grows.
     */
    private LinkedList  defaultFonts = new LinkedList(); // of Font

    private FcManager()
    {
    }

    /**
     * Create and obtain the single FcManager instance.
     * @return The FcManager instance.
     */
    static public synchronized FcManager getInstance()
    {
        if( instance == null )
            instance = new FcManager();
        return instance;
    }

    /**
     * Load all fonts.cache- files relative to the given 
     * root directory with the given loader object.
     */
    public boolean load( FcLoader loader, FcDir dir )
    {
        // A null dir falls back to a default FcDir, whose path decides where fonts.cache-1 is
        // looked for.
        if( dir == null )
            dir = new FcDir();
        InputStream in = null;
        String fname = dir.getPath("fonts.cache-1");
        FcCache cache;
        try {
            in = loader.open(fname);
            cache = null;
        } catch( IOException ioe ) {
            // An unreadable cache file gives false, so the subdirectories it lists are not visited
            // either.
            return false;
        }
        
        try {
            // The stream is closed once it has been read.
            cache = FcCache.read( dir, in );
        } catch( IOException ioe ) {
            return false;
        } finally {
            try {
                if( in != null )
                    in.close();
            } catch( IOException ioe ) {
            }
        }
        
        if( cache == null )
            return false;
        // The loader is stored on the cache so that later file access for its fonts goes through
        // the same loader.
        cache.loader = loader;
        
        synchronized( this ) {
            caches.add( cache );
            // Clearing the name list forces getFamilyNames() to rebuild it with the new cache.
            familyNames = null; // reset
        }
        
        // load all referenced sub-dirs
        Iterator iter = cache.subdirs.iterator();
        while( iter.hasNext() ) {
            FcDir subdir = (FcDir)iter.next();
            // Recursion follows the subdirs listed in each cache; a failed subdir is skipped and
            // the parent still returns true.
            load( loader, dir.getSubDir(subdir.getPath()) );
        }
        return true;
    }
     
    /**
     * Get a sorted array with all loaded family names.
     * 
     * @return String array with names.
     */
    synchronized
    public String[] getFamilyNames()
    {
        if( familyNames == null ) {
            // The map only removes duplicates: a family name found in several caches appears once.
            HashMap uniq = new HashMap();
            Iterator iter = caches.iterator();
            while( iter.hasNext() ) {
                FcCache cache = (FcCache)iter.next();
                Iterator fiter = cache.families.values().iterator();
                while( fiter.hasNext() ) {
                    FcFamily family = (FcFamily)fiter.next();
                    uniq.put( family.name, family.name );
                }
            }
            // The array is cached and the same instance is returned on later calls, so callers
            // must not change it.
            familyNames = (String[])uniq.values().toArray(new String[uniq.size()]);
            java.util.Arrays.sort(familyNames);
        }
        return familyNames;
    }

    /**
     * Get all family objects for a given name.
     * 
     * @param familyName Family name.
     */
    synchronized
    public FcFamily[] getFamiliesForName( String familyName )
    {
        ArrayList result = new ArrayList();
        Iterator iter = caches.iterator();
        while( iter.hasNext() ) {
            FcCache cache = (FcCache)iter.next();
            // One entry per cache that has the family, so the result may hold several objects with
            // the same name.
            FcFamily family = cache.getFamily( familyName );
            if( family != null )
                result.add(family);
        }
        return (FcFamily[])result.toArray(new FcFamily[result.size()]);
    }

    /**
     * Get the nearest match for the given attributes.
     * 
     * @param family A family name to match against.
     * @param weight A weight to match against.
     * @param width A width to match against.
     * @param slant A slant to match against.
     * @return The FcFont object with info about this font file.
     */
    synchronized
    public FcFont match( String family, int weight, int width, int slant )
    {
        FcFont result = null;
        // This starting value is never compared: the first candidate is taken because result is
        // still null.
        double distance = 0.0;
        Iterator iter = caches.iterator();
        while( iter.hasNext() ) {
            FcCache cache = (FcCache)iter.next();
            FcFont cur = cache.match( family, weight, width, slant );
            if( cur != null ) {
                double curDist = cur.distance( weight, width, slant );
                // A strict less-than keeps the earlier cache on ties.
                if( result == null || curDist < distance ) {
                    result = cur;
                    distance = curDist;
                }
            }
        }
        return result;
    }

    /**
     * Get a match for the given combined Java name.
     * 
     * The combined name consists of the logical name,
     * a slash '/', the style name and a '$' sign, followed
     * by the size. If the combined name is an exact hit against
     * some Java-based Font entry, then that entry is returned,
     * else null is returned.
     * 
     * @param logicalName The combined font name to lookup.
     * @return an FcFont object or null if no such font could be found.
     */
    synchronized
    public FcFont match( String logicalName )
    {
        Iterator iter = caches.iterator();
        while( iter.hasNext() ) {
            FcCache cache = (FcCache)iter.next();
            FcFont result = cache.match( logicalName );
            if( result != null )
                return result;
        }
        return null;
    }

    /**
     * A convenience function. You will probably never use it.
     */
    public FcFont match( java.awt.Font font )
    {
        // An exact hit on the combined Java name wins over matching by attributes.
        FcFont result = match(font.getName());
        if( result != null )
            return result;

        String family = font.getFamily();
        Map    attr = font.getAttributes();

        int weight = FcParams.WEIGHT_REGULAR;
        if( attr.get(TextAttribute.WEIGHT) instanceof Number )
            weight = (int)(100f*((Number)attr.get(TextAttribute.WEIGHT)).floatValue());
        else if( font.isBold() )
            weight = FcParams.WEIGHT_BOLD;
        int width  = FcParams.WIDTH_NORMAL;
        if( attr.get(TextAttribute.WIDTH) instanceof Number )
            width = (int)(100f*((Number)attr.get(TextAttribute.WIDTH)).floatValue());
        int slant  = FcParams.SLANT_ROMAN;
        if( attr.get(TextAttribute.POSTURE) instanceof Number )
            slant = (int)(FcParams.SLANT_OBLIQUE*1f/(TextAttribute.POSTURE_OBLIQUE)*((Number)attr.get(TextAttribute.POSTURE)).floatValue());
        else if( font.isItalic() )
            slant = FcParams.SLANT_ITALIC;

        return match( family, weight, width, slant );
    }

    /**
     * Get a system-font based instance.
     * 
     * This method does not create a true instance, because of the
     * limitations in Java-based font configuration. It is a font created
     * from a Java logical font name. The idea is that you can determine
     * the location of an equivalent native font on the host system and DL that
     * by yourself.
     * 
     * @param family The family name, eg. Sans, Serif, ...
     * @param style One of Font.PLAIN or Font.BOLD
     * @param size The font size (*without* dpi)
     * @return A java.awt.Font instance.
     */
    synchronized
    public Font getSystemFontInstance( String family, int style, int size )
    {
        // Names outside this list are replaced by DEFAULT. The check ignores case.
        if( !"Dialog".equalsIgnoreCase(family) &&
            !"DialogInput".equalsIgnoreCase(family) &&
            !"Monospaced".equalsIgnoreCase(family) &&
            !"Sans".equalsIgnoreCase(family) &&
            !"Serif".equalsIgnoreCase(family) &&
            !"SansSerif".equalsIgnoreCase(family) )
            family = DEFAULT;
        Font font;
        Iterator iter = defaultFonts.iterator();
        while( iter.hasNext() ) {
            font = (Font)iter.next();
            // The family comparison ignores case, so "dialog" and "Dialog" share one cached Font.
            if( font.getSize() == size && font.getStyle() == style && font.getFamily().equalsIgnoreCase(family) )
                return font;
        }

        font = new Font(family,style,size);
        defaultFonts.addLast(font);
        return font;
    }

    /**
     * Get a Java-font instance.
     * 
     * @param fcFont The FcFont object for which you want a Font instance.
     * @param style One of Font.PLAIN or Font.BOLD
     * @param size The font size (*without* dpi)
     * @return A java.awt.Font instance or null.
     */
    public Font getFontInstance( FcFont fcFont, int style, int size )
    {
        // The FcFont builds the font from its size alone, so style is used only for the fallback.
        Font result = fcFont.getFont( size );
        if( result == null )
            return getSystemFontInstance( DEFAULT, style, size );
        return result;
    }

    /**
     * Get an instance of a font from this available fonts
     * 
     * @param family The familiy for the Font that you want.
     * @param style One of Font.PLAIN or Font.BOLD
     * @param size The font size (*without* dpi)
     * @return A java.awt.Font instance or null.
     */
    public Font getFontInstance( String family, int style, int size )
    {
        int slant  = FcParams.SLANT_ROMAN;
        int width  = FcParams.WIDTH_NORMAL;
        int weight = FcParams.WEIGHT_REGULAR;
        // Font.ITALIC and Font.BOLD are bit flags, so a style of 3 sets both slant and weight.
        if( (style&Font.ITALIC) != 0 )
            slant = FcParams.SLANT_ITALIC;
        if( (style&Font.BOLD) != 0 )
            weight = FcParams.WEIGHT_BOLD;
        FcFont fcFont = match( family, weight, width, slant );
        if( fcFont == null ) {
            // With no fontconfig match, the result is a Java logical font that may be DEFAULT.
            return getSystemFontInstance( family, style, size );
        }
        return getFontInstance( fcFont, style, size );
    }
 
}
