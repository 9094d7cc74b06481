package com.welrator.eibbus.data;

/**
 * KNX 2.xxx: 1-bit value with a control bit (bit 1 control, bit 0 value).
 */
public class EibDataControlled1Bit extends EibDataRawTyped implements EibDataBoolean {

	private static final long serialVersionUID = 1L;

	public EibDataControlled1Bit(EibType type, byte[] data) {
		super(type, 1, data);
	}

	public boolean getBoolean() {
		// Only the value bit counts; the control bit is ignored.
		return (toLong() & 1) != 0;
	}
}
