/*
 * run() sets up the socket and sends one greeting, then loops receiving packets and parsing each
 * with parsePacket into Properties; those carrying a UUID go to a GCHost, where a new host is
 * registered and refreshed in the background and a known one is updated with an event. A setup
 * failure ends run() before the loop starts. Otherwise it keeps running until the running thread
 * is interrupted, then closes the socket. getInstance hands out one shared driver.
 */
package com.welrator.globalcache;

import com.welrator.discovery.spi.DriverHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Properties;

/**
 * Listens for UDP multicast beacons and keeps one GCHost per UUID, creating it on first sight and
 * updating it afterwards. The system property tp.globalcache.address names another address to
 * greet (default the group 239.255.250.250).
 */
public class DiscoveryDriver extends DriverHelper {

    private DiscoveryDriver() {
        super(true, "GlobalCache");
    }

    @Override
    public void run() {
        MulticastSocket mcastSock = null;
        DatagramPacket datagram = new DatagramPacket(new byte[1500], 1500);
        try {
            // -Dtp.globalcache.address names the address greeted (default the group). For a
            // group the socket binds to the same port that the greeting is sent to, so beacons
            // sent to the group on that port are received here; for a plain address (such as
            // 127.0.0.1) it joins no group and takes a free port, where the device answers.
            String addr = System.getProperty("tp.globalcache.address");
            InetAddress sockGroup = addr != null ? InetAddress.getByName(addr) : InetAddress.getByAddress(
                new byte[] { (byte) 239, (byte) 255, (byte) 250, (byte) 250 });
            mcastSock = new MulticastSocket(sockGroup.isMulticastAddress() ? 9131 : 0);
            mcastSock.setReuseAddress(true);
            if (sockGroup.isMulticastAddress()) mcastSock.joinGroup(sockGroup);
            byte[] hello = "Hello".getBytes();
            DatagramPacket discoPacket = new DatagramPacket(hello, hello.length,
                                                            sockGroup, 9131);
            mcastSock.send(discoPacket);
        } catch (SocketException e1) {
            e1.printStackTrace(System.err);
            if (mcastSock != null) mcastSock.close();
            return;
        } catch (IOException e1) {
            e1.printStackTrace(System.err);
            if (mcastSock != null) mcastSock.close();
            return;
        }
        do {
            try {
                while (true) {
                    // The one-second timeout makes receive throw SocketTimeoutException when
                    // nothing arrives, so the interruption check of the outer loop still runs at
                    // least once a second on a silent network.
                    mcastSock.setSoTimeout(1000);
                    mcastSock.receive(datagram);
                    Properties prop = parsePacket(datagram);
                    // A null result means the payload did not start with AMXB<- or could not be
                    // decoded; the packet is dropped and control goes back to the interruption
                    // check.
                    if (prop == null) break;
                    // packets without a UUID are skipped without checking for interruption
                    String uuid = prop.getProperty("UUID");
                    if (uuid == null) continue;
                    GCHost host = (GCHost) getHost(uuid);
                    // The new host is registered before refresh() starts, and refresh() queries
                    // the device on its own thread, so this loop does not wait for those queries.
                    if (host == null) {
                        host = new GCHost(prop, datagram.getAddress());
                        addHost(host);
                        host.refresh();
                    } else {
                        // update(..., true) rewrites description, address and model from this
                        // beacon and dispatches an event; the GCHost constructor calls update with
                        // false, so a first sighting raises no event from update.
                        host.update(prop, datagram.getAddress(), true);
                    }
                    break;
                }
            } catch (SocketTimeoutException e) {
                // ignore
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (!Thread.currentThread().isInterrupted());
        mcastSock.close();
    }

    private static DiscoveryDriver instance = null;

    /**
     * Creates the single instance on first use; being synchronized, concurrent first calls cannot
     * make two drivers, and the private constructor leaves this as the only way to get one.
     */
    public static synchronized DiscoveryDriver getInstance() {
        if (instance != null) return instance;
        instance = new DiscoveryDriver();
        return instance;
    }

    private String dumpPacket(DatagramPacket datagram) {
        StringBuilder sb = new StringBuilder();
        sb.append("Udp[ src=").append(datagram.getAddress());
        sb.append(" len=").append(datagram.getLength());
        sb.append(" data='");
        String txtData;
        try {
            txtData = new String(datagram.getData(), datagram.getOffset(),
                                 datagram.getLength(), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            txtData = "";
        }
        sb.append(txtData).append("' ]");
        return sb.toString();
    }

    /**
     * Example: AMXB<-UUID=abc><-Model=GC-100-12> gives UUID=abc and Model=GC-100-12. State 0 looks
     * for '<', 1 needs '-' to open a name, 2 collects the name up to '=', 3 collects the value up
     * to '>'. Text between pairs is skipped, a '<' without '-' resets to 0, '=' inside a value is
     * kept, a repeated name overwrites the earlier value, and a pair cut off before '>' is
     * dropped.
     */
    private Properties parsePacket(DatagramPacket datagram) {
        String data;
        try {
            data = new String(datagram.getData(), datagram.getOffset(),
                              datagram.getLength(), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        if (!data.startsWith("AMXB<-")) return null;
        Properties res = new Properties();
        StringBuilder name = null;
        StringBuilder value = null;
        int state = 0;
        // Scanning starts at index 3 ('B') since the prefix is already checked; the '<' at index 4
        // and '-' at index 5 then open the first pair like any other.
        for (int x = 3; x < data.length(); x++) {
            char ch = data.charAt(x);
            switch (state) {
            case 0:
                if (ch == '<') state = 1;
                break;
            case 1:
                if (ch == '-') {
                    name = new StringBuilder();
                    state = 2;
                } else {
                    state = 0;
                }
                break;
            case 2:
                if (ch == '=') {
                    value = new StringBuilder();
                    state = 3;
                } else {
                    name.append(ch);
                }
                break;
            case 3:
                if (ch == '>') {
                    res.put(name.toString(), value.toString());
                    state = 0;
                } else {
                    value.append(ch);
                }
                break;
            }
        }
        return res;
    }
}
