package ice.net;

/**
 * Chooses the proxy for a host; set by the host program with
 * HttpURLConnection.setProxyManager.
 */
public interface ProxyManager {

    /**
     * Returns the proxy to use for host, or null to connect directly.
     */
    Proxy whatProxy(String host);
}
