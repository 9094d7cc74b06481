/*
 * Three octets read without sign; FF FF FF gives 16777215, well inside the int returned by
 * getUnsigned.
 */
package com.welrator.eibbus.data;

/**
 * Unsigned 3-octet number, 0..16777215.
 */
public class EibDataUnsigned24Bit extends EibDataRawTyped implements EibDataUnsigned {

	private static final long serialVersionUID = 1L;

	public EibDataUnsigned24Bit(EibType type, byte[] data) {
		super(type, 9, data);
	}

	public int getUnsigned() {
		return (int) toLong();
	}
}
