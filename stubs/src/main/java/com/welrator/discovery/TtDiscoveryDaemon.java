package com.welrator.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Stand-in for the controller's discovery daemon (a device program): listens on UDP on 127.0.0.1
 * and answers each "[TTDISC_REQUEST]" to its sender with "# [TTDISC_RESPONSE]" and one
 * KEY = "value" line per argument, the lines TpDiscoveryDriver reads (DEVICE_UID, PRODUCT_NAME,
 * PRODUCT_SERIAL, LICENSE_CONSUMER, FIRMWARE_TP, FIRMWARE_EIB, FIRMWARE_BUS).
 *
 * Usage: TtDiscoveryDaemon port KEY=value...
 */
public class TtDiscoveryDaemon
{
    public static void main(String[] args) throws IOException
    {
        StringBuilder reply = new StringBuilder("# [TTDISC_RESPONSE]\n");
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            reply.append(args[i], 0, eq).append(" = \"").append(args[i].substring(eq + 1)).append("\"\n");
        }
        byte[] res = reply.toString().getBytes();
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])))) {
            DatagramPacket req = new DatagramPacket(new byte[1500], 1500);
            while (true) {
                req.setLength(1500);
                socket.receive(req);
                if (!new String(req.getData(), 0, req.getLength()).trim().equals("[TTDISC_REQUEST]")) continue;
                socket.send(new DatagramPacket(res, res.length, req.getSocketAddress()));
                System.out.println("answered " + req.getSocketAddress());
            }
        }
    }
}
