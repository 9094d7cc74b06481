/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;

/** Object type and instance number, unique within a device. */
public class ObjectIdentifier extends Encodable {
	private final ObjectType objectType;
	private final int instanceNumber;

	public ObjectIdentifier(ObjectType objectType, int instanceNumber) {
		this.objectType = objectType;
		this.instanceNumber = instanceNumber;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ObjectIdentifier && ((ObjectIdentifier)obj).objectType.equals(objectType)
				&& ((ObjectIdentifier)obj).instanceNumber == instanceNumber;
	}

	@Override
	public int hashCode() {
		return objectType.hashCode() * 31 + instanceNumber;
	}

	@Override
	public String toString() {
		return objectType + " " + instanceNumber;
	}
}
