/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

/** The four status flags of an object: in alarm, fault, overridden, out of service. */
public class StatusFlags extends Encodable {
	private final boolean[] flags;

	public StatusFlags(boolean inAlarm, boolean fault, boolean overridden, boolean outOfService) {
		flags = new boolean[] { inAlarm, fault, overridden, outOfService };
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StatusFlags && java.util.Arrays.equals(((StatusFlags)obj).flags, flags);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(flags);
	}
}
