package ice.net;

import java.net.URL;
import java.util.Vector;

/**
 * Keeps the cookies that servers set and sends them back with the requests
 * they match; set on HttpURLConnection with setCookieManager.
 */
public class CookieManager {

    private Vector cookies = new Vector();

    /**
     * Stores ck, replacing the cookie of the same name, domain and path; an
     * expired one only removes that cookie.
     */
    public synchronized void addCookie(Cookie ck) {
        // Walks backwards so removing an element does not skip the next one.
        for (int i = cookies.size() - 1; i >= 0; i--) {
            Cookie old = (Cookie) cookies.elementAt(i);
            if (old.name.equals(ck.name) && old.domain.equals(ck.domain) && old.path.equals(ck.path)) {
                cookies.removeElementAt(i);
            }
        }
        // An expired cookie is how a server deletes one: the old copy is gone and nothing is
        // stored.
        if (!ck.isExpired()) {
            cookies.addElement(ck);
        }
    }

    /**
     * Sets the Cookie request header of connection to the cookies that match url.
     */
    public synchronized void applyAllCookies(URL url, HttpURLConnection connection) {
        StringBuffer header = new StringBuffer();
        for (int i = 0; i < cookies.size(); i++) {
            Cookie ck = (Cookie) cookies.elementAt(i);
            if (ck.matches(url)) {
                header.append(header.length() > 0 ? "; " : "").append(ck.name).append('=').append(ck.value);
            }
        }
        // With no match the header is left untouched, so any Cookie property set earlier stays.
        if (header.length() > 0) {
            connection.setRequestProperty("Cookie", header.toString());
        }
    }

    /**
     * Stores the cookies of the Set-Cookie headers of the response from url.
     */
    public void extractAllCookies(URL url, HttpURLConnection connection) {
        String key;
        // Header keys are read by index until the first null key.
        for (int i = 0; (key = connection.getHeaderFieldKey(i)) != null; i++) {
            if (key.equalsIgnoreCase("set-cookie")) {
                Cookie ck = Cookie.parseFromString(url, connection.getHeaderField(i));
                if (ck != null) {
                    addCookie(ck);
                }
            }
        }
    }
}
