// Stand-in: hand-on to the Aspirin mail library (Maven org.masukomi:aspirin, class
// org.masukomi.aspirin.AspirinInternal), under the renamed package that MailServiceJavaxAspirin imports.
package com.welrator.aspirin.core;

import javax.mail.internet.MimeMessage;

public class AspirinInternal {

	/** The Aspirin mail id (X-Aspirin-MailID header) of the message, or null. */
	public static String getMailID(MimeMessage msg) {
		return org.masukomi.aspirin.AspirinInternal.getMailID(msg);
	}
}
