/*
 * A 4-octet value read as two's complement through isSigned; octets FF FF FF FF give -1 from
 * getSigned.
 */
package com.welrator.eibbus.data;

/**
 * KNX 13.xxx: signed 4-octet number.
 */
public class EibDataSigned32Bit extends EibDataRawTyped implements EibDataSigned {

	private static final long serialVersionUID = 1L;

	public EibDataSigned32Bit(EibType type, byte[] data) {
		super(type, 10, data);
	}

	protected boolean isSigned() {
		return true;
	}

	public int getSigned() {
		return (int) toLong();
	}
}
