package ice.pilots.html4;

/**
 * The events that Lex2 reports while it scans HTML: names and text are slices of its buffer.
 */
interface LexCallback {
    void startDocument();

    void endDocument();

    /** prefixLength counts the prefix and its ':'; direct is true for an empty tag ("<br/>"). */
    void startElement(Lex2 lex, char[] name, int start, int nameLength, int prefixLength,
                      boolean direct);

    /**
     * prefixLength is counted as in startElement.
     */
    void endElement(Lex2 lex, char[] name, int start, int length, int prefixLength);

    /**
     * The value is given by valueStart and valueLength, in the same buffer as the name.
     */
    void elementAttribute(char[] name, int start, int nameLength, int prefixLength,
                          int valueStart, int valueLength);

    void characters(char[] ch, int start, int length);

    void ignorableWhitespace(char[] ch, int start, int length);

    void progress(int position, ProgressDetail detail);

    /**
     * Lex2 polls this; true asks it to stop scanning.
     */
    boolean isStopRequested();
}
