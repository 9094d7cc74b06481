/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** Type of a BACnet object. */
public class ObjectType extends Enumerated {
	public static final ObjectType analogInput = new ObjectType(0);
	public static final ObjectType analogOutput = new ObjectType(1);
	public static final ObjectType analogValue = new ObjectType(2);
	public static final ObjectType binaryInput = new ObjectType(3);
	public static final ObjectType binaryOutput = new ObjectType(4);
	public static final ObjectType binaryValue = new ObjectType(5);
	public static final ObjectType device = new ObjectType(8);

	public ObjectType(int value) {
		super(value);
	}
}
