/*
 * Implements an HTTP client connection on top of the platform's HttpURLConnection. The constructor
 * resolves the target URL and chooses a proxy or the origin as the endpoint. getInputStream runs a
 * loop that applies cookies, credentials and cache validators, connects through the shared
 * ConnectionManager, and then answers the status code by retrying, redirecting, re-authenticating
 * or finishing. writeRequest serialises the request line, headers and buffered body, and
 * parseStatusLine and parseHeaderLine fill the parallel headerKeys/headerValues vectors that the
 * header getters read. Cookie, authentication, cache and proxy managers are static and shared by
 * every instance, while request properties are copied per instance from a static default table and
 * must be set before connecting.
 */
package ice.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * An HTTP client connection supporting GET and POST requests, caching,
 * cookies, authentication and HTTP proxies including tunnelling.
 * <p>
 * Internal use only.
 */
public class HttpURLConnection extends java.net.HttpURLConnection implements CacheCallback, IceConnection {

    public static final String PRODUCT_NAME = "ICEsoft-net/1.0a";

    /**
     * HTTP version for the request line: 11 unless the static initialiser sees the
     * ice.net.httpVersion property set to 1.0, which makes it 10; it also decides whether
     * writeRequest adds Connection: Close.
     */
    private static int httpVersion = 11;
    /**
     * Host and port that connect actually dials: the proxy's when currentProxy is set, otherwise
     * the URL's own, with a missing URL port replaced by getDefaultPort.
     */
    protected String host;
    protected int port;
    /**
     * Set by getOutputStream and cleared again when a 301, 302 or 303 redirect turns the request
     * into a GET.
     */
    protected boolean wasPosted = false;
    /**
     * Request body collected through getOutputStream; when it is non-null, writeRequest adds
     * content-length and appends these bytes after the headers.
     */
    private ByteArrayOutputStream outputBuffer;
    /**
     * Response headers kept as two parallel vectors: the key at an index (lower case, or
     * statusline) belongs to the value at the same index. Lookups take the first match, so both
     * vectors are cleared before each repeated request.
     */
    private Vector headerValues = new Vector();
    private Vector headerKeys = new Vector();
    /**
     * Per-connection request headers with lower-case keys, started in the constructor as a copy of
     * the defaults.
     */
    private Hashtable requestProperties = new Hashtable();
    /**
     * Defaults shared by all instances; the constructor writes the user agent into it on every
     * construction.
     */
    private static Hashtable defaultRequestProperties = new Hashtable();
    private boolean pending = false;

    /**
     * HTTP date format in GMT, built in the static initialiser and used for the date-valued
     * request headers.
     */
    private static DateFormat dateFormat;

    protected Proxy currentProxy;
    /**
     * The cookie, authentication, cache and proxy managers are read into a local variable before
     * use, so the null check and the call always see the same object even if another thread
     * replaces the static field.
     */
    protected static ProxyManager proxyMgr = null;
    protected static CookieManager cookieMgr = null;
    protected static AuthenticationManager authManager = null;
    protected static CacheManager cacheMgr = null;
    protected static ConnectionManager connectionMgr = new ConnectionManager();

    private boolean responseReceived;
    /**
     * Set by parseStatusLine for any 4xx or 5xx status line.
     */
    private boolean errorStatus;
    protected static boolean followRedirects = true;
    private int httpMajor;
    private int httpMinor;
    /**
     * Transport obtained from the ConnectionManager in connect; its input stream becomes this
     * connection's inputStream, and disconnect hands the connection back to it.
     */
    private BasicConnection basicConnection;
    /**
     * Response stream, taken either from basicConnection or from a byte stream over cached data;
     * once set, getInputStream returns it without sending another request.
     */
    private InputStream inputStream;

    private boolean unused = false;

    // set when the server answered with a bad request
    private boolean retryAfterBadRequest = false;

    // alternative urls embedded in the requested url, tried in turn
    // when a request fails
    private Vector urlList;
    private boolean multiUrl = false;

    /**
     * Records that a Proxy-Authorization header was sent, so a later 200 can confirm the proxy
     * credentials.
     */
    private boolean proxyAuthSent = false;
    
    private IceHandler iceHandler;
    /**
     * Cache entry found by getCachedStream for the current URL; a 304 answer is served from it by
     * useCachedResponse.
     */
    CachedObject cachedObject;
    /**
     * Failure kept by getContentType, which cannot throw it; the next getInputStream call throws
     * it instead.
     */
    private IOException deferredException;
    
    /**
     * Static manager setters and getters install or return one instance shared by every
     * connection; with a null cookie, authentication or cache manager, getInputStream skips that
     * step, and a null proxy manager means direct connections.
     */
    public static void setCacheManager(CacheManager man) {
        cacheMgr = man;
    }

    public static void setConnectionManager(ConnectionManager man) {
        connectionMgr = man;
    }

    public static ConnectionManager getConnectionManager() {
        return connectionMgr;
    }

    public static CacheManager getCacheManager() {
        return cacheMgr;
    }

    public static void setAuthenticationManager(AuthenticationManager man) {
        authManager = man;
    }

    public static AuthenticationManager getAuthenticationManager() {
        return authManager;
    }

    public static void setCookieManager(CookieManager man) {
        cookieMgr = man;
    }

    public static CookieManager getCookieManager() {
        return cookieMgr;
    }

    public static void removeCookieManager() {
        cookieMgr = null;
    }

    /** 
     * Returns whether a Proxy is used for this connection.
     */
    public boolean usingProxy() {

        if(currentProxy == null) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Sets the Proxy that will be used for this connection.
     */
    public void setProxy(Proxy proxy) {

        // Only allowed before connect, since host and port are what connect dials; once connected,
        // IllegalAccessError is thrown and nothing changes.
        if (!connected) {

            currentProxy = proxy;

            /**
             * If proxy is null then reset to direct negotiation
             */
            if(currentProxy == null) {

                host = url.getHost();
                port = (url.getPort() < 0 ? getDefaultPort()
                                          : url.getPort());
                return;
            }
            else {

                host = currentProxy.getHost();
                port = currentProxy.getPort();
                return;
            }
        }
        else {
            throw new IllegalAccessError("Already connected");
        }
    }

    /**
     * Get the Proxy that will be used for this connection.
     */
    public Proxy getProxy() {
        return currentProxy;
    }

    public static ProxyManager getProxyManager() {
        return proxyMgr;
    }
    
    public static void setProxyManager(ProxyManager mgr) {
        proxyMgr = mgr;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Resolves the URL, copies the default request headers and picks either the proxy or the
     * origin as the endpoint for this connection.
     */
    public HttpURLConnection(URL url) {
        super(url);
        
        // User agent precedence is ice.browser.http.agent, then http.agent, then PRODUCT_NAME.
        String agent = System.getProperty("ice.browser.http.agent");
        if(agent == null) {
            agent = System.getProperty("http.agent", PRODUCT_NAME);
        }
        defaultRequestProperties.put("user-agent", agent);
        // parseUrl must run before the proxy lookup below, because it may replace this.url and
        // that URL's host decides the proxy.
        parseUrl(url);
        // Copying the defaults lets setRequestProperty change this connection without touching the
        // shared table; later setDefaultRequestProperty calls therefore do not reach connections
        // already built.
        requestProperties = (Hashtable)defaultRequestProperties.clone();
        ProxyManager mgr = proxyMgr;
        if (mgr != null) {
            currentProxy = mgr.whatProxy(this.url.getHost());
        }

        /**
         * If no Proxy Manager is set or the Proxy Manager does not
         * have a proxy mapping for this host set the connection to
         * use a direct connection rather than a Proxy connection.
         */
        if(currentProxy == null) {

            host = this.url.getHost();
            port = (this.url.getPort() < 0 ? getDefaultPort()
                                           : this.url.getPort());
            return;
        }

        host = currentProxy.getHost();
        port = currentProxy.getPort();
    }

    private void parseUrl(URL url) {

        String urlName = url.toString();

        /**
         * First check if it is a multiUrl i.e. Does it contain more
         * than one URL embedded in it and no query. For example:
         * <p>
         * http://host.example/index.html/http://host.example/other.html
         */
        int embededIndex = urlName.lastIndexOf("http://");
        int queryIndex = urlName.indexOf("?");

        if((embededIndex > 0) && (queryIndex == -1)) {

            multiUrl = true;
            if(urlList == null) {
                urlList = new Vector();
            }
            urlList.removeAllElements();
            int ind = 0;
            boolean foundAll = false;
            int start = 0;

            /**
             * Loop through searching down for more repeats of "http://" keep
             * adding failed urls to the url list Vector. The URL will be the
             * last in the list and will take precedence
             */
            while(!foundAll) {
                int value = urlName.indexOf("http://", start + 1);
                if(value == -1) {
                    foundAll = true;
                }
                else {
                    try {
                        URL failedUrl = null;
                        int subStringStart = start;
                        if(subStringStart != value) {
                            failedUrl = new URL(urlName.substring(start,
                                                value));
                            urlList.addElement(failedUrl);
                        }
                    } catch (Exception e) {
                        //continue on
                    }
                    ind++;
                    start = value;
                }
            }

            /**
             * If we didn't find it above it's the last one
             */
            try {
                URL succesfulUrl = null;
                succesfulUrl = new URL(urlName.substring(start,
                                       (urlName.length())));
                urlList.addElement(succesfulUrl);

                urlList.addElement(new URL(urlName));
            } catch (Exception e) {
                // continue on
            }
            this.url = (URL)urlList.elementAt(urlList.size() - 1);
            urlList.removeElementAt(urlList.size() - 1);
            return;

        }
        else {
            this.url = url;
        }
    }

    /**
     * Reading the content type needs the response, so the full request runs first; since this
     * method cannot throw, an IOException is parked in deferredException and null is returned.
     */
    public String getContentType() {

        try {
            if (!connected) {
                getInputStream();
            }
        } catch (IOException ioe) {
            deferredException = ioe;
            return null;
        }
        // Keys are stored lower case, so the literal lower-case name finds the header.
        int index = headerKeys.indexOf("content-type");

        if (index == -1) {
            return null;
        }
        return (String) headerValues.elementAt(index);
    }

    /**
     * Does nothing when already connected; otherwise it checks permission, resolves the host
     * (walking the multi-url fallbacks on unknown hosts) and takes a transport from the shared
     * ConnectionManager for host and port.
     */
    public void connect() throws IOException {

        if (connected) {
            return;
        }

        // The permission check uses the URL's host and port even when a proxy is the endpoint
        // actually dialled.
        SecurityManager sm = System.getSecurityManager();

        if (sm != null) {
            // A url without a port is checked on its protocol's default port.
            sm.checkConnect(url.getHost(), url.getPort() < 0 ? getDefaultPort() : url.getPort());
        }

        // Marked connected before the lookup and transport; from here on setRequestProperty and
        // setProxy refuse changes.
        connected = true;

        if (multiUrl) {

            boolean foundInetAddress = false;
            InetAddress inetAddress = null;

            // Each UnknownHostException moves to the front segment of urlList and retries with its
            // host; when no segment is left, the exception propagates to the caller.
            while(!foundInetAddress) {

                try {
                    inetAddress = InetAddress.getByName(host);
                    foundInetAddress = true;
                } catch (UnknownHostException e) {

                    System.out.println(e);

                    /**
                     * If more urls are embedded, take the first one
                     * from the Vector and try that Url.
                     */
                    if(!((urlList == null) || (urlList.size() <= 0))) {
                        URL failedUrl = (URL) urlList.elementAt(0);
                        url = failedUrl;
                        host = url.getHost();
                        urlList.removeElementAt(0);
                    } else {
                        throw e;
                    }
                }
            }
            basicConnection = (BasicConnection) connectionMgr.getConnection(this,
                              url, inetAddress, port);
        } else {
            InetAddress inetAddress =
                InetAddress.getByName(host);

            basicConnection = (BasicConnection) connectionMgr.getConnection(this,
                              url, inetAddress, port);
        }
    }

    /**
     * Opens a plain socket to the given address and port; an IOException is rethrown unchecked
     * through sneakyThrow because this method declares none.
     */
    Socket createSocket(InetAddress inetAddress, int p) {

        try {
            return new Socket(inetAddress, p);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Only the https protocol maps to 443; every other protocol gets 80.
     */
    protected int getDefaultPort() {
        return (url.getProtocol().equals("https")) ? 443
                                                   : 80;
    }

    /**
     * Releases the transport, closes and forgets the response stream, and clears connected, which
     * is what lets the next pass of getInputStream set request headers and send a new request. A
     * failing close is swallowed and leaves connected unchanged.
     */
    public void disconnect() {

        try {

            if (basicConnection != null) {

                basicConnection.disconnect(this);
            }

            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            connected = false;
        } catch (IOException ioe) {}
    }

    /**
     * Sends the request and follows the response until a final answer. It returns the response
     * stream, a cached copy, or throws for 403 and 404. Redirects, 400 retries, multi-url
     * fallbacks and new credentials each start another pass of the loop with cleared headers and a
     * fresh connection.
     */
    public InputStream getInputStream() throws IOException {

        // A failure stored earlier by getContentType is reported here first.
        if (deferredException != null) {
            throw deferredException;
        }
        Authentication auth = null;
        int numRedirects = 0;
        boolean done = false;
        int numRetries = 0;

        // Once a response stream exists, repeated calls return it without another request.
        if (inputStream != null) {
            return inputStream;
        }

        if (!doInput) {
            throw new ProtocolException("Cannot read from URLConnection"
                                        + " if doInput=false (call setDoInput(true))");
        }

        // Each pass sends one request; continue, or done left false, starts the next pass, and the
        // loop ends only once done is set.
        do {

            // apply cookies
            CookieManager cookMgr = cookieMgr;

            if (cookMgr != null) {

                try {
                    // Any Throwable from the cookie manager is ignored and the request goes on
                    // without those cookies.
                    cookMgr.applyAllCookies(this.url, this);
                } catch (Throwable t) {}
            }

            /**
             * Feature to allow an AuthenticationManager to
             * apply its own Authentications as
             * opposed to the one supplied by the web page
             */
            AuthenticationManager authMgr = authManager;
            if (authMgr != null) {

                // auth carries over between passes; the manager is asked again only after auth was
                // reset to null by a cross-origin redirect or left null by extractAuthentication.
                if (auth == null) {

                    auth = authMgr.applyAuthentication(this.url, this);
                    if ((auth != null) && auth.giveUp()) {
                    }
                }

                // a proxy's login goes only to the proxy, as Proxy-Authorization below
                if ((auth != null) && !auth.isProxyAuth()) {

                    // setRequestProperty throws once connected, so a still-open connection is
                    // dropped before the Authorization header is set.
                    if (connected) {
                        disconnect();
                    }
                    setRequestProperty("Authorization", auth.getAuthString());
                }
            }

            Authentication proxyAuth = null;

            if (currentProxy != null) {

                // Proxy credentials held by the proxy are sent on every pass and flagged through
                // proxyAuthSent.
                proxyAuth = currentProxy.getProxyAuthentication();
                if(proxyAuth != null) {
                    setRequestProperty("Proxy-Authorization",
                                       proxyAuth.getAuthString());
                    proxyAuthSent = true;
                }
            }

            // A fresh cache entry ends the call here with a synthesized 200; a stale one only adds
            // validator headers, and the request goes on.
            InputStream stream = getCachedStream();
            if (stream != null) {
                inputStream = stream;
                connected = true;
                return stream;
            }

            /**
             * Connect and send request
             */
            connect();

            if (basicConnection != null) {
                inputStream = basicConnection.getInputStream(this);
            }

            /**
             * OK, a connection has been made, the server is there, if we
             * asked for a cached document and it hasn't been modified, it's
             * only as late as the header (in inputStream) so use our cache.
             */
            if ((responseCode == 304) && (cachedObject != null)) {
                // A 304 answer to a conditional request is served from the cached copy.
                return useCachedResponse();
            }

            // 403 and 404 end the call with an exception, before any multi-url fallback or cookie
            // extraction.
            if (responseCode == 403) {
                throw new ForbiddenException("Server refuses to serve "
                                             + "document");
            }

            if (responseCode == 404) {
                throw new URLNotFoundException("Document not found on "
                                               + "server");
            }

            // a failed multi-url request moves on to the next embedded url,
            // except on success, redirects and bad requests
            int type = responseCode / 100;
            // Example: a 500 on the current url with one segment left switches url to that segment
            // and loops again; 200, any 3xx and 400 skip this fallback.
            if ( multiUrl && (responseCode != 200) && (type != 3) && (responseCode != 400)) {

                if (urlList.size() > 0) {

                    /**
                     * Take the first url from the Vector and try that Url.
                     */
                    URL failedUrl = (URL) urlList.elementAt(0);
                    url = failedUrl;
                    urlList.removeElementAt(0);
                    headerKeys.removeAllElements();
                    headerValues.removeAllElements();

                    ProxyManager mgr = proxyMgr;
                    if (mgr != null) {
                        // The proxy is chosen again for the new host before the next pass.
                        currentProxy = mgr.whatProxy(url.getHost());
                    }
                    /**
                     * If no Proxy Manager is set or the Proxy Manager does not
                     * have a proxy mapping for this host set the connection to
                     * use a direct connection rather than a Proxy connection.
                     */
                    if (currentProxy == null) {

                        host = url.getHost();
                        port = (url.getPort() < 0? getDefaultPort()
                                                 : url.getPort());
                    }
                    else {

                        host = currentProxy.getHost();
                        port = currentProxy.getPort();
                    }

                    // fall back to the default http port
                    if (port == -1) {
                        port = 80;
                    }
                    // disconnect clears connected, so the next pass is allowed to set request
                    // headers again.
                    disconnect();
                    continue;
                }
            }

            /**
             * Extract interesting info from the header
             */
            if ((responseCode == 200) && (proxyAuthSent)) {
                // A 200 after sending proxy credentials marks them as confirmed.
                proxyAuthSent = false;
                if (proxyAuth != null) {
                    proxyAuth.setConfirmed(true);
                }
            }

            // extract cookies
            cookMgr = cookieMgr;
            if (cookMgr != null) {
                // Cookies from this response are stored before any retry or redirect, so the next
                // request can send them.
                cookMgr.extractAllCookies(this.url, this);
            }

            // reset the connection after a bad request
            int code = responseCode;

            // Up to five 400 answers are retried on a fresh connection; a sixth passes through and
            // ends the loop with done set below.
            if ((code == 400) && (numRetries < 5)) {
                retryAfterBadRequest = true;
                numRetries++;
                headerKeys.removeAllElements();
                headerValues.removeAllElements();
                disconnect();
                continue;
            }

            // handle possible redirection
            if ((code >= 300) && (code <= 305) && (code != 304)) {

                // Handles 300 to 305 except 304, following at most 10 redirects. Past that limit,
                // without a Location header, or with following disabled, the redirect response
                // itself is returned.
                if (followRedirects) {

                    String location = getHeaderField("Location");

                    if ((location != null) && (numRedirects < 10)) {
                        URL previousUrl = url;
                        try {
                            try {     
                                // Location is resolved against the current URL, so relative values
                                // such as ../b work.
                                url = new URL(getURL(), location);
                            } catch (MalformedURLException e) {
                                try {

                                    String absoluteUrl = url.toString();
                                    String beforeQuery = absoluteUrl.substring(0,
                                                            absoluteUrl.indexOf(
                                                                    "?"));
                                    String baseUrl = beforeQuery.substring(0,
                                                            beforeQuery.lastIndexOf(
                                                                    "/") + 1);
                                    String adjustedLocation = baseUrl + location;

                                    url = new URL(adjustedLocation);                                    
                                } catch(Exception ex) {
                                    throw e;
                                }
                            }

                            ProxyManager mgr = proxyMgr;

                            if (mgr != null) {
                                currentProxy = mgr.whatProxy(url.getHost());
                            }

                            /**
                             * If no Proxy Manager is set or the Proxy Manager does not
                             * have a proxy mapping for this host set the connection to
                             * use a direct connection rather than a Proxy connection.
                             */
                            if (currentProxy == null) {

                                host = url.getHost();
                                port = (url.getPort() < 0? getDefaultPort()
                                                         : url.getPort());
                            }
                            else {

                                host = currentProxy.getHost();
                                port = currentProxy.getPort();
                            }

                            // fall back to the default http port
                            if (port == -1) {
                                port = 80;
                            }

                            // start afresh with next request
                            headerKeys.removeAllElements();
                            headerValues.removeAllElements();
                            disconnect();

                            // credentials and cookies belong to the origin
                            // they were sent to; the proxy credentials are
                            // applied again for the proxy of the next request
                            requestProperties.remove("proxy-authorization");
                            if (!sameOrigin(previousUrl, url)) {
                                requestProperties.remove("authorization");
                                requestProperties.remove("cookie");
                                if ((auth != null) && (authMgr != null)) {
                                    authMgr.acknowledgeAuthentication(auth);
                                }
                                auth = null;
                            }

                            /**
                             * 301, 302 and 303 are followed with a GET
                             * request without a body
                             */
                            if ((code == 301) | (code == 302) | (code == 303)) {
                                // 301, 302 and 303 drop the body and its headers and switch to
                                // GET, while 300 and 305 keep the method and body.
                                outputBuffer = null;
                                wasPosted = false;
                                method = "GET";

                                requestProperties.remove("content-length");
                                requestProperties.remove("content-type");

                            }
                            // Counts toward the limit of 10 checked above.
                            numRedirects++;

                        } catch (MalformedURLException mue) {
                            // An unresolvable Location ends the loop and returns the redirect
                            // response.
                            done = true;
                        }
                    } else {
                        done = true;
                    }
                }
                else {
                    done = true;
                }
            } else {
                done = true;
            }

            /**
             * Handling Authentication
             */
            if ((responseCode == 401) || (responseCode == 407)) {

                // 401 comes from the origin and 407 from the proxy; the failed credentials are
                // reported, then new ones are built from the challenge in this response.
                authMgr = authManager;
                if (authMgr != null) {

                    // inform the manager that the current authentication failed
                    // and might need to be removed
                    authMgr.removeBadAuthentication(auth);
                    auth = authMgr.extractAuthentication(this.url, this);

                    // Credentials answering a 407 are stored on the proxy as unconfirmed, so the
                    // next pass sends them as Proxy-Authorization, and a 200 confirms them.
                    if((responseCode == 407) && (currentProxy != null) && (auth != null)) {
                        currentProxy.setProxyAuthentication(auth);
                        auth.setConfirmed(false);
                    }

                    // Retries with new credentials unless the manager says to give up; giving up
                    // returns the 401 or 407 response and removes those credentials. A null auth
                    // leaves done as the redirect step set it.
                    if ((auth != null) && !auth.giveUp()) {
                        headerKeys.removeAllElements();
                        headerValues.removeAllElements();
                        disconnect();
                        done = false;
                    }
                    else if (auth != null) {
                        done = true;
                        authMgr.removeAuthentication(auth);
                    }
                }
            }
            else {
                /**
                 * Since nothing failed tell the AuthenticationManager
                 */
                if(auth != null) {
                    // A response other than 401 or 407 acknowledges the credentials used on this
                    // pass.
                    authMgr.acknowledgeAuthentication(auth);
                }
            }

        } while (!done);

        return inputStream;
    }

    /**
     * Returns a stream over the cached data for a fresh entry, replaying its headers and reporting
     * 200 OK. Otherwise it returns null, after adding a validator header when a stale entry
     * exists.
     */
    private InputStream getCachedStream() {

        // apply cache
        CacheManager chMgr = cacheMgr;

        if (chMgr != null) {

            // read cache
            cachedObject = chMgr.findObject(this.url, this);

            if (cachedObject != null) {

                if (cachedObject.isFresh()) {

                    ByteArrayInputStream bais =
                        new ByteArrayInputStream(cachedObject.data);

                    // Cached headers are replayed as key:value lines through parseHeaderLine, so
                    // the header getters see them as if they had been received.
                    for (int i = 0; i < cachedObject.headerKeys.length; i++) {
                        parseHeaderLine(
                            (new StringBuffer(String.valueOf(cachedObject.headerKeys[
                                i]))).append(":").append(
                                cachedObject.headers[i]).toString());
                    }

                    responseCode = 200;
                    responseMessage = "OK";

                    return bais;
                }
                else {

                    // build If-None-Match or
                    // If-Modified-Since request header
                    String eTag = cachedObject.getHeader("etag");

                    // An ETag is preferred as the validator; only without one is If-Modified-Since
                    // sent, carrying the entry's Last-modified value.
                    if (eTag != null) {

                        // include eTag to read conditionally
                        setRequestProperty("If-None-Match", eTag);
                    }
                    else {

                        // include modification date to
                        // read cache conditionally
                        String modified = cachedObject.getHeader(
                            "Last-modified");

                        if (modified == null) {
                            modified = new String("");
                        }

                        setRequestProperty("If-Modified-Since", modified);
                    }
                }
            }
        }

        // returning null will keep going to connect()
        return null;
    }

    /**
     * Serves a 304 from the cached entry: its received time becomes now, its modification time
     * comes from this 304's Last-Modified header, the cached headers are replayed, and the status
     * is reported as 200 OK.
     */
    private InputStream useCachedResponse() {

        // conditional read returned NOT_MODIFIED, refresh cache
        cachedObject.setRecieved(
            System.currentTimeMillis());
        cachedObject.setLastModified(
            Util.parseDate(getHeaderField("Last-Modified")).getTime());

        ByteArrayInputStream byteInput = new ByteArrayInputStream(
                                             cachedObject.data);

        for (int i = 0; i < cachedObject.headerKeys.length; i++) {
            parseHeaderLine(
                (new StringBuffer(String.valueOf(cachedObject.headerKeys[i]
                ))).append(":").append(cachedObject.headers[i]).toString());
        }

        responseCode = 200;
        responseMessage = "OK";

        return byteInput;
    }

    /**
     * Links the connection to the handler that remove later detaches it from.
     */
    void init(IceHandler _handler) {
        iceHandler = _handler;
    }

    /**
     * Detaches from the handler once; later calls do nothing.
     */
    public void remove() {
        if (iceHandler != null) {
            iceHandler.remove(this);
            iceHandler = null;
        }
    }

    /**
     * Switches the method to POST, connects, and returns an in-memory buffer that writeRequest
     * later reads to append the body. Calling it after the response stream exists throws
     * ProtocolException.
     */
    public OutputStream getOutputStream() throws IOException {
        if (!doOutput) {

            throw new ProtocolException("cannot write to a URLConnection"
                                        + " if doOutput=false - call setDoOutput(true)");
        }

        method = "POST";
        if (inputStream != null) {
            throw new ProtocolException("Cannot write output after "
                                        + "reading input.");
        }

        connect();

        if (outputBuffer == null) {
            outputBuffer = new ByteArrayOutputStream();
        }

        wasPosted = true;
        return outputBuffer;
    }

    public InputStream getErrorStream() {

        if (responseReceived && connected && (errorStatus)) {
            return inputStream;
        }

        return null;
    }

    /**
     * Keys are lower-cased, so Authorization and authorization name the same entry; once
     * connected, IllegalAccessError is thrown instead.
     */
    public void setRequestProperty(String key, String val) {
        if (!connected) {
            requestProperties.put(key.toLowerCase(), val);
        } else {
            throw new IllegalAccessError("Already connected");
        }
    }

    /**
     * The date is formatted as an HTTP date in GMT by dateFormat; like the string form, this is
     * refused once connected.
     */
    public void setRequestProperty(String key, java.util.Date d) {

        if (!connected) {
            requestProperties.put(key.toLowerCase(), dateFormat.format(d));
            return;
        }

        throw new IllegalAccessError("Already connected");
    }

    /**
     * Lookup ignores case because keys are stored lower case.
     */
    public String getRequestProperty(String key) {
        return (String) requestProperties.get(key.toLowerCase());
    }

    /**
     * Affects only connections constructed afterwards, since each constructor copies this table.
     */
    public static void setDefaultRequestProperty(String key, String val) {
        defaultRequestProperties.put(key.toLowerCase(), val);
    }

    public static String getDefaultRequestProperty(String key) {

        return (String) defaultRequestProperties.get(key.toLowerCase());
    }

    /**
     * Stores the time together with its GMT date header; it is refused once connected.
     */
    public void setIfModifiedSince(long t) {

        if (!connected) {
            ifModifiedSince = t;
            setRequestProperty("if-modified-since",
                               dateFormat.format(new Date(ifModifiedSince)));

            return;
        }

        throw new IllegalAccessError("Already connected");
    }

    /**
     * Asking for a header before connecting makes the connection first, ignoring connect failures.
     * It then returns the first value stored under the lower-cased name, or null.
     */
    public String getHeaderField(String name) {

        if (!connected) {

            try {
                connect();
            } catch (IOException ioe) {}
        }

        int index = headerKeys.indexOf(name.toLowerCase());

        return index > -1? (String) headerValues.elementAt(index)
                           : null;
    }

    /**
     * Counts every stored entry, including the statusline entry once parseStatusLine has run.
     */
    public int getHeaderCount() {

        return headerKeys.size();
    }

    /**
     * Index-based access over the same parallel vectors; an index at or past the end gives null.
     */
    public String getHeaderField(int n) {

        return n >= headerValues.size()? null
                                : (String) headerValues.elementAt(n);
    }

    public String getHeaderFieldKey(int n) {

        return n >= headerKeys.size()? null
                                : (String) headerKeys.elementAt(n);
    }

    /**
     * Set whether or not to follow HTTP redirects. This method will limit 
     * redirection to 10 levels to prevent infinite loops.
     *  By default: true
     */
    public static void setFollowRedirects(boolean followRedirects) {

        // A security manager, when present, must allow setting factories before this flag changes
        // for every connection.
        SecurityManager sm = System.getSecurityManager();
        if(sm != null) {
            sm.checkSetFactory();
        }
        HttpURLConnection.followRedirects = followRedirects;
    }

    public static boolean getFollowRedirects() {

        return followRedirects;
    }

    // writes the request line, the headers and the posted data to the stream
    void writeRequest(OutputStream out) {

        // connectToProxy marks a tunnelled request: tunnelling proxies and every https URL behind
        // a proxy get an origin-form path instead of the full URL.
        boolean connectToProxy = false;

        if (currentProxy != null) {

            connectToProxy = currentProxy.isTunneling();

            if (url.getProtocol().equals("https")) {
                connectToProxy = true;
            }
        }

        StringBuffer request = new StringBuffer();

        if ((currentProxy != null) && !connectToProxy) {

            if (httpVersion == 10) {
                request.append(
                    (new StringBuffer(String.valueOf(this.method))).append(
                        " ").append(this.url.toString()).append(
                        " HTTP/1.0\r\n").toString());
            }
            else {

                request.append(
                    (new StringBuffer(String.valueOf(this.method))).append(
                        " ").append(this.url.toString()).append(
                        " HTTP/1.1\r\n").toString());
            }
        }
        else {

            String path = this.url.getFile();
            if ("".equals(path)) {
                path = "/";
            }

            // In this branch, https requests use HTTP/1.0 on the request line regardless of
            // httpVersion.
            if ((httpVersion == 10) || url.getProtocol().equals("https")) {
                request.append(
                    (new StringBuffer(String.valueOf(this.method))).append(
                        " ").append(path).append(" HTTP/1.0\r\n").toString());
            }
            else {
                request.append(
                    (new StringBuffer(String.valueOf(this.method))).append(
                        " ").append(path).append(" HTTP/1.1\r\n").toString());
            }
        }

        request.append(
            (new StringBuffer("host: ")).append(this.url.getHost()).append(
                this.url.getPort() < 0 ? "" : ":" + this.url.getPort()).append(
                "\r\n").toString());

        byte b2[] = null;

        if (outputBuffer != null) {
            b2 = outputBuffer.toByteArray();
            // content-length is recomputed from the buffer on each send; a content-type is guessed
            // from the body's first bytes only when none was set, and stays unset if the guess
            // returns null.
            requestProperties.put("content-length", String.valueOf(b2.length));

            if (requestProperties.get("content-type") == null) {
                String cType;
                try {
                    cType =
                        URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(
                            b2));
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }

                if (cType != null) {
                    requestProperties.put("content-type", cType);
                }
            }
        }

        if (httpVersion != 10) {
            // These two keys keep their capitals, unlike keys set through setRequestProperty, so
            // they are sent exactly as written.
            requestProperties.put("Connection", "Close");
        }

        // should accept specified types
        requestProperties.put("Accept", "*/*");

        String key;
        String value;
        // Headers go out in Hashtable order, not insertion order; only the cookie key is
        // re-capitalised on output.
        Enumeration keys = requestProperties.keys();
        while (keys.hasMoreElements()) {

            key = (String) keys.nextElement();
            value = (String) requestProperties.get(key);
            if (key.equals("cookie")) {
                request.append(
                    (new StringBuffer("Cookie: ")).append(value).append(
                        "\r\n").toString());
            }
            else {
                request.append(
                    (new StringBuffer(String.valueOf(key))).append(": ").append(
                        value).append("\r\n").toString());
            }

        }

        // The blank line ends the header block.
        request.append("\r\n");

        byte[] b
            = request.toString().getBytes();

        // The body follows the blank line and is closed by an extra CR LF (bytes 13 and 10).
        // Example: 100 header bytes and a 5-byte body give a 107-byte request.
        if(outputBuffer != null) {
            byte b1[] = b;
            b = new byte[b1.length + b2.length + 2];
            System.arraycopy(b1, 0, b, 0, b1.length);
            System.arraycopy(b2, 0, b, b1.length, b2.length);
            b[b.length - 2] = 13;
            b[b.length - 1] = 10;
        }

        try {
            out.write(b, 0, b.length);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public boolean wasPosted() {

        return wasPosted;
    }

    /**
     * Parses HTTP/major.minor code reason. Example: HTTP/1.1 200 OK gives major 1, minor 1, code
     * 200 and message OK, and the full line is stored under the key statusline.
     */
    void parseStatusLine(String line) throws ProtocolException {

        int version = 0;
        char c;
        int i = 0;

        if (!line.startsWith("HTTP/")) {
            throw sneakyThrow(new ProtocolException("Wrong status line: "
                                        + "http version missing"));
        }

        i = 5;

        // Digits are read from index 5, and the loop leaves c on the first non-digit, which must
        // be a dot; the minor version must likewise end at a space.
        while (Character.isDigit(c = line.charAt(i++))) {
            version = version * 10 + Integer.parseInt((new Character(
                c)).toString());
        }

        httpMajor = version;
        if (c != '.')
            throw sneakyThrow(new ProtocolException("Wrong status line: "
                                        + "wrong http version"));

        // 1.0 or 1.1 ?
        version = 0;

        while (Character.isDigit(c = line.charAt(i++))) {
            version = version * 10 + Integer.parseInt((new Character(
                c)).toString());
        }

        httpMinor = version;
        if (c != ' ') {
            throw sneakyThrow(new ProtocolException("Wrong status line: "
                                        + "wrong http version"));
        }

        // get status code

        try {

            responseCode = 0;

            // The code is built digit by digit: 4, 0, 4 give 400, then 400, then 404. After the
            // first digit responseCode is a multiple of 100, so the check below flags every 4xx
            // and 5xx.
            responseCode += 100
                * Integer.parseInt((new Character(c = line.charAt(i++))).toString());

            if ((responseCode == 400) || (responseCode == 500)) {
                errorStatus = true;
            }

            responseCode += 10
                * Integer.parseInt((new Character(c = line.charAt(i++))).toString());
            responseCode += Integer.parseInt((new Character(
                c = line
                    .charAt(i++))).toString());
        } catch (NumberFormatException e) {
            throw sneakyThrow(new ProtocolException("Wrong status line: "
                                        + "wrong satus code"));
        }

        // the status code is followed by a space and the reason phrase
        if (line.length() > i + 1) {
            if ((c = line.charAt(i++)) != ' ') {
                throw sneakyThrow(new ProtocolException("Wrong status line: "
                                            + "wrong status code"));
            }
        }

        // With no reason phrase, e.g. HTTP/1.1 204, i equals the length and the message is empty.
        responseMessage = line.substring(i, line.length()).trim();

        headerKeys.addElement("statusline");
        headerValues.addElement(line);
    }

    public boolean parseHeaderLine(String line) {

        int index = line.indexOf(":");

        if (index > 0) {

            if(shouldAddHeader(line.substring(0, index).trim().toLowerCase(),
                               line.substring(index+1).trim())) {

                headerKeys.addElement(line.substring(0, index).trim().toLowerCase());
                headerValues.addElement(line.substring(index + 1)
                                            .trim());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method decides if the passed in headerKey and headerValue
     * should be added or not. A repeated content-type header replaces
     * the one already stored instead of being added a second time.
     */
    private boolean shouldAddHeader(String headerName, String headerValue) {

        // A second content-type overwrites the stored value in place instead of being appended, so
        // the last one received wins.
        if("content-type".equalsIgnoreCase(headerName) &&
           headerKeys.indexOf("content-type") != -1) {

           int i = headerKeys.indexOf("content-type");
           String contentTypeValue = getHeaderField("content-type");
           int j = headerValues.indexOf(contentTypeValue);

           headerKeys.setElementAt(headerName,i);
           headerValues.setElementAt(headerValue,j);

           return false;
        }
        return true;
    }

    /**
     * Parses one cookie header for the URL and hands it to the shared cookie manager; nothing
     * happens when no manager is set or parsing returns null.
     */
    public static void hidden_addCookie(URL url, String header) {

        CookieManager manager = cookieMgr;
        if (manager != null) {

            Cookie ck = Cookie.parseFromString(url, header);
            System.out.println("Cookie is " + ck);

            if (ck != null) {
                manager.addCookie(ck);
            }
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so the checked exception is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    // whether both urls share protocol, host and port
    private static boolean sameOrigin(URL a, URL b) {
        int portA = (a.getPort() < 0) ? a.getDefaultPort() : a.getPort();
        int portB = (b.getPort() < 0) ? b.getDefaultPort() : b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
            && a.getHost().equalsIgnoreCase(b.getHost())
            && (portA == portB);
    }

    static {

        // This pattern and the US locale produce the RFC 1123 date form that HTTP headers use, in
        // GMT.
        dateFormat =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new Locale(
                "en", "US"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Only 1.0 and 1.1 are recognised; any other value keeps the default 11.
        String version = System.getProperty("ice.net.httpVersion");
        if (version != null) {
            if (version.equals("1.0")) {
                httpVersion = 10;
            }
            else if (version.equals("1.1")) {
                httpVersion = 11;
            }
        }
    }

}
