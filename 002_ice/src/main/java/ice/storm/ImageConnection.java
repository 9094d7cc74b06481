package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * URLConnection for images whose loading can be stopped on request.
 * The URL actually read is obtained from the single instance of the
 * ImageCache class.
 */
class ImageConnection extends URLConnection {
	private ImageInputStream in;
	private boolean stopRequested = false;
	private Thread loadingThread;
	private boolean finished = false;
	
	/**
	 * Takes the URL actually read from ImageCache rather than the requested one; the stream opens
	 * lazily, so constructing this does not yet touch the network.
	 */
	ImageConnection(URL url) {
		super(url);
		URL cachedURL = ImageCache.getInstance().findLoadingUrl(this.url, this);
		in = new ImageInputStream(this, cachedURL);
	}
	
	/**
	 * Request that loading be stopped. If this method is called
	 * before the download is finished, return true.
	 * This method will not block on the download process - it simply
	 * requests that it stop and returns without waiting.
	 */
	boolean requestStop() {
		// The flag is set before interrupting so that the loading thread sees it on its next read
		// and ends the stream; the return value only reports whether release() had already run.
		stopRequested = true;
		Thread loading = loadingThread;
		if (loading != null && loading.isAlive()) {
			loading.interrupt();
		}
		if (finished) {
			return false;
		} else {
			return true;
		}
	}
	
	boolean isStopRequested() {
		return stopRequested;
	}
	
	void release() {
		loadingThread = null;
		finished = true;
	}
	
	public void connect() {
	}

	/**
	 * The first thread asking for the content type or the stream is recorded as the loading
	 * thread, so requestStop() can interrupt it later.
	 */
	public String getContentType() {
		if (loadingThread == null) {
			loadingThread = Thread.currentThread();
		}
		return in.getContentType();
	}

	public InputStream getInputStream() throws IOException {
		if (loadingThread == null) {
			loadingThread = Thread.currentThread();
		}
		return in; 
	}
}
