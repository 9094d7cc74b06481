/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;

/** A single precision number. */
public class Real extends Encodable {
	private final float value;

	public Real(float value) {
		this.value = value;
	}

	public float floatValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Real && Float.compare(((Real)obj).value, value) == 0;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(value);
	}

	@Override
	public String toString() {
		return Float.toString(value);
	}
}
