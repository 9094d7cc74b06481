package ice.net;

/**
 * The connection side of a cache lookup: its request properties and the headers
 * replayed from a cached object.
 */
public interface CacheCallback {

    /**
     * Read when a lookup depends on the request's properties.
     */
    String getRequestProperty(String key);

    boolean parseHeaderLine(String line);
}
