/*
 * Builds a commons-email message from a Mail request and queues it on the shared Workers for
 * delivery, either through the local Aspirin MTA or through an external SMTP server. Setup
 * parameters are read fresh on every send and decide the route, the sender, the server, the ports,
 * the credentials and SSL/TLS. The public send(Mail) method only converts the request and then
 * hands off to send(Email), which applies the configuration. Delivery happens later inside a Work
 * object, and the result reaches the caller only through the MailSendResultHandler callbacks. The
 * single instance is created lazily by getInstance.
 */
package com.welrator.email;

import com.welrator.aspirin.Aspirin;
import com.welrator.aspirin.core.AspirinInternal;
import com.welrator.embed.gui.Setup;
import com.welrator.embed.gui.SetupIface;
import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Logger;
import com.welrator.work.Work;
import com.welrator.work.Workers;

import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

/**
 * Implementation for com.welrator.email.MailService.
 *
 * This implementation use javax.mail for external SMTP Server and com.welrator.aspirin for local MTA.
 */
public class MailServiceJavaxAspirin implements MailService {


	private static final Logger log = Logger.getLogger(MailServiceJavaxAspirin.class);


	/**
	 * One Workers instance shared by every send call, so work queued by different callers goes
	 * through the same object.
	 */
	private Workers workers = new Workers(1, 1);


	private MailServiceJavaxAspirin() {
	}


	/**
	 * Copies recipients, headers, subject and body into a commons-email object, then applies
	 * configuration via send(Email). The sender copied here is later replaced by the one set from
	 * SMTP_SEND_FROM.
	 */
	@Override
	public boolean send(Mail mail, MailSendResultHandler resultHandler) {
		Email cmail;
		// Only SimpleMail is supported; any other Mail type is logged and returns false with no
		// handler callback.
		if ( mail instanceof SimpleMail ) {
			cmail = new SimpleEmail();
		}
		else {
			log.fatal("Unknown Mail class " + mail.getClass().getName() + ". Sending for this class is not implemented!");
			return false;
		}
		try {
			if ( mail.getFrom() != null ) {
				cmail.setFrom(mail.getFrom());
			}
			// The to, cc and bcc lists are iterated directly, so they must not be null.
			for ( String s : mail.getTo() ) {
				cmail.addTo(s);
			}
			for ( String s : mail.getCc() ) {
				cmail.addCc(s);
			}
			for ( String s : mail.getBcc() ) {
				cmail.addBcc(s);
			}
			for ( Map.Entry<String, String> h : mail.getHeaders().entrySet() ) {
				cmail.addHeader(h.getKey(), h.getValue());
			}
			if ( mail.getSubject() != null ) {
				cmail.setSubject(mail.getSubject());
			}
			// String.valueOf turns a null content into the four-character text "null".
			if ( mail instanceof SimpleMail ) {
				((SimpleEmail)cmail).setMsg(String.valueOf(mail.getContent()));
			}
		}
		catch ( EmailException ex ) {
			log.error("Unable to create Email object: " + ex, ex);
			return false;
		}
		return send(cmail, resultHandler);
	}

	/**
	 * Returns true only when a Work was queued; disabled mode, a missing or invalid sender, an
	 * unreadable parameter or a blank server return false without calling the handler. For
	 * example, SMTP_MODE "1" goes to Aspirin, "2" goes to the external server, and "abc" is logged
	 * and rejected.
	 */
	public boolean send(Email mail, MailSendResultHandler resultHandler) {

		SetupIface setup = com.welrator.embed.gui.Setup.getInstance();

		String s;
		int mode;

		try { // Check Mode: 0(disabled), 1(Aspirin), other(Internet)
			s = setup.getString("SMTP_MODE", "0");
			mode = 0;
		}
		catch ( RemoteException ex ) {
			log.error("Unable to get Setup Parameter: " + ex.getMessage(), ex);
			return false;
		}
		try {
			mode = Integer.parseInt(s);
		}
		catch ( NumberFormatException nfe ) {
			log.error("Unable to parse MailService Mode='" + s + "'! Skip eMail sending!");
			return false;
		}
		if ( mode == 0 ) {
			if ( log.isDebugEnabled() ) {
				log.debug("Service is Disabled! Skip eMail sending! Mode=" + mode + " ModeStr='" + s + "'");
			}
			return false;
		}

		/* Get Sender Email */
		try {
			s = setup.getString("SMTP_SEND_FROM", "");
		}
		catch ( RemoteException ex ) {
			log.error("Unable to get Setup Parameter: " + ex.getMessage(), ex);
			return false;
		}
		// A blank or whitespace-only sender stops sending even when the mode is enabled.
		if ( s.trim().isEmpty() ) {
			log.warn("SMTP Sender eMail is not defined, but Service is enabled! Fix SMTP Configuration! Skip eMail sending!");
			return false;
		}

		/* Get Sender Full Name */
		String sName;
		try {
			sName = setup.getString("SMTP_SENDER_NAME", "");
		}
		catch ( RemoteException ex ) {
			log.error("Unable to get Setup Parameter: " + ex.getMessage(), ex);
			return false;
		}

		// Try to set our sender email address
		try {
			// The display name form of setFrom is used only when SMTP_SENDER_NAME has non-blank
			// text.
			if ( sName.trim().isEmpty() ) {
				mail.setFrom(s);
			}
			else {
				mail.setFrom(s, sName);
			}
		}
		catch ( EmailException ee ) {
			log.warn("SMTP Sender eMail is not valid! Fix SMTP Configuration! Error:"+ee.getMessage());
			return false;
		}


		// commons-email needs a host name to build its mail session, so localhost:25 without
		// SSL/TLS is set even though Aspirin itself takes the finished MIME message.
		if ( mode == 1 ) { // Send Via internal Aspirin
			mail.setHostName("localhost");
			mail.setSmtpPort(25);
			mail.setSSL(false);
			mail.setTLS(false);
			// True here means only that the work was queued; delivery success or failure arrives
			// later through the handler.
			workers.addWork(new MailAspirinWork(mail, resultHandler));
			return true;
		}

		// If we are in this point here we should simply Send mail to Internet.

		try {
			s = setup.getString("SMTP_SERVER", "");
		}
		catch ( RemoteException ex ) {
			log.error("Unable to get Setup Parameter: " + ex.getMessage(), ex);
			return false;
		}
		if ( s.trim().isEmpty() ) {
			log.warn("SMTP Server is not defined, but Service is enabled! Fix SMTP Configuration! Skip eMail sending!");
			return false;
		}

		mail.setHostName(s);

		try {
			// The mode variable is reused to hold the port, with 25 as the default.
			mode = setup.getInteger("SMTP_PORT", 25);
		}
		catch ( RemoteException ex ) {
			log.error("Unable to get Setup Parameter: " + ex.getMessage(), ex);
			return false;
		}

		mail.setSmtpPort(mode);

		try {
			mode = setup.getInteger("SMTP_SSL_PORT", 465);
		}
		catch ( RemoteException ex ) {
			log.error("Unable to get Setup Parameter: " + ex.getMessage(), ex);
			return false;
		}

		// setSslSmtpPort takes a String, so the integer from Setup is converted.
		mail.setSslSmtpPort(String.valueOf(mode));

		/* -- user/password for SMTP authentication -- */

		try {
			s = setup.getString("SMTP_USER", "");
		}
		catch ( RemoteException ex ) {
			log.error("Unable to get Setup Parameter: " + ex.getMessage(), ex);
			return false;
		}
		// Authentication is set only when SMTP_USER is non-blank and SMTP_LOGIN_MODE is exactly
		// "1" in any case. Any other login mode sends without credentials even if a password is
		// stored.
		if ( !s.trim().isEmpty() ) {

			try {
				sName = setup.getString("SMTP_LOGIN_MODE", "0");
			}
			catch ( RemoteException ex ) {
				log.error("Unable to get Setup Parameter: " + ex.getMessage(), ex);
				return false;
			}

			if ("1".equalsIgnoreCase(sName)) {

				try {
					sName = setup.getString("SMTP_PASSWORD", "");
				}
				catch ( RemoteException ex ) {
					log.error("Unable to get Setup Parameter: " + ex.getMessage(), ex);
					return false;
				}

				mail.setAuthentication(s, sName);
			}
		}
		/* -- SSL / STARTTLS for external SMTP -- */

		try {
			s = setup.getString("SMTP_USE_SSL", "0");
		}
		catch ( RemoteException ex ) {
			log.error("Unable to get Setup Parameter: " + ex.getMessage(), ex);
			return false;
		}
		// Only "1", after trimming, enables SSL; values such as "true" or "yes" leave it off. The
		// same rule applies to TLS below.
		mail.setSSL("1".equalsIgnoreCase(s.trim()));

		try {
			s = setup.getString("SMTP_USE_TLS", "0");
		}
		catch ( RemoteException ex ) {
			log.error("Unable to get Setup Parameter: " + ex.getMessage(), ex);
			return false;
		}
		mail.setTLS("1".equalsIgnoreCase(s.trim()));

		workers.addWork(new MailWork(mail, resultHandler));
		return true;
	}

	/**
	 * Sends synchronously on the worker with email.send(), which returns the message ID. The
	 * handler, if one is given, gets onSend or onSendError. The returned object is the message ID
	 * or the caught exception.
	 */
	private class MailWork extends Work {

		Email email;

		MailSendResultHandler resultHandler;

		MailWork(Email email, MailSendResultHandler resultHandler) {
			this.email = email;
			this.resultHandler = resultHandler;
		}


		public Object execute() {
			try {
				long start = System.currentTimeMillis();
				if ( log.isDebugEnabled() ) {
					log.debug("Trying to send eMail via external SMTP Server: " + email.getHostName() + ":" + email.getSmtpPort());
					log.debug("From   : " + email.getFromAddress());
					log.debug("To     : " + email.getToAddresses());
					log.debug("Subject: " + email.getSubject());
				}
				String messageId = email.send();

				long now = System.currentTimeMillis();
				if ( log.isDebugEnabled() ) {
					log.debug("External SMTP: eMail send done! MessageId=" + messageId + " sending time=" + (now - start) + "ms.");
				}
				if (resultHandler != null) {
					resultHandler.onSend(messageId);
				}
				return messageId;
			}
			catch ( EmailException ee ) {
				log.error("External SMTP: eMail send fail: " + ee.getMessage(), ee);
				if (resultHandler != null) {
					resultHandler.onSendError(ee);
				}
				return ee;
			}
		}
	}

	/**
	 * Builds the MIME message and hands it to the Aspirin queue instead of opening an SMTP
	 * connection. Success here means Aspirin.add returned without an exception.
	 */
	private class MailAspirinWork extends Work {

		Email email;

		MailSendResultHandler resultHandler;

		MailAspirinWork(Email email, MailSendResultHandler resultHandler) {
			this.email = email;
			this.resultHandler = resultHandler;
		}


		public Object execute() {
			try {
				long start = System.currentTimeMillis();
				if ( log.isDebugEnabled() ) {
					log.debug("Trying to send eMail via internal SMTP MTA: " + email.getHostName() + ":" + email.getSmtpPort());
					log.debug("From   : " + email.getFromAddress());
					log.debug("To     : " + email.getToAddresses());
					log.debug("Subject: " + email.getSubject());
				}

				email.buildMimeMessage();
				MimeMessage mmsg = email.getMimeMessage();

				// The message returned by attachNewMimeMessage, not the one built by
				// commons-email, is the one added to Aspirin and whose ID is read.
				mmsg = Aspirin.attachNewMimeMessage(mmsg);
				Aspirin.add(mmsg);
				String messageId = AspirinInternal.getMailID(mmsg);

				long now = System.currentTimeMillis();
				if ( log.isDebugEnabled() ) {
					log.debug("Aspirin: eMail send done! MessageId=" + messageId + " sending time=" + (now - start) + "ms.");
				}
				if (resultHandler != null) {
					resultHandler.onSend(messageId);
				}
				return messageId;
			}
			catch ( EmailException ee ) {
				log.error("Aspirin: eMail send fail: " + ee.getMessage(), ee);
				if (resultHandler != null) {
					resultHandler.onSendError(ee);
				}
				return ee;
			} catch (MessagingException me) {
				log.error("Aspirin: eMail send fail: " + me.getMessage(), me);
				if (resultHandler != null) {
					resultHandler.onSendError(me);
				}
				return me;
			}
		}
	}

	private static MailServiceJavaxAspirin instance = null;
	/**
	 * Return MailService instance that send mail using Apache Commons Email API.
	 *
	 * @return instance of MailServiceJavaxAspirin
	 */
	public static synchronized MailServiceJavaxAspirin getInstance() {
		if (instance == null) {
			instance = new MailServiceJavaxAspirin();
		}
		return instance;
	}

}
