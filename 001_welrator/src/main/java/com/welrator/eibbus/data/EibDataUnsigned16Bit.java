/*
 * Two octets read without sign, so FF FF gives 65535, which still fits the int returned by
 * getUnsigned.
 */
package com.welrator.eibbus.data;

/**
 * KNX 7.xxx: unsigned 2-octet number, 0..65535.
 */
public class EibDataUnsigned16Bit extends EibDataRawTyped implements EibDataUnsigned {

	private static final long serialVersionUID = 1L;

	public EibDataUnsigned16Bit(EibType type, byte[] data) {
		super(type, 8, data);
	}

	public int getUnsigned() {
		return (int) toLong();
	}
}
