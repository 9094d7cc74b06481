package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * One content to load into a viewport: its url and location, its content
 * type (given, else from the response header, else from the file extension
 * in the pilot registry), its stream, and the data posted with the request.
 * The connection opens at the first call that needs it.
 */
public class ContentLoader {

	private URL url;
	private String location;
	private String contentType;
	private boolean fromHistory;
	private Hashtable params;
	private String referer;
	private String postType;
	private byte[] postData;
	private InputStream postStream;
	private URLConnection connection;
	private InputStream inputStream;
	private Exception exception;

	static {
		// "dom:<viewport>" opens the DOM viewer of that viewport
		ice.net.URLStreamHandlerFactory.addStreamHandler("dom", "ice.pilots.domviewer.DOMHandler");
	}

	/** Content at location, resolved against base (which may be null). */
	public ContentLoader(URL base, String location, String contentType) throws MalformedURLException {
		// With a null base, location must be absolute or this throws.
		this(new URL(base, location), contentType);
	}

	public ContentLoader(URL url, String contentType) {
		this.url = url;
		this.location = url.toExternalForm();
		this.contentType = contentType;
	}

	/** Content at location; fromHistory when the history loads it again. */
	public ContentLoader(String location, boolean fromHistory) {
		this.location = location;
		this.fromHistory = fromHistory;
		try {
			// A malformed location leaves url null; the exception stops any connection attempt and
			// is rethrown by getInputStream.
			url = new URL(location);
		} catch (MalformedURLException e) {
			exception = e;
		}
	}

	/** The url of the content; after a redirect, the url it came from. */
	public URL getURL() {
		return connection != null ? connection.getURL() : url;
	}

	public String getLocation() {
		return location;
	}

	public boolean isFromHistory() {
		return fromHistory;
	}

	public String getContentType() {
		// Non-file urls open the connection, and so send the request, just to read the content
		// type.
		if (contentType == null && url != null && !url.getProtocol().equals("file")) {
			URLConnection c = getURLConnection();
			if (c != null)
				contentType = c.getContentType();
		}
		if (contentType == null && url != null) {
			String path = url.getPath();
			// The text after the last dot. For example, "/a/page.html" gives "html"; "/a/readme"
			// has no dot and passes the whole path.
			contentType = DynamicFactory.getContentTypeOfExtension(path.substring(path.lastIndexOf('.') + 1));
		}
		if (contentType == null)
			contentType = "application/octet-stream";
		// Parameters are stripped and the result lower-cased, so "Text/HTML; charset=UTF-8"
		// becomes "text/html". The result is cached for later calls.
		int parameters = contentType.indexOf(';');
		if (parameters >= 0)
			contentType = contentType.substring(0, parameters).trim();
		contentType = contentType.toLowerCase();
		return contentType;
	}

	/** The connection, made and sent on first use; null when it failed (see getException). */
	public URLConnection getURLConnection() {
		// Any stored exception, including one from setException, prevents a connection; failures
		// are not retried.
		if (connection == null && exception == null) {
			try {
				URLConnection c = url.openConnection();
				// Referer and post settings count only if set before the first call that connects.
				if (referer != null)
					c.setRequestProperty("Referer", referer);
				// postData is used when both postData and postStream are set.
				if (postData != null || postStream != null) {
					c.setDoOutput(true);
					if (postType != null)
						c.setRequestProperty("Content-Type", postType);
					OutputStream out = c.getOutputStream();
					if (postData != null)
						out.write(postData);
					else
						postStream.transferTo(out);
					out.close();
				}
				// the request goes out when the response is first read, as ice.net's
				// HttpURLConnection is written: connect() alone sends nothing there
				inputStream = c.getInputStream();
				connection = c;
			} catch (IOException e) {
				exception = e;
			}
		}
		return connection;
	}

	public InputStream getInputStream() throws IOException {
		if (getURLConnection() == null)
			throw exception instanceof IOException ? (IOException)exception : new IOException(String.valueOf(exception));
		// Every call returns the same stream, so its bytes can be read only once in all.
		return inputStream;
	}

	public Hashtable getParams() {
		return params;
	}

	public void setParams(Hashtable params) {
		this.params = params;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	/** Posts data, of the given content type, with the request. */
	public void setPostData(String contentType, byte[] data) {
		postType = contentType;
		postData = data;
	}

	public byte[] getPostData() {
		return postData;
	}

	public void setPostStream(String contentType, InputStream stream) {
		postType = contentType;
		postStream = stream;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
