/*
 * Tokenizes CSS text and reports its structure through calls on a CSSLexCallback instead of
 * building a tree. readInput first loads the whole input into chars, from the Reader if one is set
 * and otherwise from inputStream. The helpers share the cursor fields pos, end and current, and
 * each one leaves pos on the first character it did not consume. parse dispatches on the current
 * character to the at-rule, selector and declaration helpers, and blockDepth pairs each at-rule
 * '{' with a later '}'. The callback must be set before either parse method runs, and callbacks
 * receive offset and length ranges into chars.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

class CSSLex {

    public CSSLex() {
    }

    public void setLexCallback(CSSLexCallback callback) {
	this.callback = callback;
    }

    void setReader(Reader reader) {
	this.reader = reader;
    }

    // Parses a bare list of declarations, e.g. the contents of a style attribute.
    public void parseInlineDeclaration(String src) {
	// The cursor is reset here, but the stylesheet start and end callbacks are never made; chars
	// is set to null afterwards so the string's copy is not kept.
	this.chars = src.toCharArray();
	blockDepth = 0;
	pos = 0;
	end = chars.length;
	while (parseDeclaration())
	    ;
	this.chars = null;
    }

    // Reads the whole stylesheet and reports at-rules, selectors and
    // declaration blocks to the callback.
    public void parse() throws IOException {

	readInput();
	if (chars == null)
	    return;

	callback.startStylesheet();

	// Holds pos from the end of the previous pass, so a pass that consumed nothing can be detected
	// below.
	int pos2 = 0;

	blockDepth = 0;

	for (pos = 0, end = chars.length; pos < end; ) {

	    current = chars[pos];

	    if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f') {
		skipWhitespace();
	    }
	    else if (current == '/' && pos + 1 < end && chars[pos + 1] == '*') {
		skipComment();
	    }
	    else if (current == '@') {
		parseAtRule();
	    }
	    else if (current == '}') {
		// A '}' at depth 0 closes no at-rule block, so it is dropped without a callback.
		if (blockDepth > 0) {
		    blockDepth--;
		    callback.endBlock();
		}
		pos++;
	    }

	    // "<!--" and "-->" markers
	    else if (current == '<' && pos + 1 < end && chars[pos + 1] == '!') {
		// Steps over "<!--" as four characters; the branch below steps over "-->" as three.
		pos += 4;
	    }
	    else if (current == '-' && pos + 1 < end && chars[pos + 1] == '-') {
		pos += 3;
	    }

	    else {
		// parseSelectors stops on '{', '}' or near the end of input, and only a '{' opens a
		// declaration block.
		parseSelectors();
		if (current == '{') {
		    callback.startDeclBlock();
		    pos++;
		    while (parseDeclaration()) ;
		    callback.endDeclBlock();
		    // The declaration loop stops with pos on the closing '}' (or at end), so this steps
		    // past it.
		    pos++;
		}
	    }

	    // always make progress
	    if (pos2 == pos)
		pos++;
	    pos2 = pos;

	} // while

	callback.endStylesheet();
    }

    private final void skipComment() {
	for ( ; pos < end; ) {
	    current = chars[pos];
	    if (current == '*') {
		if (pos + 1 < end && chars[pos + 1] == '/') {
		    pos += 2;
		    // Refreshes current so callers can test the character after the comment straight away.
		    if (pos < end)
			current = chars[pos];
		    return;
		}
		else pos++;
	    }
	    else pos++;
	}
    }

    private final void skipWhitespace() {
	// Leaves current on the first non-whitespace character; at end, current keeps the last
	// character read.
	for ( ; pos < end; ) {
	    current = chars[pos];
	    if (current == ' ' || current == '\t' || current == '\n' || current == '\r' || current == '\f')
		pos++;
	    else return;
	}
    }

    private final void parseAtRule() {
	// pos2 is on '@'. For "@import url(a.css);" the loop stops at ';' (pos 18), so atRule gets
	// start 1 and length 17, which is "import url(a.css)" without '@' or ';'.
	int pos2 = pos;
	for ( ; pos < end; ) {
	    current = chars[pos];
	    if (current == ';' || current == '{')
		break;
	    // Quoted strings are skipped whole, so a ';' or '{' inside quotes does not end the rule.
	    if (current == '\'' || current == '"')
		skipString();
	    else pos++;
	}
	callback.atRule(chars, pos2 + 1, pos - pos2 - 1);
	if (current == '{') {
	    // The rules inside the block go through parse's main loop, and the matching '}' there
	    // calls endBlock.
	    blockDepth++;
	    callback.startBlock();
	}
	pos++;
    }
    
    private final void parseSelectors() {
	// Each comma-separated selector is bracketed by startSelector and endSelector. For "a > b, c"
	// the calls are type a, combinator '>', type b, endSelector, startSelector, type c; whitespace
	// alone between simple selectors is reported as combinator ' '.
	callback.startSelector();
	while (pos < chars.length - 1) {
	    parseSimpleSelector();
	    skipWhitespace();
	    if (current == '/' && pos + 1 < end && chars[pos + 1] == '*')
		skipComment();
	    if (current == '{' || current == '}')
		break;
	    if (current == '+' || current == '>') { // combinator
		callback.selectorCombinator(current);
		pos++;
		skipWhitespace();
		if (current == '/' && pos + 1 < end && chars[pos + 1] == '*')
		    skipComment();
	    }
	    else if (current == ',') {
		callback.endSelector();
		pos++;
		callback.startSelector();
		skipWhitespace();
		if (current == '/' && pos + 1 < end && chars[pos + 1] == '*')
		    skipComment();
	    }
	    else callback.selectorCombinator(' ');
	}
	callback.endSelector();
    }

    private final void parseSimpleSelector() {

	// type
	int pos2 = pos;
	// Counts characters up to and including the last '|', so "svg|rect" gives 4.
	int prefixLength = 0;
	// True when the type part ends at whitespace, a combinator, a comma or a brace, which ends the
	// whole simple selector. False when '.', '#', '[' or ':' starts a subselector. Any other
	// character, such as '*', belongs to the type part.
	boolean foundEndOfTypeSelector = false;
	for ( ; pos < end; ) {
	    current = chars[pos];
	    switch (current) {
		case ' ': case '\t': case '\r': case '\n': case '\f':
		    foundEndOfTypeSelector = true;
		    break;
		case '+': case '>':
		    foundEndOfTypeSelector = true;
		    break;
		case ',':
		    foundEndOfTypeSelector = true;
		    break;
		case '{': case '}':
		    foundEndOfTypeSelector = true;
		    break;
		case '.': case '#': case '[': case ':':
		    foundEndOfTypeSelector = false;
		    break;
		case '|':
		    prefixLength = pos - pos2 + 1;
		default:
		    pos++;
		    continue;
	    }
	    // the type selector ends here
	    break;
	}
	// A simple selector that begins with a subselector, such as ".x", makes no typeSelector call.
	if (pos2 < pos)
	    callback.typeSelector(chars, pos2, pos - pos2, prefixLength);
	if (foundEndOfTypeSelector)
	    return;

	// [subselectors]
	for ( ; pos < end; ) {
	    if (current == '/' && pos + 1 < end && chars[pos + 1] == '*')
		skipComment();
	    if (current == '{' || current == ',')
		break;
	    switch (current) {
		case '.': // classname
		    // read the classname up to one of the delims
		    pos2 = ++pos;
		    for ( ; pos < end; ) {
			current = chars[pos];
			if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f' ||
			    current == '+' || current == '>' ||
			    current == '.' || current == '#' || current == '[' || current == '/' ||
			    current == '{' || current == '}' || current == ',' ||
			    current == ':'
			   )
			    break;
			else pos++;
		    }
		    if (pos > pos2)
			callback.classSelector(chars, pos2, pos - pos2);
		    break;
		case '#':
		    pos2 = ++pos;
		    for ( ; pos < end; ) {
			current = chars[pos];
			if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f' ||
			    current == '+' || current == '>' ||
			    current == '.' || current == '#' || current == '[' || current == '/' ||
			    current == '{' || current == '}' || current == ',' ||
			    current == ':'
			   )
			    break;
			else pos++;
		    }
		    if (pos > pos2)
			callback.idSelector(chars, pos2, pos - pos2);
		    break;
		case ':': // pseudo
		    pos2 = ++pos;
		    for ( ; pos < end; ) {
			current = chars[pos];
			if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\f' ||
			    current == '+' || current == '>' ||
			    current == '.' || current == '#' || current == '[' || current == '/' ||
			    current == '{' || current == '}' || current == ',' ||
			    current == ':'
			   )
			    break;
			else pos++;
		    }
		    if (pos > pos2)
			callback.pseudoSelector(chars, pos2, pos - pos2);
		    break;
		case '[': // attribute
		    pos2 = ++pos;
		    // The raw text between '[' and ']' is passed on, and quoted parts are skipped whole,
		    // so in [title="a]b"] the inner ']' does not end it.
		    for ( ; pos < end; ) {
			current = chars[pos];
			if (current == ']')
			    break;
			if (current == '\'' || current == '"')
			    skipString();
			else pos++;
		    }
		    if (pos > pos2)
			callback.attributeSelector(chars, pos2, pos - pos2);
		    // Steps over the closing ']'.
		    pos++;
		    if (pos < end)
			current = chars[pos];
		    break;
		default:
		    return;
	    }
	}
    }

    /**
     * Returns true only after consuming a ';', so callers loop until '}', end of input, or a
     * declaration with no ';' after it. The property name ends at whitespace, '/', ':' or '='.
     */
    private final boolean parseDeclaration() {

	skipWhitespace();
	while (current == '/' && pos + 1 < end && chars[pos + 1] == '*') {
	    skipComment();
	    skipWhitespace();
	}

	if (pos >= end)
	    return false;

	// time for some error recovery
	if (current == '}')
	    return false;
	else if (current == ';') {
	    // An empty declaration is consumed and the loop continues.
	    pos++;
	    return true;
	}

	 // property
	int propStartPos = pos;
	for ( ; pos < end; ) {
	    current = chars[pos];
	    if (current == ' ' || current == '\t' || current == '\r' || current == '\n' || current == '\r' || current == '\f' ||
		current == '/' || current == ':' || current == '=')
		break;
	    pos++;
	}

	// A property that runs to the end of input with no separator is dropped.
	if (pos >= end)
	    return false;

	int propLen = pos - propStartPos;

	 // search expr

	// a comment may appear between the property and its value
	boolean colonEncountered = false;
	// Skips whitespace, comments and separators in any order, so "color : red" and "color=red"
	// both parse; at least one ':' or '=' is required.
	while (pos < end) {
	    current = chars[pos];
	    if (current == ':' || current == '=') {
		colonEncountered = true;
		pos++;
	    }
	    else if (current == '/' && pos + 1 < end && chars[pos + 1] == '*') {
		skipComment();
	    }
	    else if (current == ' ' || current == '\t' || current == '\n' || current == '\r' || current == '\f')
		pos++;
	    else break;
	}

	if (!(pos < end && colonEncountered))
	    return false;

	int declStartPos = pos;
	// The value runs to '}' or ';', and quoted strings are skipped whole so a ';' inside quotes
	// stays in the value.
	for ( ; pos < end; ) {
	    current = chars[pos];
	    if (current == '}' || current == ';')
		break;
	    if (current == '\'' || current == '"')
		skipString();
	    else pos++;
	}

	if (pos > end)
	    return false;

	// trim trailing whitespace from the value
	int declEndPos = pos;
	// Walks back from pos over whitespace, so declEndPos is exclusive; "red  " trims to "red".
	for ( ; ; ) {
	    if (declEndPos > declStartPos) {
		char cm = chars[--declEndPos];
		if (cm != ' ' && cm != '\t' && cm != '\r' && cm != '\n' && cm != '\f') {
		    declEndPos++;
		    break;
		}
	    }
	    else break;
	}

	// A value made only of whitespace gives no callback and ends the loop.
	if (declEndPos == declStartPos)
	    return false;

	int exprLen = declEndPos - declStartPos;

	// If the value is exactly one quoted string, the quotes are stripped: for 'a b' (5
	// characters), the value passed starts at declStartPos + 1 with length 3.
	int savedPos = pos;
	pos = declStartPos;
	skipString();
	boolean wholeString = pos == declEndPos;
	pos = savedPos;
	if ((chars[declStartPos] == '\'' || chars[declStartPos] == '"') && wholeString)
	    callback.declaration(chars, propStartPos, propLen, declStartPos + 1, exprLen - 2);
	else callback.declaration(chars, propStartPos, propLen, declStartPos, exprLen);

	// Leaving pos on '}' lets the caller step past the end of the block.
	if (current == ';') {
	    pos++;
	    return true;
	}
	return false;
    }
    
    /**
     * Skips a quoted string starting at pos and leaves pos after the closing quote, or at end if
     * none. A quote of the other kind is part of the string, and only one matching the opening
     * quote closes it: "it's" closes at the second '"'.
     */
    private final void skipString() {

	// Nothing is consumed when pos is not on a quote.
	char quote = chars[pos];
	if (quote != '\'' && quote != '"')
	    return;

	pos++;

	// chars[pos++] also consumes the closing quote.
	while (pos < end && chars[pos++] != quote) {
	}
    }

    /**
     * Once drained, the reader is closed and set to null.
     */
    private final void readInput() throws IOException {

	pos = 0;

	if (reader != null) {

	    // The buffer doubles whenever it fills (2048, then 4096 and so on); reading stops when
	    // read returns 0 or -1, and the contents are then copied into an array of exactly free
	    // characters.
	    char[] carray = new char[2048];
	    int free = 0;
	    int size = carray.length;
	    int nread;
	    while ( (nread = reader.read(carray, free, size - free)) > 0) {
		free += nread;
		if (free == size) {
		    size *= 2;
		    char[] carray2 = new char[size];
		    System.arraycopy(carray, 0, carray2, 0, carray.length);
		    carray = carray2;
		}
	    }
	    chars = new char[free];
	    System.arraycopy(carray, 0, chars, 0, free);
	    reader.close();
	    reader = null;
	    return;
	}

	int bsize = 2048;
	byte[] barray = new byte[bsize];
	int bfree = 0;
	int bnread;
	while ( (bnread = inputStream.read(barray, bfree, bsize - bfree)) > 0) {
	    bfree += bnread;
	    if (bfree == bsize) {
		bsize *= 2;
		byte[] barray2 = new byte[bsize];
		System.arraycopy(barray, 0, barray2, 0, barray.length);
		barray = barray2;
	    }
	}
	inputStream.close();
	chars = new char[bfree];
	// Each byte becomes one char by a plain cast, without any charset decoding.
	for (int i = 0; i < bfree; i++)
	    chars[i] = (char) barray[i];
	inputStream = null;
    }

    private CSSLexCallback callback;
    private Reader reader;
    private InputStream inputStream;
    /**
     * Holds the whole input; end is its exclusive limit and current is the last character
     * examined.
     */
    private char[] chars;
    private int pos;
    private int end;
    private char current;
    /**
     * Counts at-rule blocks opened by '{' whose '}' has not yet been seen.
     */
    private int blockDepth;
}
