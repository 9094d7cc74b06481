/*
 * A 2-octet value whose isSigned makes toLong subtract 65536 when bit 15 is set, so octets FF FE
 * read as -2.
 */
package com.welrator.eibbus.data;

/**
 * KNX 8.xxx: signed 2-octet number, -32768..32767.
 */
public class EibDataSigned16Bit extends EibDataRawTyped implements EibDataSigned {

	private static final long serialVersionUID = 1L;

	public EibDataSigned16Bit(EibType type, byte[] data) {
		super(type, 8, data);
	}

	protected boolean isSigned() {
		return true;
	}

	public int getSigned() {
		return (int) toLong();
	}
}
