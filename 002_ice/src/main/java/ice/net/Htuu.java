package ice.net;

import java.util.Base64;

/**
 * Base64 encoding of credentials for the Basic authentication scheme.
 */
public class Htuu {

    /**
     * getBytes uses the platform charset, so non-ASCII credentials depend on it; "a:b" encodes as
     * "YTpi".
     */
    public static String encode(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }
}
