/*
 * Static helpers for a CSS engine: they scan declaration text in char buffers, turn length, color,
 * URL and rect(...) values into CSSDecl entries or Color objects, resolve stored lengths to pixel
 * ints, and paint dotted or dashed border segments with AWT Graphics. Parsing and resolving are
 * separate steps: parseLength and parseRect fill a CSSDecl's type code and value, and
 * resolveLength or applyRect later turn those into pixels against a CSSAttribs and a scale value.
 * COLORS is the only static field, filled once in the static initializer and read by both
 * colorToHex and parseColor.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Hashtable;
import java.util.StringTokenizer;

class CSSUtil {
    
    /**
     * Maps lowercase CSS color keywords to colors; parseColor looks keys up after lowercasing the
     * text and colorToHex after Names.normalize.
     */
    static Hashtable COLORS = new Hashtable();
    
    static {
        COLORS.put( "black",            Color.black);
        COLORS.put( "silver",           new Color( 192, 192, 192) );
        COLORS.put( "gray",             new Color( 128, 128, 128) );
        COLORS.put( "white",            Color.white );
        COLORS.put( "maroon",           new Color( 128, 0, 0) );
        COLORS.put( "red",              new Color( 255, 0, 0) );
        COLORS.put( "purple",           new Color( 128, 0, 128) );
        COLORS.put( "fuchsia",          new Color( 255, 0, 255) );
        COLORS.put( "green",            new Color( 0, 128, 0) );
        COLORS.put( "lime",             new Color( 0, 255, 0) );
        COLORS.put( "olive",            new Color( 128, 128, 0) );
        COLORS.put( "yellow",           Color.yellow);
        COLORS.put( "navy",             new Color( 0, 0, 128) );
        COLORS.put( "blue",             Color.blue);
        COLORS.put( "teal",             new Color( 0, 128, 128) );
        COLORS.put( "aqua",             Color.cyan);
        COLORS.put( "lightblue",        new Color( 173, 216, 230));
        COLORS.put( "darkblue",         new Color(   0,   0, 128));
        COLORS.put( "lightgreen",       new Color( 144, 238, 144));
        COLORS.put( "lightgrey",        new Color( 211, 211, 211));
        COLORS.put( "lightyellow",      new Color( 255, 255, 224));
        COLORS.put( "orange",           new Color( 255, 165,   0));
        COLORS.put( "pink",             new Color( 255, 192, 203));
        COLORS.put( "darkorange",       new Color( 255, 140,   0));
        COLORS.put( "gold",             new Color(0xFFD700)      );
        COLORS.put( "gainsboro",        new Color(0xDCDCDC)      );
        COLORS.put( "crimson",          new Color(0xDC143C)      );
        COLORS.put( "cornflowerblue",   new Color(0x6495ED)      );
        COLORS.put( "burlywood",        new Color(0xDEB887)      );
    }

    /**
     * Returns the index of the first char in [start, end) that is not space, tab, CR, LF or form
     * feed, or -1 if there is none, including when start >= end.
     */
    static final int firstNonSpace(char[] source, int start, int end) {
        for (int i=start; i<end; i++) {
            char b = source[i];
            if (b != ' ' && b != '\t' && b != '\r' && b != '\n' && b != '\f')
                return i;
        }
        return -1;
    }

    /**
     * Mirror of firstNonSpace: the index of the first of those five whitespace chars in [start,
     * end), or -1.
     */
    static final int firstSpace(char[] source, int start, int end) {
        for (int i=start; i<end; i++) {
            char b = source[i];
            if (b == ' ' || b == '\t' || b == '\r' || b == '\n' || b == '\f')
                return i;
        }
        return -1;
    }

    // Returns the value's end index in the high 32 bits and its start index in the low 32 bits,
    // or 0 if only whitespace and comments remain.
    static final long scanValue(char[] cssBuf, int start, int end) {
        int iValue = start;
        // skip leading whitespace and comments
        while (iValue<end) {
            char c = cssBuf[iValue];
            if (c == '/' && iValue+1<end && cssBuf[iValue+1]=='*') {
                iValue += 2;
                while ( iValue < end ) {
                    if (cssBuf[iValue] == '*' && iValue+1<end && cssBuf[iValue+1]=='/') {
                        iValue += 2;
                        break;
                    }
                    iValue++;
                }
                continue;
            }
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\f')
                break;
            iValue++;
        }
        if (iValue >= end)
            return 0;
        boolean comma = false;
        int i = iValue;
        // The value ends at the first whitespace not right after a comma, so for "Arial, serif
        // bold" it spans "Arial, serif".
        for (; i<end; i++) {
            char c = cssBuf[i];
            if (c == ',') {
                comma = true;
            } else {
                // whitespace directly after a comma belongs to the value
                if (!comma && (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f'))
                    break;
                comma = false;
            }
        }
        // A found value starts on a non-whitespace char, so i > iValue and the packed result is
        // never 0. Example: "  red blue" from 0 to 10 gives start 2 and end 5, packed as
        // (5L<<32)|2.
        return ((long)i<<32)|iValue;
    }


    /**
     * Parses a clip value such as "rect(1px, 2px, 3px, auto)" into a CSSRect of four CSSDecls
     * stored in decl with type -16; "auto" as the whole value sets type 15 instead. If fewer than
     * four sides parse, decl is left as it was.
     */
    static final void parseRect(CSSDecl decl, String value) {
    	String attribute = Names.normalize(value.trim());
    
		if (attribute.startsWith("rect(")) {
			// Drops "rect(" and the last char, taken to be the closing parenthesis.
			attribute = attribute.substring(5, attribute.length()-1);
		}

		// Commas become spaces so comma and space separated lists split the same way.
		attribute = attribute.replace(',',' ');
		if (attribute.equals("auto")) {
			decl.type = 15;
			return;
		}

	 	StringTokenizer  tokens;
        tokens = new StringTokenizer(attribute, "\n\r\t ");
		
		CSSRect rect = new CSSRect();
		
		int index = 0;
		
		while (tokens.hasMoreTokens()) {
            String att = tokens.nextToken();
			// Each side gets its own decl; a type of 0 after parsing means the number did not
			// parse.
			CSSDecl localDecl = new CSSDecl(0, 0, null);
			
            // A side of "auto" keeps type 15 and no value; applyRect leaves such sides unset.
            if ( att.equals("auto")) {
                localDecl.type = 15;
            } else {       
            	char[] attArray = att.toCharArray();
                parseLength(localDecl, attArray, 0, attArray.length);
            }
         	
         	// Unparsable tokens are skipped without using up a side, so the next good token takes
         	// that slot; tokens past the fourth are parsed but dropped.
         	if (localDecl.type == 0) {
         		continue;
         	} else {
         		if (index==0) {
     				rect.topDecl = localDecl;
	         	} else if (index==1) {
     				rect.rightDecl = localDecl;
         		} else if (index==2) {
     				rect.bottomDecl = localDecl;
         		} else if (index==3) {
     				rect.leftDecl = localDecl;
         		}
                index++;
         	}
         }

		 if ((rect.topDecl != null) &&
			 (rect.rightDecl != null) &&
			 (rect.bottomDecl != null) &&
			 (rect.leftDecl != null)) {
			 decl.type = -16;
			 decl.value = rect;
		 }
	}
	
	
	/**
	 * Resolves each side of rect into pixels through resolveLength with the same scale value and
	 * stores them in a fresh clipRect, replacing any earlier one. Sides that are null or auto keep
	 * whatever a new CSSRect starts with.
	 */
	static final void applyRect(CSSRect rect, CSSAttribs attribs, int value) {
		attribs.clipRect = new CSSRect();
		
		if ((rect.topDecl != null) && (rect.topDecl.type != 15)) {            
			attribs.clipRect.top = resolveLength(rect.topDecl, attribs, value);
		}
        
		if ((rect.rightDecl != null) && (rect.rightDecl.type != 15)) {       
			attribs.clipRect.right = resolveLength(rect.rightDecl, attribs, value);
        }
		
 		if ((rect.bottomDecl != null) && (rect.bottomDecl.type != 15)) {          
			attribs.clipRect.bottom = resolveLength(rect.bottomDecl, attribs, value);
        }
		
 		if ((rect.leftDecl != null) && (rect.leftDecl.type != 15)) {        
			attribs.clipRect.left = resolveLength(rect.leftDecl, attribs, value);
        }
	}
	
    /**
     * Extracts the address from url(...) or bare text. len acts as an end offset, since the char
     * count is len-pos. Example: "url('a.png')" with start 0 and len 12 moves pos to 4 and len to
     * 11, sees a quote and copies 5 chars from index 5, giving a.png.
     */
    static final String parseURL(char[] source, int start, int len) {
        int pos = start;
        char c = source[pos];
        if (c == 'u' || c == 'U') {
            // Skips "url(" and pulls the end in by one to drop the closing parenthesis.
            pos += 4;
            len --;
            c = source[pos];
        }

        String URL;
        // A quote at pos is taken to have a matching one at the end; both are cut off.
        if (c=='\'' || c=='"')
            URL = new String( source, pos+1, len-pos-2);
        else
            URL = new String( source, pos, len-pos);
        return URL;
    }

    /**
     * Turns a color keyword into "#rrggbb" with lowercase two-digit components; text that is not a
     * known keyword is returned as given. Example: navy is (0, 0, 128) and becomes "#000080".
     */
    static final String colorToHex(String color) {
        Color c = (Color)COLORS.get(Names.normalize(color));
        if (c!=null) {
            StringBuffer buffer = new StringBuffer("#");
            int r = c.getRed();
            int g = c.getGreen();
            int b = c.getBlue();
            // Integer.toHexString gives one digit below 16, so a 0 goes in front to keep two
            // digits per channel.
            buffer.append(r < 16 ? "0" : "").append(Integer.toHexString(r)).
                   append(g < 16 ? "0" : "").append(Integer.toHexString(g)).
                   append(b < 16 ? "0" : "").append(Integer.toHexString(b));
            color = buffer.toString();
        }
        return color;
    }

    /**
     * Reads a color from len chars at start: '#' hex in short or long form, rgb(...) with numbers
     * or percents, a COLORS keyword, or six bare hex digits. Returns null when nothing matches.
     */
    static final Color parseColor(char[] values, int start, int len) {
        if (len < 2)
            return null; //No Color

        int end = start + len;
        char c1 = values[start];
        char c2 = values[start+1];
        if (c1 == '#') {
            int r = 0;
            int g = 0;
            int b = 0;

            // Counts include the '#': under 4 chars there are too few digits even for the short
            // form.
            if (end-start < 4)
                return null;

            // Six or more digits: the first six are read and anything after them is ignored.
            if (end-start >= 7) {
                r = (hexDigit(values[start+1]) << 4) + hexDigit(values[start+2]);
                g = (hexDigit(values[start+3]) << 4) + hexDigit(values[start+4]);
                b = (hexDigit(values[start+5]) << 4) + hexDigit(values[start+6]);
            } else if (end-start == 6) {
                // Exactly five digits: red and green come from four, and the fifth becomes the
                // high nibble of blue, so "#12345" gives blue 0x50.
                r = (hexDigit(values[start+1]) << 4) + hexDigit(values[start+2]);
                g = (hexDigit(values[start+3]) << 4) + hexDigit(values[start+4]);
                b = hexDigit(values[start+5]) << 4;
            } else if (end-start < 6) {
                // Three or four digits: the first three are each doubled into a byte, so "#fa0"
                // gives 0xff, 0xaa and 0x00.
                r = hexDigit(values[start+1]);
                g = hexDigit(values[start+2]);
                b = hexDigit(values[start+3]);
                r=(r<<4)+r;
                g=(g<<4)+g;
                b=(b<<4)+b;
            }
            return new Color(r,g,b);
        }
        else if ((c1 == 'r' || c1 == 'R') &&
                 (c2 == 'g' || c2 == 'G')) {
            // Skips "rgb(" and drops the closing parenthesis; the three loops below share i, so
            // each picks up after the previous comma and a missing component stays 0.
            start += 4;
            end --;
            boolean f = false;
            boolean percent = false;
            int r = 0, g = 0, b = 0, i;
            //RGB 255
            for (i=start; i<end; i++) {
                char c = values[i];
                if (c == ',') {
                    i++;
                    break;
                } else
                if (c == '.') {
                    // After a '.' further digits are ignored, so "12.9" reads as 12.
                    f = true;
                }
                else
                if (c == '%') {
                    percent = true;
                }
                else
                if (c>='0' && c<='9' && !f) {
                    r = r * 10 + (c-'0');
                }
            }
            // Percents are scaled with integer division, so 50% gives 50*255/100 = 127; values
            // above 255 are clamped, e.g. 300 becomes 255.
            if (percent)
                r = r * 255 / 100;
            if (r<0)
                r = 0;
            else
            if (r>255)
                r = 255;
            // Flags are reset so a '.' or '%' in red does not carry over to green.
            f = false;
            percent = false;
            for (; i<end; i++) {
                char c = values[i];
                if (c == ',') {
                    i++;
                    break;
                } else
                if (c == '.') {
                    f = true;
                }
                else
                if (c == '%') {
                    percent = true;
                }
                else
                if (c>='0' && c<='9' && !f) {
                    g = g * 10 + (c-'0');
                }
            }
            if (percent)
                g = g * 255 / 100;
            if (g<0)
                g = 0;
            else
            if (g>255)
                g = 255;
            f = false;
            percent = false;
            for (; i<end; i++) {
                char c = values[i];
                if (c == ',') {
                    i++;
                    break;
                } else
                if (c == '.') {
                    f = true;
                }
                else
                if (c == '%') {
                    percent = true;
                }
                else
                if (c>='0' && c<='9' && !f) {
                    b = b * 10 + (c-'0');
                }
            }
            if (percent)
                b = b * 255 / 100;
            if (b<0)
                b = 0;
            else
            if (b>255)
                b = 255;
            return new Color(r,g,b);
        }
        else {
            // Keyword lookup after lowercasing; a miss falls through to the bare hex check.
            String color = new String(values, start, len).toLowerCase();
            Color c = (Color)COLORS.get(color);
            if ( c != null )
                return c;
        }

        // Six chars starting with a hex digit are read as hex without '#', e.g. "ff8800"; only the
        // first char is checked, and any other non-hex char counts as 0.
        if (len == 6) {
            c1 = values[start];
            if (!((c1>='0' && c1<='9') ||
                  (c1>='a' && c1<='f') ||
                  (c1>='A' && c1<='F')))
                return null;

            int r = 0, g = 0, b = 0;
            r = (hexDigit(values[start]) << 4) +
                hexDigit(values[start+1]);
            g = (hexDigit(values[start+2]) << 4) +
                hexDigit(values[start+3]);
            b = (hexDigit(values[start+4]) << 4) +
                hexDigit(values[start+5]);
            return new Color(r,g,b);
        }

        return null;
    }

    /**
     * Fills v with a Float number and a unit type code taken from the text; end is used as the
     * char count from start. Suffixes map to em -5, ex -6, px -7, in -8, cm -9, mm -10, pt -11, pc
     * -12 and '%' -4, and text with no known suffix also gets -7.
     */
    static final void parseLength(CSSDecl v, char[] values, int start, int end) {
        int length = end;
        // A single char is read as one digit, or 0 if it is not one, with type -7.
        if (length == 1) {
            int i = values[start];
            if ((i>=48) && (i<=57)) {
                i = values[start]-48;
            } else
                i = 0;
            v.type = -7;
            v.value = new Float(i);
            return;
        }

        char c2 = values[start+length-1];

        // For a percent whose number fails to parse, v is left untouched, type included.
        if (c2 == '%') {
            try {
                v.value = new Float(new String(values, start, length-1));
                v.type = -4;
                return;
            } catch (Exception e) {
            }
            return;
        } else {
            char c1 = values[start+length-2];
            if ( (c1 == 'e' || c1 == 'E') &&
                 (c2 == 'm' || c2 == 'M') )
                v.type = -5;
            else if (( c1 == 'e' || c1 == 'E') &&
                     ( c2 == 'x' || c2 == 'X') )
                v.type = -6;
            else if (( c1 == 'p' || c1 == 'P') &&
                     ( c2 == 'x' || c2 == 'X') )
                v.type = -7;
            else if (( c1 == 'i' || c1 == 'I') &&
                     ( c2 == 'n' || c2 == 'N') )
                v.type = -8;
            else if (( c1 == 'c' || c1 == 'C') &&
                     ( c2 == 'm' || c2 == 'M') )
                v.type = -9;
            else if (( c1 == 'm' || c1 == 'M') &&
                     ( c2 == 'm' || c2 == 'M') )
                v.type = -10;
            else if (( c1 == 'p' || c1 == 'P') &&
                     ( c2 == 't' || c2 == 'T') )
                v.type = -11;
            else if (( c1 == 'p' || c1 == 'P') &&
                     ( c2 == 'c' || c2 == 'C') )
                v.type = -12;
            else
                v.type = -7;
        }

		// With a non-digit last char the last two chars are taken as the unit and cut off, e.g.
		// "12pt" parses "12" as 12.0 with type -11; a plain number such as "12" is parsed whole
		// with type -7. A failed parse sets type 0, which parseRect treats as no value.
		if (!Character.isDigit(c2)) {
            int len = length - 2;
            try {
                v.value = new Float(new String(values, start, len));
            } catch (Exception e) {
                v.type = 0;
            }
        } else {
            try {
                v.value = new Float(new String(values, start, length));
            } catch (Exception e) {
                v.type = 0;
            }
        }
    }

    /**
     * Converts a parsed length to an int; a value that is not a Float gives 0. em and ex scale by
     * attr.fontSize and percents return the bare number; every other type ends in the last step,
     * which multiplies by value and shifts right 8, dividing by 256 and rounding down. Example:
     * 10px with value 256 gives 2560 >> 8 = 10.
     */
    static final int resolveLength(CSSDecl v, CSSAttribs attr, int value) {
        float num;
        try {
            num = ((Float)(v.value)).floatValue();
        } catch (Exception e) {
            return 0;
        }
        switch (v.type) {
            case -12 :  // pc
                num *= 12f;
                // FontCache is set up on first need so screenResolution holds a value before it is
                // read.
                if (!FontCache.initialized)
                    FontCache.init();
                // FontCache.screenResolution is used as the number of pixels per inch, e.g. 12pt at 96 gives 16
                // before the final scaling.
                num = num * FontCache.screenResolution / 72f;
                break;
            case -11 :  // pt
                if (!FontCache.initialized)
                    FontCache.init();
                num = num * FontCache.screenResolution / 72f;
                break;
            case -10 :  // mm
                if (!FontCache.initialized)
                    FontCache.init();
                // There are 25.4 mm and 2.54 cm per inch, so 25.4mm at a resolution of 96 gives 96
                // before the final scaling.
                num = num * FontCache.screenResolution / 25.4f;
                break;
            case -9 :   // cm
                if (!FontCache.initialized)
                    FontCache.init();
                num = num * FontCache.screenResolution / 2.54f;
                break;
            case -8 :   // in
                if (!FontCache.initialized)
                    FontCache.init();
                num = num * FontCache.screenResolution;
                break;
            case -6 :   // ex
                // ex is taken as half the font size: 2ex at fontSize 16 gives 16.
                return (int)(0.5f*num*attr.fontSize);
            case -5 :   // em
                return (int)(num*attr.fontSize);
            case -4 :
                // The percentage comes back as its plain number, not scaled by value.
                return (int)num;
            default :
                break;
        }
        return (int)(num*value) >> 8;
    }

    /**
     * Value of one hex digit; any other char gives 0, so a bad digit never stops a parse.
     */
    private static final int hexDigit(char c) {
        if (c>='0' && c<='9')
            return c - '0';
        if (c>='a' && c<='f')
            return 10 + (c - 'a');
        if (c>='A' && c<='F')
            return 10 + (c - 'A');
        return 0;
    }

    /**
     * Formats as "rgb(r,g,b)" in decimal, a form the rgb branch of parseColor reads back; null
     * gives the empty string.
     */
    final static String colorToString(Object value) {
        Color color = (Color)value;
        if (color == null)
            return "";
        return new StringBuffer("rgb(").
            append(color.getRed()).append(",").
            append(color.getGreen()).append(",").
            append(color.getBlue()).append(")").toString();
    }

    // Maps a cursor keyword id to a cursor type, -1 if there is none.
    final static int mapType(int ctype) {
        switch (ctype) {
        case 23 : return 1;
        case 24 : return 0;
        case 25 : return 12;
        case 26 : return 13;
        case 27 : return 11;
        case 28 : return 7;
        case 29 : return 6;
        case 30 : return 8;
        case 31 : return 5;
        case 32 : return 4;
        case 33 : return 9;
        case 34 : return 10;
        case 35 : return 2;
        case 36 : return 3;
        case 37 : return -1;
        case 159 : return 12;
        default : return -1;
        }
	}         

    /**
     * Draws one straight border side of the given width and style code; codes 148 and 149 get
     * dotted and dashed patterns, and any other code a single line. Width 1 is handed to
     * drawBorderLine, and diagonal segments draw nothing for the patterned styles.
     */
    final static void drawBorderSegment(Graphics g,
                                        int x1, int y1, int x2, int y2,
                                        int style, int width) {
        int temp;
        // Reversed endpoints are swapped as a pair so the loops below can step upward from x1 or
        // y1.
        if ((x1 > x2) || (y1 > y2)) {
            temp=x1;
            x1=x2;
            x2=temp;
            temp=y1;
            y1=y2;
            y2=temp;
        }

        if (width == 1) {
            drawBorderLine(g, x1, y1, x2, y2, style);
            return;
        }

        switch (style) {
            case 148: {  // dotted
                // Dots are width-sized squares with a gap of three widths, halved on short sides:
                // width 2 gives gap 6, and a 10 pixel side gets gap 3, so dots start every 5
                // pixels.
                int dx = 3*width;
                if (y1 == y2) {
                    if (x2-x1 <= 2*dx)
                        dx /= 2;
                    for (int x=x1; x<=x2; x+=(width+dx)) {
                        g.fillRect(x, y1, width, width);
                    }
                } else
                if (x1 == x2) {
                    if (y2-y1 <= 2*dx)
                        dx /= 2;
                    for (int y=y1; y<y2; y+=(width+dx)) {
                        g.fillRect(x1, y, width, width);
                    }
                }
                break;
            }
            case 149: {  // dashed
                // Dashes are three widths long with two widths between them.
                int dx = 2*width;
                int l = 3*width;
                if (y1 == y2) {
                    for (int x=x1; x<=(x2-l/2); x+=(l+dx)) {
                        // The last horizontal dash is cut to end at x2, and the loop stops once
                        // less than half a dash remains; vertical sides only draw dashes that fit
                        // whole.
                        if (x+l >= x2)
                            l = x2-x;
                        g.drawRect(x, y1, l, width);
                        g.fillRect(x, y1, l, width);
                    }
                } else
                if (x1 == x2) {
                    for (int y=y1; y<=(y2-l); y+=(l+dx)) {
                        g.drawRect(x1, y, width, l);
                        g.fillRect(x1, y, width, l);
                    }
                }
                break;
            }
            default:
                drawBorderLine(g, x1, y1, x2, y2, style);
        }
    }

    /**
     * Draws a one pixel wide line: dots every 4 pixels (every 2 on sides of 8 or less), 4 pixel
     * dashes every 5, or else a plain line. The pattern loops step upward from x1 or y1, so they
     * need ordered endpoints, which drawBorderSegment provides.
     */
    static void drawBorderLine(Graphics g, int x1, int y1, int x2, int y2, int style) {
        switch (style) {
            case 148: {  // dotted
                int dx = 4;
                if (y1 == y2) {
                    if (Math.abs(x2-x1) <= 8)
                        dx = 2;
                    for (int x=x1; x<=x2; x+=dx) {
                        g.drawLine(x, y1, x, y1);
                    }
                } else
                if (x1 == x2) {
                    if (Math.abs(y2-y1) <= 8)
                        dx = 2;
                    for (int y=y1; y<=y2; y+=dx) {
                        g.drawLine(x1, y, x1, y);
                    }
                }
                break;
            }
            case 149: {  // dashed
                if (y1 == y2) {
                    for (int x=x1; x<x2; x+=5) {
                        g.drawLine(x, y1, x+3, y1);
                    }
                } else
                if (x1 == x2) {
                    for (int y=y1; y<y2; y+=5) {
                        g.drawLine(x1, y, x1, y+3);
                    }
                }
                break;
            }
            default:
                g.drawLine(x1, y1, x2, y2);
        }
    }

}
