package com.welrator.email;

import java.io.IOException;
import java.io.Writer;

/**
 * A Simple implementation of simple Mail
 */
public class SimpleMail extends MailHelper {


	public SimpleMail() { }

	@Override
	public void writeContent(Writer writer) throws IOException {
		final String msg = String.valueOf(getContent());
		// Text that is not pure US-ASCII is sent as UTF-8 in base64; plain ASCII is written as is,
		// with no charset.
		final boolean mustDecode = !isUsAscii(msg);
		final StringBuilder sb = new StringBuilder();
		if ( getContentType() != null ) {
			sb.append("Content-Type: ").append(getContentType());
			// An explicit encoding is put in the header as given, and the body bytes below are
			// encoded with it.
			if (getEncoding() != null) {
				sb.append("; charset=").append(getEncoding());
			}
			else if (mustDecode) {
				sb.append("; charset=utf-8");
			}
			sb.append("\n");
		}
		else {
			sb.append("Content-Type: ").append("text/plain");
			if (mustDecode) {
				sb.append("; charset=utf-8");
			}
			sb.append("\n");
		}
		if ( mustDecode ) {
			sb.append("Content-Transfer-Encoding: base64\n");
		}
		writer.write(sb.toString());
		// The blank line ends the MIME headers and starts the body.
		writer.write("\n");
		if ( mustDecode ) {
			writer.write(Base64.encodeToString(msg.getBytes((getContentType() != null && getEncoding() != null) ? getEncoding() : "UTF-8"), 0));
		}
		else {
			writer.write(msg);
		}
	}

}
