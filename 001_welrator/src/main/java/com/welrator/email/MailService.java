package com.welrator.email;

/**
 * Sends mails. send returns false when the mail was not queued (service off or not configured);
 * otherwise the result comes later to the handler, which may be null.
 */
public interface MailService {

	/**
	 * True means only that the mail was queued, not that it was delivered.
	 */
	boolean send(Mail mail, MailSendResultHandler resultHandler);

	class Factory {

		/** The service the program uses, configured by the SMTP_* settings of Setup. */
		public static MailService getInstance() {
			// Returns MailServiceJavaxAspirin, not MailServiceApacheNet.
			return MailServiceJavaxAspirin.getInstance();
		}
	}
}
