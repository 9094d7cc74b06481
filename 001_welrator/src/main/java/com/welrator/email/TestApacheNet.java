/*
 * Runs a manual end-to-end check that sends one non-ASCII SimpleMail through MailServiceApacheNet,
 * using an in-memory Setup filled from the command-line server and port. Configuration selects
 * external mode with SSL and login mode 1. The main thread holds a monitor and waits on it until
 * the result handler signals success or failure.
 */
package com.welrator.email;

import com.welrator.embed.gui.Setup;
import com.welrator.embed.gui.SetupFactory;
import com.welrator.embed.gui.SetupHelper;
import com.welrator.embed.gui.SetupIface;
import com.welrator.rmi.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class TestApacheNet {

	/**
	 * Arguments: SMTP server and port (the port serves SMTP_PORT and SMTP_SSL_PORT).
	 */
	public static void main(String[] args) throws Exception {

		if (args.length < 2) {
			System.err.println("usage: com.welrator.email.TestApacheNet <smtp-server> <port>");
			return;
		}

		// The ports are stored as strings like every other value, since TestSetup keeps only
		// string entries.
		final SetupIface setup = new TestSetup();

		setup.setString("SMTP_MODE", "2");
		setup.setString("SMTP_SERVER", args[0]);
		setup.setString("SMTP_PORT", args[1]);
		setup.setString("SMTP_SSL_PORT", args[1]);
		setup.setString("SMTP_USE_SSL", "1");
		setup.setString("SMTP_USE_TLS", "0");
		setup.setString("SMTP_ALLOW_UNTRUSTED_CERTS", "0");
		setup.setString("SMTP_SEND_FROM", "jdoe@mail.example");
		setup.setString("SMTP_SENDER_NAME", "Maestro Controller");
		setup.setString("SMTP_USER", "jdoe");
		setup.setString("SMTP_PASSWORD", "<password>");
		setup.setString("SMTP_LOGIN_MODE", "1");

		// The values are filled in before the factory is installed and before the service is
		// obtained.
		Setup.setFactory((SetupFactory) setup);

		MailService smtp = MailServiceApacheNet.getInstance();

		Mail mail = new SimpleMail();
		mail.setFrom("jdoe@mail.example", "John Doe");
		mail.addTo("sender@company.example", "John Doe");
		mail.setSubject("Test Test message 6 + кирилица");
		mail.setContent("This is test content\nSecond line\n\nBest Regards,\njdoe\nДжон Доу\n");
		mail.setContentType("text/plain");
		mail.setEncoding("utf-8");

		// Any shared object works as the monitor; the handler and the main thread only need the
		// same reference.
		Object semaphore = "Semaphore";
		MailSendResultHandler handler = new MailSendResultHandler() {
			@Override
			public void onSend(String messageId) {
				System.out.println("Message send successfully! Message Id:"+messageId);
				synchronized (semaphore) {
					semaphore.notifyAll();
				}
			}

			@Override
			public void onSendError(Throwable sendException) {
				System.out.println("Message send failed: "+sendException.getMessage());
				sendException.printStackTrace();

				synchronized (semaphore) {
					semaphore.notifyAll();
				}
			}
		};


		// send is called while the monitor is held, so a callback that finishes quickly blocks on
		// synchronized until wait releases the monitor, and its notifyAll cannot be missed.
		synchronized (semaphore) {
			if (!smtp.send(mail, handler)) {
				System.out.println("Unable to send mail!");
				return;
			}
			semaphore.wait();
		}
		System.out.println("Exit!");
	}



	/**
	 * Setup backed by a HashMap that is guarded by its own lock. It acts as its own factory, and a
	 * key that was never set reads as null.
	 */
	private static class TestSetup extends SetupHelper implements SetupFactory {

		private final Map<String, String> data = new HashMap<String, String>();

		public String getString(String key) throws RemoteException {
			synchronized (data) {
				return data.get(key);
			}
		}

		public boolean setString(String key, String value) throws RemoteException {
			synchronized (data) {
				data.put(key, value);
			}
			return true;
		}

		@Override
		public SetupIface getSetupInstance() {
			return this;
		}
	}
}
