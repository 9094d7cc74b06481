package com.welrator.email;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * An e-mail to send through a MailService. Addresses are kept as RFC 822 strings
 * ("addr" or "Name &lt;addr&gt;").
 */
public interface Mail {

	String getFrom();

	/**
	 * MailServiceApacheNet writes its From from the SMTP settings, not from this value.
	 */
	void setFrom(String address, String name);

	void addTo(String address);

	void addTo(String address, String name);

	/**
	 * Entries are in the form addTo stored them, which may include a display name.
	 */
	Iterable<String> getTo();

	Iterable<String> getCc();

	/**
	 * MailServiceApacheNet sends to these but writes no Bcc header field.
	 */
	Iterable<String> getBcc();

	/** Extra header fields, name to value; the map may be changed. */
	Map<String, String> getHeaders();

	String getSubject();

	void setSubject(String subject);

	Object getContent();

	void setContent(String content);

	String getContentType();

	void setContentType(String contentType);

	String getEncoding();

	void setEncoding(String encoding);

	/** Writes the content's MIME header fields, a blank line, then the body. */
	void writeContent(Writer writer) throws IOException;
}
