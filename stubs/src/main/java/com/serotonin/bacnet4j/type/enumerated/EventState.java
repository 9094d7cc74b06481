/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** Event state of an object. */
public class EventState extends Enumerated {
	public static final EventState normal = new EventState(0);

	public EventState(int value) {
		super(value);
	}
}
