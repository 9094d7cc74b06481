/*
 * A host record of type SER2NET whose description depends on the address: "Local Serial Ports" for
 * loopback, otherwise text that includes the address.
 */
package com.welrator.ser2net;

import com.welrator.discovery.spi.HostHelper;

import java.net.InetAddress;

public class S2NHost extends HostHelper {

	public S2NHost(String instanceId, String name, InetAddress inetAddr) {
		super("SER2NET", instanceId, name);
		
		setInetAddress(inetAddr);
		if (inetAddr.isLoopbackAddress())
			setDescription("Local Serial Ports");
		else
			setDescription("Remote Serial Ports on " + inetAddr.toString());
	}

}
