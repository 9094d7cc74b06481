package ice.net;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parsing of the dates in HTTP headers and cookies.
 */
public class Util {

    // RFC 1123, RFC 850, the cookie form and asctime
    private static final String[] DATE_PATTERNS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE, dd-MMM-yyyy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"
    };

    /**
     * Returns the date of an HTTP date string, or null when it is none.
     */
    public static Date parseDate(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        for (int i = 0; i < DATE_PATTERNS.length; i++) {
            // A new format per pattern and call is never shared between threads; Locale.US keeps
            // English day and month names on any default locale.
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERNS[i], Locale.US);
            // asctime dates carry no zone and are read as GMT; the other patterns take the zone
            // they name.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(s, pos);
            // Only a parse that uses the whole trimmed string counts, so trailing text rejects a
            // pattern and the next one is tried.
            if (date != null && pos.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
