/*
 * Stores a mail's sender, recipients, extra headers, subject and content, with addresses kept as
 * formatted text built by formatAddress. The getters hand out the stored lists and map themselves,
 * so callers fill Cc and Bcc through them. Subclasses supply writeContent. The SMTP sender reads
 * these values back to build its envelope and header.
 */
package com.welrator.email;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;

/**
 * Keeps the sender, recipients, headers, subject and content of a Mail; subclasses write the
 * content.
 */
public abstract class MailHelper implements Mail {

	private String from;

	private final List<String> to = new ArrayList<String>();

	private final List<String> cc = new ArrayList<String>();

	private final List<String> bcc = new ArrayList<String>();

	/**
	 * Insertion order is kept, so extra header fields come out in the order they were put in when
	 * a sender iterates the map.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	private String subject;

	private Object content;

	private String contentType;

	private String encoding;

	/**
	 * "addr", or "Name &lt;addr&gt;" with the name quoted or RFC 2047 encoded (UTF-8) as needed.
	 * A null address throws NullPointerException.
	 */
	protected static String formatAddress(String address, String name) {
		try {
			return new InternetAddress(address.trim(), name, "UTF-8").toString();
		}
		catch ( UnsupportedEncodingException ex ) {
			throw new IllegalArgumentException(ex);
		}
	}

	protected static boolean isUsAscii(String s) {
		return StandardCharsets.US_ASCII.newEncoder().canEncode(s);
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String address, String name) {
		from = formatAddress(address, name);
	}

	public void addTo(String address) {
		to.add(formatAddress(address, null));
	}

	public void addTo(String address, String name) {
		to.add(formatAddress(address, name));
	}

	/**
	 * This is the stored list, not a copy, so changes made by the caller change the mail; the same
	 * holds for Cc, Bcc and the header map.
	 */
	public List<String> getTo() {
		return to;
	}

	public List<String> getCc() {
		return cc;
	}

	public List<String> getBcc() {
		return bcc;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
