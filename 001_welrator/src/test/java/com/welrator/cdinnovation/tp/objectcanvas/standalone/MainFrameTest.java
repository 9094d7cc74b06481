/*
 * Runs the controller's MainFrame in a child JVM on a copied tp.root and drives its loopback
 * socket shell. The session lists projects and sub-groups, sets a variable that is made
 * runtime-logged, flushes the logger and sends a mail through a local GreenMail SMTP server. The
 * test checks the transcript, the log file and the received mail. It then stops the child through
 * RmiSetup, and the child must exit with 0 and leave one storage file.
 */
package com.welrator.cdinnovation.tp.objectcanvas.standalone;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.welrator.embed.gui.SetupIface;
import com.welrator.pprmi.PpRmiFactory;
import com.welrator.rmi.registry.Registry;

/** The controller started on the sample in its own JVM, its socket shell on loopback, stopped
 * through RmiSetup.stopGracefully well before the licence task. Its tp.root, a copy of the
 * stand-ins, holds a tp-logger.conf (ROTATE) and a tp-smtp.conf (a local GreenMail). */
class MainFrameTest {

    @Test
    void startAnswersTheShellAndStopsGracefully(@TempDir Path tmp) throws Exception {
        int port;
        // Port 0 makes the OS pick a free port, and the socket closes at once so the child can
        // bind that number for its shell.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Path root = tmp.resolve("tproot"), rtlog = tmp.resolve("rtlog"), prj = tmp.resolve("sample.prj.xml");
        String sample = new String(Files.readAllBytes(Paths.get("001_welrator/samples/sample.prj.xml")), "UTF-8");
        // The lazy [\s\S]*? spans line breaks up to the first rtLogLevel after the away name. Only
        // one group exists, so "$11" is group 1 followed by a literal 1, and that level goes from
        // 0 to 1.
        Files.write(prj, sample.replaceFirst("(<name>away</name>[\\s\\S]*?<rtLogLevel>)0", "$11").getBytes("UTF-8"));
        // Files.walk visits the root first and parents before children. The root's empty relative
        // path resolves to root itself, so each directory exists before its files are copied into
        // it.
        try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("tp.root")))) {
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, root.resolve(Paths.get(System.getProperty("tp.root")).relativize(f).toString()),
                        StandardCopyOption.COPY_ATTRIBUTES);
        }
        // Port 0 lets GreenMail pick a free port, which is read back after start and written into
        // tp-smtp.conf.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        Files.write(root.resolve("etc/tp-logger.conf"), ("LOGGER_TYPE=\"ROTATE\"\nLOGGER_DIR=\"" + rtlog + "/\"\n").getBytes());
        Files.write(root.resolve("etc/tp-smtp.conf"), ("SMTP_MODE=\"2\"\nSMTP_SERVER=\"127.0.0.1\"\nSMTP_PORT=\""
                + mail.getSmtp().getPort() + "\"\nSMTP_SEND_FROM=\"controller@home.example\"\n").getBytes());
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "-Djava.awt.headless=true",
                "-Dtp.root=" + root, "-Dtp.shell.port=" + port,
                "-cp", System.getProperty("java.class.path"), MainFrame.class.getName(),
                prj.toString(), tmp.resolve("ps").toString())
                .redirectErrorStream(true).redirectOutput(tmp.resolve("out.txt").toFile()).start();
        try {
            String out = null;
            // Up to 100 tries 200 ms apart give the child about 20 s to open its shell; out stays
            // null if no try connects.
            for (int i = 0; i < 100 && out == null; i++) {
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    // The 10 s read timeout keeps readLine from blocking if the child never closes
                    // the connection.
                    s.setSoTimeout(10000);
                    PrintWriter w = new PrintWriter(s.getOutputStream(), true);
                    w.println("prj-list");
                    w.println("sub-groups");
                    w.println("var home.away,set,1"); // logged: its rtLogLevel is 1
                    w.println("logger flush");
                    w.println("sendmail owner@home.example,Hello,From the controller");
                    // exit makes the child close the socket, so the read loop below reaches end of
                    // stream.
                    w.println("exit");
                    StringBuilder sb = new StringBuilder();
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    for (String line; (line = r.readLine()) != null; ) sb.append(line).append('\n');
                    out = sb.toString();
                } catch (java.net.ConnectException notYet) {
                    Thread.sleep(200);
                }
            }
            assertNotNull(out, "no socket shell");
            assertTrue(out.contains("Active Eib Projects (1 items)") && out.contains("| Sample"), out);
            assertTrue(out.contains("EIB Sub-Groups in Project (6 items)") && out.contains("1/1/1 | 1.001 Switch"), out);
            assertTrue(out.contains(">> Done.") && out.contains(">> Done!"), out);
            assertTrue(Files.size(rtlog.resolve("RtLog-00.csv")) > 0, "the runtime log");
            assertTrue(mail.waitForIncomingEmail(10000, 1), "no mail");
            assertEquals("Hello", mail.getReceivedMessages()[0].getSubject());

            Registry reg = PpRmiFactory.connectRegistry(1999, InetAddress.getLoopbackAddress());
            SetupIface setup = (SetupIface) reg.lookup("RmiSetup");
            assertEquals("TP1.0.0 EIB1.0.1 BUS1.0.0", setup.getString("PRODUCT_VERSION")); // Setup's firmware version
            assertTrue(setup.stopGracefully());
            // After stopGracefully returns true the child gets 20 s to exit, and its exit code
            // must be 0.
            assertTrue(p.waitFor(20, TimeUnit.SECONDS), "still running");
            assertEquals(0, p.exitValue());
            try (Stream<Path> files = Files.list(tmp)) {
                assertEquals(1, files.filter(f -> f.getFileName().toString().matches("ps\\.[-0-9a-f]+\\.xml")).count(), "storage");
            }
        } finally {
            // Runs on every path, so a failed assertion leaves neither the child JVM nor the mail
            // server running.
            p.destroyForcibly();
            mail.stop();
        }
    }
}
