package ice.storm;

import java.awt.Image;
import java.net.URL;

/**
	* Single cache entry.
	*/
class ImageCache$Entry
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
	ImageCache$Entry next;
	private ImageCache cache;

	ImageCache$Entry(ImageCache cache, Image image, URL url, URL loadUrl) {
		this.cache = cache;
		this.cache = cache;
		this.flushPending = false;
		this.loadStopped = false;
		this.image = image;
		this.url = url;
		this.loadUrl = loadUrl;
	}
}
