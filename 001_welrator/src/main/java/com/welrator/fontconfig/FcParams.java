package com.welrator.fontconfig;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Contains paramters. 
 *
 */
public class FcParams
{
    /**
     * The weight scale is not linear: regular is 80, bold 200 and heavy 210. Synonyms share one
     * value, so "extralight" and "ultralight" parse to the same 40.
     */
    protected final static int WEIGHT_THIN       =  0;
    protected final static int WEIGHT_EXTRALIGHT = 40;
    protected final static int WEIGHT_ULTRALIGHT = 40;
    protected final static int WEIGHT_LIGHT      = 50;
    protected final static int WEIGHT_BOOK       = 75;
    protected final static int WEIGHT_REGULAR    = 80;
    protected final static int WEIGHT_NORMAL    = 80;
    protected final static int WEIGHT_MEDIUM     = 100;
    protected final static int WEIGHT_DEMIBOLD   = 180;
    protected final static int WEIGHT_SEMIBOLD   = 180;
    protected final static int WEIGHT_BOLD       = 200;
    protected final static int WEIGHT_EXTRABOLD  = 205;
    protected final static int WEIGHT_ULTRABOLD  = 205;
    protected final static int WEIGHT_BLACK      = 210;
    protected final static int WEIGHT_HEAVY      = 210;

    /**
     * Oblique (110) is above italic (100), so a match by distance may take either one for the
     * other.
     */
    protected final static int SLANT_ROMAN       =   0;
    protected final static int SLANT_ITALIC      = 100;
    protected final static int SLANT_OBLIQUE     = 110;

    /**
     * Width values are percentages of normal width; 100 means normal.
     */
    protected final static int WIDTH_ULTRACONDENSED = 50;
    protected final static int WIDTH_EXTRACONDENSED = 63;
    protected final static int WIDTH_CONDENSED      = 75;
    protected final static int WIDTH_SEMICONDENSED  = 87;
    protected final static int WIDTH_NORMAL         = 100;
    protected final static int WIDTH_SEMIEXPANDED   = 113;
    protected final static int WIDTH_EXPANDED       = 125;
    protected final static int WIDTH_EXTRAEXPANDED  = 150;
    protected final static int WIDTH_ULTRAEXPANDED  = 200;

    protected final static int SPACING_PROPORTIONAL = 0;
    protected final static int SPACING_DUAL         = 90;
    protected final static int SPACING_MONO         = 100;
    protected final static int SPACING_CHARCELL     = 110;

    protected final static int RGBA_UNKNOWN         = 0;
    protected final static int RGBA_RGB             = 1;
    protected final static int RGBA_BGR             = 2;
    protected final static int RGBA_VRGB            = 3;
    protected final static int RGBA_VBGR            = 4;
    protected final static int RGBA_NONE            = 5;

    protected final static int HINT_NONE            = 0;
    protected final static int HINT_SLIGHT          = 1;
    protected final static int HINT_MEDIUM          = 2;
    protected final static int HINT_FULL            = 3;

    /**
     * The names are compared ignoring case in FcParamDef.parse(); with duplicate names the first
     * entry wins.
     */
    private static FcConstDef[] weightConsts = new FcConstDef[] {
        new FcConstDef( "thin",       WEIGHT_THIN ),
        new FcConstDef( "extralight", WEIGHT_EXTRALIGHT ),
        new FcConstDef( "ultralight", WEIGHT_ULTRALIGHT ),
        new FcConstDef( "light",      WEIGHT_LIGHT ),
        new FcConstDef( "book",       WEIGHT_BOOK ),
        new FcConstDef( "regular",    WEIGHT_REGULAR ),
        new FcConstDef( "normal",     WEIGHT_NORMAL ),
        new FcConstDef( "medium",     WEIGHT_MEDIUM ),
        new FcConstDef( "demibold",   WEIGHT_DEMIBOLD ),
        new FcConstDef( "semibold",   WEIGHT_SEMIBOLD ),
        new FcConstDef( "bold",       WEIGHT_BOLD ),
        new FcConstDef( "extrabold",  WEIGHT_EXTRABOLD ),
        new FcConstDef( "ultrabold",  WEIGHT_ULTRABOLD ),
        new FcConstDef( "black",      WEIGHT_BLACK ),
        new FcConstDef( "heavy",      WEIGHT_HEAVY )
    };

    private static FcConstDef[] slantConsts = new FcConstDef[] {
        new FcConstDef( "roman",        SLANT_ROMAN ),
        new FcConstDef( "italic",       SLANT_ITALIC ),
        new FcConstDef( "oblique",      SLANT_OBLIQUE )
    };

    private static FcConstDef[] widthConsts = new FcConstDef[] {
        new FcConstDef( "ultracondensed", WIDTH_ULTRACONDENSED ),
        new FcConstDef( "extracondensed", WIDTH_EXTRACONDENSED ),
        new FcConstDef( "condensed",      WIDTH_CONDENSED ),
        new FcConstDef( "semicondensed",  WIDTH_SEMICONDENSED ),
        new FcConstDef( "normal",         WIDTH_NORMAL ),
        new FcConstDef( "semiexpanded",   WIDTH_SEMIEXPANDED ),
        new FcConstDef( "expanded",       WIDTH_EXPANDED ),
        new FcConstDef( "extraexpanded",  WIDTH_EXTRAEXPANDED ),
        new FcConstDef( "ultraexpanded",  WIDTH_ULTRAEXPANDED )
    };

    private static FcConstDef[] spacingConsts = new FcConstDef[] {
        new FcConstDef( "proportional",   SPACING_PROPORTIONAL ),
        new FcConstDef( "dual",           SPACING_DUAL ),
        new FcConstDef( "mono",           SPACING_MONO ),
        new FcConstDef( "charcell",       SPACING_CHARCELL )
    };

    /**
     * "none" here belongs only to RGBA. The HINTSTYLE table has its own "none" with a different
     * value.
     */
    private static FcConstDef[] rgbaConsts = new FcConstDef[] {
        new FcConstDef( "unknown",        RGBA_UNKNOWN ),
        new FcConstDef( "rgb",            RGBA_RGB ),
        new FcConstDef( "bgr",            RGBA_BGR ),
        new FcConstDef( "vrgb",           RGBA_VRGB ),
        new FcConstDef( "vbgr",           RGBA_VBGR ),
        new FcConstDef( "none",           RGBA_NONE )
    };

    private static FcConstDef[] hintConsts = new FcConstDef[] {
        new FcConstDef( "none",           HINT_NONE ),
        new FcConstDef( "slight",         HINT_SLIGHT ),
        new FcConstDef( "medium",         HINT_MEDIUM ),
        new FcConstDef( "full",           HINT_FULL )
    };

    /**
     * These constants are the upper-case map keys used by getParam() and getValue(). The trailing
     * comments give the parsed type.
     */
    public final static String FAMILY     = "FAMILY";        // String,  Family name
    public final static String FAMILYLANG = "FAMILYLANG";    // String,  Language corresponding to each family name
    public final static String STYLE      = "STYLE";         // String[], Style name
    public final static String STYLELANG  = "STYLELANG";     // String[], Language corresponding to each style name
    public final static String FULLNAME   = "FULLNAME";      // String,  Font face full name where different from family and family + style
    public final static String FULLNAMELANG="FULLNAMELANG";  // String,  Language corresponding to each fullname
    public final static String SLANT      = "SLANT";         // Int,     Italic, oblique or roman
    public final static String WEIGHT     = "WEIGHT";        // Int,     Light, medium, demibold, bold or black
    public final static String WIDTH      = "WIDTH";         // Int,     Condensed, normal or expanded
    public final static String SIZE       = "SIZE";          // Double,  Point size
    public final static String ASPECT     = "ASPECT";        // Double,  Stretches glyphs horizontally before hinting
    public final static String PIXELSIZE  = "PIXELSIZE";     // Double,  Pixel size
    public final static String SPACING    = "SPACING";       // Int,     Proportional, dual-width, monospace or charcell
    public final static String FOUNDRY    = "FOUNDRY";       // String,  Font foundry name
    public final static String CORE       = "CORE";          // Bool,    Font is "core" font
    public final static String ANTIALIAS  = "ANTIALIAS";     // Bool,    Whether glyphs can be antialiased
    public final static String HINTSTYLE  = "HINTSTYLE";     // Int,     Automatic hinting style
    public final static String HINTING    = "HINTING";       // Bool,    Whether the rasterizer should use hinting
    public final static String VERTICALLAYOUT="VERTICALLAYOUT";//Bool,   Use vertical layout
    public final static String AUTOHINT   = "AUTOHINT";      // Bool,    Use autohinter instead of normal hinter
    public final static String GLOBALADVANCE="GLOBALADVANCE";// Bool,    Use font global advance data
    public final static String XLFD       = "XLFD";          // String,  X11 font description
    public final static String FILE       = "FILE";          // String,  Font file name
    public final static String INDEX      = "INDEX";         // Int,     Font index within file
    public final static String RASTERIZER = "RASTERIZER";    // String,  Rasterizer name
    public final static String OUTLINE    = "OUTLINE";       // Bool,    Whether the glyphs are outlines
    public final static String SCALABLE   = "SCALABLE";      // Bool,    Whether glyphs can be scaled
    public final static String DPI        = "DPI";           // Double,  Target dots per inch
    public final static String RGBA       = "RGBA";          // Int,     unknown, rgb, bgr, vrgb, vbgr, none - subpixel geometry
    public final static String SCALE      = "SCALE";         // Double,  Scale factor for point->pixel conversions
    public final static String RENDER     = "RENDER";        // Bool,    Use to support 'Render' extension, eg. anti-aliasing
    public final static String MINSPACE   = "MINSPACE";      // Bool,    Eliminate leading from ascent and descent
    public final static String CHARWIDTH  = "CHARWIDTH";     // Int,     Logical character cell width in 1/10th pixels
    public final static String CHARHEIGHT = "CHARHEIGHT";    // Int,     Logical character cell height in 1/10th pixels
    public final static String FONTVERSION= "FONTVERSION";   // Int,     True Type font version number
    public final static String CAPABILITY = "CAPABILITY";    // String,  OpenType layout capabilities provided by the font
    public final static String FONTFORMAT = "FONTFORMAT";    // String,  The name of the font format
    public final static String EMBOLDEN   = "EMBOLDEN";      // Bool,    Rasterizer should embolden this font

    /**
     * Only names listed here are read by create(); any other key in the input map is silently
     * dropped.
     */
    private static FcParamDef[] paramDefs = new FcParamDef[]
    {
        new FcParamDef( FAMILY,     String.class ),
        new FcParamDef( FAMILYLANG, String.class ),
        new FcParamDef( STYLE,      String[].class ),
        new FcParamDef( STYLELANG,  String[].class ),
        new FcParamDef( FULLNAME,   String.class ),
        new FcParamDef( FULLNAMELANG,String.class ),
        new FcParamDef( SLANT,      Integer.class, slantConsts ),
        new FcParamDef( WEIGHT,     Integer.class, weightConsts ),
        new FcParamDef( WIDTH,      Integer.class, widthConsts ),
        new FcParamDef( SIZE,       Double.class ),
        new FcParamDef( ASPECT,     Double.class ),
        new FcParamDef( PIXELSIZE,  Double.class ),
        new FcParamDef( SPACING,    Integer.class, spacingConsts ),
        new FcParamDef( FOUNDRY,    String.class ),
        new FcParamDef( CORE,       Boolean.class ),
        new FcParamDef( ANTIALIAS,  Boolean.class ),
        new FcParamDef( HINTSTYLE,  Integer.class, hintConsts ),
        new FcParamDef( HINTING,    Boolean.class ),
        new FcParamDef( VERTICALLAYOUT,Boolean.class ),
        new FcParamDef( AUTOHINT,   Boolean.class ),
        new FcParamDef( GLOBALADVANCE,Boolean.class ),
        new FcParamDef( XLFD,       String.class ),
        new FcParamDef( FILE,       String.class ),
        new FcParamDef( INDEX,      Integer.class ),
        new FcParamDef( RASTERIZER, String.class ),
        new FcParamDef( OUTLINE,    Boolean.class ),
        new FcParamDef( SCALABLE,   Boolean.class ),
        new FcParamDef( DPI,        Double.class ),
        new FcParamDef( RGBA,       Integer.class, rgbaConsts ),
        new FcParamDef( SCALE,      Double.class ),
        new FcParamDef( RENDER,     Boolean.class ),
        new FcParamDef( MINSPACE,   Boolean.class ),
        new FcParamDef( CHARWIDTH,  Integer.class ),
        new FcParamDef( CHARHEIGHT, Integer.class ),
        new FcParamDef( FONTVERSION,Integer.class ),
        new FcParamDef( CAPABILITY, String.class ),
        new FcParamDef( FONTFORMAT, String.class ),
        new FcParamDef( EMBOLDEN,   Boolean.class ),
        // Other parameters, kept as plain strings
        new FcParamDef( "MATRIX",   String.class ),
        new FcParamDef( "CHARSET",  String.class ),
        new FcParamDef( "LANG",     String.class ),

    };

    private HashMap params = new HashMap();

    protected FcParams()
    {
    }

    /**
     * The input map must have upper-case String keys and String values; a value of another type
     * throws ClassCastException.
     */
    protected static FcParams create( HashMap parameters )
    {
        FcParams result = new FcParams();
        for( int i=0; i<paramDefs.length; i++ ) {
            FcParamDef def = paramDefs[i];
            String strvalue = (String)parameters.get(def.getName());
            if( strvalue != null ) {
                // parse() may throw for bad numbers, which stops the whole create() call.
                Object value = def.parse(strvalue);
                if( value != null ) {
                    FcParam par = new FcParam( def, value );
                    result.params.put( def.getName(), par );
                }
                else {
                    // A value that cannot be parsed is left out of the result after this message,
                    // so getValue() returns null for it.
                    System.err.println("Unable to parse '"+strvalue+"' via "+def);
                }
            }
        }
        return result;
    }

    /**
     * Get a specific parameter object.
     * @param name The upper-case name of the parameter
     * @return The parameter instance.
     */
    public FcParam getParam( String name )
    {
        // Lookup is case-sensitive: the name must be upper case, as the definitions store it.
        return (FcParam)params.get(name);
    }

    /**
     * Get a specific parameter value.
     * @param name The upper-case name of the parameter
     * @return The parameter value or null.
     */
    public Object getValue( String name )
    {
        FcParam param = getParam(name);
        if( param != null )
            return param.getValue();
        return null;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("FcParams[{");
        // HashMap order is not defined, so the entries may come out in any order.
        Iterator iter = params.values().iterator();
        while( iter.hasNext() ) {
            FcParam param = (FcParam)iter.next();
            sb.append(param.getName());
            sb.append('=');
            sb.append(param.getValue());
            if( iter.hasNext() )
                sb.append(",");
        }
        sb.append("}]");
        return sb.toString();
    }
}
