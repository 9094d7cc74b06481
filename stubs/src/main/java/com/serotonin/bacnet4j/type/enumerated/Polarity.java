/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** Relation of a binary present value to the physical state. */
public class Polarity extends Enumerated {
	public static final Polarity normal = new Polarity(0);
	public static final Polarity reverse = new Polarity(1);

	public Polarity(int value) {
		super(value);
	}
}
