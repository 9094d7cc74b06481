/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** Units of an analog value. */
public class EngineeringUnits extends Enumerated {
	public static final EngineeringUnits noUnits = new EngineeringUnits(95);

	public EngineeringUnits(int value) {
		super(value);
	}
}
