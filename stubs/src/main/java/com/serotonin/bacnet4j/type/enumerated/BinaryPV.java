/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** Present value of a binary object. */
public class BinaryPV extends Enumerated {
	public static final BinaryPV inactive = new BinaryPV(0);
	public static final BinaryPV active = new BinaryPV(1);

	public BinaryPV(int value) {
		super(value);
	}
}
