package com.welrator.eibbus.data;

import java.io.Serializable;

/**
 * A value as it travels on the bus: a raw type (0..15, the size class of a group object) and its
 * data octets.
 */
public interface EibData extends Serializable {

	/** Raw type 0..15: 0..6 are 1 to 7 bits, 7 one octet, 8 two, 9 three, 10 four octets, ... */
	int getType();

	/** A copy of the data octets, most significant first. */
	byte[] getBytes();

	/** True when both carry the same data octets, whatever their types. */
	boolean equalsIgnoreType(EibData other);
}
