/*
 * Holds one cache level in memory, keyed by url, sized by the byte length of each object's data.
 * submit replaces any older entry, adds the new one and evicts the least recently accessed objects
 * until the size fits, passing each one on to the manager. get refreshes the access time that
 * eviction uses, and every removal goes through delete so currentSize stays in step.
 */
package ice.net;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A cache in memory: when it is full the objects least recently used are
 * dropped and passed on to the next cache level.
 */
public class MemoryCache extends Cache {

    private String name;
    private int maxSize;
    private int currentSize;
    private Hashtable objects = new Hashtable();

    public MemoryCache(String name, int maxSize) {
        this.name = name;
        this.maxSize = maxSize;
    }

    public String getName() {
        return name;
    }

    synchronized void submit(CachedObject object) {
        // Removing the old entry first keeps its size from being counted twice; passOn is false,
        // so a replaced object is not handed on.
        delete(object.url, false);
        objects.put(object.url, object);
        currentSize += sizeOf(object);
        object.lastAccessed = System.currentTimeMillis();
        // With maxSize 100, 60 held and 50 submitted, the size reaches 110 and the oldest, the 60,
        // is evicted to leave 50; an object larger than maxSize evicts everything, itself
        // included.
        while (currentSize > maxSize) {
            CachedObject oldest = null;
            for (Enumeration e = objects.elements(); e.hasMoreElements();) {
                CachedObject o = (CachedObject) e.nextElement();
                if (oldest == null || o.lastAccessed < oldest.lastAccessed) {
                    oldest = o;
                }
            }
            delete(oldest.url, true);
        }
    }

    synchronized CachedObject get(String url) {
        CachedObject object = (CachedObject) objects.get(url);
        if (object != null) {
            object.lastAccessed = System.currentTimeMillis();
        }
        return object;
    }

    public boolean has(String url) {
        return objects.containsKey(url);
    }

    public synchronized void delete(String url, boolean passOn) {
        CachedObject object = (CachedObject) objects.remove(url);
        if (object != null) {
            // sizeOf reads data.length again here, so the subtraction matches what submit added
            // only while data keeps its length.
            currentSize -= sizeOf(object);
            if (passOn && manager != null) {
                manager.wasDeleted(object, this);
            }
        }
    }

    public synchronized void clear() {
        // Clearing drops everything without passing anything on.
        objects.clear();
        currentSize = 0;
    }

    public synchronized void clearExpired() {
        for (Enumeration e = objects.elements(); e.hasMoreElements();) {
            CachedObject o = (CachedObject) e.nextElement();
            if (manager != null && manager.isExpired(o)) {
                // Expired objects are dropped without being passed on to the next level.
                delete(o.url, false);
            }
        }
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    private static int sizeOf(CachedObject object) {
        return object.data.length;
    }
}
