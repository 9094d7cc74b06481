/*
 * Runs ice.net.HttpURLConnection against an in-process HttpServer whose contexts each script one
 * behaviour: plain pages, cookies, Basic and proxy logins, conditional caching and chunked bodies.
 * Each test opens its url through IceHandler, so the connection is the ice.net class and not the
 * JDK one. The cookie, authentication, cache and proxy managers are static, so stop() clears them
 * after every test and no test sees another test's state. Counters and the recorded request header
 * let the tests check what actually reached the server.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpURLConnectionTest {

    private HttpServer server;
    /**
     * Counts requests that reach /cached, so a second read that is served from the cache leaves
     * this at 1.
     */
    private final AtomicInteger cachedHits = new AtomicInteger();
    /**
     * Counts only the 401 replies from /secret, so it shows how many requests went out without a
     * login.
     */
    private final AtomicInteger secretRefusals = new AtomicInteger();
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String ifModifiedSince;

    @BeforeEach
    void start() throws IOException {
        // Port 0 binds a free ephemeral port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html");
            ex.getResponseHeaders().add("X-Test", "yes");
            send(ex, 200, "<html>hello</html>");
        });
        server.createContext("/set", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "session=abc123; Path=/");
            send(ex, 200, "set");
        });
        server.createContext("/echo", ex -> send(ex, 200, "cookie=" + ex.getRequestHeaders().getFirst("Cookie")));
        server.createContext("/secret", ex -> {
            // The only login /secret accepts is "Basic " followed by the Base64 of user:password.
            String expected = "Basic " + Base64.getEncoder().encodeToString("alice:pw".getBytes());
            if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 200, "welcome");
            } else {
                secretRefusals.incrementAndGet();
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"vault\"");
                send(ex, 401, "no");
            }
        });
        server.createContext("/form", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes());
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            // The cookie value is the length of the posted body, so posting name=ice sets visit=8.
            ex.getResponseHeaders().add("Set-Cookie", "visit=" + body.length() + "; Path=/");
            send(ex, 200, ex.getRequestMethod() + " " + body + " host=" + ex.getRequestHeaders().getFirst("Host"));
        });
        // a proxy that asks for its own login, and an origin that must never see it
        server.createContext("/proxied", ex -> {
            // The proxy is this same server. The request arrives here because the proxy manager
            // points at it, and the handler answers 407 until a proxy login is present.
            String proxyLogin = ex.getRequestHeaders().getFirst("Proxy-Authorization");
            if (proxyLogin == null) {
                ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"gate\"");
                send(ex, 407, "login");
            } else {
                // Echoes both login headers, so a missing origin login shows up as the text null.
                send(ex, 200, proxyLogin + " " + ex.getRequestHeaders().getFirst("Authorization"));
            }
        });
        server.createContext("/cached", ex -> {
            cachedHits.incrementAndGet();
            // HTTP dates need English day and month names in GMT, hence Locale.US and the GMT
            // zone.
            SimpleDateFormat gmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Expires is one hour (3600000 ms) ahead, so the second request in
            // freshCopyComesFromTheCache must not reach the server.
            ex.getResponseHeaders().add("Expires", gmt.format(new Date(System.currentTimeMillis() + 3600000)));
            send(ex, 200, "cached body");
        });
        server.createContext("/stale", ex -> {
            ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
            ex.getResponseHeaders().add("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
            // A conditional request gets 304, and a length of -1 sends no body, so the client has
            // to fall back on its cached copy.
            if (ifModifiedSince != null) {
                ex.sendResponseHeaders(304, -1);
                ex.close();
                return;
            }
            // Expires is equal to Last-Modified and lies in the past, so the stored copy is stale
            // at once and must be revalidated.
            ex.getResponseHeaders().add("Expires", "Mon, 01 Jan 2024 00:00:00 GMT");
            send(ex, 200, "stale body");
        });
        server.createContext("/chunked", ex -> {
            // A length of 0 makes HttpServer send the body with chunked transfer encoding.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // Fifty lines, each flushed, so the body arrives in many chunks.
                for (int i = 0; i < 50; i++) {
                    out.write(("line " + i + "\n").getBytes());
                    out.flush();
                }
            }
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
        // The managers are static on HttpURLConnection, so they are reset here to keep them out of
        // later tests.
        HttpURLConnection.removeCookieManager();
        HttpURLConnection.setAuthenticationManager(null);
        HttpURLConnection.setCacheManager(null);
        HttpURLConnection.setProxyManager(null);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes();
        // The declared length must equal the byte count, or the exchange fails.
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private HttpURLConnection open(String path) throws IOException {
        // Passing IceHandler makes openConnection return the ice.net connection that the cast
        // expects.
        URL url = new URL(null, "http://127.0.0.1:" + server.getAddress().getPort() + path, new IceHandler());
        return (HttpURLConnection) url.openConnection();
    }

    private static String read(HttpURLConnection c) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            // A 7-byte buffer forces many partial reads, which tests read(buf, off, len) across
            // chunk and buffer boundaries.
            byte[] buf = new byte[7];
            for (int n; (n = in.read(buf, 0, buf.length)) != -1;) {
                out.write(buf, 0, n);
            }
        }
        return out.toString();
    }

    @Test
    void getReadsBodyAndHeaders() throws IOException {
        HttpURLConnection c = open("/page");
        assertEquals("<html>hello</html>", read(c));
        assertEquals(200, c.getResponseCode());
        assertEquals("text/html", c.getContentType());
        assertEquals("yes", c.getHeaderField("X-Test"));
    }

    @Test
    void cookieIsSetAndSentBack() throws IOException {
        HttpURLConnection.setCookieManager(new CookieManager());
        assertEquals("set", read(open("/set")));
        // Only name=value comes back; the Path attribute is not sent.
        assertEquals("cookie=session=abc123", read(open("/echo")));
    }

    @Test
    void basicAuthenticationAsksTheListener() throws IOException {
        AuthenticationManager auth = new AuthenticationManager();
        String[] realm = new String[1];
        auth.addAuthenticationListener(e -> {
            realm[0] = e.getAuthentication().getRealm();
            e.getAuthentication().setUserName("alice");
            e.getAuthentication().setPassword("pw");
        });
        HttpURLConnection.setAuthenticationManager(auth);
        assertEquals("welcome", read(open("/secret")));
        // The realm comes from the challenge's WWW-Authenticate header.
        assertEquals("vault", realm[0]);
    }

    @Test
    void loginForAPathIsSentAgainWhateverTheQuery() throws IOException {
        AuthenticationManager auth = new AuthenticationManager();
        AtomicInteger asked = new AtomicInteger();
        auth.addAuthenticationListener(e -> {
            asked.incrementAndGet();
            e.getAuthentication().setUserName("alice");
            e.getAuthentication().setPassword("pw");
        });
        HttpURLConnection.setAuthenticationManager(auth);
        assertEquals("welcome", read(open("/secret?a=1")));
        assertEquals("welcome", read(open("/secret?a=1")));
        assertEquals("welcome", read(open("/secret?b=2")));
        // Three requests with different queries see one refusal and one prompt, so the login
        // stored after the first 401 is sent again for the same path.
        assertEquals(1, secretRefusals.get());
        assertEquals(1, asked.get());
    }

    @Test
    void proxyLoginGoesOnlyToTheProxy() throws IOException {
        AuthenticationManager auth = new AuthenticationManager();
        auth.addAuthenticationListener(e -> {
            e.getAuthentication().setUserName("bob");
            e.getAuthentication().setPassword("pw");
        });
        HttpURLConnection.setAuthenticationManager(auth);
        Proxy proxy = new Proxy("127.0.0.1", server.getAddress().getPort(), false);
        // The proxy manager returns the same proxy for every host.
        HttpURLConnection.setProxyManager(host -> proxy);
        String login = "Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes());
        // The proxy login travels as Proxy-Authorization, and the origin receives no Authorization
        // header, hence " null".
        assertEquals(login + " null", read(open("/proxied")));
    }

    @Test
    void challengeWithoutRealmReturnsTheRefusal() throws IOException {
        server.createContext("/negotiate", ex -> {
            ex.getResponseHeaders().add("WWW-Authenticate", "Negotiate");
            send(ex, 401, "denied");
        });
        // The manager has no listeners, and the Negotiate challenge carries no realm.
        HttpURLConnection.setAuthenticationManager(new AuthenticationManager());
        HttpURLConnection c = open("/negotiate");
        // The 401 body is returned as the content instead of an error.
        assertEquals("denied", read(c));
        assertEquals(401, c.getResponseCode());
    }

    @Test
    void connectChecksTheDefaultPortOfAUrlWithoutOne() throws IOException {
        List<String> checked = Collections.synchronizedList(new ArrayList<>());
        // Permits everything, but records each checkConnect, so the test can see which port the
        // connection asked about.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkConnect(String host, int port) {
                checked.add(host + ":" + port);
            }
        });
        try {
            // Nothing is expected to listen on port 80, so the IOException is ignored; only the
            // recorded check matters.
            new URL(null, "http://127.0.0.1/x", new IceHandler()).openConnection().connect();
        } catch (IOException nothingListens) {
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(checked.contains("127.0.0.1:80"), checked.toString());
        // URL.getPort is -1 when the url has no port, and the check must use the scheme's default
        // of 80 instead.
        assertFalse(checked.contains("127.0.0.1:-1"), checked.toString());
    }

    @Test
    void badRequestReturnsTheErrorPage() throws IOException {
        server.createContext("/bad", ex -> send(ex, 400, "bad request"));
        HttpURLConnection c = open("/bad");
        // A 400 reply's body can still be read through getInputStream.
        assertEquals("bad request", read(c));
        assertEquals(400, c.getResponseCode());
    }

    /** The browser's loader on ice.net: a form post to an extension-less url, then its cookie sent back. */
    @Test
    void contentLoaderPostsAndSendsTheCookieBack() throws IOException {
        HttpURLConnection.setCookieManager(new CookieManager());
        String host = "127.0.0.1:" + server.getAddress().getPort();
        // The browser's ContentLoader is driven on a url taken from an ice.net connection, with
        // the connection's managers still in force.
        ice.storm.ContentLoader post = new ice.storm.ContentLoader(open("/form").getURL(), null);
        post.setPostData("application/x-www-form-urlencoded", "name=ice".getBytes());
        // The charset parameter is dropped from the content type.
        assertEquals("text/html", post.getContentType());
        // The Host header carries host:port, because the server is not on port 80.
        assertEquals("POST name=ice host=" + host, new String(post.getInputStream().readAllBytes()));
        ice.storm.ContentLoader next = new ice.storm.ContentLoader(open("/echo").getURL(), null);
        // The cookie set by the post ("name=ice" is 8 bytes, so visit=8) is sent on the next
        // request.
        assertEquals("cookie=visit=8", new String(next.getInputStream().readAllBytes()));
    }

    @Test
    void missingPageThrowsURLNotFound() throws IOException {
        HttpURLConnection c = open("/nothing-here");
        // HttpServer answers 404 for a path with no context, and the connection turns that into
        // URLNotFoundException.
        assertThrows(URLNotFoundException.class, c::getInputStream);
    }

    @Test
    void freshCopyComesFromTheCache() throws IOException {
        CacheManager cache = new CacheManager();
        cache.addCache(new MemoryCache("memory", 100000));
        cache.useCache(true);
        HttpURLConnection.setCacheManager(cache);
        assertEquals("cached body", read(open("/cached")));
        assertEquals("cached body", read(open("/cached")));
        // The second read came from the memory cache, because the server saw only one request.
        assertEquals(1, cachedHits.get());
    }

    @Test
    void staleCopyIsRevalidated() throws IOException {
        CacheManager cache = new CacheManager();
        cache.addCache(new MemoryCache("memory", 100000));
        cache.useCache(true);
        HttpURLConnection.setCacheManager(cache);
        assertEquals("stale body", read(open("/stale")));
        // The first request carries no conditional header.
        assertNull(ifModifiedSince);
        assertEquals("stale body", read(open("/stale")));
        // The second request sends Last-Modified back as If-Modified-Since, and the body returned
        // with the 304 is the cached one.
        assertEquals("Mon, 01 Jan 2024 00:00:00 GMT", ifModifiedSince);
    }

    @Test
    void chunkedBodyIsJoined() throws IOException {
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 50; i++) {
            expected.append("line ").append(i).append('\n');
        }
        assertEquals(expected.toString(), read(open("/chunked")));
    }
}
