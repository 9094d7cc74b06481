/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** Reliability of an object's value. */
public class Reliability extends Enumerated {
	public static final Reliability noFaultDetected = new Reliability(0);

	public Reliability(int value) {
		super(value);
	}
}
