/*
 * Sends one parsed IR command twice over a device connection, each time with its own notifier.
 * Each notifier prints the state changes it is told about, prefixed with its name. main looks up
 * the host from the first argument, or uses a built-in default. After the two sends it waits 100
 * ms and stops the second send through its notifier. It then waits 50 seconds and releases the
 * connection.
 */
package com.welrator.ir.spi;

import com.welrator.globalcache.GC100Cmd;
import com.welrator.ir.IrCmd;
import com.welrator.ir.IrCmdVariant;
import com.welrator.ir.IrNotifier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TestSendIr {

    /**
     * Only codes 0, 1, 2 and 4 have labels. Any other state is printed as its number after the
     * name.
     */
    private static class TestIrNotifier extends IrNotifier {
        String name;

        TestIrNotifier(String name) {
            this.name = name;
        }

        @Override
        public void irNotify(int newState) {
            switch (newState) {
                case 0: System.out.println(name+".NONE"); break;
                case 1: System.out.println(name+".TRANSMIT"); break;
                case 2: System.out.println(name+".DONE"); break;
                case 4: System.out.println(name+".ERROR"); break;
                default: System.out.println(name+"."+newState);
            }
        }
    }

    public static void main(String[] args) {
        // The usage text is printed only as a hint. Execution goes on with the default host.
        if (args.length == 0) System.err.println("Usage: TestSendIr [GC-100 address] (default 192.168.20.12)");
        IrCmd ir = IrCmdGCIRE.parse("GC-IRE,38000,22,42A,54,42AAA,22,73,54,73AB,23,1760");
        try {
            InetAddress addr = InetAddress.getByName(args.length > 0 ? args[0] : "192.168.20.12");
            GC100Cmd cmd = GC100Cmd.getConnection(addr, false);
            TestIrNotifier notifier1 = new TestIrNotifier("Notifier1");
            TestIrNotifier notifier2 = new TestIrNotifier("Notifier2");
            // The two sends share port, command and variant. They differ only in the numeric
            // argument and in the notifier.
            cmd.sendIr("4:1", ir, IrCmdVariant.NONE, 50, notifier1);
            cmd.sendIr("4:1", ir, IrCmdVariant.NONE, 150, notifier2);
            Thread.sleep(100);
            // stopIr is called on the second send's notifier, 100 ms after both sends were issued.
            notifier2.stopIr();
            // Any notifier lines printed during this wait come from irNotify calls, not from main.
            Thread.sleep(50000);
            // Reached only when nothing in the try block threw first.
            GC100Cmd.releaseConnection(cmd);
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
