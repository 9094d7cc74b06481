/*
 * Feeds scripted command lines to a ConsoleShell by swapping System.in and System.out, or to a
 * SocketShellServer over loopback, and checks the printed text. The cases cover help and unknown
 * commands, env variables, and JSON command lines with their trans, exitCode and error fields.
 * They also cover project commands on the started sample and log4j levels.
 */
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
import java.io.SequenceInputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welrator.eib.Load;
import com.welrator.eib.MidGroup;
import com.welrator.eib.Namespace;
import com.welrator.eib.ObjId;
import com.welrator.eib.Project;
import com.welrator.eib.ProjectShell;
import com.welrator.eib.SubGroup;
import com.welrator.eib.VDevice;
import com.welrator.eib.ctrl.EibTimer;
import com.welrator.eib.ctrl.Macro;
import com.welrator.eibbus.EibAddr;

import com.welrator.tp.comp.Logger;

class ShellTest {

    /** Runs the lines through a ConsoleShell on System.in/System.out and gives what it printed. */
    static String console(String... lines) {
        return console(lines(lines));
    }

    /**
     * Joins the lines with \n and adds one more, so ("a","b") gives "a\nb\n" and the last command
     * is a complete line.
     */
    static ByteArrayInputStream lines(String... lines) {
        return new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes());
    }

    static String console(InputStream input) {
        // The real streams are saved here and restored in finally, so a failing shell still leaves
        // the JVM's console for later tests. The shell is built while the swapped streams are
        // installed.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(input);
            System.setOut(new PrintStream(buf, true));
            ConsoleShell sh = new ConsoleShell();
            sh.run();
            // Flushed before the buffer is read, so output still held in the shell's writer is not
            // lost.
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
        // The first get prints x='1'; after del, the same get reports the variable as undefined.
        String out = console("env set,x,1", "env get,x", "env del,x", "env get,x");
        assertTrue(out.contains("x='1'"), out);
        assertTrue(out.contains("Variable 'x' is not defined!"), out);
    }

    @Test
    void jsonCommandLine() {
        // Each line is a JSON object. The first should echo its trans and wrap the output in
        // out:[...]; the second, an unknown cmd, gives exitCode -1 with the error text.
        String out = console("{\"trans\":\"t1\",\"cmd\":\"env\",\"subcmd\":\"get\",\"variable\":\"y\"}",
                "{\"trans\":\"t2\",\"cmd\":\"nosuch\"}");
        assertTrue(out.contains("trans:\"t1\""), out);
        assertTrue(out.contains("out:[\"Variable 'y' is not defined!\"]"), out);
        assertTrue(out.contains("{exitCode:-1;error:\"Unknown command 'nosuch'!"), out);
    }

    @Test
    void jsonParameterThatDoesNotParseGivesAnError() {
        ProjectShell.currentProject(); // registers the project commands
        // 9/9/9/9 has four parts, unlike the three-part 1/1/1 form, so the addr parameter fails
        // with exitCode -2. The env line after it shows the shell keeps reading.
        String out = console("{\"cmd\":\"sub-group\",\"addr\":\"9/9/9/9\"}", "env get,z");
        assertTrue(out.contains("exitCode:-2"), out);
        assertTrue(out.contains("error:\"Error in parameter ParamDef[ addr"), out);
        assertTrue(out.contains("Variable 'z' is not defined!"), out);
    }

    /** The sample with a macro added, started; each load is stopped well within its 60 s licence task. */
    @Test
    void projectCommandsOnTheRunningSample(@TempDir Path tmp) throws Exception {
        // The macro device is added before start so it runs with the project; m is its id, used in
        // the macro commands.
        Project prj = Project.loadProject("001_welrator/samples/sample.prj.xml", tmp.resolve("ps").toString());
        Macro mc = new Macro();
        VDevice macro = new VDevice(mc);
        prj.addVDevice(macro);
        try {
            assertTrue(prj.start(true));
            int m = macro.getId().getValue();
            Load load = mc.addLoad(new ObjId(-27, true)); // the shell enables no load
            load.setEnabled(true);
            load.setDelay(30);
            SubGroup light = (SubGroup) prj.get(EibAddr.parseEibAddr("1/1/1"));
            Namespace home = prj.getNamespace("home");
            // a group and a variable that are subscribed go away, then the subscriptions are read
            InputStream gone = new InputStream() {
                ByteArrayInputStream rest;
                public int read() {
                    if (rest == null) {
                        ((MidGroup) light.getParent()).removeSubGroup(light);
                        home.removeVariable(home.getVariable("away"));
                        rest = lines("sub-group-events del,1/1/*", "sub-group-events list", "var-events list");
                    }
                    return rest.read();
                }
            };
            String out = console(new SequenceInputStream(lines(
                    "schedule set,-27,DAILY,1,1,20260101070000",
                    "macro set," + m + ",-27,1", "macro start," + m, "macro stop," + m, "macro list",
                    "sub-group 1/1/1,send,1", "sub-groups 1/1/*",
                    "sub-group-events add,1/1/*,x", "var-events add,home.*,y"), gone));
            assertFalse(out.contains("Exception"), out);
            assertTrue(out.contains("Schedule.id=-27 type=2 idx=1 wd=0 srss=0 time=70000 enabled=true value=1"), out);
            assertTrue(out.contains(" Load.id=-27 enabled=true delay=30.0 data=1 name=\"Evening light\""), out);
            assertTrue(out.contains("id=" + m + " type=Macro running=false"), out);
            assertTrue(out.contains("1/1/1 | 1.001 Switch\t| Light on/off\t| 1.001 Switch="), out);
            assertTrue(out.contains("EIB Sub-Groups Event removed subscriptions (2 items)\n(del) 1/1/2 |"), out);
            assertTrue(out.contains("EIB Sub-Groups Event subscriptions (0 items)"), out);
            int left = 0; // the subscribed variables still in home
            for (java.util.Iterator<?> it = home.variables(); it.hasNext(); it.next()) left++;
            // The variable subscription count must equal what home still holds once away is
            // removed.
            assertTrue(out.contains("Variable Event subscriptions (" + left + " items)"), out);
        } finally {
            // The project and the shared EibTimer are stopped in finally, so later tests meet
            // neither a running project nor a running timer.
            prj.stop();
            EibTimer.shutdownTimer();
        }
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
            // DEBUG,name sets that logger's level and list,name prints it back, so both replies
            // show DEBUG and the name. exit closes the connection and ends the read loop.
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
