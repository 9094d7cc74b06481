package com.welrator.eibbus.data;

/**
 * KNX 6.020: status octet, five status bits A..E and a 3-bit mode (bits 0..2).
 */
public class EibDataStatusMode8Bit extends EibDataRawTyped implements EibDataUnsigned {

	private static final long serialVersionUID = 1L;

	public EibDataStatusMode8Bit(EibType type, byte[] data) {
		super(type, 7, data);
	}

	public int getUnsigned() {
		// The whole octet, status bits and mode together, 0..255.
		return (int) toLong();
	}
}
