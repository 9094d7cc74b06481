/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.npdu.ip;

/** BACnet/IP network settings; the stand-in only keeps them. */
public class IpNetwork {
	private final String broadcastIp;
	private final int port;

	public IpNetwork(String broadcastIp, int port) {
		this.broadcastIp = broadcastIp;
		this.port = port;
	}

	@Override
	public String toString() {
		return broadcastIp + ":" + port;
	}
}
