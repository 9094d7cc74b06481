package com.welrator.fontconfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Entry point for reading the Font-Cache!
 */
public class FcCache {


    /**
     * Base-Directory of the Cache.
     */
    protected FcDir dir = null;


    protected LinkedList<FcDir> subdirs = new LinkedList<FcDir>();


    protected HashMap<String, FcFamily> families = new HashMap<String, FcFamily>();


    protected FcLoader loader = null;


    protected FcCache() {
        dir = new FcDir();
    }


    protected FcCache(FcDir dir) {
        this.dir = dir;
    }


    public FcFamily getFamily(String family) {
        // Families are keyed in upper case, so lookups ignore case; a null name throws.
        return families.get(family.toUpperCase());
    }

    /**
     * Try to match the given family, weight, width & slant.
     *
     * @param family The Name of the family.
     * @param weight The Requested weight(40=Light, 80=Medium, 200=Heavy)
     * @param width  The requested width (75=Condensed, 100=Normal, 125=Extended)
     * @param slant  The requested slant (0=Roman, 100=Italic, 110=Oblique)
     * @return The nearest match to the given parameters;
     *         Or null, if family wasn't found.
     */
    public FcFont match(String family, int weight, int width, int slant) {
        FcFamily f = getFamily(family);

        if (f != null) {
            return f.match(weight, width, slant);
        }

        return null;
    }


    /**
     * Match the specified logical-name against the Cache!
     *
     * @param logicalFontName The logical-Name of the font (family followed by style).
     * @return The matching font or null if unable to find a match!
     */
    public FcFont match(String logicalFontName) {
        Iterator<FcFamily> iter = families.values().iterator();

        while (iter.hasNext()) {
            FcFamily family = iter.next();

            // Prefix test is case sensitive, unlike the equalsIgnoreCase below; e.g. "Arial Bold"
            // is checked against family "Arial".
            if (logicalFontName.startsWith(family.name)) {
                Iterator<FcFont> fonts = family.getFontsIterator();

                while (fonts.hasNext()) {
                    FcFont result = fonts.next();

                    if (logicalFontName.equalsIgnoreCase(result.logicalName)) {
                        return result;
                    }
                }
            }
        }

        return null;
    }


//--[ Static-Methods ]------------------------------------------------------


    /**
     * Read a String from the Stream.
     *
     * @param in Inputstream.
     * @return The String between the quotes, or null at the end of the Stream.
     * @throws IOException Error reading the Stream.
     */
    private static String readString(InputStream in) throws IOException {
        // A backslash makes the next char literal, so \" and \\ can appear inside a string.
        boolean escape = false;
        int ch;
        StringBuilder result = new StringBuilder();

        // Read the starting '"'
        do {
            ch = in.read();

            if (ch < 0) {
                return null;
            }
        } while (ch != '"');

        // append the chars until '"'
        while (true) {
            ch = in.read();

            if (ch < 0) {
                // An unterminated string counts as end of stream.
                return null;
            }

            if (!escape) {
                if (ch == '"') {
                    return result.toString();
                } else if (ch == '\\') {
                    escape = true;
                    continue;
                }
            }

            result.append((char) ch);
            escape = false;
        }
    }


    /**
     * Returns -1 at end of stream or on a non-digit; e.g. "  123 " gives 123. No overflow check,
     * so very long numbers wrap silently.
     */
    private static long readULong(InputStream in) throws IOException {
        long result = 0L;
        int ch;

        // skip Whitespaces...
        do {
            ch = in.read();

            if (ch < 0) {
                return -1L;
            }
        } while (Character.isWhitespace((char) ch));

        // the first digit was already read while skipping
        if (!Character.isDigit((char) ch)) {
            return -1L;
        }

        result = ch - '0';

        // read number
        while (true) {
            // End of File
            ch = in.read();

            if (ch >= 0) {
                // whitespace...
                if (Character.isWhitespace((char) ch)) {
                    // The terminating whitespace char is consumed.
                    return result;
                }
                
                // error
                else if (!Character.isDigit((char) ch)) {
                    return -1L;
                }
            } else {
                return result;
            }

            // the next digit
            result = result * 10L + (ch - '0');
        }
    }


    private static Date readTime(InputStream in) throws IOException {
        long l = readULong(in);

        if (l < 0L) {
            return null;
        } else {
            return new Date(l);
        }
    }


    /**
     * The Main-Method which interprets the Cache.
     *
     * @param dir The Base-Directory of the Cache.
     * @param in  The Inputstream, holding the Cache-Data...
     * @return The Cache, which holds all Files found in the cache.
     * @throws IOException Error reading the Cache!
     */
    public static FcCache read(FcDir dir, InputStream in) throws IOException {
        // Stays null if the stream holds no complete record, so callers get null rather than an
        // empty cache.
        FcCache result = null;

        // Each record is a quoted file name, a number and a quoted font string; a bad or truncated
        // record ends the whole read.
        while (true) {
            // read the next line...
            // format: "path/name" numericID ... "family:param:param"
            String fontFileName = readString(in);

            if (fontFileName == null) {
                // EOF
                return result;
            }

            // .. the number
            long fontId = readULong(in);

            if (fontId < 0L) {
                // EOF or invalid number
                return result;
            }

            // read the Font-String
            String fontData = readString(in);

            if (fontData == null) {
                // EOF
                break;
            }

            // Cache not already initialized?
            if (result == null) {
                result = new FcCache((dir != null) ? dir : new FcDir());
            }

            // Entry with a subdirectory?
            if (".dir".equalsIgnoreCase(fontData)) {
                result.subdirs.add(new FcDir(fontFileName));
                continue;
            }

            // Read the Font-Data...
            HashMap parameters;
            int i;
            String token, familyName;
            FcTokenizer tokenizer = new FcTokenizer(fontData);

            if (!tokenizer.hasNext()) {
                // Error.. no family parameter!
                continue;
            } else {
                familyName = tokenizer.nextToken();
            }

            parameters = new HashMap();

            while (tokenizer.hasNext()) {
                token = tokenizer.nextToken();
                i = token.indexOf('=');

                // Tokens without '=' or with an empty name are skipped; names are upper-cased,
                // values kept as is.
                if (i <= 0) {
                    // Error!
                    continue;
                }

                String paramName = token.substring(0, i).toUpperCase();
                String paramValue = token.substring(i + 1);

                parameters.put(paramName, paramValue);
            }

            // add the font to the correspond Family.
            FcFamily family = result.getFamily(familyName);

            if (family == null) {
                family = new FcFamily(familyName);
                family.cache = result;
                // Key is upper-cased to match getFamily(); the family keeps the spelling of its
                // first record.
                result.families.put(familyName.toUpperCase(), family);
            }

            FcParams fcpar = FcParams.create(parameters);
            FcFont font = new FcFont(family, fontFileName, fcpar);

            // Fonts are keyed by file name, so a later record for the same file replaces the
            // earlier one.
            family.add(font);
        }

        return result;
    }


    //_________________________________________________________________________

    // Nested Class

    private static class FcTokenizer implements Iterator {


        private StringBuilder buffer;
        private int curPos = 0;
        private StringBuilder nextToken = new StringBuilder();


        FcTokenizer(String params) {
            buffer = new StringBuilder(params);
            _next();
        }


        public boolean hasNext() {
            return (nextToken != null);
        }


        public Object next() {
            if (nextToken == null) {
                return null;
            }

            String result = nextToken.toString();
            _next();

            return result;
        }


        public String nextToken() {
            return (String) next();
        }


        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }


        private void _next() {
            // is no more token availabel.
            if (nextToken == null) {
                return;
            }

            nextToken.setLength(0);

            char ch;
            boolean escape = false;

            while (curPos < buffer.length()) {
                ch = buffer.charAt(curPos++);

                // Not escaped?
                if (!escape) {
                    if (ch == ':') {
                        break;
                    } else if (ch == '\\') {
                        escape = true;
                        continue;
                    }
                }

                nextToken.append(ch);
                escape = false;
            }

            // An empty token ends the iteration, so "a::b" yields only "a".
            if (nextToken.length() == 0) {
                nextToken = null;
            }
        }
    }

}
