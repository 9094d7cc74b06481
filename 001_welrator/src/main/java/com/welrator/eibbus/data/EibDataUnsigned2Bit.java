/*
 * One octet of which toLong keeps only the low two bits, so 0x07 reads as 3.
 */
package com.welrator.eibbus.data;

/**
 * Unsigned 2-bit number, 0..3.
 */
public class EibDataUnsigned2Bit extends EibDataRawTyped implements EibDataUnsigned {

	private static final long serialVersionUID = 1L;

	public EibDataUnsigned2Bit(EibType type, byte[] data) {
		super(type, 1, data);
	}

	public int getUnsigned() {
		return (int) toLong();
	}
}
