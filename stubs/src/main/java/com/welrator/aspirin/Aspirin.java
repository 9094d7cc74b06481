// Stand-in: hand-on to the Aspirin mail library (Maven org.masukomi:aspirin, package org.masukomi.aspirin),
// under the renamed package that MailServiceJavaxAspirin imports. Only the members it calls.
package com.welrator.aspirin;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class Aspirin {

	/**
	 * Returns a copy of the message that carries a new Aspirin mail id (X-Aspirin-MailID), so the
	 * Aspirin queue accepts it.
	 */
	public static MimeMessage attachNewMimeMessage(MimeMessage msg) throws MessagingException {
		MimeMessage copy = new MimeMessage(msg);
		String id = org.masukomi.aspirin.AspirinInternal.getMailID(org.masukomi.aspirin.Aspirin.createNewMimeMessage());
		copy.setHeader(org.masukomi.aspirin.Aspirin.HEADER_MAIL_ID, id);
		return copy;
	}

	/** Queues the message for delivery by the embedded MTA. */
	public static void add(MimeMessage msg) throws MessagingException {
		org.masukomi.aspirin.Aspirin.add(msg);
	}
}
