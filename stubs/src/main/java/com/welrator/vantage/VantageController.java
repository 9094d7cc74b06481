package com.welrator.vantage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Vantage lighting controller (a device): its line protocol over TCP, the one
 * VanProto speaks, on 127.0.0.1. It answers version, status all, GETLOAD v,
 * GETBLIND v, GETLED v, LOAD v x, BLIND v OPEN|CLOSE|STOP|POS x, BTN v [PRESS|RELEASE] and
 * TASK v PRESS|RELEASE|HOLD with "R:&lt;CMD&gt; args", anything else with R:ERROR:n "text"; it
 * keeps the load and blind levels it is sent (0 until then) and pushes "S:LOAD v x" and
 * "S:BLIND v x" to the clients that asked for status when one changes. Lines end with CR/LF; it
 * prints each command it gets.
 * Usage: VantageController [port] (default 3001)
 */
public class VantageController {

    final Map<String, Double> levels = new HashMap<String, Double>();
    final CopyOnWriteArrayList<OutputStream> statusClients = new CopyOnWriteArrayList<OutputStream>();
    final ServerSocket server;

    public VantageController(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "Vantage");
        t.setDaemon(true);
        t.start();
    }

    void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> {
                    try (Socket c = s) { session(c); } catch (IOException e) { }
                }, "Vantage");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    void session(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out = s.getOutputStream();
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty()) continue;
                String[] a = line.trim().split("\\s+");
                System.out.println("command: " + line.trim());
                String reply;
                try {
                    reply = answer(a, out);
                } catch (RuntimeException e) { // a missing or bad VID or value
                    reply = "R:ERROR:4 \"Invalid parameter\"";
                }
                if (reply != null) send(out, reply);
            }
        } finally {
            statusClients.remove(out);
        }
    }

    String answer(String[] a, OutputStream out) throws IOException {
        String cmd = a[0].toUpperCase(Locale.ROOT);
        switch (cmd) {
        case "VERSION":
            return "R:VERSION 3.2.1";
        case "STATUS":
            if (!statusClients.contains(out)) statusClients.add(out);
            return "R:STATUS " + a[1].toUpperCase(Locale.ROOT);
        case "GETLOAD":
        case "GETBLIND":
            return "R:" + cmd + " " + vid(a) + " " + level(cmd.substring(3), vid(a));
        case "GETLED":
            // Always 0 here, whatever was sent; the controller reports the LED's actual state.
            return "R:GETLED " + vid(a) + " 0";
        case "LOAD":
            return set(out, "LOAD", vid(a), Double.parseDouble(a[2]), a[2]);
        case "BLIND": {
            String op = oneOf(a[2], "OPEN", "CLOSE", "STOP", "POS");
            // Blinds reach the new level at once here, and STOP keeps the stored level; a real
            // blind moves over time.
            double to = op.equals("OPEN") ? 100 : op.equals("CLOSE") ? 0 : op.equals("POS") ? Double.parseDouble(a[3]) : Double.NaN;
            return set(out, "BLIND", vid(a), to, op.equals("POS") ? op + " " + a[3] : op);
        }
        case "BTN":
            // Only acknowledged here; on the controller a button or task runs its programming.
            return "R:BTN " + vid(a) + (a.length > 2 ? " " + oneOf(a[2], "PRESS", "RELEASE") : "");
        case "TASK":
            return "R:TASK " + vid(a) + " " + oneOf(a[2], "PRESS", "RELEASE", "HOLD");
        default:
            return "R:ERROR:1 \"Invalid command\"";
        }
    }

    static int vid(String[] a) {
        return Integer.parseInt(a[1]);
    }

    static String oneOf(String s, String... allowed) {
        for (String x : allowed) if (x.equalsIgnoreCase(s)) return x;
        throw new IllegalArgumentException(s);
    }

    synchronized String level(String kind, int vid) {
        Double v = levels.get(kind + vid);
        return String.format(Locale.ROOT, "%.3f", v != null ? v : 0.0);
    }

    /** Answers R:KIND vid args, then pushes the new level if it changed (NaN, for STOP, keeps it). */
    String set(OutputStream out, String kind, int vid, double value, String args) throws IOException {
        send(out, "R:" + kind + " " + vid + " " + args);
        if (Double.isNaN(value)) return null;
        value = Math.max(0, Math.min(100, value));
        synchronized (this) {
            Double old = levels.put(kind + vid, value);
            if (old != null ? old == value : value == 0) return null;
        }
        for (OutputStream o : statusClients) {
            try { send(o, "S:" + kind + " " + vid + " " + level(kind, vid)); } catch (IOException e) { statusClients.remove(o); }
        }
        return null;
    }

    static void send(OutputStream out, String line) throws IOException {
        synchronized (out) {
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3001;
        new VantageController(port);
        System.out.println("Vantage controller on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
