/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.service.confirmed;

/** Holds the state a reinitialize request asks for; the stand-in receives no requests. */
public class ReinitializeDeviceRequest {
	public static class ReinitializedStateOfDevice extends com.serotonin.bacnet4j.type.primitive.Enumerated {
		public ReinitializedStateOfDevice(int value) {
			super(value);
		}
	}
}
