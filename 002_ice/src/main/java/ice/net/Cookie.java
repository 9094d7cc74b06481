/*
 * Parses a Set-Cookie header into a Cookie and decides whether the cookie goes with a request.
 * parseFromString takes the first ';' token as name=value, defaults the domain to the host and the
 * path to the directory of the request path, then lets the attributes override them. matches
 * checks the domain suffix, the path prefix, https for secure cookies, and expiry.
 */
package ice.net;

import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * A cookie from a Set-Cookie header: name and value, the domain and path it
 * is sent back to, its expiry time (-1 for the session) and whether it is only
 * sent over https.
 */
public class Cookie {

    String name;
    String value;
    String domain;
    String path;
    /**
     * -1 marks a session cookie, which isExpired never reports as expired.
     */
    long expires = -1;
    boolean secure;

    /**
     * Parses a Set-Cookie header received from url; null when it has no name=value.
     */
    public static Cookie parseFromString(URL url, String header) {
        StringTokenizer st = new StringTokenizer(header, ";");
        if (!st.hasMoreTokens()) {
            return null;
        }
        String pair = st.nextToken();
        int eq = pair.indexOf('=');
        // eq is -1 without '=' and 0 for an empty name; both are rejected.
        if (eq <= 0) {
            return null;
        }
        Cookie ck = new Cookie();
        ck.name = pair.substring(0, eq).trim();
        ck.value = pair.substring(eq + 1).trim();
        ck.domain = url.getHost().toLowerCase();
        String file = url.getPath();
        // For /a/b/c.html the path becomes /a/b; for /index.html or an empty path the last '/' is
        // not past index 0, so it is "/".
        ck.path = file.lastIndexOf('/') > 0 ? file.substring(0, file.lastIndexOf('/')) : "/";
        while (st.hasMoreTokens()) {
            String attr = st.nextToken().trim();
            eq = attr.indexOf('=');
            String key = (eq < 0 ? attr : attr.substring(0, eq)).trim().toLowerCase();
            String val = eq < 0 ? "" : attr.substring(eq + 1).trim();
            if (key.equals("domain") && val.length() > 0) {
                String d = (val.startsWith(".") ? val.substring(1) : val).toLowerCase();
                String host = url.getHost().toLowerCase();
                if (host.equals(d) || host.endsWith("." + d)) {
                    ck.domain = d;
                }
            } else if (key.equals("path") && val.length() > 0) {
                ck.path = val;
            } else if (key.equals("expires")) {
                // An unparseable date leaves expires as it was.
                Date date = Util.parseDate(val);
                if (date != null) {
                    ck.expires = date.getTime();
                }
            } else if (key.equals("max-age")) {
                try {
                    // max-age is in seconds, so 60 gives now + 60000 ms and 0 expires at once;
                    // between expires and max-age, the attribute that comes later wins.
                    ck.expires = System.currentTimeMillis() + Long.parseLong(val) * 1000;
                } catch (NumberFormatException e) {
                }
            } else if (key.equals("secure")) {
                ck.secure = true;
            }
        }
        return ck;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isExpired() {
        // The cookie counts as expired from the exact millisecond of expires onward.
        return expires != -1 && expires <= System.currentTimeMillis();
    }

    /**
     * Whether this cookie is sent with a request for url.
     */
    public boolean matches(URL url) {
        String host = url.getHost().toLowerCase();
        // An empty path counts as "/".
        String file = url.getPath().length() == 0 ? "/" : url.getPath();
        // The domain check needs a dot boundary, but the path check is a plain string prefix, so
        // path /a also matches /ab.
        return (host.equals(domain) || host.endsWith("." + domain)) && file.startsWith(path)
            && (!secure || url.getProtocol().equals("https")) && !isExpired();
    }

    public String toString() {
        return name + "=" + value + "; domain=" + domain + "; path=" + path;
    }
}
