/*
 * Sends mail through both mail services, the one from MailService.Factory and
 * MailServiceApacheNet, to GreenMail's SMTP and SMTPS servers on the loopback address. start
 * installs a Setup factory backed by a map to hold the keys that configure resets before each
 * test. send hands the mail to a service and returns a future that the Result handler completes
 * with the message id or the error. assertDelivered then compares the message GreenMail received
 * with what was sent. Further tests cover SMTPS certificate handling, a refused connection and
 * mode 0, which sends nothing.
 */
package com.welrator.email;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.welrator.embed.gui.Setup;
import com.welrator.embed.gui.SetupHelper;
import com.welrator.embed.gui.SetupIface;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Both mail services against GreenMail's SMTP and SMTPS servers on 127.0.0.1. */
class MailServiceTest {

    static GreenMail greenMail;
    static SetupIface setup;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets each server take a free port; configure reads the actual ports back.
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS) });
        greenMail.start();
        Map<String, String> data = new ConcurrentHashMap<>();
        // Keys the tests set are kept in this concurrent map.
        Setup.setFactory(() -> new SetupHelper() {
            public String getString(String key) {
                return data.get(key);
            }

            public boolean setString(String key, String value) {
                data.put(key, value);
                return true;
            }
        });
        setup = Setup.getInstance();
    }

    @AfterAll
    static void stop() {
        greenMail.stop();
    }

    @BeforeEach
    void configure() throws Exception {
        // Drops mail from earlier tests, so getReceivedMessages()[0] is the message just sent.
        greenMail.purgeEmailFromAllMailboxes();
        // Each test starts from SMTP on GreenMail's ports with SSL, TLS and untrusted certificates
        // off, then changes single keys.
        setup.setString("SMTP_MODE", "2");
        setup.setString("SMTP_SERVER", "127.0.0.1");
        setup.setString("SMTP_PORT", String.valueOf(greenMail.getSmtp().getPort()));
        setup.setString("SMTP_SSL_PORT", String.valueOf(greenMail.getSmtps().getPort()));
        setup.setString("SMTP_USE_SSL", "0");
        setup.setString("SMTP_USE_TLS", "0");
        setup.setString("SMTP_ALLOW_UNTRUSTED_CERTS", "0");
        setup.setString("SMTP_SEND_FROM", "controller@home.example");
        setup.setString("SMTP_SENDER_NAME", "Controller");
    }

    static class Result implements MailSendResultHandler {
        /**
         * Completed by onSend or onSendError, so the test can wait on it with a timeout.
         */
        final CompletableFuture<String> id = new CompletableFuture<>();

        public void onSend(String messageId) {
            id.complete(messageId);
        }

        public void onSendError(Throwable sendException) {
            id.completeExceptionally(sendException);
        }
    }

    /** Sends the mail the MailBlock builds and returns what the handler got. */
    static CompletableFuture<String> send(MailService service) {
        SimpleMail mail = new SimpleMail();
        mail.addTo("joe@home.example", "Joe Doe");
        mail.setSubject("Door open");
        mail.setContent("The front door is open.");
        Result result = new Result();
        // send returns true when the service accepts the mail; delivery and the handler call
        // follow later.
        assertTrue(service.send(mail, result));
        return result.id;
    }

    static void assertDelivered(String messageId) throws Exception {
        // Waits up to 10 s for one message to arrive.
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage msg = greenMail.getReceivedMessages()[0];
        // The id passed to onSend must be the Message-ID of the delivered mail.
        assertEquals(messageId, msg.getMessageID());
        assertEquals("Door open", msg.getSubject());
        // Trimmed because the delivered body may end with a line break.
        assertEquals("The front door is open.", String.valueOf(msg.getContent()).trim());
        InternetAddress to = (InternetAddress) msg.getRecipients(Message.RecipientType.TO)[0];
        assertEquals("joe@home.example", to.getAddress());
        assertEquals("Joe Doe", to.getPersonal());
        InternetAddress from = (InternetAddress) msg.getFrom()[0];
        assertEquals("controller@home.example", from.getAddress());
        assertEquals("Controller", from.getPersonal());
    }

    @Test
    void javaxServiceDeliversOverExternalSmtp() throws Exception {
        // The Factory's service sends over plain SMTP here.
        String id = send(MailService.Factory.getInstance()).get(10, TimeUnit.SECONDS);
        assertDelivered(id);
    }

    @Test
    void apacheNetDeliversOverSmtpsOnlyWithUntrustedCertsAllowed() throws Exception {
        setup.setString("SMTP_USE_SSL", "1");
        // With SSL on, the service uses the SMTPS port; its certificate is refused while untrusted
        // certificates are not allowed, so the handler gets an error.
        CompletableFuture<String> refused = send(MailServiceApacheNet.getInstance());
        assertThrows(ExecutionException.class, () -> refused.get(10, TimeUnit.SECONDS));
        setup.setString("SMTP_ALLOW_UNTRUSTED_CERTS", "1");
        // Once untrusted certificates are allowed, the same send is delivered.
        assertDelivered(send(MailServiceApacheNet.getInstance()).get(10, TimeUnit.SECONDS));
    }

    @Test
    void refusedConnectionReachesOnSendError() throws Exception {
        int closed;
        // The socket is closed as soon as its port is known, so nothing listens there when the
        // services connect.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        setup.setString("SMTP_PORT", String.valueOf(closed));
        // Both services accept the mail and then report the failure through onSendError.
        for (MailService service : List.of(MailService.Factory.getInstance(), MailServiceApacheNet.getInstance())) {
            CompletableFuture<String> id = send(service);
            assertThrows(ExecutionException.class, () -> id.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void mode0SendsNothing() throws Exception {
        setup.setString("SMTP_MODE", "0");
        for (MailService service : List.of(MailService.Factory.getInstance(), MailServiceApacheNet.getInstance())) {
            Result result = new Result();
            // In mode 0, send returns false and never calls the handler.
            assertFalse(service.send(new SimpleMail(), result));
            assertFalse(result.id.isDone());
        }
        // No mail reached the server.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
