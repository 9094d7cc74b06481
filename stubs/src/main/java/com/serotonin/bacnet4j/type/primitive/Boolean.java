/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;

/** A boolean value. */
public class Boolean extends Encodable {
	private final boolean value;

	public Boolean(boolean value) {
		this.value = value;
	}

	public boolean booleanValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Boolean && ((Boolean)obj).value == value;
	}

	@Override
	public int hashCode() {
		return value ? 1 : 0;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
