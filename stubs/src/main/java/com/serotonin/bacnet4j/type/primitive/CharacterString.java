/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;

/** A text value. */
public class CharacterString extends Encodable {
	private final String value;

	public CharacterString(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CharacterString && java.util.Objects.equals(((CharacterString)obj).value, value);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
