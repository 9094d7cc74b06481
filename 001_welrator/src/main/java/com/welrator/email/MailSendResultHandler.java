package com.welrator.email;

/**
 * Told by a MailService, on its worker thread, how a queued mail ended.
 */
public interface MailSendResultHandler {

	/**
	 * messageId is the value of the Message-ID field, angle brackets included.
	 */
	void onSend(String messageId);

	/**
	 * The exception that ended the session.
	 */
	void onSendError(Throwable sendException);
}
