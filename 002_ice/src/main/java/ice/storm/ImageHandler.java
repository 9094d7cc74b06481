package ice.storm;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler of the "image:" urls that ImageCache hands out; registered by
 * class name through ice.net.URLStreamHandlerFactory.
 */
public class ImageHandler extends URLStreamHandler {

	/**
	 * A new ImageConnection is made for each open of an "image:" url.
	 */
	protected URLConnection openConnection(URL url) {
		return new ImageConnection(url);
	}
}
