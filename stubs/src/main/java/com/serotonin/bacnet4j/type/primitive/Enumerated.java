/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;

/** An enumerated BACnet value: equal when of the same type and number. */
public class Enumerated extends Encodable {
	private final int value;

	public Enumerated(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && ((Enumerated)obj).value == value;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + value;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + value + ")";
	}
}
