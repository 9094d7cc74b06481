package ice.net;

/**
 * One level of the caches that a CacheManager holds, objects keyed by url.
 * An object that a cache drops is handed to its manager's wasDeleted, which
 * passes it on to the next level.
 */
public abstract class Cache {

    /**
     * Null until setManager; a cache without a manager drops objects without passing them on.
     */
    protected CacheManager manager;

    public void setManager(CacheManager manager) {
        this.manager = manager;
    }

    public abstract String getName();

    /**
     * Package-private abstract, so a concrete Cache can only be written inside ice.net.
     */
    abstract void submit(CachedObject object);

    abstract CachedObject get(String url);

    public abstract boolean has(String url);

    /**
     * Removes the object of url; passOn hands it to the next cache level.
     */
    public abstract void delete(String url, boolean passOn);

    public abstract void clear();

    public abstract void clearExpired();

    public abstract int getCurrentSize();

    public abstract int getMaxSize();
}
