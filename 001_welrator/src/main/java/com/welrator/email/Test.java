package com.welrator.email;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

/**
 * A standalone check that sends one plain message straight through commons-email to the SMTP
 * server and port given as arguments, with no Setup configuration involved.
 */
public class Test {

	public static void main(String[] args) {

		if (args.length < 2) {
			System.err.println("usage: com.welrator.email.Test <smtp-server> <port>");
			return;
		}
		SimpleEmail email = new SimpleEmail();
		try {
			email.setHostName(args[0]);
			email.setSmtpPort(Integer.parseInt(args[1]));
			email.addTo("recipient@mail.example", "John Doe");
			email.setFrom("sender@company.example", "John Doe");
			email.setSubject("Test message #1");
			email.setMsg("This is a simple test of commons-email");

			System.out.println("Start Sending!");

			long beg = System.currentTimeMillis();
			email.send();
			long now = System.currentTimeMillis();

			System.out.println("Sended for "+(now-beg)+"ms.");
		}
		catch (EmailException me) {
			me.printStackTrace(System.err);
		}
	}
}
