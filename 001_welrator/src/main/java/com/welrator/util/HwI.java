package com.welrator.util;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Hardware identity of this machine: its first hardware MAC address and the id of the disk that
 * holds the root file system. The identity string is the hex form of the MAC's 6 bytes followed
 * by the disk id's bytes. Reads the machine only.
 */
public class HwI {

    private static final int MAC_LEN = 6;

    private HwI() {
    }

    /**
     * The first hardware MAC address (by interface index), or null when there is none.
     */
    public static byte[] getMac() {
        try {
            List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Sorting by index makes the choice the same on every run, whatever order the system
            // lists them in.
            nis.sort(Comparator.comparingInt(NetworkInterface::getIndex));
            for (NetworkInterface ni : nis) {
                // Loopback and virtual sub-interfaces give no card of their own.
                if (ni.isLoopback() || ni.isVirtual())
                    continue;
                byte[] mac = ni.getHardwareAddress();
                // Skips addresses of another length and all-zero ones.
                if (mac != null && mac.length == MAC_LEN && !Arrays.equals(mac, new byte[MAC_LEN]))
                    return mac;
            }
        } catch (SocketException ex) {
            // no interfaces to read
        }
        // Also null when the interfaces cannot be listed.
        return null;
    }

    /**
     * The id (serial, else WWID, else by-id name) of the disk that holds "/", or null when Linux
     * tells none.
     */
    public static byte[] getHdId() {
        try {
            String disk = rootDisk();
            if (disk == null)
                return null;
            // First non-empty file wins, in this order.
            for (String f : new String[] {"serial", "device/serial", "device/wwid"}) {
                File file = new File("/sys/block/" + disk + "/" + f);
                if (file.isFile()) {
                    // Trimmed since sysfs files end in a newline.
                    String id = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
                    if (id.length() > 0)
                        return id.getBytes(StandardCharsets.US_ASCII);
                }
            }
            String[] ids = new File("/dev/disk/by-id").list();
            if (ids != null) {
                // Sorted so the same link is chosen each time.
                Arrays.sort(ids);
                for (String id : ids) {
                    // Links to partitions resolve to names like "sda1" and so never match the
                    // disk.
                    if (new File("/dev/disk/by-id", id).getCanonicalFile().getName().equals(disk))
                        return id.getBytes(StandardCharsets.US_ASCII);
                }
            }
        } catch (IOException ex) {
            // unreadable: no id
        }
        return null;
    }

    /**
     * The block device name of the disk mounted at "/", e.g. "sda" for /dev/sda1.
     */
    private static String rootDisk() throws IOException {
        // Fields are space separated: device, then mount point; the first line that mounts "/"
        // from a /dev device wins.
        for (String line : Files.readAllLines(new File("/proc/self/mounts").toPath())) {
            String[] f = line.split(" ");
            if (f.length > 1 && f[1].equals("/") && f[0].startsWith("/dev/")) {
                // Follows links such as /dev/disk/by-uuid/... to the real device name.
                String dev = new File(f[0]).getCanonicalFile().getName();
                File sys = new File("/sys/class/block/" + dev);
                // Only partitions have this file; the parent of a partition's sysfs path is its
                // disk, e.g. "nvme0n1p2" gives "nvme0n1".
                if (new File(sys, "partition").exists())
                    return sys.getCanonicalFile().getParentFile().getName();
                return dev;
            }
        }
        return null;
    }

    /**
     * Parses "00:11:22:AA:BB:CC" (or with '-'), or null when it is no MAC address.
     */
    public static byte[] parseMac(String s) {
        // Parts of one digit pass too: "0:1:2:a:b:c" is accepted.
        String[] parts = s.trim().split("[:-]");
        if (parts.length != MAC_LEN)
            return null;
        byte[] mac = new byte[MAC_LEN];
        for (int i = 0; i < MAC_LEN; i++) {
            if (!parts[i].matches("[0-9a-fA-F]{1,2}"))
                return null;
            // Values above 127 become negative bytes.
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }

    /**
     * The identity string: hex of the MAC, then of the disk id (if any); null without a MAC.
     */
    public static String getHwIdStr(byte[] mac, byte[] hd) {
        if (mac == null || mac.length != MAC_LEN)
            return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : mac)
            sb.append(String.format("%02X", b & 0xFF));
        if (hd != null)
            for (byte b : hd)
                sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /**
     * The bytes of a hex string, or null when it is not one.
     */
    public static byte[] getArr(String s) {
        // Null, empty, odd length and non-hex text all give null, so getHwIdStr's output parses
        // back.
        if (s == null || s.length() == 0 || s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]*"))
            return null;
        byte[] arr = new byte[s.length() / 2];
        for (int i = 0; i < arr.length; i++)
            arr[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return arr;
    }

    /**
     * The MAC part of an identity, or null when it is too short.
     */
    public static byte[] getMac(byte[] hwId) {
        // The first 6 bytes; the array itself is left unchanged.
        return hwId.length < MAC_LEN ? null : Arrays.copyOf(hwId, MAC_LEN);
    }

    /**
     * The disk id part of an identity, or null when it has none.
     */
    public static byte[] getHdId(byte[] hwId) {
        // Exactly 6 bytes means a MAC with no disk part.
        return hwId.length <= MAC_LEN ? null : Arrays.copyOfRange(hwId, MAC_LEN, hwId.length);
    }
}
