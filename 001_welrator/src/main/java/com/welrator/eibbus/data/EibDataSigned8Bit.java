/*
 * One octet read as two's complement through isSigned: 0x80 gives -128, and setValue clamps input
 * to -128..127.
 */
package com.welrator.eibbus.data;

/**
 * KNX 6.xxx: signed octet, -128..127.
 */
public class EibDataSigned8Bit extends EibDataRawTyped implements EibDataSigned {

	private static final long serialVersionUID = 1L;

	public EibDataSigned8Bit(EibType type, byte[] data) {
		super(type, 7, data);
	}

	protected boolean isSigned() {
		return true;
	}

	public int getSigned() {
		return (int) toLong();
	}
}
