/*
 * Binds each TCP data port to a socket relay or an echo, where ser2net binds it to a serial
 * device, and answers a few control-port commands from one shared table of ports that showport
 * reads and setportconfig changes.
 */
package com.welrator.ser2net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a ser2net 3.x server (a device program; the control port dialect Ser2Net speaks;
 * Debian's ser2net 4 answers otherwise), on 127.0.0.1. The control port (telnet; negotiation is
 * skipped) shows the prompt "-> ", echoes each command line and answers version, showport [port],
 * setportconfig port config (kept, and shown again by showport) and exit, and prints each command.
 * Each data port relays its bytes to a device at host:port (an emulator) or, with none given,
 * echoes them.
 * Usage: Ser2NetDaemon [ctrl-port [data-port[=host:port]]...] (default 3999 4000 4001 4002 4003;
 * the data ports are /dev/ttyS0, /dev/ttyS1... in that order)
 */
public class Ser2NetDaemon {

    static class Port {
        String device;
        String config = "9600 NONE 1STOPBIT 8DATABITS LOCAL -RTSCTS";
        String target;
    }

    final Map<Integer, Port> ports = new LinkedHashMap<Integer, Port>();
    final List<ServerSocket> servers = new ArrayList<ServerSocket>();

    public Ser2NetDaemon(int ctrlPort, String... dataPorts) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        for (String d : dataPorts) {
            String[] kv = d.split("=", 2);
            Port p = new Port();
            p.device = "ttyS" + ports.size();
            p.target = kv.length > 1 ? kv[1] : null;
            final int tcp = Integer.parseInt(kv[0]);
            ports.put(tcp, p);
            final Port port = p;
            accept(new ServerSocket(tcp, 5, lo), s -> data(s, port));
        }
        accept(new ServerSocket(ctrlPort, 5, lo), this::control);
    }

    interface Session { void run(Socket s) throws IOException; }

    void accept(ServerSocket server, Session session) {
        servers.add(server);
        serve(server, session);
    }

    /** Accepts connections on server, each in its own daemon thread. */
    static void serve(final ServerSocket server, final Session session) {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    daemon(() -> {
                        try (Socket c = s) { session.run(c); } catch (IOException e) { }
                    });
                } catch (IOException e) { }
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "ser2net");
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        for (ServerSocket s : servers) s.close();
    }

    /** A data port: relay to the device at host:port, or echo. */
    void data(Socket s, Port p) throws IOException {
        if (p.target == null) {
            pump(s.getInputStream(), s.getOutputStream());
            return;
        }
        int colon = p.target.lastIndexOf(':');
        // Relays to a TCP endpoint, whereas ser2net opens the serial device that its configuration
        // names.
        try (Socket dev = new Socket(p.target.substring(0, colon), Integer.parseInt(p.target.substring(colon + 1)))) {
            daemon(() -> { try { pump(dev.getInputStream(), s.getOutputStream()); } catch (IOException e) { } });
            pump(s.getInputStream(), dev.getOutputStream());
        }
    }

    static void pump(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[512];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    void control(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        write(out, "-> ");
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) >= 0; ) {
            if (b == 255) { // telnet IAC: skip the command, or the whole subnegotiation
                int cmd = in.read();
                if (cmd == 250) {
                    for (int prev = 0, c; (c = in.read()) >= 0 && !(prev == 255 && c == 240); prev = c) { }
                } else if (cmd >= 251 && cmd <= 254) {
                    in.read();
                }
            } else if (b == '\r' || b == '\n') {
                if (line.length() == 0) continue;
                String cmd = line.toString().trim();
                line.setLength(0);
                write(out, cmd + "\r\n");
                System.out.println("control: " + cmd);
                if (cmd.equals("exit")) return;
                write(out, answer(cmd) + "-> ");
            } else if (b >= 32 && b < 127) {
                line.append((char) b);
            }
        }
    }

    synchronized String answer(String cmd) {
        String[] a = cmd.split("\\s+");
        StringBuilder sb = new StringBuilder();
        if (a[0].equals("version")) {
            sb.append("ser2net version 3.5\r\n");
        } else if (a[0].equals("showport")) {
            for (Map.Entry<Integer, Port> e : ports.entrySet()) {
                if (a.length > 1 && !a[1].equals(e.getKey().toString())) continue;
                Port p = e.getValue();
                // State and timeout are always printed as raw and 0 here, whatever the port's
                // configuration holds in ser2net.
                sb.append("TCP Port ").append(e.getKey()).append("\r\n  enable state: raw\r\n  timeout: 0\r\n")
                  .append("  device: /dev/").append(p.device).append("\r\n  device config: ").append(p.config).append("\r\n");
            }
            if (a.length > 1 && sb.length() == 0) sb.append("Invalid port number: ").append(a[1]).append("\r\n");
        } else if (a[0].equals("setportconfig") && a.length > 2) {
            // This stub only stores the config text for showport to print; ser2net applies it to
            // the serial line.
            Port p = ports.get(parsePort(a[1]));
            if (p == null) sb.append("Invalid port number: ").append(a[1]).append("\r\n");
            else p.config = String.join(" ", Arrays.copyOfRange(a, 2, a.length));
        } else {
            sb.append("Unknown command: ").append(a[0]).append("\r\n");
        }
        return sb.toString();
    }

    static int parsePort(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        int ctrl = args.length > 0 ? Integer.parseInt(args[0]) : 3999;
        String[] data = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length)
                : new String[] { "4000", "4001", "4002", "4003" };
        new Ser2NetDaemon(ctrl, data);
        System.out.println("ser2net: control port " + ctrl + ", data ports " + String.join(" ", data));
        Thread.currentThread().join();
    }
}
