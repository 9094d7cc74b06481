package ice.pilots.html4;

/**
 * The events CSSLex reports while it scans a style sheet; names and values are slices of its
 * buffer.
 */
interface CSSLexCallback {
    void startStylesheet();

    void endStylesheet();

    /** The text after '@' up to ';' or '{', e.g. "import url(a.css) print" or "media screen". */
    void atRule(char[] ca, int ofs, int len);

    /** The block of an at-rule. */
    void startBlock();

    void endBlock();

    /** One selector of a comma separated group. */
    void startSelector();

    void endSelector();

    /** ' ' (descendant), '>' (child) or '+' (adjacent sibling). */
    void selectorCombinator(char ch);

    /** A type name, "*" for any; prefixLength counts a namespace prefix and its '|'. */
    void typeSelector(char[] ca, int ofs, int len, int prefixLength);

    /** The text between '[' and ']'. */
    void attributeSelector(char[] ca, int ofs, int len);

    void classSelector(char[] ca, int ofs, int len);

    /**
     * The name after ':', which CSSBuilder normalizes before comparing.
     */
    void pseudoSelector(char[] ca, int ofs, int len);

    void idSelector(char[] ca, int ofs, int len);

    /**
     * Opens the declarations of the selectors reported since the last declaration block;
     * endDeclBlock closes them.
     */
    void startDeclBlock();

    void endDeclBlock();

    /** A property and its value, without a trailing ';' or surrounding quotes. */
    void declaration(char[] ca, int propOfs, int propLen, int valOfs, int valLen);
}
