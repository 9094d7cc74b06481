/*
 * Four octets read without sign: getLong gives FF FF FF FF as 4294967295, while getUnsigned's int
 * cast turns the same octets into -1.
 */
package com.welrator.eibbus.data;

/**
 * KNX 12.xxx: unsigned 4-octet number, 0..4294967295; getUnsigned wraps above 2^31-1.
 */
public class EibDataUnsigned32Bit extends EibDataRawTyped implements EibDataUnsigned, EibDataLong {

	private static final long serialVersionUID = 1L;

	public EibDataUnsigned32Bit(EibType type, byte[] data) {
		super(type, 10, data);
	}

	public int getUnsigned() {
		return (int) toLong();
	}

	public long getLong() {
		return toLong();
	}
}
