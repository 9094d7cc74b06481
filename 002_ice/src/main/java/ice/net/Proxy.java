package ice.net;

/**
 * An HTTP proxy: its host and port, whether requests are tunnelled through it,
 * and the credentials it asked for.
 */
public class Proxy {

    private String host;
    private int port;
    private boolean tunneling;
    /**
     * Null until the proxy has asked for credentials and they are set.
     */
    private Authentication proxyAuthentication;

    /**
     * With tunneling true, requests go through the proxy as a tunnel.
     */
    public Proxy(String host, int port, boolean tunneling) {
        this.host = host;
        this.port = port;
        this.tunneling = tunneling;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isTunneling() {
        return tunneling;
    }

    public Authentication getProxyAuthentication() {
        return proxyAuthentication;
    }

    public void setProxyAuthentication(Authentication auth) {
        proxyAuthentication = auth;
    }
}
