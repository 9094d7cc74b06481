package ice.pilots.domviewer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler of the "dom:&lt;viewport&gt;" urls, registered by class name through
 * ice.net.URLStreamHandlerFactory: their content type is the DOM viewer's, which the
 * registry gives JavaPilot; the pilot reads the viewport's DOM, not the connection.
 */
public class DOMHandler extends URLStreamHandler {

	protected URLConnection openConnection(URL url) {
		return new URLConnection(url) {
			public void connect() {
				// There is no resource to open; marking the connection connected is all connect
				// has to do.
				connected = true;
			}

			public String getContentType() {
				// Fixed whatever the url names, so every dom: url goes to the DOM viewer.
				return "application/x-dom-viewer";
			}

			// nothing to read: the loader reads it once to send the request
			public InputStream getInputStream() {
				return InputStream.nullInputStream();
			}
		};
	}
}
