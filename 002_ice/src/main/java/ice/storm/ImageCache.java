package ice.storm;

import ice.net.URLStreamHandlerFactory;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps one Image per URL, reference counted. Released entries stay until expireTime and are then
 * flushed by flushImages. Entries sit in a linked list and in two hash indexes, which are updated
 * together under the instance lock.
 */
public class ImageCache
{
	/**
	* Set default image cache singleton, if none is set yet
	*/
	public static void setInstance(ImageCache instance)
	{
		// The first instance set wins; once getInstance has created a default, later calls to
		// setInstance are ignored.
		if (ImageCache.instance == null) {
			ImageCache.instance = instance;
		}
	}
	public static ImageCache getInstance()
	{
		if (instance == null)
		{
			instance = new ImageCache();
		}
		return instance;
	}
	/**
	* Instance of default image cache, or null is none
	*/
	private static ImageCache instance;

	/**
	* Constructor.
	*/
	protected ImageCache() {
		this.urlToEntry = new Hashtable();
		this.imageToEntry = new Hashtable();
		// Registers the "image" scheme so the "image:" URLs built in newImageUrl have a handler.
		URLStreamHandlerFactory.addStreamHandler("image", "ice.storm.ImageHandler");
	}
	
	/**
	* Set image expire time. Any image left in cache more than 'expire' seconds
	* will be flushed the next time cache is purged
	* @param expire seconds for image to remain in conatiner after released
	*/
	public void setExpire(int expire) { this.timeout = expire; }

	/**
	* Get image expire time.
	* @return seconds for image to remain in conatiner (in seconds)
	*/
	public int getExpire() { return this.timeout; }

	/**
	* Flush all images cached.
	*/
	public void dispose()
	{
		flushImages(true);
	}
	
/** Generate new unique URL to use for image loading.
	*/

private URL newImageUrl(URL url)
{
	URL loadUrl;
	// Gives each image its own load URL ("image:1", "image:2", ...) so findLoadingUrl can map a
	// load back to its entry.
	urlCounter++;
	try {
		loadUrl = new URL("image:" + urlCounter);
	}
	catch (Exception e) {
		e.printStackTrace(); // ignore error - will be temporary url
		loadUrl = url;
	}
	return loadUrl;
}

URL findLoadingUrl(URL loadUrl, ImageConnection ic) {
	synchronized (this) {
		Entry elem = this.first;
		while (elem != null)
		{
			// Compared with ==, so only the exact URL object given to the Toolkit matches.
			if (elem.loadUrl == loadUrl) {
				if (elem.ic != null && elem.ic != ic) {
					// some other connection trying to load the image
				}
				elem.ic = ic;
				// For a stopped load, return null and mark a pending flush; the next getImage
				// flushes the image and clears the mark.
				if (elem.loadStopped) {
					elem.flushPending = true;
					return null;
				}
				return elem.url;
			}
			elem = elem.next;
		}
	}
	return null;
}

	/**
	* Get image for URL. Image container keeps single image object per URL.
	* After image is released by all users, it may be flushed at any time
	* But anyway, it remains for some time in the cache to avoid reloading
	* just released image soon.
	* @param url URL of data to be loaded
	* @return image handle that should be released after using (no need to actually
	* release as it expires - but could be used to give hint
	*/
	public synchronized Image getImage(URL url) {
		Entry elem = findEntry(url);
		Image image;
		if (elem == null)
		{
			URL loadUrl = newImageUrl(url);
			image = Toolkit.getDefaultToolkit().getImage(loadUrl);
			if (image == null)
			{
				return null;
			}
			elem = new Entry(this, image, url, loadUrl);
			addEntry(elem);
		}
		else {
			elem.loadStopped = false;
			if (elem.flushPending) {
				elem.flushPending = false;
				image = elem.image;
				image.flush();
			}
			// An entry with refCount 0 was counted idle, so reusing it takes it back out of
			// idleCount.
			if (elem.refCount == 0) {
				// not expired
				--this.idleCount;
			}
		}
		// Every getImage must be matched by exactly one release.
		++elem.refCount;
		image = elem.image;
		return image;
	}

	/**
	* Before stopping image loading, the method should be called so that
	* other loaders could give up interruption of the process. This feature
	* is designed for AWT/ImageObserver, that provides no observer Id with
	* information update trigger
	* @param image image being in progress to stop
	*/
	public void stopLoading(Image image) {
		Entry elem = findEntry(image);
		if (elem == null) {
			return;
		}
		ImageConnection ic = elem.ic;
		elem.ic = null;
		if (ic != null) {
			// let the connection decide whether a flush is pending
			elem.flushPending = ic.requestStop();
		} else {
			elem.loadStopped = true;
		}
	}
	
	/**
	* Release image. Should be called only once for the image retrieved
	* by getImage. Please note that it is not released immediately after
	* the call. In order to give another Viewport to load an image that
	* was just released by another, image is kept expire time after
	* released.
	* @param im image to release
	*/
	public synchronized void release(Image im) {
		Entry elem = findEntry(im);
		if (elem != null) {
			if (--elem.refCount == 0) {
				// expired
				++this.idleCount;
				// With timeout 30, the entry expires 30000 ms after its last release.
				elem.expireTime = System.currentTimeMillis() + this.timeout * 1000;
			}
		}
	}
	
	/**
	* Flush expired images. Image cache implements passive policy which means
	* that it contains only references to image, and sometimes holds
	* instance that were already released for some more time to enable
	* reloading by another Viewport (i.e. when changing templates). However,
	* after expired time image is flushed form memory.
	* If 'all' is true, immediately flush all cached images so that next
	* request will cause reloading of the image.
	* @param all purge all images, not only expired ones
	*/
	
	public void flushImages(boolean all)
	{
		// With timeout 0, released images are flushed only when all is true.
		if (!all && (this.idleCount == 0 || this.timeout == 0)) {
			return;
		}

		Vector toFlush = null;

		synchronized (this)
		{
			long curtime = System.currentTimeMillis();

			Entry prev = null;

			Entry elem = this.first;
			while (elem != null)
			{
				// With all set, in-use entries are dropped too; their holders keep the Image, but
				// the cache forgets it.
				if ((elem.refCount == 0 && elem.expireTime <= curtime) || all) {
					// expired
					if (toFlush == null) {
						toFlush = new Vector();  // actually rare
					}
					toFlush.addElement(elem.image);
					
					this.urlToEntry.remove(elem.url);
					this.imageToEntry.remove(elem.image);

					if (prev != null) {
						prev.next = elem.next;
					}
					else {
						this.first = elem.next;
					}

					// idleCount counts only entries whose refCount is 0.
					if (elem.refCount == 0) {
						--this.idleCount;
					}
					--this.numEntries;
					// prev is left unchanged after a removal, so it remains the predecessor of the
					// next entry.
					elem = elem.next;
					continue;
				}
				prev = elem;
				elem = elem.next;
			}
		}

		// now really flush all scheduled images - if it is relatively large work
		// we need to do it out of lock so we just collected vector of pending images
		// above
		if (toFlush != null) { // actually rare
			for (int i = 0; i < toFlush.size(); ++i) {
				Image image = (Image) toFlush.elementAt(i);
				image.flush();
			}
		}
	}
	
	protected synchronized Entry findEntry(Image im)
	{
		return (Entry)this.imageToEntry.get(im);
	}

	protected synchronized Entry findEntry(URL url)
	{
		return (Entry)this.urlToEntry.get(url);
	}

	protected synchronized void addEntry(Entry elem) {
		// New entries are put first in the list; the same URL added again replaces the hash
		// mappings.
		elem.next = this.first;
		this.first = elem;
		this.urlToEntry.put(elem.url, elem);
		this.imageToEntry.put(elem.image, elem);
		++this.numEntries;
	}
	/**
	* Image expire time in seconds.
	*/
	protected int timeout = 30;
	
	/**
	* Number of released images in the container.
	*/
	private int idleCount;

	/**
	* Total number of entries in cache.
	*/
	protected int numEntries;

	/**
	* List of all images currently in cache.
	*/
	protected Entry first;

	protected Hashtable urlToEntry;

	protected Hashtable imageToEntry;
	
	int urlCounter;

	/**
	* Single cache entry.
	*/
	static class Entry
	{
		/**
		 * One cached image. refCount counts outstanding getImage calls; expireTime is meaningful only
		 * while refCount is 0; next links the cache's list.
		 */
		Image image;
		URL url;
		int refCount;
		long expireTime;
		URL loadUrl;
		ImageConnection ic;
		boolean flushPending;
		boolean loadStopped;
		Entry next;
		private ImageCache cache;

		Entry(ImageCache cache, Image image, URL url, URL loadUrl) {
			this.cache = cache;
			this.flushPending = false;
			this.loadStopped = false;
			this.image = image;
			this.url = url;
			this.loadUrl = loadUrl;
		}
	}
}
