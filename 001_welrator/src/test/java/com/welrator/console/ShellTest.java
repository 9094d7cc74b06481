package com.welrator.console;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import com.welrator.tp.comp.Logger;

class ShellTest {

    /** Runs the lines through a ConsoleShell on System.in/System.out and gives what it printed. */
    static String console(String... lines) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes()));
            System.setOut(new PrintStream(buf, true));
            ConsoleShell sh = new ConsoleShell();
            sh.run();
            sh.out().flush();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    void helpListsTheBuiltinCommands() {
        String out = console("help");
        assertTrue(out.startsWith("Start embedded shell (Ver.1.2)"), out);
        assertTrue(out.contains("env(env) [subcmd],[variable],[value] : Manage Shell environment variables."), out);
        assertTrue(out.contains("exit(quit) : Exit shell."), out);
        assertTrue(console("nosuch").contains("Unknown command 'nosuch'!"));
    }

    @Test
    void envSetThenGet() {
        String out = console("env set,x,1", "env get,x", "env del,x", "env get,x");
        assertTrue(out.contains("x='1'"), out);
        assertTrue(out.contains("Variable 'x' is not defined!"), out);
    }

    @Test
    void jsonCommandLine() {
        String out = console("{\"trans\":\"t1\",\"cmd\":\"env\",\"subcmd\":\"get\",\"variable\":\"y\"}",
                "{\"trans\":\"t2\",\"cmd\":\"nosuch\"}");
        assertTrue(out.contains("trans:\"t1\""), out);
        assertTrue(out.contains("out:[\"Variable 'y' is not defined!\"]"), out);
        assertTrue(out.contains("{exitCode:-1;error:\"Unknown command 'nosuch'!"), out);
    }

    @Test
    void log4jSetAndListOverSocketShell() throws Exception {
        Logger.getLogger(ShellTest.class).info("registers the logger");
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        SocketShellServer server = new SocketShellServer(ss);
        try (Socket s = new Socket("127.0.0.1", ss.getLocalPort())) {
            s.setSoTimeout(10000);
            PrintWriter w = new PrintWriter(s.getOutputStream(), true);
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String name = ShellTest.class.getName();
            w.println("log4j DEBUG," + name);
            w.println("log4j list," + name);
            w.println("exit");
            StringBuilder sb = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) sb.append(line).append('\n');
            String out = sb.toString();
            assertTrue(out.contains("Set DEBUG log level for loggers '" + name + "':\nDEBUG\t" + name), out);
            assertTrue(out.contains("List of loggers '" + name + "':\nDEBUG\t" + name), out);
        } finally {
            server.shutdown();
        }
    }
}
