/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.transport;

import com.serotonin.bacnet4j.npdu.ip.IpNetwork;

/** Carries requests over a network; the stand-in sends nothing. */
public class Transport {
	private final IpNetwork network;

	public Transport(IpNetwork network) {
		this.network = network;
	}

	@Override
	public String toString() {
		return "Transport[" + network + "]";
	}
}
