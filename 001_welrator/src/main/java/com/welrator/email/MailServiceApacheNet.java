/*
 * send runs on the caller's thread. It reads the SMTP settings into an SmtpWork, returns false
 * when mailing is off or unconfigured, and otherwise queues the work. On the worker, execute runs
 * one SMTP session in this order: connect and check the greeting, EHLO, optional STARTTLS followed
 * by a second EHLO, optional AUTH PLAIN, MAIL FROM, then RCPT for every To, Cc and Bcc address,
 * then DATA with the header and content, and logout. The handler hears the Message-ID or the
 * exception.
 */
package com.welrator.email;

import com.welrator.embed.gui.Setup;
import com.welrator.embed.gui.SetupIface;
import com.welrator.rmi.RemoteException;
import com.welrator.tp.comp.Logger;
import com.welrator.work.Work;
import com.welrator.work.Workers;

import java.io.IOException;
import java.io.Writer;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * MailService over the commons-net SMTP client: plain SMTP, STARTTLS (SMTP_USE_TLS) or SMTPS
 * (SMTP_USE_SSL, on SMTP_SSL_PORT). Reads the SMTP_* settings of Setup like MailServiceJavaxAspirin;
 * SMTP_MODE 1 sends to localhost:25. SMTP_ALLOW_UNTRUSTED_CERTS "1" accepts any server
 * certificate, otherwise the certificate and host name are checked.
 */
public class MailServiceApacheNet implements MailService {

	private static final Logger log = Logger.getLogger(MailServiceApacheNet.class);

	private static final int TIMEOUT = 30000;

	private final Workers workers = new Workers(1, 1);

	private MailServiceApacheNet() {
	}

	/**
	 * A setting is on only when its trimmed text is exactly "1"; a missing key reads as "0". For
	 * example " 1 " is on, "true" is off.
	 */
	private static boolean isOn(SetupIface setup, String key) throws RemoteException {
		return "1".equals(setup.getString(key, "0").trim());
	}

	@Override
	public boolean send(Mail mail, MailSendResultHandler resultHandler) {
		SetupIface setup = Setup.getInstance();
		SmtpWork work = new SmtpWork(mail, resultHandler);
		try {
			// SMTP_MODE 0 disables sending, 1 uses localhost, and any other number uses
			// SMTP_SERVER; text that is not a number ends in the NumberFormatException branch
			// below and returns false.
			String s = setup.getString("SMTP_MODE", "0");
			int mode = Integer.parseInt(s.trim());
			if ( mode == 0 ) {
				if ( log.isDebugEnabled() ) {
					log.debug("Service is Disabled! Skip eMail sending! ModeStr='" + s + "'");
				}
				return false;
			}
			// Settings are copied into the work now, so the worker uses the values as they were at
			// send time.
			work.sender = setup.getString("SMTP_SEND_FROM", "").trim();
			work.host = mode == 1 ? "localhost" : setup.getString("SMTP_SERVER", "").trim();
			if ( work.sender.isEmpty() || work.host.isEmpty() ) {
				log.warn("SMTP Sender eMail or Server is not defined, but Service is enabled! Fix SMTP Configuration! Skip eMail sending!");
				return false;
			}
			String name = setup.getString("SMTP_SENDER_NAME", "").trim();
			// from is the formatted From header, while sender stays the bare address for MAIL FROM
			// and the Message-ID domain.
			work.from = MailHelper.formatAddress(work.sender, name.isEmpty() ? null : name);
			// Mode 1 keeps the work's defaults: port 25, no SSL or STARTTLS, no login, and
			// certificate and host name checking on.
			if ( mode != 1 ) {
				work.ssl = isOn(setup, "SMTP_USE_SSL");
				work.tls = isOn(setup, "SMTP_USE_TLS");
				work.untrusted = isOn(setup, "SMTP_ALLOW_UNTRUSTED_CERTS");
				// With STARTTLS but no SSL the port still comes from SMTP_PORT.
				work.port = work.ssl ? setup.getInteger("SMTP_SSL_PORT", 465) : setup.getInteger("SMTP_PORT", 25);
				String user = setup.getString("SMTP_USER", "").trim();
				// Login needs both a non-empty user and SMTP_LOGIN_MODE on; otherwise user stays
				// null and execute skips AUTH.
				if ( !user.isEmpty() && isOn(setup, "SMTP_LOGIN_MODE") ) {
					work.user = user;
					work.password = setup.getString("SMTP_PASSWORD", "");
				}
			}
		}
		catch ( RemoteException ex ) {
			log.error("Unable to get Setup Parameter: " + ex.getMessage(), ex);
			return false;
		}
		catch ( NumberFormatException nfe ) {
			log.error("Unable to parse MailService Mode! Skip eMail sending!");
			return false;
		}
		// true means only that the mail was queued; the outcome arrives later through the handler.
		workers.addWork(work);
		return true;
	}

	/**
	 * Sends one mail in one SMTP session on the worker thread and reports the result to the
	 * optional handler.
	 */
	private static class SmtpWork extends Work {

		final Mail mail;

		final MailSendResultHandler resultHandler;

		String host, sender, from, user, password;

		int port = 25;

		boolean ssl, tls, untrusted;

		SmtpWork(Mail mail, MailSendResultHandler resultHandler) {
			this.mail = mail;
			this.resultHandler = resultHandler;
		}

		/**
		 * Each failed step becomes an IOException carrying the server's last reply, which ends the
		 * session through the catch in execute.
		 */
		private static void check(AuthenticatingSMTPClient client, boolean ok) throws IOException {
			if ( !ok ) {
				throw new IOException("SMTP server " + client.getRemoteAddress() + ": " + client.getReplyString());
			}
		}

		public Object execute() {
			// With ssl the connection is TLS from the first byte; without it the session starts in
			// plain text and may be upgraded by execTLS.
			AuthenticatingSMTPClient client = new AuthenticatingSMTPClient("TLS", ssl, "UTF-8");
			try {
				if ( untrusted ) {
					client.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
				}
				else {
					client.setEndpointCheckingEnabled(true);
				}
				client.setConnectTimeout(TIMEOUT);
				client.setDefaultTimeout(TIMEOUT);
				client.connect(host, port);
				check(client, SMTPReply.isPositiveCompletion(client.getReplyCode()));
				String helo = client.getLocalAddress().getHostName();
				check(client, SMTPReply.isPositiveCompletion(client.ehlo(helo)));
				if ( tls ) {
					check(client, client.execTLS());
					// EHLO is repeated after STARTTLS because the server forgets the state from
					// before the TLS start.
					check(client, SMTPReply.isPositiveCompletion(client.ehlo(helo)));
				}
				if ( user != null ) {
					check(client, client.auth(AuthenticatingSMTPClient.AUTH_METHOD.PLAIN, user, password));
				}
				check(client, client.setSender(sender));
				// Stored recipients may carry display names, so each is parsed back to the bare
				// address for RCPT. Bcc addresses get RCPT but never appear in the header.
				for ( Iterable<String> list : List.of(mail.getTo(), mail.getCc(), mail.getBcc()) ) {
					for ( String rcpt : list ) {
						check(client, client.addRecipient(new InternetAddress(rcpt).getAddress()));
					}
				}
				String messageId = "<" + UUID.randomUUID() + "@" + sender.substring(sender.indexOf('@') + 1) + ">";
				Writer writer = client.sendMessageData();
				check(client, writer != null);
				writeHeaders(writer, messageId);
				mail.writeContent(writer);
				// Closing the writer ends the DATA block; completePendingCommand then reads
				// whether the server accepted the message.
				writer.close();
				check(client, client.completePendingCommand());
				client.logout();
				if ( log.isDebugEnabled() ) {
					log.debug("SMTP " + host + ":" + port + ": eMail send done! MessageId=" + messageId);
				}
				if ( resultHandler != null ) {
					resultHandler.onSend(messageId);
				}
				return messageId;
			}
			catch ( Exception ex ) {
				log.error("SMTP " + host + ":" + port + ": eMail send fail: " + ex.getMessage(), ex);
				if ( resultHandler != null ) {
					resultHandler.onSendError(ex);
				}
				// The exception is the work's result in place of the Message-ID.
				return ex;
			}
			finally {
				try {
					// This runs after success as well as failure; a disconnect error is only
					// logged at debug level.
					client.disconnect();
				}
				catch ( IOException ex ) {
					log.debug("SMTP disconnect: " + ex);
				}
			}
		}

		/** The message header; writeContent adds the content's own fields and the blank line. */
		private void writeHeaders(Writer writer, String messageId) throws IOException {
			// The Date is in the system zone. The Subject is written only when set and is encoded
			// only when it needs to be. A Cc line is added only for a non-empty list, and a Bcc
			// line never is. Extra headers come last and are written as they are.
			StringBuilder sb = new StringBuilder();
			sb.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())).append('\n');
			sb.append("From: ").append(from).append('\n');
			sb.append("To: ").append(String.join(", ", mail.getTo())).append('\n');
			if ( mail.getCc().iterator().hasNext() ) {
				sb.append("Cc: ").append(String.join(", ", mail.getCc())).append('\n');
			}
			if ( mail.getSubject() != null ) {
				sb.append("Subject: ").append(MimeUtility.encodeText(mail.getSubject(), "UTF-8", null)).append('\n');
			}
			sb.append("Message-ID: ").append(messageId).append('\n');
			sb.append("MIME-Version: 1.0\n");
			for ( Map.Entry<String, String> h : mail.getHeaders().entrySet() ) {
				sb.append(h.getKey()).append(": ").append(h.getValue()).append('\n');
			}
			writer.write(sb.toString());
		}
	}

	private static MailServiceApacheNet instance = null;

	/**
	 * Created on first use; the lock makes concurrent first calls share one instance and thus one
	 * work queue.
	 */
	public static synchronized MailService getInstance() {
		if ( instance == null ) {
			instance = new MailServiceApacheNet();
		}
		return instance;
	}
}
