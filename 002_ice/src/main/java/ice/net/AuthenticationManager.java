/*
 * Caches HTTP credentials in two maps, location without query or fragment to realm and realm to
 * Authentication, so each stored location resolves to an entry through its realm.
 * extractAuthentication reads the WWW-Authenticate or Proxy-Authenticate challenge, takes the
 * quoted realm and, for non-basic schemes, a quoted nonce, tells the registered listeners, then
 * stores the entry. applyAuthentication and getAuthentication only read the maps, while the set,
 * acknowledge and remove methods change both of them. Both maps are written and read as a pair, in
 * a fixed order, through object streams.
 */
package ice.net;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class that manages authentication instances and their events.
 */
public class AuthenticationManager {

    // location -> realm
    private Hashtable realmByLocation = new Hashtable();
    // realm -> Authentication
    private Hashtable authByRealm = new Hashtable();
    /**
     * Our own listener vector for notifying listeners.
     */
    private Vector listeners = new Vector();

    /**
     * Becomes true only if the static block below loads the digest class and gets an MD5 instance;
     * any Throwable there leaves it false, which turns off digest handling for every manager.
     */
    private static boolean digestAvailable;

    static {
        // digest support depends on MyMessageDigest being usable
        try {
            String className = "ice.net.MyMessageDigest";
            MyDigest md1 = (MyDigest) Class.forName(className).newInstance();
            md1 = md1.getInstance("MD5");
            digestAvailable = true;
        } catch (Throwable t) {
        }
    }

    public AuthenticationManager() {
    }

    public void removeAllAuthentications() {
        realmByLocation.clear();
        authByRealm.clear();
    }

    /**
     * Returns an enumeration of the Authentications for convenience
     */
    public Enumeration elements() {
        return authByRealm.elements();
    }

    public Authentication[] getAllAuthentications() {
        // The array is sized from the cache first and filled in enumeration order; an empty cache
        // gives a zero-length array.
        Authentication[] as = new Authentication[authByRealm.size()];
        {
            int i = 0;
            for (Enumeration e = authByRealm.elements();
                 e.hasMoreElements();) {
                as[i] = (Authentication) e.nextElement();
                i++;
            }
        }
        return as;
    }

    public void setAuthentication(Authentication auth) {
        // An entry missing a location or a realm is ignored, and nothing is stored.
        if (auth.getLocation() != null &&
                auth.getRealm() != null) {
            realmByLocation.put(cacheKey(auth.getLocation()), auth.getRealm());
            authByRealm.put(auth.getRealm(), auth);
        }
    }

    /**
     * Removes an Authentication
     */
    public synchronized void removeAuthentication(Authentication auth) {
        // Only this entry's own location is unmapped; other locations that point at the same realm
        // keep their mapping.
        authByRealm.remove(auth.getRealm());
        realmByLocation.remove(cacheKey(auth.getLocation()));
    }

    public void removeAuthentication(String realm) {
        authByRealm.remove(realm);
        // values() is a live view and each remove drops one matching mapping, so the loop runs
        // until no location points at the realm.
        while (realmByLocation.values().remove(realm)) {
        }
    }

    /**
     * Returns Authentication for realm
     */
    public Authentication getAuthentication(String realm) {
        return (Authentication) authByRealm.get(realm);
    }

    /**
     * Returns the stored Authentication for url, or null if there is none.
     */
    public synchronized Authentication applyAuthentication(URL url,
                                                           URLConnection connection) {
        Authentication auth = null;
        // The connection is not consulted; the stripped URL alone selects the realm.
        String realm = (String) realmByLocation.get(cacheKey(url.toExternalForm()));
        if (realm != null) {
            auth = (Authentication) authByRealm.get(realm);
        }
        if (auth != null) {
            return auth;
        }
        return null;

    }

    /**
     * Extracts an Authentication from the WWW-Authenticate or
     * Proxy-Authenticate response header, caches it and notifies the
     * listeners of a new one. Does not apply anything to the connection.
     * Returns the cached Authentication if url or realm is already known.
     */
    public synchronized Authentication extractAuthentication(URL url,
                                                             URLConnection connection) {
        String wwwauth;
        Authentication auth = null;
        boolean isPS = false;
        int type = 0;
        //basic, by default.
        if (!realmByLocation.containsKey(cacheKey(url.toExternalForm()))) {
            wwwauth = connection.getHeaderField("WWW-Authenticate");
            if (wwwauth != null) {
                int indexRealm = wwwauth.toLowerCase().indexOf("realm", 0);

                if (indexRealm == -1) {
                    String valueStr = "";
                    int loop = 0;
                    // Counts header fields by asking for values by index until one is null.
                    while (valueStr != null) {
                        valueStr = connection.getHeaderField(loop);
                        if (valueStr != null) {
                            loop++;
                        }
                    }

                    //look through all header values for one with a realm.
                    for (int j = 0; j < loop; j++) {
                        String key = connection.getHeaderField(j);
                        // The lowercased value replaces the challenge, so a realm found this way
                        // is stored in lowercase.
                        key = key.toLowerCase();
                        indexRealm = key.indexOf("realm", 0);

                        if (indexRealm != -1) {
                            wwwauth = key;
                            // Setting j to loop ends the scan at the first value that contains
                            // "realm".
                            j = loop;
                        }
                    }
                }

            } else {
                //may need a proxy, then.
                isPS = true;
                // Reached only when WWW-Authenticate is absent; if this header is absent too,
                // wwwauth stays null and nothing is created.
                wwwauth = connection.getHeaderField("proxy-authenticate");
                if (wwwauth != null) {
                    // When the first proxy challenge is exactly NTLM, the loop looks for another
                    // Proxy-Authenticate field whose value is not NTLM; if none exists, "NTLM" has
                    // no quoted realm and the method returns null.
                    if ("NTLM".equalsIgnoreCase(wwwauth)) {
                        //NTLM it is -- we'll use other auth.
                        String valueStr = "";
                        int loop = 0;
                        while (valueStr != null) {
                            valueStr = connection.getHeaderField(loop);
                            if (valueStr != null) {
                                loop++;
                            }
                        }
                        //iterate to find non-NTLM value
                        for (int j = 0; j < loop; j++) {
                            String key = connection.getHeaderFieldKey(j);
                            if ("proxy-authenticate".equalsIgnoreCase(key) &&
                                    !"NTLM".equalsIgnoreCase(connection.getHeaderField(j))) {
                                wwwauth = connection.getHeaderField(j);
                                j = loop;
                            }
                        }
                    }
                }
            }

            if (wwwauth != null) {
                String nonce = null;
                String lowerAuth = wwwauth.toLowerCase();
                // A challenge containing "basic" anywhere stays type 0; every other scheme becomes
                // type 1, the digest path.
                int indexType = lowerAuth.indexOf("basic");
                if (indexType == -1) {
                    type = 1;
                    //maybe passed nonce in with initial authentication
                    int nonceIndex = wwwauth.indexOf("nonce");

                    // The nonce search is case-sensitive and needs nonceIndex above zero, so a
                    // challenge starting with "nonce" yields no nonce.
                    if (nonceIndex > 0) {
                        //digest challenge carrying a quoted nonce
                        int firstQuoteIndex = wwwauth.indexOf("\"", nonceIndex);
                        int secondQuoteIndex = wwwauth.indexOf("\"", firstQuoteIndex + 1);
                        // If substring throws, for example when the closing quote is missing,
                        // nonce is left null and the challenge is still used.
                        try {
                            nonce = new String(wwwauth.substring(firstQuoteIndex + 1, secondQuoteIndex));
                        } catch (Throwable t) {
                            nonce = null;
                        }
                    }
                }

                int indexRealm = lowerAuth.indexOf("realm", 0);
                if (indexRealm != -1) {
                    // The search moves past the word itself: for Basic realm="Intranet", "realm"
                    // sits at 6 and the search starts at 11, finds quotes at 12 and 21, and the
                    // realm is "Intranet". Without a realm the search starts at -1, which scans
                    // the whole string.
                    indexRealm = indexRealm + "realm".length();
                }
                int index = wwwauth.indexOf("\"", indexRealm);
                int endIndex = index == -1 ? -1 : wwwauth.indexOf("\"", index + 1);
                // Without a quoted realm nothing is cached and null is returned.
                if (endIndex == -1) {
                    return null;
                }
                String realm = wwwauth.substring(index + 1, endIndex);
                // A known realm returns its existing entry, and this URL's location is not mapped
                // to it.
                Authentication cachedEntry = (Authentication) authByRealm.get(realm);
                if (cachedEntry != null) {
                    return cachedEntry;
                }
                auth = new Authentication(url);
                auth.setIsProxyAuth(isPS);
                auth.setDigestEnabled(digestAvailable);
                auth.setRealm(realm);
                auth.setType(type);
                // Listeners run in order, inside this synchronized method, before the nonce and
                // method are set and before caching; digest challenges are announced only when
                // digest is available.
                if ((type != 1) || digestAvailable) {
                    //notify listeners
                    AuthenticationEvent ae =
                            new AuthenticationEvent(AuthenticationEvent.UNKNOWN_INCOMING, auth, this);
                    int sz = listeners.size();
                    for (int lp = 0; lp < sz; lp++) {
                        ((AuthenticationListener) listeners.elementAt(lp)).onAuthenticationEvent(ae);
                    }
                }
                // A digest entry that cannot be served is marked to give up, so
                // removeBadAuthentication leaves it cached.
                if (type == 1 && !digestAvailable) {
                    auth.setGiveUp(true);
                }
                if (type == 1) {
                    auth.setNonce(nonce);
                    // The digest path requires an HttpURLConnection; any other connection type
                    // fails this cast.
                    auth.setMethod(((java.net.HttpURLConnection) connection).getRequestMethod());
                }
                // The new entry is keyed by its own location.
                realmByLocation.put(cacheKey(auth.getLocation()), auth.getRealm());
                authByRealm.put(auth.getRealm(), auth);
            }
        } else {
            String realm = (String) realmByLocation.get(cacheKey(url.toExternalForm()));
            auth = (Authentication) authByRealm.get(realm);
        }
        if (auth != null) {
            return auth;
        }
        return null;
    }

    /**
     * Unlike setAuthentication there is no null check, so location and realm must both be present.
     */
    public void acknowledgeAuthentication(Authentication auth) {
        realmByLocation.put(cacheKey(auth.getLocation()), auth.getRealm());
        authByRealm.put(auth.getRealm(), auth);
    }

    /**
     * Removes auth from the cache, unless it has given up.
     * <p/>
     * If this had given up previously, and it is sent here again,
     * we'll just do nothing.  If it hasn't given up, we'll knock it off.
     */
    public void removeBadAuthentication(Authentication auth) {
        if (auth == null) {
            return;
        }
        // Given-up entries are kept, so a repeat call with the same entry changes nothing.
        if (auth.giveUp()) {
            return;
        }
        if (authByRealm.containsKey(auth.getRealm())) {
            authByRealm.remove(auth.getRealm());
        }
        if (realmByLocation.containsKey(cacheKey(auth.getLocation()))) {
            realmByLocation.remove(cacheKey(auth.getLocation()));
        }
    }

    /**
     * The write order must match readAuthentications; any exception is swallowed, so callers get
     * no sign of a failed write.
     */
    synchronized public void writeAuthentications(ObjectOutput objectFile) {
        //Write out authentications
        try {
            objectFile.writeObject(realmByLocation);
            objectFile.writeObject(authByRealm);
        } catch (Exception e) {
        }
    }

    synchronized public void readAuthentications(ObjectInput objectFile) {
        try {
            // If the second read fails, realmByLocation already holds the restored map while
            // authByRealm keeps its previous contents.
            realmByLocation = (Hashtable) objectFile.readObject();
            authByRealm = (Hashtable) objectFile.readObject();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the location without query and fragment, used as the cache key.
     */
    private static String cacheKey(String location) {
        String cacheKey = location;
        // The query is cut before the fragment, and a '?' or '#' at position 0 is left in place.
        int index = cacheKey.indexOf('?');
        if (index > 0) {
            cacheKey = cacheKey.substring(0, index);
        }

        index = cacheKey.indexOf('#');
        if (index > 0) {
            cacheKey = cacheKey.substring(0, index);
        }
        return cacheKey;
    }

    /**
     * Add an AuthenticationListener.
     */
    public void addAuthenticationListener(AuthenticationListener listener) {
        if (listener != null) {
            // The same listener may be added more than once and then gets each event once per
            // addition.
            listeners.addElement(listener);
        }
    }

    /**
     * Remove an AuthenticationListener
     */
    public void removeAuthenticationListener(AuthenticationListener listener) {
        if (listener != null) {
            // removeElement drops only the first matching registration.
            listeners.removeElement(listener);
        }
    }

    public void removeAllAuthenticationListeners() {
        listeners.removeAllElements();
    }
}
