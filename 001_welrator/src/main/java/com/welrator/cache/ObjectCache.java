package com.welrator.cache;

/**
 * An object cache interface
 *
 */
public interface ObjectCache {
	
	/**
	 * Cache object
	 */
	void cache(Object key, Object obj);

	/**
	 * Stores obj only when no entry exists for key; the boolean reports whether it was stored.
	 */
	boolean cacheIfNew(Object key, Object obj);
	
	/**
	 * Look up object
	 */
	Object lookup(Object key);
	
	void remove(Object key);
	
	void clear();
}
