package com.welrator.globalcache;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a GlobalCache GC-100-12 (a device), on this machine only. It answers what
 * GC100Cmd sends on the command port (4998 by default): getdevices, getversion, get_IR/set_IR,
 * getstate/setstate, get_SERIAL/set_SERIAL, sendir (completeir; with repeat 0 not until stopir),
 * anything else "unknowncommand 14". Its serial modules listen on TCP port+m and hand each
 * connection on to one of the project's own emulators: module 1 to SherwoodEmulator, module 2 to
 * SpeakercraftEmulator. On UDP 9131 of its address it answers a discovery hello with its AMX
 * beacon, sent to the sender. It prints each command and reply.
 * Usage: GC100Device [command port (4998)] [address (127.0.0.1)]
 */
public class GC100Device implements Closeable {

    /** getdevices lines of a GC-100-12, by module */
    static final String[] MODULES = { null, "1 SERIAL", "1 SERIAL", "3 RELAY", "3 IR", "3 IR" };
    static final String[] EMULATORS = { null, "SherwoodEmulator", "SpeakercraftEmulator" };

    final InetAddress address;
    final ServerSocket command;
    final ServerSocket[] serial = new ServerSocket[MODULES.length];
    final DatagramSocket beacon;
    /** what set_IR, setstate and set_SERIAL stored, by command and connector */
    final Map<String, String> settings = new ConcurrentHashMap<String, String>();
    /** sendir with repeat 0 still running, by connector: its id */
    final Map<String, String> running = new ConcurrentHashMap<String, String>();

    public GC100Device(int port, InetAddress address) throws Exception {
        this.address = address;
        command = new ServerSocket(port, 50, address);
        for (int m = 1; m < EMULATORS.length; m++) {
            serial[m] = new ServerSocket(port + m, 50, address);
            Constructor<?> c = Class.forName("com.welrator.embed.tests." + EMULATORS[m] + "$SocketEmulatorServer")
                    .getDeclaredConstructor(ServerSocket.class);
            c.setAccessible(true);
            c.newInstance(serial[m]);
        }
        beacon = new DatagramSocket(new InetSocketAddress(address, 9131));
        thread(this::accept);
        thread(this::answerHellos);
    }

    static void thread(Runnable r) {
        Thread t = new Thread(r, "GC100Device");
        t.setDaemon(true);
        t.start();
    }

    void accept() {
        try {
            for (;;) {
                Socket s = command.accept();
                thread(() -> serve(s));
            }
        } catch (IOException closed) {
        }
    }

    /** Lines end with CR or LF; replies end with CR, as the device's do. */
    void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder line = new StringBuilder();
            for (int b; (b = in.read()) >= 0;) {
                if (b != '\r' && b != '\n') {
                    line.append((char) b);
                } else if (line.length() > 0) {
                    System.out.println("GC-100 > " + line);
                    for (String reply : answer(line.toString())) {
                        System.out.println("GC-100 < " + reply);
                        out.write((reply + "\r").getBytes(StandardCharsets.US_ASCII));
                    }
                    out.flush();
                    line.setLength(0);
                }
            }
        } catch (IOException gone) {
        }
    }

    String[] answer(String line) {
        String[] f = line.split(",");
        switch (f[0]) {
        case "getdevices":
            String[] r = new String[MODULES.length];
            for (int m = 1; m < MODULES.length; m++) r[m - 1] = "device," + m + "," + MODULES[m];
            r[MODULES.length - 1] = "endlistdevices";
            return r;
        case "getversion":
            return new String[] { "version," + f[1] + ",3.0-12" };
        case "get_IR":
        case "set_IR":
            return new String[] { "IR," + f[1] + "," + setting("IR," + f[1], f, "IR") };
        case "getstate":
        case "setstate":
            return new String[] { "state," + f[1] + "," + setting("state," + f[1], f, "0") };
        case "get_SERIAL":
        case "set_SERIAL":
            return new String[] { "SERIAL," + f[1] + "," + setting("SERIAL," + f[1], f, "9600,FLOW_NONE,PARITY_NO") };
        case "sendir": // sendir,<m:c>,<id>,<frequency>,<repeat>,...
            // Replies at once, sending no IR; a GC-100 sends completeir only after the IR has gone
            // out.
            if (!"0".equals(f[4])) return new String[] { "completeir," + f[1] + "," + f[2] };
            running.put(f[1], f[2]);
            return new String[0];
        case "stopir":
            String id = running.remove(f[1]);
            return id == null ? new String[0] : new String[] { "completeir," + f[1] + "," + id };
        default:
            return new String[] { "unknowncommand 14" };
        }
    }

    /** A set command stores the fields after the connector; a get returns what is stored. */
    String setting(String key, String[] f, String initial) {
        if (f[0].startsWith("set")) {
            settings.put(key, String.join(",", Arrays.copyOfRange(f, 2, f.length)));
        }
        return settings.getOrDefault(key, initial);
    }

    void answerHellos() {
        byte[] buf = new byte[1500];
        String text = "AMXB<-UUID=GC100_000C1E0ABCDE_GlobalCache><-SDKClass=Utility><-Make=GlobalCache>"
                + "<-Model=GC-100-12><-Revision=1.0.0><-Config-Name=GC-100><-Config-URL=http://"
                + address.getHostAddress() + "><-Status=Ready>\r";
        byte[] amxb = text.getBytes(StandardCharsets.US_ASCII);
        try {
            for (;;) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                beacon.receive(p);
                String hello = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                if (hello.startsWith("AMXB")) continue;
                System.out.println("GC-100 beacon to " + p.getSocketAddress() + " for '" + hello + "'");
                // A GC-100 sends its beacon unasked to a multicast group; this one only answers a
                // datagram, and to its sender.
                beacon.send(new DatagramPacket(amxb, amxb.length, p.getSocketAddress()));
            }
        } catch (IOException closed) {
        }
    }

    @Override
    public void close() throws IOException {
        command.close();
        for (ServerSocket s : serial) if (s != null) s.close();
        beacon.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4998;
        InetAddress address = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        new GC100Device(port, address);
        System.out.println("GC-100 stand-in: commands on " + address.getHostAddress() + ":" + port
                + ", RS232 1:1 (Sherwood) on " + (port + 1) + ", RS232 2:1 (Speakercraft) on " + (port + 2)
                + ", beacon on UDP 9131; Ctrl-C ends it");
        Thread.currentThread().join();
    }
}
