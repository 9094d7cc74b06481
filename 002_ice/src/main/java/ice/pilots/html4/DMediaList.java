package ice.pilots.html4;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.stylesheets.MediaList;

/**
 * The media of a style sheet or an @media/@import rule. An empty list, or "all", means every
 * medium.
 */
class DMediaList implements MediaList {
    private final Vector media = new Vector();

    /** True if rules with this list apply to the given medium ("screen", "print" ...). */
    boolean matches(String medium) {
        // The medium is lower-cased to match the stored entries. Emptying the list widens it to
        // every medium rather than to none.
        return media.isEmpty() || media.contains("all") || media.contains(Names.normalize(medium));
    }

    String getCssText() {
        return getMediaText();
    }

    public String getMediaText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < media.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(media.elementAt(i));
        }
        return sb.toString();
    }

    /** Takes a comma separated list, replacing the current one. */
    public void setMediaText(String text) {
        // Cleared first, so null or "" leaves an empty list, which matches every medium.
        media.removeAllElements();
        for (StringTokenizer st = new StringTokenizer(text == null ? "" : text, ","); st.hasMoreTokens(); ) {
            String m = st.nextToken().trim();
            // Empty pieces, as in "screen,,print", are skipped.
            if (m.length() > 0) {
                appendMedium(m);
            }
        }
    }

    public int getLength() {
        return media.size();
    }

    public String item(int index) {
        // An index out of range gives null, not an exception.
        return index >= 0 && index < media.size() ? (String) media.elementAt(index) : null;
    }

    public void deleteMedium(String oldMedium) {
        media.removeElement(Names.normalize(oldMedium));
    }

    public void appendMedium(String newMedium) {
        String m = Names.normalize(newMedium);
        // Removing before adding keeps each medium once and moves a repeat to the end: "screen,
        // print, screen" becomes "print, screen".
        media.removeElement(m);
        media.addElement(m);
    }
}
