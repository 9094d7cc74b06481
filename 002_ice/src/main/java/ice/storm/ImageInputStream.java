/*
 * Reads an image from the URL given by its ImageConnection and stops early when that connection
 * asks it to. The underlying stream is opened only on first use. Every read, skip or available
 * call first checks the connection's stop flag. When the flag is set, the open stream is closed
 * and the call reports end of data.
 */
package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * internal class used by ImageConnection.
 */
class ImageInputStream extends InputStream {
	private ImageConnection ic;
	private URL url;
	private InputStream stream;
	private java.net.URLConnection connection;

	ImageInputStream(ImageConnection ic, URL url) {
		this.ic = ic;
		this.url = url;
	}
	
	private void open() throws IOException {
		// A stream is opened only once, and only for a non-null URL; with no URL, reads return -1
		// and skip and available return 0.
		if (stream == null && url != null) {
			if (ic.isStopRequested()) {
				return;
			}

			connection = url.openConnection();
			stream = connection.getInputStream();
		}
	}
	
	private void closeStream() throws IOException {
		if (stream != null) {
			stream.close();
			stream = null;
		}
		connection = null;
	}
	
	String getContentType() {
		try {
			open();
			if (connection != null) {
				return connection.getContentType();
			}
		} catch (IOException ioe) {

		}
		return null;
	}
	
	public void close() throws IOException {
		closeStream();
		// Releasing marks the connection finished, so a requestStop made after close returns
		// false.
		ic.release();
	}

	public int read() throws IOException {
		open();
		// Checking after open lets a stop requested mid-download close the stream; later calls do
		// not reopen it, because open checks the flag too.
		if (ic.isStopRequested()) {
			closeStream();
			return -1;
		}
		if (stream != null) {
			return stream.read();
		} else {
			return -1;
		}
	}

	public int read(byte [] b, int off, int len) throws IOException {
		open();
		if (ic.isStopRequested()) {
			closeStream();
			return -1;
		}
		if (stream != null) {
			return stream.read(b, off, len);
		} else {
			return -1;
		}
	}

	public long skip(long n) throws IOException {
		open();
		if (ic.isStopRequested()) {
			closeStream();
			return -1;
		}
		if (stream != null) {
			return stream.skip(n);
		} else {
			return 0;
		}
	}

	public int available() throws IOException {
		open();
		if (ic.isStopRequested()) {
			closeStream();
			return -1;
		}
		if (stream != null) {
			return stream.available();
		} else {
			return 0;
		}
	}
}
