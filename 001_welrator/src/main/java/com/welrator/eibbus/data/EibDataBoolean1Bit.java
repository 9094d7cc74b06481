package com.welrator.eibbus.data;

/**
 * KNX 1.xxx: one bit, 0 or 1 (switch, up/down, open/close, ...).
 */
public class EibDataBoolean1Bit extends EibDataRawTyped implements EibDataBoolean {

	private static final long serialVersionUID = 1L;

	public EibDataBoolean1Bit(EibType type, byte[] data) {
		// Raw type 0 is one bit in one octet; fit pads or trims the data.
		super(type, 0, data);
	}

	public boolean getBoolean() {
		return toLong() != 0;
	}
}
