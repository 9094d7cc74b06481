package com.welrator.eibbus.data;

/**
 * KNX 5.xxx: one unsigned octet, 0..255; 5.001 and 5.003 scale it to 0..100 % and 0..360 deg.
 */
public class EibDataUnsigned8Bit extends EibDataRawTyped implements EibDataUnsigned {

	private static final long serialVersionUID = 1L;

	public EibDataUnsigned8Bit(EibType type, byte[] data) {
		super(type, 7, data);
	}

	public int getUnsigned() {
		// The raw octet 0..255, unscaled even for 5.001 and 5.003.
		return (int) toLong();
	}
}
