package com.welrator.cdinnovation.tp.objectcanvas.standalone;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welrator.embed.gui.SetupIface;
import com.welrator.pprmi.PpRmiFactory;
import com.welrator.rmi.registry.Registry;

/** The controller started on the sample in its own JVM, its socket shell on loopback, stopped
 * through RmiSetup.stopGracefully well before the licence task. */
class MainFrameTest {

    @Test
    void startAnswersTheShellAndStopsGracefully(@TempDir Path tmp) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "-Djava.awt.headless=true",
                "-Dtp.root=" + System.getProperty("tp.root"), "-Dtp.shell.port=" + port,
                "-cp", System.getProperty("java.class.path"), MainFrame.class.getName(),
                "001_welrator/samples/sample.prj.xml", tmp.resolve("ps").toString())
                .redirectErrorStream(true).redirectOutput(tmp.resolve("out.txt").toFile()).start();
        try {
            String out = null;
            for (int i = 0; i < 100 && out == null; i++) {
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    s.setSoTimeout(10000);
                    PrintWriter w = new PrintWriter(s.getOutputStream(), true);
                    w.println("prj-list");
                    w.println("sub-groups");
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

            Registry reg = PpRmiFactory.connectRegistry(1999, InetAddress.getLoopbackAddress());
            SetupIface setup = (SetupIface) reg.lookup("RmiSetup");
            try {
                setup.stopGracefully();
            } catch (Exception closedByExit) {
                // the controller may exit before it answers
            }
            assertTrue(p.waitFor(20, TimeUnit.SECONDS), "still running");
            assertEquals(0, p.exitValue());
        } finally {
            p.destroyForcibly();
        }
    }
}
