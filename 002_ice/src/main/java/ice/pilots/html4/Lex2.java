/*
 * Tokenizes HTML text into events for a LexCallback: ignorable whitespace runs, character data,
 * decoded entity characters, start tags with their attributes, and end tags. Characters are pulled
 * into one growable buffer, either through a Reader or, for ASCII and ISO-8859-1, by widening raw
 * bytes to chars. A state machine in parse() walks that buffer, and each helper advances cursor
 * and reports the span from tokenStart once the token's end has been read. startElement and
 * endElement receive the lexer itself, so a callback can switch raw mode or insert text while the
 * scan runs. changeEncoding can rewind the marked stream and restart from the first byte.
 */
package ice.pilots.html4;

import ice.storm.MemoryManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * All scanning state lives in instance fields so that a token can span several reads. buf holds
 * the retained characters, tokenStart marks where the pending token began, cursor is the next
 * unexamined character and limit is one past the last character read, keeping tokenStart <= cursor
 * <= limit <= buf.length. state selects the helper for the next step. commentState (0 scanning a
 * declaration, 1 inside a '--' section of a declaration, 2 inside a '<!--' comment) and quoteChar
 * carry the partial progress of a comment or tag between calls. No member is synchronized.
 */
final class Lex2 {
    // +++++ INPUT DATA +++++
    /** The character buffer. */
    private char[] buf = new char[64 * 1024];
    /** The unicode-character reader. */
    private Reader reader;
    /** The position of the next character that can be examined,
     * relative to the scan buffer.
     */
    private int cursor;

    /** The position one beyond the last character read. */
    private int limit;

    /** The start of the current token. */
    private int tokenStart;

    /** The current state. */
    private int state;

    /** True if there are no more characters to be read. */
    private boolean eof = false;

    /** Special state for comments. */
    private int commentState;

    /** The current quote character or NULL. */
    private int quoteChar;

    /** Raw character mode: 1 scans up to </script, 2 up to any end tag. */
    private int rawMode = 0;

    /** The encoding. */
    private String encodingName;

    /** Indicates for what kind of parse we use the lexical
     * analyser; #MODE_DOCUMENT reports start and end of the document. */
    private int fragmentMode;

    /** The callback invoked when scanning the input. */
    private LexCallback callback;

    /** The progress details. */
    private ProgressDetail progressDetail = new ProgressDetail();

    /** An array containing one character. */
    private char[] singleChar = new char[1];

    /** The aliases for encoding names. */
    static Hashtable encodingAliases = new Hashtable();

    // ////////////////////////////////////////////////////////////
    // --- ADDITIONAL WORKING AREAS FOR ASCII INPUT ---
    // ////////////////////////////////////////////////////////////

    /** InputStream if we have not a reader. */
    private InputStream input;

    /** Buffer for bytes. */
    private byte[] byteBuf;

    // ////////////////////////////////////////////////////////////
    // --- COUNTERS ---
    // ////////////////////////////////////////////////////////////

    /** The total number of characters read. */
    private int totalRead;

    // Number of loops until memory check is necessary again.
    private int memCounter;

    // ////////////////////////////////////////////////////////////
    // --- STATES AND CONSTANTS ---
    // ////////////////////////////////////////////////////////////

    /** Parse mode of a whole document. */
    private static final int MODE_DOCUMENT = 0;

    /** token start; the next character decides the state. */
    private static final int START_STATE = 0;

    /** text; text token.  */
    private static final int TEXT_STATE = 1;

    /** whitespace between tokens. */
    private static final int WHITESPACE_STATE = 2;

    /** tag; start or end tag */
    private static final int TAG_STATE = 3;

    /** declaration or comment.  */
    private static final int COMMENT_STATE = 4;

    /** '<'character start; unknown altogether  */
    private static final int OPEN_ANGLE_STATE = 5;

    /** entity; text or entity token.  */
    private static final int ENTITY_STATE = 6;

    // ////////////////////////////////////////////////////////////
    // --- METHODS ---
    // ////////////////////////////////////////////////////////////

    /**
     * Constructs a lexer for a whole document.
     */
    Lex2(LexCallback callback) {
        // Passes MODE_DOCUMENT, so parse() brackets its events with startDocument and endDocument.
        this(callback, MODE_DOCUMENT);
    }

    /**
     * Constructs a lexer.
     */
    Lex2(LexCallback callback, int fragmentMode) {
        this.callback = callback;
        // Only the value MODE_DOCUMENT (0) makes parse() call startDocument and endDocument; any
        // other value scans a fragment without those two events.
        this.fragmentMode = fragmentMode;
    }

    String getEncoding() {
        // Holds the name passed to setInput, or null when the stream is decoded with the platform
        // default because no encoding was given or the given one was unsupported; changeEncoding
        // compares new names against it.
        return encodingName;
    }

    /** Creates an input stream reader and inserts an
     * aliasing of the charset name if necessary.
     */
    static InputStreamReader createReader(InputStream istr,
                                           String encoding) {
        // A hit in the static alias table replaces the requested charset name before the reader is
        // built; a name without an entry is used unchanged.
        String enc = (String)encodingAliases.get(encoding);
        if (enc != null) {
            encoding = enc;
        }
        InputStreamReader reader = null;
        try {
            // InputStreamReader throws UnsupportedEncodingException for a charset name the runtime
            // does not know; returning null lets setInput fall back to the default decoder instead
            // of failing.
            reader = new InputStreamReader(istr, encoding);
        } catch (UnsupportedEncodingException e) {
            reader = null;
        }

        return reader;
    }

    /**
     * Sets the input stream and its encoding.
     */
    void setInput(InputStream istream, String encoding) {
        this.input = istream;
        // changeEncoding rewinds with reset(), which needs mark support; a BufferedInputStream
        // with a 20000-byte buffer supplies it for streams that lack it.
        if (!input.markSupported()) {
            this.input = new BufferedInputStream(istream, 20000);
        }
        // Marks the start of the document so changeEncoding can return to it; parse() caps its
        // first read at 256 characters for the same reason.
        input.mark(256);
        InputStreamReader reader = null;
        if (encoding != null) {
            // Both names compare case-insensitively and bypass the Reader entirely: parse() then
            // fills buf by widening each byte to a char in the range 0 to 255.
            if (encoding.equalsIgnoreCase("ASCII")
                    || encoding.equalsIgnoreCase("ISO-8859-1")) {
                // fast mode: bytes are copied directly to characters
                byteBuf = new byte [buf.length];
                // byteBuf is sized to buf at this moment and is never resized afterwards. A null
                // reader is what switches parse() to the byte path, even when an earlier call had
                // set up a reader.
                this.reader = null;
            } else {	// ... parses the encoding specified by caller
                // Any other name goes through createReader and its alias lookup.
                reader = createReader(input, encoding);
                if (reader != null) {
                    this.reader = reader;
                } else {
                    // unsupported encoding: use the default one
                    encoding = null;
                }
            }
        }
        // Reached both when no encoding was given and when the given one was unsupported; the
        // reader then decodes with the platform default charset and encodingName ends up null.
        if (encoding == null) {		// no encoding for automatic mode
            this.reader = new InputStreamReader(input);
        }
        this.encodingName = encoding;
    }

    /**
     * Sets the string input to the specified reader.
     */
    void setReader(Reader reader) {
        // Only the reader is replaced: input keeps whatever setInput stored, so for a lexer that
        // never received a stream changeEncoding returns false.
        this.reader = reader;
    }

    /** Switches to the raw mode that ends at any end tag. */
    void enterRawModeTwo() {
        // parse() checks rawMode before the state dispatch, so from the next step on characters
        // pass through as text until scanRawText finds any '</'; that method then sets rawMode
        // back to 0.
        this.rawMode = 2;
    }

    /** Switches to the raw mode that ends at </script. */
    void enterRawModeOne() {
        // As with mode 2, but the raw text only ends at a case-insensitive '</script' that is not
        // directly preceded by a single quote.
        this.rawMode = 1;
    }

    /** Switches the encoding, causes restart of document. */
    boolean changeEncoding(String newEnc) {
        // Returns true only when the stream was rewound and scanning restarted; every other path
        // leaves the current scan untouched and returns false.
        if (newEnc == null) {  // no charset detected ...
            return false;
        }
        // The comparison is case-sensitive, so 'utf-8' after 'UTF-8' counts as a new encoding and
        // restarts the scan. With encodingName null, any non-null name is treated as a change.
        if ((encodingName != null) && newEnc.equals(encodingName)) {
            return false;
        }

        // A lexer fed through setReader alone has no byte stream to rewind.
        if (input == null) {
            // only a stream can be read again
            return false;
        }

        try {
            // Rewinds to the mark set in setInput; reset() may throw once the mark is no longer
            // valid, and that exception is caught below so false is returned.
            input.reset();
            // setInput marks the stream again and builds the decoder for newEnc, so a later
            // changeEncoding can rewind once more.
            setInput(input, newEnc);
            // Setting cursor and limit to 0 discards every buffered character; they are read again
            // through the new decoder.
            this.cursor = 0;
            this.limit = 0;
            this.tokenStart = 0;
            // START_STATE lets the first character pick the state, so unlike the start of parse()
            // no zero-length whitespace run is reported first.
            state = START_STATE;
            eof = false;
            commentState = 0;
            quoteChar = 0;
            rawMode = 0;
            // Clearing totalRead makes the next read in parse() take at most 256 characters again,
            // keeping the restarted scan inside the new mark.
            totalRead = 0;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Inserts a string at the current scan position. Callers are
     * aware that the buffer position will jump back.
     */
    void insertText(StringBuffer str) {
        // An empty string leaves the buffer and all positions unchanged.
        int len = str.length();
        if (len <= 0) {
            return;
        }

        // adjust the buffer to appropriate size
        if (limit + len > buf.length) {
            // Space before tokenStart is reclaimed first: the pending token and everything after
            // it move to index 0 and all three positions shift by the same amount. Example:
            // tokenStart 100, cursor 120 and limit 65530 in a 65536-char buffer with len 10 become
            // 0, 20 and 65430, which leaves enough room.
            System.arraycopy(buf, tokenStart, buf, 0, limit - tokenStart);
            cursor -= tokenStart;
            limit -= tokenStart;
            tokenStart = 0;
        }
        // if the buffer is still to small, we create a new buffer
        if (limit + len > buf.length) {
            // When the pending token itself leaves no room, the buffer grows to exactly the needed
            // size plus 1024 spare chars; with tokenStart 0, limit 65530 and len 10 the new buffer
            // holds 66564 chars.
            char[] newBuf = new char[limit + len + 1024];
            System.arraycopy(buf, 0, newBuf, 0, limit);
            buf = newBuf;
        }

        // make room for the new string and insert the string
        for (int ii = limit - 1; ii >= cursor; ii--) {
            // Copies from the end backwards so that, with the ranges overlapping, no character is
            // overwritten before it has been moved up by len.
            buf[ii + len] = buf[ii];
        }

        // The text lands at cursor, so it is the very next input the state machine scans, ahead of
        // the characters that were already buffered.
        str.getChars(0, len, buf, cursor);
        limit += len;
    }

    /**
     * Parses the input.
     */
    void parse() throws IOException {
        // Counts characters over the whole scan; the value 0 also tells the read below that this
        // is the first chunk.
        totalRead = 0;
        if (fragmentMode == MODE_DOCUMENT) {
            callback.startDocument();
        }
        // Starting in WHITESPACE_STATE with tokenStart 0 reports leading whitespace as ignorable;
        // when the document starts with any other character, a zero-length whitespace run is
        // reported before the first token.
        this.state = WHITESPACE_STATE;
        while (!eof) {
            // A stop request ends the scan at once, without flushing pending text and without
            // endDocument.
            if (callback.isStopRequested()) { // parser.stop()
                return;
            }
            // memCounter starts at 0, so the first pass checks memory; after each check it is set
            // to 200, so the next check comes 201 passes later.
            if (memCounter > 0) {
                memCounter--;
            } else {
                if (MemoryManager.getInstance().isLowMemory()) {
                    // Low memory aborts the whole parse through the IOException that parse()
                    // declares.
                    throw new IOException("out of mem");
                }
                memCounter = 200;
            }

            // move rest in buffer to the start and append new stuff from stream
            if (limit == buf.length) {
                // Compaction runs only when buf is completely full; characters before tokenStart
                // have already been reported and can be dropped.
                System.arraycopy(buf, tokenStart, buf, 0, limit - tokenStart);
                cursor -= tokenStart;
                limit -= tokenStart;
                tokenStart = 0;
                // a single token fills the whole buffer: grow it
                if (limit == buf.length) {
                    // If tokenStart was already 0 nothing could be reclaimed, so the buffer
                    // doubles, for example from 65536 to 131072 chars for one long unterminated
                    // comment or tag.
                    char[] newBuf = new char[buf.length * 2];
                    System.arraycopy(buf, 0, newBuf, 0, limit);
                    buf = newBuf;
                }
            }

            // read new stuff from the input stream
            int used = 0;
            // New characters go into the free tail after limit, so the pending token stays
            // contiguous with them.
            int avail = buf.length - limit;
            if ((totalRead == 0) && (avail > 256)) {
                // the first chunk stays within the marked 256 characters,
                // so the stream can be reset for another encoding
                avail = 256;
            }
            if (reader == null) {
                // In byte mode this caps each read at the size buf had when setInput ran, also
                // after buf has grown.
                if (avail > byteBuf.length) {
                    avail = byteBuf.length;
                }
                // At end of stream read returns -1, the copy loop runs zero times and the check
                // below ends the scan.
                used = input.read(byteBuf, 0, avail);
                for (int ii = 0; ii < used; ii++) {
                    // Masking with 0xff turns the signed byte into 0..255, so for example byte -23
                    // becomes char 233.
                    buf[limit + ii] = (char)(byteBuf[ii] & 0xff);
                }
            } else {
                // The reader decodes straight into buf at limit and may deliver fewer than avail
                // characters.
                used = reader.read(buf, limit, avail);
            }

            // Checked again after the read, because a read can block and a stop request may arrive
            // meanwhile.
            if (callback.isStopRequested()) {
                return;
            }

            // -1 at end of input, or 0, leaves the outer loop here and goes to the final flush;
            // the eof flag is not what ends the scan.
            if (used <= 0) {
                break;
            }
            totalRead += used;
            // progressDetail is reused for every read and points at just the characters added now,
            // from the old limit for used characters; the callback sees them before limit moves
            // past them.
            progressDetail.buffer = buf;
            progressDetail.offset = limit;
            progressDetail.length = used;
            callback.progress(totalRead, progressDetail);
            limit += used;

            // The helpers for whitespace, text, tag start, tag body and entity return without
            // reporting when they reach limit, which ends this loop, while raw text and comments
            // signal that they need more input by returning true.
            while (cursor < limit) {
                if (rawMode != 0) {
                    if (this.scanRawText()) {
                        break;
                    }
                } else if (state == START_STATE) {
                    // START_STATE consumes the first character of the next token while tokenStart
                    // still points at it, so the helper chosen here reports the token including
                    // that character. '\f' is not in this set, so a token starting with a form
                    // feed is scanned as text.
                    char ch = buf[cursor++];
                    if (ch == '<') {
                        state = OPEN_ANGLE_STATE;
                    } else if ((ch == ' ') || (ch == '\t') || (ch == '\n')  || (ch == '\r')) {
                        state = WHITESPACE_STATE;
                    } else if (ch == '&') {
                        state = ENTITY_STATE;
                    } else {
                        state = TEXT_STATE;
                    }

                } else if (state == WHITESPACE_STATE) {
                    parseWhitespace();
                } else if (state == TEXT_STATE) {
                    parseText();
                } else if (state == OPEN_ANGLE_STATE) {
                    parseTagStart();
                } else if (state == TAG_STATE) {
                    parseTagBody();
                } else if (state == COMMENT_STATE) {
                    if (parseComment()) {
                        break;
                    }
                } else if (state == ENTITY_STATE) {
                    parseEntity();
                }
            }
        }
        // At end of input only a pending text run is reported; whitespace, an entity, a tag or a
        // comment still pending in the buffer produces no event.
        if ((state != START_STATE) && (tokenStart < cursor)) {
            if (state == TEXT_STATE) {
                callback.characters(buf, tokenStart, cursor - tokenStart);
            }
        }
        if (fragmentMode == MODE_DOCUMENT) {
            callback.endDocument();
        }
    }

    /** Parses whitespace. State==WHITESPACE_STATE.
     */
    private void parseWhitespace() {
        char ch = 0;
        while (cursor < limit) {
            ch = buf[cursor];
            if ((ch == ' ') || (ch == '\t') || (ch == '\n') || (ch == '\r') || (ch == '\f')) {
                cursor++;
            } else {
                break;
            }
        }
        // The run is reported only once a non-whitespace character is seen; when limit is reached
        // first the state stays WHITESPACE_STATE, so a run split across reads is reported as one
        // span after the next read.
        if (cursor < limit) {
            callback.ignorableWhitespace(buf, tokenStart, cursor - tokenStart);
            tokenStart = cursor;
            state = START_STATE;
        }
    }

    /** Parses text until a change of state. State==TEXT_STATE.
     */
    private void parseText() {
        char ch = 0;
        while (cursor < limit) {
            ch = buf[cursor];
            // Text ends at whitespace too, so running text arrives as one characters call per
            // word, with the gaps between words reported as ignorable whitespace.
            if ((ch != ' ') && (ch != '\t') && (ch != '\n') && (ch != '\r') && (ch != '\f') && (ch != '<') && (ch != '&')) {
                cursor++;
            } else {
                break;
            }
        }

        // As with whitespace, the text is reported only when a terminator (whitespace, '<' or '&')
        // is in the buffer; that terminator stays for START_STATE to classify.
        if (cursor < limit) {
            callback.characters(buf, tokenStart, cursor - tokenStart);
            tokenStart = cursor;
            state = START_STATE;
        }
    }

    /** Scans raw text and returns true if more input was needed.
     */
    private boolean scanRawText() {
        // Mode 1 only tests positions with cursor + 8 < limit; when it runs short it returns true
        // so parse() reads more before the remaining positions are tested.
        if (rawMode == 1) {
            while (cursor < limit - 8) {
                if ((buf[cursor] == '<') && (buf[cursor + 1] == '/')
                        && ((buf[cursor + 2] == 's') || (buf[cursor + 2] == 'S'))
                        && ((buf[cursor + 3] == 'c') || (buf[cursor + 3] == 'C'))
                        && ((buf[cursor + 4] == 'r') || (buf[cursor + 4] == 'R'))
                        && ((buf[cursor + 5] == 'i') || (buf[cursor + 5] == 'I'))
                        && ((buf[cursor + 6] == 'p') || (buf[cursor + 6] == 'P'))
                        && ((buf[cursor + 7] == 't') || (buf[cursor + 7] == 'T'))) {
                    // check if </script is an isolated string
                    if ((cursor > 0) && (buf[cursor - 1] == '\'')) {;
                    } else {
                        // A match ends raw mode: the text from tokenStart up to the '<' is
                        // reported as one characters call and '</script' is left for START_STATE
                        // to scan as an end tag. Example: in x='</script>';</script> the first
                        // occurrence follows a quote and is skipped, and the second one ends the
                        // text.
                        rawMode = 0;
                        callback.characters(buf, tokenStart, cursor - tokenStart);
                        tokenStart = cursor;
                        state = START_STATE;
                        return false;
                    }
                }
                cursor++;
            }
            return true;
        } else if (rawMode == 2) {
            // Mode 2 tests only positions with cursor + 3 < limit and stops at the first '</' of
            // any kind, so in 'a < b </title>' the lone '<' stays in the text.
            while (cursor < limit - 3) {
                if ((buf[cursor] == '<') && (buf[cursor + 1] == '/')) {
                    rawMode = 0;
                    callback.characters(buf, tokenStart, cursor - tokenStart);
                    tokenStart = cursor;
                    state = START_STATE;
                    return false;
                }
                cursor++;
            }
            return true;
        }
        return false;
    }

    /** TAG START '<' parsing state. State==OPEN_ANGLE_STATE.
     */
    private void parseTagStart() {
        // tokenStart points at '<' and cursor at the character after it, which decides what kind
        // of construct follows.
        if (cursor < limit) {
            char ch = buf[cursor++];
            if (ch == '!') {
                // '<!' starts a declaration or a comment; commentState 0 lets parseComment decide
                // which.
                state = COMMENT_STATE;
                commentState = 0;
            } else if ((ch == ' ') || (ch == '\t') || (ch == '%')) {
                // A tag cannot start with whitespace character
                cursor--;
                // Stepping cursor back makes parseText rescan that character, and since tokenStart
                // stays on '<' the angle bracket becomes text: '< b' is reported as the
                // one-character text '<', and '<%x>' as the text '<%x>'.
                state = TEXT_STATE;
            } else {
                // Everything else, including '/', '?' and letters, is scanned as a tag by
                // parseTagBody.
                state = TAG_STATE;
            }
        }
    }

    /** Parses a tag body. State==TAG_STATE.
     */
    private void parseTagBody() {
        int scanState = 0; // 0 = looking for '>', 1 = '>' found
        char ch = 0;
        // The scan resumes where the previous call stopped; scanState is local, but quoteChar is a
        // field, so a quote opened in one read is still open when the tag body continues after the
        // next read.
        while (cursor < limit) {
            ch = buf[cursor];
            if ((ch == '\'') || (ch == '"')) {
                // Heuristics: ' and " can only start
                // a quote if the previous character is a space or '='
                if (this.quoteChar == ch) {
                    this.quoteChar = 0;
                } else if (this.quoteChar == 0) {
                    // In <a title="x>y"> the '"' follows '=', opens a quote, and the '>' inside it
                    // does not end the tag; in <a b"c> the quote follows a letter and is ignored.
                    char prev = buf[cursor - 1];
                    if ((prev == ' ') || (prev == '\n') || (prev == '\t') || (prev == '\r') || (prev == '=')) {
                        this.quoteChar = ch;
                    }
                }
            } else if ((ch == '>') && (this.quoteChar == 0)) {
                // Only an unquoted '>' closes the tag; cursor ends just past it, so the tag text
                // spans tokenStart to cursor - 1.
                scanState = 1;
                cursor++;
                break;
            }
            cursor++;
        }

        // Without a closing '>' nothing is reported and the state stays TAG_STATE, so the rest of
        // the tag is scanned after the next read.
        if (scanState != 0) {
            // End tags are recognised by '/' right after '<'; their name starts at tokenStart + 2.
            if (buf[tokenStart + 1] == '/') {// if it's an end tag
                int prefixLen = 0;
                int ii = tokenStart + 2;
                // The loop stops one past the first whitespace or at cursor, which is one past
                // '>', so ii - tokenStart - 3 is the name length either way. Example: '</p>' at
                // tokenStart 0 has cursor 4, ii ends at 4 and the length is 1; for '</p class>' ii
                // also ends at 4, one past the space.
                while (ii < cursor) {
                    ch = buf[ii];
                    if (ch == ':') {
                        // prefixLen covers the prefix and the colon: in '</a:b>' the colon sits at
                        // tokenStart + 3, giving 2 for 'a:'.
                        prefixLen = ii - tokenStart - 1;
                    }
                    if ((ch == ' ') || (ch == '\t') || (ch == '\n') || (ch == '\r')) {
                        ii++;
                        break;
                    }
                    ii++;
                }
                callback.endElement(this, buf, tokenStart + 2,
                                    ii - tokenStart - 3, prefixLen);
            } else {
                // Passes the text between '<' and '>': for '<br/>' at tokenStart 0 with cursor 5
                // this is start 1 and length 3, i.e. 'br/'.
                parseStartTag(tokenStart + 1, cursor - tokenStart - 2);
            }

            // The tag is fully reported and the next token begins just after '>'; a raw mode a
            // callback switched on takes effect on the next pass of the loop in parse().
            tokenStart = cursor;
            state = START_STATE;
        }
    }

    /** Parses a start tag.
     * @param start char pointer to start of token
     * @param len length of token
     */
    private void parseStartTag(int start, int len) {
        // This local quoteChar shadows the field of the same name; only the attribute scan below
        // uses it.
        int quoteChar = 0;
        int prefixLen = 0;
        boolean isEmpty = false;
        char ch;

        // preprocess: check for empty tag ...
        ch = buf[start + len - 1];
        // A trailing '/' marks an empty element and is cut from the length, so '<br/>' yields the
        // name 'br' with isEmpty true.
        if (ch == '/') {		// XML-style end of empty tag
            isEmpty = true;
            len--;

            // <a .../>, <base .../> and <option .../> are not treated as empty
            ch = buf[start];
            char ch1 = buf[start + 1];
            // Tags beginning with 'a' plus a space, with 'ba' and a space at offset 4, or with
            // 'op' and a space at offset 6 get the '/' back and are reported with isEmpty false;
            // only those positions are checked, case-insensitively for the letters.
            if ((((ch == 'a') || (ch == 'A')) && (ch1 == ' '))
                    ||  (((ch == 'b') || (ch == 'B')) && ((ch1 == 'a') || (ch1 == 'A'))
                          && (buf[start + 4] == ' '))
                    ||  (((ch == 'o') || (ch == 'O')) && ((ch1 == 'p') || (ch1 == 'P'))
                         && (buf[start + 6] == ' ')))
             {
                isEmpty = false;
                len++;
            }
        } else {
            if (ch == '?') {	// XML-style end of <? ... ?> tag
                // For '<?xml version="1.0"?>' the trailing '?' is dropped and the element name
                // reported is '?xml'.
                len--;
            }
        }

        // find element name part
        int pos = start;
        int max = start + len;

        // The element name runs up to the first whitespace; as with end tags prefixLen includes
        // the colon, so '<x:y a=1>' gives the name 'x:y' and prefixLen 2.
        while (pos < max) {
            ch = buf[pos];
            if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n') || (ch == '\f')) {
                break;
            } else if (ch == ':') {
                prefixLen = pos - start + 1;
            }
            pos++;
        }
        int nameStart = start;
        int nameLen = pos - start;

        // Each pass handles one attribute: skip whitespace, read a name up to whitespace or '=',
        // step over an optional '=' with whitespace around it, then read the value.
        while (pos < max) {
            // position to start of name
            while (pos < max) {
                ch = buf[pos];
                if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n') || (ch == '\f')) {
                    pos++;
                } else {
                    break;
                }
            }

            // form name
            int atribStart = pos;
            int attrPrefixLen = 0;
            while (pos < max) {
                ch = buf[pos];
                if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n') || (ch == '\f') || (ch == '=')) {
                    break;
                } else if (ch == ':') {
                    attrPrefixLen = pos - atribStart + 1;
                }
                pos++;
            }
            int atribNameLen = pos - atribStart;


            // position beyond '=' and surrounding whitespace
            boolean startQuote = false;
            // This loop accepts any mix of '=' and whitespace, so 'a = b' and 'a==b' both give
            // attribute a with value b.
            while (pos < max) {
                ch = buf[pos];
                if (ch == '=') {
                    startQuote = true;
                } else if ((ch != ' ') && (ch != '\t') && (ch != '\r') && (ch != '\n') && (ch != '\f')) {
                    break;
                }
                pos++;
            }

            // attribute without value
            if (startQuote == false) {
                // A bare name such as 'checked' is reported with the name itself as its value; an
                // empty name reports nothing.
                if (atribNameLen > 0) {
                    callback.elementAttribute(buf, atribStart, atribNameLen,
                                              attrPrefixLen, atribStart, atribNameLen);
                }
                continue;
            }

            // find/process POSSIBLE quote
            int strStart = pos;
            int entityCount = 0; // set when the value needs decoding

            // check for quote sign
            if ((ch == '\'') || (ch == '"')) {
                // found starting quote
                quoteChar = ch;
            } else {
                // found no quote
                quoteChar = 0;
            }

            // Unquoted values end at whitespace only, so a quote inside one, as in a=x"y, stays
            // part of the value.
            if (quoteChar == 0) {
                // parse directly
                while (pos < max) {
                    ch = buf[pos];
                    if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n') || (ch == '\f')) {
                        break;
                    }
                    if (ch == '&') {
                        entityCount = 1;
                    }
                    pos++;
                }
            } else {
                // scan up to the closing quote
                pos++;
                // The scan starts one past the opening quote and stops just past the matching one;
                // line breaks and tabs also mark the value for decoding because decodeAttrValue
                // drops or replaces them.
                while (pos < max) {
                    ch = buf[pos];
                    if (ch == quoteChar) {
                        pos++;
                        break;
                    }
                    if ((ch == '&') || (ch == '\n') || (ch == '\r') || (ch == '\t')) {
                        entityCount = 1;
                    }
                    pos++;
                }
            }

            // event handler attributes (on...) keep their line breaks and tabs
            boolean checkEntity = false;
            // The test looks only at the first two characters, in any case, and needs a name
            // longer than two, so 'onclick' and 'ONLOAD' qualify but 'on' does not; their entities
            // are still decoded.
            if ((entityCount > 0) && (atribNameLen > 2) && ((buf[atribStart] == 'o')
                    || (buf[atribStart] == 'O')) && ((buf[atribStart + 1] == 'n')
                            || (buf[atribStart + 1] == 'N'))) {
                checkEntity = true;
            }

            // For a quoted value valueLen includes both quotes: for title="a b" it is 5, and the
            // value reported starts one past strStart with length 3.
            int valueLen = pos - strStart;

            if (quoteChar != '\0') {
                // skip values that do not even hold both quotes
                if (valueLen < 2) {
                    continue;
                }
                if (entityCount > 0) {
                    // The decoded value is shorter than the raw one by the returned count, so the
                    // length reported is valueLen - 2 minus that count; the characters after the
                    // shortened value are left in buf and are not reported.
                    entityCount = decodeAttrValue(strStart + 1, valueLen - 2,
                                                  checkEntity);
                }
                callback.elementAttribute(buf, atribStart, atribNameLen,
                                          attrPrefixLen, strStart + 1,
                                          valueLen - 2 - entityCount);

            } else {// unquoted attribute
                if (entityCount > 0) {
                    // Same in-place decoding for an unquoted value: a=x&amp;y has valueLen 7, the
                    // count returned is 4, and 'x&y' is reported with length 3.
                    entityCount = decodeAttrValue(strStart, valueLen, checkEntity);
                }
                callback.elementAttribute(buf, atribStart, atribNameLen,
                                          attrPrefixLen, strStart,
                                          valueLen - entityCount);
            }

        }	// while (pos < max)
        // startElement comes after every elementAttribute call for the tag, so a callback receives
        // all attributes before the element name.
        callback.startElement(this, buf, nameStart, nameLen, prefixLen, isEmpty);
    }

    /**
     * Decodes an attribute value in place and returns by how many
     * characters it became shorter.
     */
    private int decodeAttrValue(int start, int len, boolean checkEntity) {
        // The raw value is copied first because decoding writes back into buf over the same range;
        // the write position start never overtakes the read position offset, since each output
        // character consumes at least one input character.
        char[] buffer = new char [len];
        System.arraycopy(buf, start, buffer, 0, len);
        int entityCount = 0;
        char ch1;
        int offset;

        // The return value counts removed characters. For "a&amp;b", with len 7, the output is
        // "a&b" and 4 is returned: 3 for the name and 1 for the ';'.
        for (offset = 0; offset < len; offset++) {
            ch1 = buffer[offset];
            if (!checkEntity) {
                // line breaks are dropped, tabs become spaces
                if ((ch1 == '\r') || (ch1 == '\n')) {
                    // Each dropped '\r' or '\n' adds 1 to the count, so 'a\r\nb' comes back as
                    // 'ab' with a count of 2.
                    entityCount++;
                    continue;
                } else if (ch1 == '\t') {
                    buf[start++] = ' ';
                    continue;
                }
            }

            // An '&' tries the span up to the nearest ';' or the end of the value as an entity
            // name; when that span is unknown the search goes on to the next ';', so in '&x;&amp;'
            // the tries are 'x', then 'x;&amp', then 'x;&amp;'.
            if (ch1 == '&') {
                int p1;
                for (p1 = offset + 1; p1 <= len; p1++) {
                    if ((p1 == len) || (buffer[p1] == ';')) {
                        int aLen = p1 - offset - 1;
                        char aChar = decodeEntity(buffer, offset + 1, aLen);
                        if (aChar > 0) {
                            offset = p1;
                            buf[start++] = aChar;
                            // The count grows by the name length, plus one only for a ';' actually
                            // present; an entity ending at the value's end has none, so a whole
                            // value '&lt' counts 2.
                            entityCount += aLen;
                            if (p1 < len) {
                                entityCount++;
                            }
                            break;
                        }
                    }
                }
                // if no success
                if (p1 > len) {
                    // p1 exceeds len only when no span decoded; the '&' is then copied and the
                    // characters after it are processed one by one as plain data.
                    buf[start++] = ch1;
                }
            } else {
                buf[start++] = ch1;
            }
        }
        return entityCount;
    }

    /** COMMENT/SGML-construct '!' parsing state. State==COMMENT_STATE.
     * @return true if more chars needed
     */
    private boolean parseComment() {
        // tokenStart stays on the '<' of '<!' throughout, so the test tokenStart == cursor - 2
        // below holds only for '--' directly after '<!'.
        if (commentState == 0) {
            // Each loop keeps three characters of lookahead, testing only positions with cursor +
            // 3 < limit; near the end of the data the method returns true and parse() reads more
            // before continuing.
            while (cursor < limit - 3) {
                // read to '-- ...' or '>'
                if (((buf[cursor] == '-') && (buf[cursor + 1] == '-'))
                        || ((buf[cursor] == ' ') && (buf[cursor + 1] == '-') && (buf[cursor + 2] == '-'))) {

                    // '-->' ends the construct at once, so '<!-->' is a complete, empty comment.
                    // Declarations and comments produce no event at all.
                    if (buf[cursor + 2] == '>') {
                        cursor += 3;
                        tokenStart = cursor;
                        state = START_STATE;
                        return false;
                    }
                    // '<!--' starts a comment, other '--' a comment within a declaration
                    if (tokenStart == cursor - 2) {
                        commentState = 2;
                    } else {
                        commentState = 1;
                    }
                    cursor += 2;
                    break;
                } else if (buf[cursor] == '>') {
                    cursor++;
                    tokenStart = cursor;
                    state = START_STATE;
                    return false;
                }
                cursor++;
            }
        }

        if (commentState == 1) { // within a declaration
            while (cursor < limit - 3) {
                // '--' followed by a third '-' does not close the section, so in '---' only the
                // last two dashes close it.
                if ((buf[cursor] == '-') && (buf[cursor + 1] == '-')
                        && (buf[cursor + 2] != '-')) {
                    // Back in state 0, a later pass keeps looking for '>' or another '--'.
                    commentState = 0;
                    cursor += 2;
                    break;
                }
                cursor++;
            }
        }

        if (commentState == 2) { // '<!--' comment, ends with '-->'
            while (cursor < limit - 3) {
                // Example: for '<!-- a -->' at tokenStart 0, state 2 begins with cursor 4, and the
                // '-->' found at 7 leaves cursor and tokenStart at 10.
                if ((buf[cursor] == '-') && (buf[cursor + 1] == '-')
                        && (buf[cursor + 2] == '>')) {
                    cursor += 3;
                    this.tokenStart = cursor;
                    state = START_STATE;
                    return false;
                }
                cursor++;
            }
        }

        if ((cursor >= limit - 1) && (commentState > 0)) {
            this.cursor = tokenStart;
            limit = cursor;
        }

        // scan buffer for enough data

        if (cursor >= limit - 3) {
            // true tells parse() to leave its inner loop and read more input; false keeps the loop
            // going with the state set above.
            return true;
        } else {
            return false;
        }
    }

    /** SGML-construct '&' parsing state. State==ENTITY_STATE.
     */
    private void parseEntity() {
        char ch = 0;
        // The name runs from after '&' to the first whitespace, ';', '<' or '&'; if no such
        // character is buffered yet, the state stays ENTITY_STATE until the next read.
        while (cursor < limit) {
            ch = buf[cursor];
            if ((ch == ' ') || (ch == '\t') || (ch == '\n') || (ch == '\r') || (ch == '\f') || (ch == ';') || (ch == '<') || (ch == '&')) {
                break;
            }

            cursor++;
        }
        if (cursor < limit) {
            int start = tokenStart + 1;
            int len = cursor - tokenStart - 1;
            // A ';' is consumed as part of the entity; every other terminator stays for
            // START_STATE.
            if (ch == ';') {
                cursor++;
            }
            ch = decodeEntity(buf, start, len);
            if (ch == 0) {
                // Unknown names are passed through as written: '&foo;' is reported as the five
                // characters '&foo;', and '&foo bar' as '&foo' with the space left for the next
                // token.
                callback.characters(buf, tokenStart, cursor - tokenStart);
            } else {
                singleChar[0] = ch;
                // A known entity is reported as one character from the reused singleChar array:
                // '&lt;' gives the name 'lt' of length 2 and a single character with code 60.
                callback.characters(singleChar, 0, 1);
            }
            this.tokenStart = cursor;
            state = START_STATE;
        }
    }

    /** Decodes an entity; returns 0 if it is unknown.*/
    private char decodeEntity(char[] buffer, int start, int len) {
        char c = 0;
        // Names shorter than two characters are never decoded, so '&a;' and '&#;' stay literal.
        if (len > 1) {
            if (buffer[start] == '#') { // numeric character reference
                // Only decimal digits parse; a form such as '#x41' throws NumberFormatException,
                // which is swallowed, so the entity stays unknown. The cast keeps the low 16 bits,
                // so 65601 becomes 65, and a result of 0 also counts as unknown.
                String str = new String(buffer, start + 1, len - 1);
                try {
                    c = (char)Integer.parseInt(str);
                } catch (Exception e) {
                }
            } else {
                // Named lookup is exact and case-sensitive; lookupEntity returns 0 for any name it
                // does not list.
                int code = lookupEntity(buffer, start, len);
                if (code > 0) {
                    c = (char)code;
                }
            }
            // map Windows-1252 punctuation codes
            if (c == 146) {
                c = 39;
            } else if ((c == 147) || (c == 148)) {
                c = '"';
            } else if (c == 149) {
                c = '*';
            } else if ((c == 150) || (c == 151)) {
                c = '-';
            } else if (c == 153) {
                c = 8482;
            } else if (c == 9) {
                c = ' ';
            }
        }
        // Examples of the remapping above: '&#146;' yields 39, '&#150;' and '&#151;' both yield
        // '-', and '&#9;' yields a space rather than a tab.
        return c; // not decoded
    }

    /** Returns the character code of a named entity, or 0 if it is unknown.
     */
    private static int lookupEntity(char[] buf, int start, int len) {
        // Dispatches first on the name length, then on the first character, and compares the
        // remaining characters one by one; each match returns its code directly, and every miss
        // ends at the final return 0. Only lengths 2 to 8 are listed. Example: 'gt' takes case 2,
        // then 'g', and with 't' returns 62.
        switch (len) {
        // All characters are read before any test; both callers pass a span that lies inside the
        // array.
        case 2: {
            char ch0 = buf[start];
            char ch1 = buf[start + 1];

            // Case matters: 'Mu' and 'mu' are separate entries with different codes, while 'MU'
            // matches nothing.
            switch (ch0) {
            case 'M': {
                if (ch1 == 'u') {
                    return 924;
                }
                break;
            }
            case 'N': {
                if (ch1 == 'u') {
                    return 925;
                }
                break;
            }
            case 'P': {
                if (ch1 == 'i') {
                    return 928;
                }
                break;
            }
            case 'X': {
                if (ch1 == 'i') {
                    return 926;
                }
                break;
            }
            // One first character can serve several names; here the second character picks between
            // 'ge' and 'gt'.
            case 'g': {
                if (ch1 == 'e') {
                    return 8805;
                } else if (ch1 == 't') {
                    return 62;
                }
                break;
            }
            case 'l': {
                if (ch1 == 'e') {
                    return 8804;
                } else if (ch1 == 't') {
                    return 60;
                }
                break;
            }
            case 'm': {
                if (ch1 == 'u') {
                    return 956;
                }
                break;
            }
            case 'n': {
                if (ch1 == 'e') {
                    return 8800;
                } else if (ch1 == 'i') {
                    return 8715;
                } else if (ch1 == 'u') {
                    return 957;
                }
                break;
            }
            case 'o': {
                if (ch1 == 'r') {
                    return 8744;
                }
                break;
            }
            case 'p': {
                if (ch1 == 'i') {
                    return 960;
                }
                break;
            }
            case 'x': {
                if (ch1 == 'i') {
                    return 958;
                }
                break;
            }
            }
            // A miss in any inner switch breaks out to here and then on to the final return 0.
            break;
        }
        // Three-character names, among them 'amp', which returns 38 and is how '&amp;' in text and
        // in attribute values becomes '&'.
        case 3: {
            char ch0 = buf[start];
            char ch1 = buf[start + 1];
            char ch2 = buf[start + 2];

            switch (ch0) {
            case 'C': {
                if ((ch1 == 'h') && (ch2 == 'i')) {
                    return 935;
                }
                break;
            }
            case 'E': {
                if ((ch1 == 'T') && (ch2 == 'H')) {
                    return 208;
                } else if ((ch1 == 't') && (ch2 == 'a')) {
                    return 919;
                }
                break;
            }
            // 'Phi' and 'Psi' share the last character, so it is tested once before ch1 chooses
            // between them.
            case 'P': {
                if (ch2 == 'i') {
                    if (ch1 == 'h') {
                        return 934;
                    }
                    if (ch1 == 's') {
                        return 936;
                    }
                }
                break;
            }
            case 'R': {
                if ((ch1 == 'h') && (ch2 == 'o')) {
                    return 929;
                }
                break;
            }
            case 'T': {
                if ((ch1 == 'a') && (ch2 == 'u')) {
                    return 932;
                }
                break;
            }
            case 'a': {
                if ((ch1 == 'm') && (ch2 == 'p')) {
                    return 38;
                } else if ((ch1 == 'n') && (ch2 == 'd')) {
                    return 8743;
                } else if ((ch1 == 'n') && (ch2 == 'g')) {
                    return 8736;
                }
                break;
            }
            case 'c': {
                if ((ch1 == 'a') && (ch2 == 'p')) {
                    return 8745;
                } else if ((ch1 == 'h') && (ch2 == 'i')) {
                    return 967;
                } else if ((ch1 == 'u') && (ch2 == 'p')) {
                    return 8746;
                }
                break;
            }
            case 'd': {
                if ((ch1 == 'e') && (ch2 == 'g')) {
                    return 176;
                }
                break;
            }
            // 'eta' and 'eth' share 'et' and differ only in the last character.
            case 'e': {
                if (ch1 == 't') {
                    if (ch2 == 'a') {
                        return 951;
                    }
                    if (ch2 == 'h') {
                        return 240;
                    }
                }
                break;
            }
            case 'i': {
                if ((ch1 == 'n') && (ch2 == 't')) {
                    return 8747;
                }
                break;
            }
            case 'l': {
                if ((ch1 == 'o') && (ch2 == 'z')) {
                    return 9674;
                } else if ((ch1 == 'r') && (ch2 == 'm')) {
                    return 8206;
                }
                break;
            }
            case 'n': {
                if ((ch1 == 'o') && (ch2 == 't')) {
                    return 172;
                }
                break;
            }
            case 'p': {
                if ((ch1 == 'h') && (ch2 == 'i')) {
                    return 966;
                } else if ((ch1 == 'i') && (ch2 == 'v')) {
                    return 982;
                } else if ((ch1 == 's') && (ch2 == 'i')) {
                    return 968;
                }
                break;
            }
            case 'r': {
                if ((ch1 == 'e') && (ch2 == 'g')) {
                    return 174;
                } else if ((ch1 == 'h') && (ch2 == 'o')) {
                    return 961;
                } else if ((ch1 == 'l') && (ch2 == 'm')) {
                    return 8207;
                }
                break;
            }
            case 's': {
                if ((ch1 == 'h') && (ch2 == 'y')) {
                    return 173;
                } else if ((ch1 == 'i') && (ch2 == 'm')) {
                    return 8764;
                } else if (ch1 == 'u') {
                    if (ch2 == 'b') {
                        return 8834;
                    }
                    if (ch2 == 'm') {
                        return 8721;
                    }
                    if (ch2 == 'p') {
                        return 8835;
                    }
                }
                break;
            }
            case 't': {
                if ((ch1 == 'a') && (ch2 == 'u')) {
                    return 964;
                }
                break;
            }
            case 'u': {
                if ((ch1 == 'm') && (ch2 == 'l')) {
                    return 168;
                }
                break;
            }
            case 'y': {
                if ((ch1 == 'e') && (ch2 == 'n')) {
                    return 165;
                }
                break;
            }
            case 'z': {
                if ((ch1 == 'w') && (ch2 == 'j')) {
                    return 8205;
                }
                break;
            }
            }
            break;
        }
        // Four-character names; most entries compare all three remaining characters in a single
        // condition.
        case 4: {
            char ch0 = buf[start];
            char ch1 = buf[start + 1];
            char ch2 = buf[start + 2];
            char ch3 = buf[start + 3];

            switch (ch0) {
            case 'A': {
                if ((ch1 == 'u') && (ch2 == 'm') && (ch3 == 'l')) {
                    return 196;
                }
                break;
            }
            case 'B': {
                if ((ch1 == 'e') && (ch2 == 't') && (ch3 == 'a')) {
                    return 914;
                }
                break;
            }
            case 'E': {
                if ((ch1 == 'u') && (ch2 == 'm') && (ch3 == 'l')) {
                    return 203;
                }
                break;
            }
            case 'I': {
                if ((ch1 == 'o') && (ch2 == 't') && (ch3 == 'a')) {
                    return 921;
                } else if ((ch1 == 'u') && (ch2 == 'm') && (ch3 == 'l')) {
                    return 207;
                }
                break;
            }
            case 'O': {
                if ((ch1 == 'u') && (ch2 == 'm') && (ch3 == 'l')) {
                    return 214;
                }
                break;
            }
            case 'U': {
                if ((ch1 == 'u') && (ch2 == 'm') && (ch3 == 'l')) {
                    return 220;
                }
                break;
            }
            case 'Y': {
                if ((ch1 == 'u') && (ch2 == 'm') && (ch3 == 'l')) {
                    return 376;
                }
                break;
            }
            case 'Z': {
                if ((ch1 == 'e') && (ch2 == 't') && (ch3 == 'a')) {
                    return 918;
                }
                break;
            }
            case 'a': {
                if ((ch1 == 'u') && (ch2 == 'm') && (ch3 == 'l')) {
                    return 228;
                }
                break;
            }
            case 'b': {
                if ((ch1 == 'e') && (ch2 == 't') && (ch3 == 'a')) {
                    return 946;
                } else if ((ch1 == 'u') && (ch2 == 'l') && (ch3 == 'l')) {
                    return 8226;
                }
                break;
            }
            case 'c': {
                if ((ch1 == 'i') && (ch2 == 'r') && (ch3 == 'c')) {
                    return 710;
                } else if ((ch1 == 'o') && (ch2 == 'n') && (ch3 == 'g')) {
                    return 8773;
                } else if ((ch1 == 'e') && (ch2 == 'n') && (ch3 == 't')) {
                    return 162;
                } else if ((ch1 == 'o') && (ch2 == 'p') && (ch3 == 'y')) {
                    return 169;
                }
                break;
            }
            // For the arrow names the case of the second character picks the entry: 'dArr' and
            // 'darr' give different codes.
            case 'd': {
                if ((ch2 == 'r') && (ch3 == 'r')) {
                    if (ch1 == 'A') {
                        return 8659;
                    }
                    if (ch1 == 'a') {
                        return 8595;
                    }
                }
                break;
            }
            case 'e': {
                if ((ch1 == 'm') && (ch2 == 's') && (ch3 == 'p')) {
                    return 8195;
                } else if ((ch1 == 'n') && (ch2 == 's') && (ch3 == 'p')) {
                    return 8194;
                } else if ((ch1 == 'u') && (ch2 == 'm') && (ch3 == 'l')) {
                    return 235;
                } else if ((ch1 == 'u') && (ch2 == 'r') && (ch3 == 'o')) {
                    return 8364;
                }
                break;
            }
            case 'f': {
                if ((ch1 == 'n') && (ch2 == 'o') && (ch3 == 'f')) {
                    return 402;
                }
                break;
            }
            case 'h': {
                if ((ch2 == 'r') && (ch3 == 'r')) {
                    if (ch1 == 'A') {
                        return 8660;
                    }
                    if (ch1 == 'a') {
                        return 8596;
                    }
                }
                break;
            }
            case 'i': {
                if ((ch1 == 'o') && (ch2 == 't') && (ch3 == 'a')) {
                    return 953;
                } else if ((ch1 == 's') && (ch2 == 'i') && (ch3 == 'n')) {
                    return 8712;
                } else if ((ch1 == 'u') && (ch2 == 'm') && (ch3 == 'l')) {
                    return 239;
                }
                break;
            }
            case 'l': {
                if ((ch2 == 'r') && (ch3 == 'r')) {
                    if (ch1 == 'A') {
                        return 8656;
                    }
                    if (ch1 == 'a') {
                        return 8592;
                    }
                } else if ((ch1 == 'a') && (ch2 == 'n') && (ch3 == 'g')) {
                    return 9001;
                }
                break;
            }
            case 'm': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'r')) {
                    return 175;
                }
                break;
            }
            case 'n': {
                if ((ch1 == 'b') && (ch2 == 's') && (ch3 == 'p')) {
                    return 160;
                } else if ((ch1 == 's') && (ch2 == 'u') && (ch3 == 'b')) {
                    return 8836;
                }
                break;
            }
            case 'o': {
                if ((ch1 == 'r') && (ch2 == 'd') && (ch3 == 'f')) {
                    return 170;
                } else if ((ch1 == 'u') && (ch2 == 'm') && (ch3 == 'l')) {
                    return 246;
                } else if ((ch1 == 'r') && (ch2 == 'd') && (ch3 == 'm')) {
                    return 186;
                }
                break;
            }
            case 'p': {
                if ((ch1 == 'a') && (ch2 == 'r') && (ch3 == 'a')) {
                    return 182;
                } else if ((ch1 == 'a') && (ch2 == 'r') && (ch3 == 't')) {
                    return 8706;
                } else if ((ch1 == 'e') && (ch2 == 'r') && (ch3 == 'p')) {
                    return 8869;
                } else if ((ch1 == 'r') && (ch2 == 'o') && (ch3 == 'd')) {
                    return 8719;
                } else if ((ch1 == 'r') && (ch2 == 'o') && (ch3 == 'p')) {
                    return 8733;
                }
                break;
            }
            case 'q': {
                if ((ch1 == 'u') && (ch2 == 'o') && (ch3 == 't')) {
                    return 34;
                }
                break;
            }
            case 'r': {
                if ((ch1 == 'A') && (ch2 == 'r') && (ch3 == 'r')) {
                    return 8658;
                } else if ((ch1 == 'a') && (ch2 == 'n') && (ch3 == 'g')) {
                    return 9002;
                } else if ((ch1 == 'a') && (ch2 == 'r') && (ch3 == 'r')) {
                    return 8594;
                } else if ((ch1 == 'e') && (ch2 == 'a') && (ch3 == 'l')) {
                    return 8476;
                }
                break;
            }
            case 's': {
                if ((ch1 == 'u') && (ch2 == 'b') && (ch3 == 'e')) {
                    return 8838;
                } else if ((ch1 == 'e') && (ch2 == 'c') && (ch3 == 't')) {
                    return 167;
                } else if ((ch1 == 'd') && (ch2 == 'o') && (ch3 == 't')) {
                    // 'sup1', 'sup2', 'sup3' and 'supe' share 'sup' and are told apart by the last
                    // character alone.
                    return 8901;
                } else if ((ch1 == 'u') && (ch2 == 'p')) {
                    if (ch3 == '1') {
                        return 185;
                    } else if (ch3 == '2') {
                        return 178;
                    } else if (ch3 == '3') {
                        return 179;
                    } else if (ch3 == 'e') {
                        return 8839;
                    }
                }
                break;
            }
            case 'u': {
                if ((ch1 == 'A') && (ch2 == 'r') && (ch3 == 'r')) {
                    return 8657;
                } else if ((ch1 == 'a') && (ch2 == 'r') && (ch3 == 'r')) {
                    return 8593;
                } else if ((ch1 == 'u') && (ch2 == 'm') && (ch3 == 'l')) {
                    return 252;
                }
                break;
            }
            case 'y': {
                if ((ch1 == 'u') && (ch2 == 'm') && (ch3 == 'l')) {
                    return 255;
                }
                break;
            }
            case 'z': {
                if ((ch1 == 'e') && (ch2 == 't') && (ch3 == 'a')) {
                    return 950;
                } else if ((ch1 == 'w') && (ch2 == 'n') && (ch3 == 'j')) {
                    return 8204;
                }
                break;
            }
            }
            break;
        }
        // Five-character names; each first-character case lists every name of this length with
        // that initial and tests them in turn.
        case 5: {
            char ch0 = buf[start];
            char ch1 = buf[start + 1];
            char ch2 = buf[start + 2];
            char ch3 = buf[start + 3];
            char ch4 = buf[start + 4];

            switch (ch0) {
            case 'A': {
                if ((ch1 == 'E') && (ch2 == 'l') && (ch3 == 'i') && (ch4 == 'g')) {
                    return 198;
                } else if ((ch1 == 'c') && (ch2 == 'i') && (ch3 == 'r') && (ch4 == 'c')) {
                    return 194;
                } else if ((ch1 == 'l') && (ch2 == 'p') && (ch3 == 'h') && (ch4 == 'a')) {
                    return 913;
                } else if ((ch1 == 'r') && (ch2 == 'i') && (ch3 == 'n') && (ch4 == 'g')) {
                    return 197;
                }
                break;
            }
            case 'D': {
                if ((ch1 == 'e') && (ch2 == 'l') && (ch3 == 't') && (ch4 == 'a')) {
                    return 916;
                }
                break;
            }
            case 'E': {
                if ((ch1 == 'c') && (ch2 == 'i') && (ch3 == 'r') && (ch4 == 'c')) {
                    return 202;
                }
                break;
            }
            case 'G': {
                if ((ch1 == 'a') && (ch2 == 'm') && (ch3 == 'm') && (ch4 == 'a')) {
                    return 915;
                }
                break;
            }
            case 'I': {
                if ((ch1 == 'c') && (ch2 == 'i') && (ch3 == 'r') && (ch4 == 'c')) {
                    return 206;
                }
                break;
            }
            case 'K': {
                if ((ch1 == 'a') && (ch2 == 'p') && (ch3 == 'p') && (ch4 == 'a')) {
                    return 922;
                }
                break;
            }
            case 'O': {
                if ((ch1 == 'E') && (ch2 == 'l') && (ch3 == 'i') && (ch4 == 'g')) {
                    return 338;
                } else if ((ch1 == 'c') && (ch2 == 'i') && (ch3 == 'r') && (ch4 == 'c')) {
                    return 212;
                } else if ((ch1 == 'm') && (ch2 == 'e') && (ch3 == 'g') && (ch4 == 'a')) {
                    return 937;
                }
                break;
            }
            case 'P': {
                if ((ch1 == 'r') && (ch2 == 'i') && (ch3 == 'm') && (ch4 == 'e')) {
                    return 8243;
                }
                break;
            }
            case 'S': {
                if ((ch1 == 'i') && (ch2 == 'g') && (ch3 == 'm') && (ch4 == 'a')) {
                    return 931;
                }
                break;
            }
            case 'T': {
                if ((ch1 == 'H') && (ch2 == 'O') && (ch3 == 'R') && (ch4 == 'N')) {
                    return 222;
                } else if ((ch1 == 'h') && (ch2 == 'e') && (ch3 == 't') && (ch4 == 'a')) {
                    return 920;
                }
                break;
            }
            case 'U': {
                if ((ch1 == 'c') && (ch2 == 'i') && (ch3 == 'r') && (ch4 == 'c')) {
                    return 219;
                }
                break;
            }
            case 'a': {
                if ((ch1 == 'l') && (ch2 == 'p') && (ch3 == 'h') && (ch4 == 'a')) {
                    return 945;
                } else if ((ch1 == 'e') && (ch2 == 'l') && (ch3 == 'i') && (ch4 == 'g')) {
                    return 230;
                } else if ((ch1 == 's') && (ch2 == 'y') && (ch3 == 'm') && (ch4 == 'p')) {
                    return 8776;
                } else if ((ch1 == 'r') && (ch2 == 'i') && (ch3 == 'n') && (ch4 == 'g')) {
                    return 229;
                } else if ((ch1 == 'c') && (ch2 == 'i') && (ch3 == 'r') && (ch4 == 'c')) {
                    return 226;
                } else if ((ch1 == 'c') && (ch2 == 'u') && (ch3 == 't') && (ch4 == 'e')) {
                    return 180;
                }
                break;
            }
            case 'b': {
                if ((ch1 == 'd') && (ch2 == 'q') && (ch3 == 'u') && (ch4 == 'o')) {
                    return 8222;
                }
                break;
            }
            case 'c': {
                if ((ch1 == 'e') && (ch2 == 'd') && (ch3 == 'i') && (ch4 == 'l')) {
                    return 184;
                } else if ((ch1 == 'l') && (ch2 == 'u') && (ch3 == 'b') && (ch4 == 's')) {
                    return 9827;
                } else if ((ch1 == 'r') && (ch2 == 'a') && (ch3 == 'r') && (ch4 == 'r')) {
                    return 8629;
                }
                break;
            }
            case 'd': {
                if ((ch1 == 'e') && (ch2 == 'l') && (ch3 == 't') && (ch4 == 'a')) {
                    return 948;
                } else if ((ch1 == 'i') && (ch2 == 'a') && (ch3 == 'm') && (ch4 == 's')) {
                    return 9830;
                }
                break;
            }
            case 'e': {
                if ((ch1 == 'c') && (ch2 == 'i') && (ch3 == 'r') && (ch4 == 'c')) {
                    return 234;
                } else if ((ch1 == 'm') && (ch2 == 'p') && (ch3 == 't') && (ch4 == 'y')) {
                    return 8709;
                } else if ((ch1 == 'q') && (ch2 == 'u') && (ch3 == 'i') && (ch4 == 'v')) {
                    return 8801;
                } else if ((ch1 == 'x') && (ch2 == 'i') && (ch3 == 's') && (ch4 == 't')) {
                    return 8707;
                }
                break;
            }
            case 'f': {
                if ((ch1 == 'r') && (ch2 == 'a') && (ch3 == 's') && (ch4 == 'l')) {
                    return 8260;
                }
                break;
            }
            case 'g': {
                if ((ch1 == 'a') && (ch2 == 'm') && (ch3 == 'm') && (ch4 == 'a')) {
                    return 947;
                }
                break;
            }
            case 'i': {
                if ((ch1 == 'c') && (ch2 == 'i') && (ch3 == 'r') && (ch4 == 'c')) {
                    return 238;
                } else if ((ch1 == 'e') && (ch2 == 'x') && (ch3 == 'c') && (ch4 == 'l')) {
                    return 161;
                } else if ((ch1 == 'm') && (ch2 == 'a') && (ch3 == 'g') && (ch4 == 'e')) {
                    return 8465;
                } else if ((ch1 == 'n') && (ch2 == 'f') && (ch3 == 'i') && (ch4 == 'n')) {
                    return 8734;
                }
                break;
            }
            case 'k': {
                if ((ch1 == 'a') && (ch2 == 'p') && (ch3 == 'p') && (ch4 == 'a')) {
                    return 954;
                }
                break;
            }
            case 'l': {
                if ((ch1 == 'a') && (ch2 == 'q') && (ch3 == 'u') && (ch4 == 'o')) {
                    return 171;
                } else if ((ch1 == 'c') && (ch2 == 'e') && (ch3 == 'i') && (ch4 == 'l')) {
                    return 8968;
                } else if ((ch1 == 'd') && (ch2 == 'q') && (ch3 == 'u') && (ch4 == 'o')) {
                    return 8220;
                } else if ((ch1 == 's') && (ch2 == 'q') && (ch3 == 'u') && (ch4 == 'o')) {
                    return 8216;
                }
                break;
            }
            case 'm': {
                if ((ch1 == 'd') && (ch2 == 'a') && (ch3 == 's') && (ch4 == 'h')) {
                    return 8212;
                } else if ((ch1 == 'i') && (ch2 == 'c') && (ch3 == 'r') && (ch4 == 'o')) {
                    return 181;
                } else if ((ch1 == 'i') && (ch2 == 'n') && (ch3 == 'u') && (ch4 == 's')) {
                    return 8722;
                }
                break;
            }
            case 'n': {
                if ((ch1 == 'a') && (ch2 == 'b') && (ch3 == 'l') && (ch4 == 'a')) {
                    return 8711;
                } else if ((ch1 == 'd') && (ch2 == 'a') && (ch3 == 's') && (ch4 == 'h')) {
                    return 8211;
                } else if ((ch1 == 'o') && (ch2 == 't') && (ch3 == 'i') && (ch4 == 'n')) {
                    return 8713;
                }
                break;
            }
            case 'o': {
                if ((ch1 == 'c') && (ch2 == 'i') && (ch3 == 'r') && (ch4 == 'c')) {
                    return 244;
                } else if ((ch1 == 'e') && (ch2 == 'l') && (ch3 == 'i') && (ch4 == 'g')) {
                    return 339;
                } else if ((ch1 == 'l') && (ch2 == 'i') && (ch3 == 'n') && (ch4 == 'e')) {
                    return 8254;
                } else if ((ch1 == 'm') && (ch2 == 'e') && (ch3 == 'g') && (ch4 == 'a')) {
                    return 969;
                } else if ((ch1 == 'p') && (ch2 == 'l') && (ch3 == 'u') && (ch4 == 's')) {
                    return 8853;
                }
                break;
            }
            case 'p': {
                if ((ch1 == 'o') && (ch2 == 'u') && (ch3 == 'n') && (ch4 == 'd')) {
                    return 163;
                } else if ((ch1 == 'r') && (ch2 == 'i') && (ch3 == 'm') && (ch4 == 'e')) {
                    return 8242;
                }
                break;
            }
            case 'r': {
                if ((ch1 == 'a') && (ch2 == 'q') && (ch3 == 'u') && (ch4 == 'o')) {
                    return 187;
                } else if ((ch1 == 'a') && (ch2 == 'd') && (ch3 == 'i') && (ch4 == 'c')) {
                    return 8730;
                } else if ((ch1 == 'c') && (ch2 == 'e') && (ch3 == 'i') && (ch4 == 'l')) {
                    return 8969;
                } else if ((ch1 == 'd') && (ch2 == 'q') && (ch3 == 'u') && (ch4 == 'o')) {
                    return 8221;
                } else if ((ch1 == 's') && (ch2 == 'q') && (ch3 == 'u') && (ch4 == 'o')) {
                    return 8217;
                }
                break;
            }
            case 's': {
                if ((ch1 == 'b') && (ch2 == 'q') && (ch3 == 'u') && (ch4 == 'o')) {
                    return 8218;
                } else if ((ch1 == 'i') && (ch2 == 'g') && (ch3 == 'm') && (ch4 == 'a')) {
                    return 963;
                } else if ((ch1 == 'z') && (ch2 == 'l') && (ch3 == 'i') && (ch4 == 'g')) {
                    return 223;
                }
                break;
            }
            case 't': {
                if ((ch1 == 'r') && (ch2 == 'a') && (ch3 == 'd') && (ch4 == 'e')) {
                    return 8482;
                } else if ((ch1 == 'h') && (ch2 == 'e') && (ch3 == 't') && (ch4 == 'a')) {
                    return 952;
                } else if ((ch1 == 'i') && (ch2 == 'l') && (ch3 == 'd') && (ch4 == 'e')) {
                    return 732;
                } else if ((ch1 == 'i') && (ch2 == 'm') && (ch3 == 'e') && (ch4 == 's')) {
                    return 215;
                } else if ((ch1 == 'h') && (ch2 == 'o') && (ch3 == 'r') && (ch4 == 'n')) {
                    return 254;
                }
                break;
            }
            case 'u': {
                if ((ch1 == 'c') && (ch2 == 'i') && (ch3 == 'r') && (ch4 == 'c')) {
                    return 251;
                } else if ((ch1 == 'p') && (ch2 == 's') && (ch3 == 'i') && (ch4 == 'h')) {
                    return 978;
                }
                break;
            }
            }
            break;
        }
        // Six-character names; here too upper- and lower-case initials are separate cases, so
        // 'Aacute' and 'aacute' map to different codes.
        case 6: {
            char ch0 = buf[start];
            char ch1 = buf[start + 1];
            char ch2 = buf[start + 2];
            char ch3 = buf[start + 3];
            char ch4 = buf[start + 4];
            char ch5 = buf[start + 5];

            switch (ch0) {
            case 'A': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'u') && (ch4 == 't') && (ch5 == 'e')) {
                    return 193;
                } else if ((ch1 == 'g') && (ch2 == 'r') && (ch3 == 'a') && (ch4 == 'v') && (ch5 == 'e')) {
                    return 192;
                } else if ((ch1 == 't') && (ch2 == 'i') && (ch3 == 'l') && (ch4 == 'd') && (ch5 == 'e')) {
                    return 195;
                }
                break;
            }
            case 'C': {
                if ((ch1 == 'c') && (ch2 == 'e') && (ch3 == 'd') && (ch4 == 'i') && (ch5 == 'l')) {
                    return 199;
                }
                break;
            }
            case 'D': {
                if ((ch1 == 'a') && (ch2 == 'g') && (ch3 == 'g') && (ch4 == 'e') && (ch5 == 'r')) {
                    return 8225;
                }
                break;
            }
            case 'E': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'u') && (ch4 == 't') && (ch5 == 'e')) {
                    return 201;
                } else if ((ch1 == 'g') && (ch2 == 'r') && (ch3 == 'a') && (ch4 == 'v') && (ch5 == 'e')) {
                    return 200;
                }
                break;
            }
            case 'I': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'u') && (ch4 == 't') && (ch5 == 'e')) {
                    return 205;
                } else if ((ch1 == 'g') && (ch2 == 'r') && (ch3 == 'a') && (ch4 == 'v') && (ch5 == 'e')) {
                    return 204;
                }
                break;
            }
            case 'L': {
                if ((ch1 == 'a') && (ch2 == 'm') && (ch3 == 'b') && (ch4 == 'd') && (ch5 == 'a')) {
                    return 923;
                }
                break;
            }
            case 'N': {
                if ((ch1 == 't') && (ch2 == 'i') && (ch3 == 'l') && (ch4 == 'd') && (ch5 == 'e')) {
                    return 209;
                }
                break;
            }
            case 'O': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'u') && (ch4 == 't') && (ch5 == 'e')) {
                    return 211;
                } else if ((ch1 == 'g') && (ch2 == 'r') && (ch3 == 'a') && (ch4 == 'v') && (ch5 == 'e')) {
                    return 210;
                } else if ((ch1 == 's') && (ch2 == 'l') && (ch3 == 'a') && (ch4 == 's') && (ch5 == 'h')) {
                    return 216;
                } else if ((ch1 == 't') && (ch2 == 'i') && (ch3 == 'l') && (ch4 == 'd') && (ch5 == 'e')) {
                    return 213;
                }
                break;
            }
            case 'S': {
                if ((ch1 == 'c') && (ch2 == 'a') && (ch3 == 'r') && (ch4 == 'o') && (ch5 == 'n')) {
                    return 352;
                }
                break;
            }
            case 'U': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'u') && (ch4 == 't') && (ch5 == 'e')) {
                    return 218;
                } else if ((ch1 == 'g') && (ch2 == 'r') && (ch3 == 'a') && (ch4 == 'v') && (ch5 == 'e')) {
                    return 217;
                }
                break;
            }
            case 'Y': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'u') && (ch4 == 't') && (ch5 == 'e')) {
                    return 221;
                }
                break;
            }
            case 'a': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'u') && (ch4 == 't') && (ch5 == 'e')) {
                    return 225;
                } else if ((ch1 == 'g') && (ch2 == 'r') && (ch3 == 'a') && (ch4 == 'v') && (ch5 == 'e')) {
                    return 224;
                } else if ((ch1 == 't') && (ch2 == 'i') && (ch3 == 'l') && (ch4 == 'd') && (ch5 == 'e')) {
                    return 227;
                }
                break;
            }
            case 'b': {
                if ((ch1 == 'r') && (ch2 == 'v') && (ch3 == 'b') && (ch4 == 'a') && (ch5 == 'r')) {
                    return 166;
                }
                break;
            }
            case 'c': {
                if ((ch1 == 'c') && (ch2 == 'e') && (ch3 == 'd') && (ch4 == 'i') && (ch5 == 'l')) {
                    return 231;
                } else if ((ch1 == 'u') && (ch2 == 'r') && (ch3 == 'r') && (ch4 == 'e') && (ch5 == 'n')) {
                    return 164;
                }
                break;
            }
            case 'd': {
                if ((ch1 == 'a') && (ch2 == 'g') && (ch3 == 'g') && (ch4 == 'e') && (ch5 == 'r')) {
                    return 8224;
                } else if ((ch1 == 'i') && (ch2 == 'v') && (ch3 == 'i') && (ch4 == 'd') && (ch5 == 'e')) {
                    return 247;
                }
                break;
            }
            case 'e': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'u') && (ch4 == 't') && (ch5 == 'e')) {
                    return 233;
                } else if ((ch1 == 'g') && (ch2 == 'r') && (ch3 == 'a') && (ch4 == 'v') && (ch5 == 'e')) {
                    return 232;
                }
                break;
            }
            case 'f': {
                if ((ch1 == 'o') && (ch2 == 'r') && (ch3 == 'a') && (ch4 == 'l') && (ch5 == 'l')) {
                    return 8704;
                } else if ((ch1 == 'r') && (ch2 == 'a') && (ch3 == 'c') && (ch4 == '1') && (ch5 == '2')) {
                    return 189;
                } else if ((ch1 == 'r') && (ch2 == 'a') && (ch3 == 'c') && (ch5 == '4')) {
                    if (ch4 == '1') {
                        return 188;
                    }
                    if (ch4 == '3') {
                        return 190;
                    }
                }
                break;
            }
            case 'h': {
                if ((ch1 == 'e') && (ch2 == 'a') && (ch3 == 'r') && (ch4 == 't') && (ch5 == 's')) {
                    return 9829;
                } else if ((ch1 == 'e') && (ch2 == 'l') && (ch3 == 'l') && (ch4 == 'i') && (ch5 == 'p')) {
                    return 8230;
                }
                break;
            }
            case 'i': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'u') && (ch4 == 't') && (ch5 == 'e')) {
                    return 237;
                } else if ((ch1 == 'g') && (ch2 == 'r') && (ch3 == 'a') && (ch4 == 'v') && (ch5 == 'e')) {
                    return 236;
                } else if ((ch1 == 'q') && (ch2 == 'u') && (ch3 == 'e') && (ch4 == 's') && (ch5 == 't')) {
                    return 191;
                }
                break;
            }
            case 'l': {
                if ((ch1 == 'a') && (ch2 == 'm') && (ch3 == 'b') && (ch4 == 'd') && (ch5 == 'a')) {
                    return 955;
                } else if ((ch1 == 'f') && (ch2 == 'l') && (ch3 == 'o') && (ch4 == 'o') && (ch5 == 'r')) {
                    return 8970;
                } else if ((ch1 == 'o') && (ch2 == 'w') && (ch3 == 'a') && (ch4 == 's') && (ch5 == 't')) {
                    return 8727;
                } else if ((ch1 == 's') && (ch2 == 'a') && (ch3 == 'q') && (ch4 == 'u') && (ch5 == 'o')) {
                    return 8249;
                }
                break;
            }
            case 'm': {
                if ((ch1 == 'i') && (ch2 == 'd') && (ch3 == 'd') && (ch4 == 'o') && (ch5 == 't')) {
                    return 183;
                }
                break;
            }
            case 'n': {
                if ((ch1 == 't') && (ch2 == 'i') && (ch3 == 'l') && (ch4 == 'd') && (ch5 == 'e')) {
                    return 241;
                }
                break;
            }
            case 'o': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'u') && (ch4 == 't') && (ch5 == 'e')) {
                    return 243;
                } else if ((ch1 == 'g') && (ch2 == 'r') && (ch3 == 'a') && (ch4 == 'v') && (ch5 == 'e')) {
                    return 242;
                } else if ((ch1 == 's') && (ch2 == 'l') && (ch3 == 'a') && (ch4 == 's') && (ch5 == 'h')) {
                    return 248;
                } else if ((ch1 == 't') && (ch2 == 'i') && (ch3 == 'l') && (ch4 == 'd') && (ch5 == 'e')) {
                    return 245;
                } else if ((ch1 == 't') && (ch2 == 'i') && (ch3 == 'm') && (ch4 == 'e') && (ch5 == 's')) {
                    return 8855;
                }
                break;
            }
            case 'p': {
                if ((ch1 == 'e') && (ch2 == 'r') && (ch3 == 'm') && (ch4 == 'i') && (ch5 == 'l')) {
                    return 8240;
                } else if ((ch1 == 'l') && (ch2 == 'u') && (ch3 == 's') && (ch4 == 'm') && (ch5 == 'n')) {
                    return 177;
                }
                break;
            }
            case 'r': {
                if ((ch1 == 'f') && (ch2 == 'l') && (ch3 == 'o') && (ch4 == 'o') && (ch5 == 'r')) {
                    return 8971;
                } else if ((ch1 == 's') && (ch2 == 'a') && (ch3 == 'q') && (ch4 == 'u') && (ch5 == 'o')) {
                    return 8250;
                }
                break;
            }
            case 's': {
                if ((ch1 == 'c') && (ch2 == 'a') && (ch3 == 'r') && (ch4 == 'o') && (ch5 == 'n')) {
                    return 353;
                } else if ((ch1 == 'i') && (ch2 == 'g') && (ch3 == 'm') && (ch4 == 'a') && (ch5 == 'f')) {
                    return 962;
                } else if ((ch1 == 'p') && (ch2 == 'a') && (ch3 == 'd') && (ch4 == 'e') && (ch5 == 's')) {
                    return 9824;
                }
                break;
            }
            case 't': {
                if ((ch1 == 'h') && (ch2 == 'e') && (ch3 == 'r') && (ch4 == 'e') && (ch5 == '4')) {
                    return 8756;
                } else if ((ch1 == 'h') && (ch2 == 'i') && (ch3 == 'n') && (ch4 == 's') && (ch5 == 'p')) {
                    return 8201;
                }
                break;
            }
            case 'u': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'u') && (ch4 == 't') && (ch5 == 'e')) {
                    return 250;
                } else if ((ch1 == 'g') && (ch2 == 'r') && (ch3 == 'a') && (ch4 == 'v') && (ch5 == 'e')) {
                    return 249;
                }
                break;
            }
            case 'w': {
                if ((ch1 == 'e') && (ch2 == 'i') && (ch3 == 'e') && (ch4 == 'r') && (ch5 == 'p')) {
                    return 8472;
                }
                break;
            }
            case 'y': {
                if ((ch1 == 'a') && (ch2 == 'c') && (ch3 == 'u') && (ch4 == 't') && (ch5 == 'e')) {
                    return 253;
                }
                break;
            }
            }
            break;
        }
        // Seven-character names, listed under seven first characters.
        case 7: {
            char ch0 = buf[start];
            char ch1 = buf[start + 1];
            char ch2 = buf[start + 2];
            char ch3 = buf[start + 3];
            char ch4 = buf[start + 4];
            char ch5 = buf[start + 5];
            char ch6 = buf[start + 6];

            switch (ch0) {
            case 'E': {
                if ((ch1 == 'p') && (ch2 == 's') && (ch3 == 'i') && (ch4 == 'l') && (ch5 == 'o') && (ch6 == 'n')) {
                    return 917;
                }
                break;
            }
            case 'O': {
                if ((ch1 == 'm') && (ch2 == 'i') && (ch3 == 'c') && (ch4 == 'r') && (ch5 == 'o') && (ch6 == 'n')) {
                    return 927;
                }
                break;
            }
            case 'U': {
                if ((ch1 == 'p') && (ch2 == 's') && (ch3 == 'i') && (ch4 == 'l') && (ch5 == 'o') && (ch6 == 'n')) {
                    return 933;
                }
                break;
            }
            case 'a': {
                if ((ch1 == 'l') && (ch2 == 'e') && (ch3 == 'f') && (ch4 == 's') && (ch5 == 'y') && (ch6 == 'm')) {
                    return 8501;
                }
                break;
            }
            case 'e': {
                if ((ch1 == 'p') && (ch2 == 's') && (ch3 == 'i') && (ch4 == 'l') && (ch5 == 'o') && (ch6 == 'n')) {
                    return 949;
                }
                break;
            }
            case 'o': {
                if ((ch1 == 'm') && (ch2 == 'i') && (ch3 == 'c') && (ch4 == 'r') && (ch5 == 'o') && (ch6 == 'n')) {
                    return 959;
                }
                break;
            }
            case 'u': {
                if ((ch1 == 'p') && (ch2 == 's') && (ch3 == 'i') && (ch4 == 'l') && (ch5 == 'o') && (ch6 == 'n')) {
                    return 965;
                }
                break;
            }
            }
            break;
        }
        // Eight characters is the longest length handled, and 'thetasym' is the only name listed
        // here.
        case 8: {
            char ch0 = buf[start];
            char ch1 = buf[start + 1];
            char ch2 = buf[start + 2];
            char ch3 = buf[start + 3];
            char ch4 = buf[start + 4];
            char ch5 = buf[start + 5];
            char ch6 = buf[start + 6];
            char ch7 = buf[start + 7];

            switch (ch0) {
            case 't': {
                if (
                    (ch1 == 'h') && (ch2 == 'e') && (ch3 == 't') && (ch4 == 'a') && (ch5 == 's') && (ch6 == 'y') &&
                    (ch7 == 'm')) {
                    return 977;
                }
                break;
            }
            }
            break;
        }
        }
        // Reached for every unlisted name and every length outside 2 to 8; decodeEntity treats 0
        // as unknown.
        return 0; // unknown
    }

}
