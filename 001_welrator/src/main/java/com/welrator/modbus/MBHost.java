/*
 * Discovery host entry of type ModBus. Its description says local ports for a loopback address and
 * otherwise names the remote address.
 */
package com.welrator.modbus;

import com.welrator.discovery.spi.HostHelper;

import java.net.InetAddress;

public class MBHost extends HostHelper {

    public MBHost(String id, String name, InetAddress addr) {
        super("ModBus", id, name);
        setInetAddress(addr);

        if (addr.isLoopbackAddress())
            setDescription("Local ModBus Ports");
        else
            setDescription("Remote ModBus Ports on " + addr.toString());
    }

}
