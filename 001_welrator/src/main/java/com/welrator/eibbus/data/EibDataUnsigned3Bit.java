/*
 * One octet of which toLong keeps only the low three bits, so 0x0F reads as 7.
 */
package com.welrator.eibbus.data;

/**
 * Unsigned 3-bit number, 0..7.
 */
public class EibDataUnsigned3Bit extends EibDataRawTyped implements EibDataUnsigned {

	private static final long serialVersionUID = 1L;

	public EibDataUnsigned3Bit(EibType type, byte[] data) {
		super(type, 2, data);
	}

	public int getUnsigned() {
		return (int) toLong();
	}
}
