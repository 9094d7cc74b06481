package com.welrator.eibbus.data;

/**
 * KNX 4.xxx: one character, ASCII (4.001) or ISO 8859-1 (4.002).
 */
public class EibDataChar8Bit extends EibDataRawTyped implements EibDataChar {

	private static final long serialVersionUID = 1L;

	public EibDataChar8Bit(EibType type, byte[] data) {
		super(type, 7, data);
	}

	public char getChar() {
		// Octets 0..255 map to the same char codes, so ISO 8859-1 reads right.
		return (char) toLong();
	}
}
