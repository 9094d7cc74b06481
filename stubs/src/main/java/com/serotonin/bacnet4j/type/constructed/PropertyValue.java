/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;

/** A property and the value written to it. */
public class PropertyValue extends Encodable {
	private final PropertyIdentifier propertyIdentifier;
	private final Encodable value;

	public PropertyValue(PropertyIdentifier propertyIdentifier, Encodable value) {
		this.propertyIdentifier = propertyIdentifier;
		this.value = value;
	}

	public PropertyIdentifier getPropertyIdentifier() {
		return propertyIdentifier;
	}

	public Encodable getValue() {
		return value;
	}
}
