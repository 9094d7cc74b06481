package ice.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * CacheManager manages a set of Ice Caches. It can be used to manage
 * multiple levels of cache such as a memory cache and a disk cache.
 * The priority of a cache is its position in the order the caches
 * were added; the first cache added has priority 0. When an object
 * is found in a cache other than the first one it is moved into the
 * cache with priority 0. When a cache deletes an object it is passed
 * on to the cache with the next priority number.
 *
 **/
public class CacheManager {
    /**
     * Maps cache names to Caches
     **/
    Hashtable cachesByName = new Hashtable();
    /**
     * A protected list of caches.
     **/
    Vector cacheList = new Vector();
    /**
     * A master flag for the cache, turns it on and off for all caches.
     **/
    boolean useCache = false;
    /**
     * The time difference between remote servers system clocks and
     * our system clock. This is used to adjust the time stamps we
     * get for remote servers so they are correct.
     */
    long dateSkew = -1;

    /**
     * A constructor
     */
    public CacheManager() {
    }

    /**
     * Get a cache by its priority
     * @param priority The priority of the cache, must be an integer
     * between 0 and the number of caches.
     **/
    public Cache getCache(int priority) {
	// Valid priorities run from 0 to one less than the number of caches; anything outside that
	// range, including the count itself, returns null.
	if (priority >= 0 && priority < cacheList.size()) {
	    return (Cache)cacheList.elementAt(priority);
	}
	return null;
    }

    /**
     * Add a cache to the cache manager. This adds the cache to the
     * end of the priority list.
     *
     **/
    public void addCache(Cache cache) {
	cache.setManager(this);
	cachesByName.put(cache.getName(), cache);
	cacheList.addElement(cache);
    }

    /**
     * Remove a cache with the specified name from the cache list and
     * return it.
     *
     **/
    public Cache removeCache(String name) {
	Cache cache = (Cache)cachesByName.get(name);
	cachesByName.remove(name);
	// Caches behind the removed one move up one priority, so a cache at priority 2 becomes
	// priority 1.
	cacheList.removeElementAt(getPriority(cache));
	return cache;
    }

    /**
     * Get the priority number of a cache.
     *
     * @param cache The cache to be located
     * @return the cache's priority or -1 if the cache is not one of
     * managed by this manager
     *
     **/
    public int getPriority(Cache cache) {
	if (cache == null) {
	    return -1;
	}
	String name = cache.getName();
	int size = cacheList.size();
	for (int i = 0; i < size; i++) {
	    // Caches are matched by name, so the first listed cache with an equal name wins even if it
	    // is a different instance.
	    if (name.equals(((Cache)cacheList.elementAt(i)).getName())) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Get a cache by name.  The name must be the same as the caches
     * getName method.
     *
     * @param name The name of the cache to get.
     * @return The named cache.
     *
     **/
    public Cache getCache(String name) {
	return (Cache)cachesByName.get(name);
    }

    /**
     * Turn the caches on or off. This does not remove any data from
     * the caches, it merely turns off the retrieving and storing of
     * data from the caches.
     *
     * @param on Should the cache be on?
     *
     **/
    public void useCache(boolean on) {
	useCache = on;
    }

    /**
     * Is the cache on or off.
     *
     **/
    public boolean isCacheOn() {
	return useCache;
    }

    /**
     * Clear the specified cache.  This removes all non-locked objects
     * from the cache.
     *
     **/
    public boolean clearCache(String cacheName) {
	if (!cachesByName.containsKey(cacheName)) {
	    return false;
	}
	Cache cache = (Cache)cachesByName.get(cacheName);
	cache.clear();
	return true;
    }

    /**
     * Clear all the caches. This removes all non-locked objects from
     * all of the caches.
     *
     **/
    public void clearAllCaches() {
	// This walks the name table, not the priority list, so order is unspecified, and a cache added
	// twice under one name is reached only once.
	Enumeration caches = cachesByName.elements();
	while (caches.hasMoreElements()) {
	    Cache cache = (Cache)caches.nextElement();
	    cache.clear();
	}
    }

    /**
     * Clear only the expired objects from the specified cache.
     *
     **/
    public boolean clearExpired(String cacheName) {
	if (!cachesByName.containsKey(cacheName)) {
	    return false;
	}
	Cache cache = (Cache)cachesByName.get(cacheName);
	cache.clearExpired();
	return true;
    }

    /**
     * Clear all of the expired data from all of the caches.
     *
     **/
    public void clearAllExpired() {
	Enumeration caches = cachesByName.elements();
	while (caches.hasMoreElements()) {
	    Cache cache = (Cache)caches.nextElement();
	    cache.clearExpired();
	}
    }

    /**
     * Remove a URL from the cache.
     *
     **/
    protected void removeURL(URL url) {
	Enumeration caches = cachesByName.elements();
	while (caches.hasMoreElements()) {
	    Cache cache = (Cache)caches.nextElement();
	    cache.delete(url.toString(), false);
	}
    }

    /**
     * Find an object in the cache. This searches all caches and
     * returns the first object that matches the passed URL.  If
     * the URL has a reference the reference is removed and only
     * the URL without it is checked in the caches.
     *
     * @param url the URL to search for
     * @return the object or null if the object was not found
     **/
    CachedObject findObject(URL url, CacheCallback callback) {
	String searchFor = url.toString();
	// Only a whole value of "no-cache", in any case, forces a refetch; a list such as "no-cache,
	// max-age=0" does not match.
	String noCache = callback.getRequestProperty("Cache-Control".toLowerCase());
	/*
	 * If the request headers contain "Cache-Control: no-cache"
	 * we need to remove the cached item (if it is in the cache)
	 * and force the caller to re-pull the resource from the origin
	 * server.
	 */
	if (noCache != null && "no-cache".equalsIgnoreCase(noCache)) {
	    removeURL(url);
	    return null;
	}
	boolean found = false;
	Cache cache = null;
	CachedObject cachedObject = null;
	// The fragment is dropped because objects are stored without it, so "a.html#top" and "a.html"
	// share one entry.
	if (searchFor.indexOf('#') != -1) {
	    searchFor = searchFor.substring(0, searchFor.indexOf('#'));
	}
	int size = cacheList.size();
	int cachePriority = -1;
	for (int i = 0; i < size; i++) {
	    cache = (Cache)cacheList.elementAt(i);
	    // A cache that reports the key but returns null from get is skipped, and the search goes
	    // on to the next cache.
	    if (cache.has(searchFor)) {
		cachedObject = cache.get(searchFor);
	    } else {
		continue;
	    }
	    if (cachedObject != null) {
		cachePriority = i;
		found = true;
		break;
	    }
	}
	// The loop breaks on a hit, so cache is the cache at cachePriority. A hit in cache 0 stays
	// put, a miss leaves -1 and moves nothing, and a hit lower down is deleted there and
	// resubmitted to cache 0.
	if (cachePriority > 0) {
	    cache.delete (searchFor, false);
	    // get rid of it
	    int thisPriority = getPriority(cache);
	    // move it up to the cache with priority 0
	    Cache upCache = (Cache)cacheList.elementAt(0);
	    upCache.submit(cachedObject);
	}
	if (!found) {
	    return null;
	} else {
	    return cachedObject;
	}
    }

    /**
     * Get the stream to the cached data. This searches all caches for
     * the data and if the data can be found it returns an input
     * stream to it.
     *
     * @param url The URL of the content to get.
     * @return A stream to the data, or null if the data was not found.
     **/
    public InputStream getCachedContent(URL url, CacheCallback callback) {
	CachedObject objectFound = findObject(url, callback);
	if (objectFound == null) {
	    return null;
	}
	// Stored headers are replayed to the callback as "key:value" lines, so it sees the same
	// headers as for a live response.
	ByteArrayInputStream stream = new ByteArrayInputStream(objectFound.data);
	for (int i = 0; i < objectFound.headerKeys.length; i++) {
	    callback.parseHeaderLine(objectFound.headerKeys[i]+":"+objectFound.headers[i]);
	}
	return stream;
    }
    
    /**
     * Submit a resource to the cache. This can be used very broadly
     * to cache objects. Caches in the cache manager will be checked to
     * see if they will hold the object, and then the object will be
     * submitted to that cache.
     * <P>
     * It is legal to call submit when the cache is on or off; the
     * object is only passed to the caches when the cache is on.
     * <P>
     * Only cacheable objects are passed through. If the object does not
     * have headers that allow it to be cached, it will not get passed to
     * the caches. If the object was cacheable, it is submitted to the
     * first cache whose maximum size is larger than the object.
     *
     *
     **/
    public synchronized void submit(byte[] data, java.net.HttpURLConnection connection) {
	if (useCache) {
	    CachedObject object = buildCachedObject(data, connection);
	    int status = 0;
	    try {
		// If the response code cannot be read, status stays 0 and so passes the 401 test.
		status = connection.getResponseCode();
	    } catch (Exception e) {
	    }
	    boolean allowCaching = true;
	    if (connection.getRequestMethod().equalsIgnoreCase("post")) {
		allowCaching = false;
	    }
	    if (status == 401) {
		allowCaching = false;
	    }
	    // Any URL with a query string is never cached.
	    if (connection.getURL().getFile().indexOf('?') != -1) {
		allowCaching = false;
	    }
	    // Each header test needs the whole value to match case-insensitively; combined values such
	    // as "no-cache, no-store" do not match.
	    if (allowCaching && headerMatches(object, "Pragma","no-cache")) {
		allowCaching = false;
	    }
	    if (allowCaching && headerMatches(object, "cache-control","no-cache")) {
		allowCaching = false;
	    }
	    if (allowCaching && headerMatches(object, "cache-control","no-store")) {
		allowCaching = false;
	    }
	    if (allowCaching && headerMatches(object, "cache-control","private")) {
		allowCaching = false;
	    }
	    if (allowCaching && headerMatches(object, "cache-control","must-revalidate")) {
		allowCaching = false;
	    }
	    if (allowCaching) {
		int count =  cacheList.size();
		Cache cache = null;
		int size = estimateSize(object);
		boolean stored = false;
		// The object goes to the first cache in priority order whose maximum size is strictly
		// larger than the estimate; if none qualifies it is not stored.
		for (int i = 1; i <= count && !stored; i++) { // look for a suitable
		    // cache, non-zero size and can hold object. If the object is too
		    // large it is likley to not store, but that is okay
		    cache = (Cache)cacheList.elementAt(i-1);
		    if (cache.getMaxSize() > size) {
			cache.submit(object);
			stored = true;
		    }
		}
	    }
	}
    }

    // find match in headers, return true if found
    private boolean headerMatches(CachedObject object, String searchFor, String expectedValue) {
	for (int i = 0; i < object.headerKeys.length; i++) {
	    if (object.headerKeys[i].equalsIgnoreCase(searchFor) &&
		object.headers[i].equalsIgnoreCase(expectedValue)) {
		return true;
	    }
	}
	return false;
    }
    
    /**
     * This simply prints out the maximum and used size of each
     * cache.
     *
     **/
    public void status() {
	Enumeration keys = cachesByName.elements();
	while (keys.hasMoreElements()) {
	    Cache cache = (Cache)keys.nextElement();
	    System.out.println("Cache is " + cache.getName() + 
			       " Max" + cache.getMaxSize() + 
			       " Used " + cache.getCurrentSize());
	}
    }

    /**
     * Is a cached object expired. A null object counts as expired.
     *
     **/
    public boolean isExpired(CachedObject object) {
	if (object != null) {
	    String maxAge = object.getHeader("max-age");
	    // The max-age header is parsed as a plain long; a non-numeric value throws
	    // NumberFormatException.
	    long mage = maxAge == null ? -1 : new Long(maxAge).longValue();
	    return isExpiredAt(object.expires,  object.recieved, object.lastModified, mage);
	}
	return true;
    }

    /**
     * Is an object with the given time stamps expired.
     *
     **/
    public boolean isExpired(long expires, long lastReceived, long lastModified, long age) {
	return isExpiredAt(expires,  lastReceived, lastModified, age);
    }

    /**
     * Is a cached object expired.
     */
    private boolean isExpiredAt(long expires, long lastRecieved, long lastModified, long maxAge) {
	// An object received before its last-modified time, for example because the server clock runs
	// ahead, is never expired.
	if (lastRecieved < lastModified) {
	    // if this was recieved before it was last modified it is not
	    // treated as expired.
	    return false;
	}

	// Expires wins, and max-age is only consulted without it. With neither, the guess expires an
	// object once its time since receipt exceeds its unmodified time at receipt. Modified 10 days
	// before it arrived, it expires 10 days after arrival.
	if (expires != -1) {
	    // if there is an expires date we check that.
	    if (expires > System.currentTimeMillis()) {
		return false;
	    } 
	    return true;
	} else if (maxAge != -1 && (System.currentTimeMillis()-lastRecieved) > maxAge) {
	    // the max-age of an object is the second header field to look for
	    // if this is passed then the object is expired
	    return true;
	} else if ((System.currentTimeMillis()-lastRecieved) > (lastRecieved - lastModified)) {
	    // if we do not have a expires date or max-age we guess. We only guess
	    // if the object has not been around more than it has been without
	    // modification.
	    return true;
	}
	return false;
    }

    /**
     * Build an object for storing in the cache.
     */
    private final CachedObject buildCachedObject(byte[] data, java.net.HttpURLConnection connection) {
	// get the headers
	int loc = 0;
	while (connection.getHeaderField(loc) != null) {
	    loc++;
	}
	// Field 0 is the status line, so loc-1 real headers are copied from index 1 on.
	String[] headerKeys = new String[loc-1];
	String[] headers = new String[loc-1];
	for (int i = 0; i < loc-1; i++) {
	    headerKeys[i] = connection.getHeaderFieldKey(i+1);
	    headers[i] = connection.getHeaderField(i+1);
	}
	CachedObject object = new CachedObject();
	object.url = connection.getURL().toString();
	if (object.url.indexOf('#') != -1) {
	    // set the URL to the URL without the reference
	    int ref = object.url.indexOf('#');
	    object.url  = object.url.substring(0,ref);
	}
	object.data = data;
	object.headerKeys = headerKeys;
	object.headers = headers;
	object.lastAccessed = 0;
	// The skew is measured once, from the first response with a parseable Date header. -1 means
	// unknown, so a measured -1 is bumped to 0 to keep it from being measured again.
	if (dateSkew == -1) {
	    new Date();
	    // the skew stays unknown while the server sends no usable Date header
	    String dateHeader = object.getHeader("Date");
	    Date serverDate = dateHeader == null ? null : Util.parseDate(dateHeader);
	    if (serverDate != null) {
		// If the local clock reads 12:00:05 when the server sends 12:00:00, the skew is 5000 ms.
		dateSkew = System.currentTimeMillis()-serverDate.getTime();
		if (dateSkew == -1) {
		    dateSkew++;
		}
	    }
	}
	object.skew = dateSkew;
	object.recieved = System.currentTimeMillis();
	String lastModified = object.getHeader("last-modified");
	if (lastModified == null) {
	    // guess it has been around a little
	    object.lastModified = object.recieved-86000000;  // a day, a really small one.
	} else {
	    // An unparseable date leaves -1, the same as an absent header.
	    object.lastModified = -1;
	    Date date = Util.parseDate(lastModified);
	    if (date != null) {
		object.lastModified = date.getTime();
	    }
	}
	String expires = object.getHeader("Expires");
	if (expires == null) {
	    object.expires = -1;
	} else {
	    object.expires = -1;
	    Date date = Util.parseDate(expires);
	    if (date != null) {
		object.expires = date.getTime();
	    }
	}
	String maxAge = object.getHeader("max-age");
	if (maxAge == null) {
	    object.maxAge = -1;
	} else {
	    object.maxAge = -1;
	    Date date = Util.parseDate(maxAge);
	    if (date != null) {
		object.maxAge = date.getTime();
	    }
	}
	return object;
    }

    /**
     * This does the actual work of copying cached items down through
     * the layers.  When an object is deleted by the cache this
     * method gets called.
     *
     **/
    public void wasDeleted(CachedObject object, Cache fromCache) {
	// pass the object on to the cache with the next priority number
	int priority = getPriority(fromCache)+1; // get the level
	// An object deleted from the last cache is dropped. A cache this manager does not know gives
	// priority -1, so its objects go to cache 0.
	if (priority >= cacheList.size()) { 
	    return;
	}
	Cache toCache = null;
	toCache = (Cache)cacheList.elementAt(priority);// get the cache
	toCache.submit(object); // store the object.
    }

    /**
     * Estimate the size of an object: the length of its data plus two
     * bytes for every character of its header values.
     **/
    private static int estimateSize(CachedObject co) {
	int headerSize = 0;
	// Header values count two bytes per character and keys are not counted. 1000 data bytes plus
	// one value "text/html" give 1018.
	int dataSize = co.data.length;
	for (int i = 0; i < co.headers.length; i++) {
	    dataSize+=co.headers[i].length()*2;
	}
	return dataSize;
    }
}
