package com.welrator.eibbus.data;

/**
 * KNX 3.007 / 3.008: a direction bit (bit 3: 1 up or increase, 0 down or decrease) and a 3-bit step
 * code (bits 0..2, 0 = stop); for example 9 increases, 1 decreases, 0 stops.
 */
public class EibDataControlled3Bit extends EibDataRawTyped implements EibDataUnsigned {

	private static final long serialVersionUID = 1L;

	public EibDataControlled3Bit(EibType type, byte[] data) {
		super(type, 3, data);
	}

	/** A 3.007 dimming step, value 0..15 as above. */
	public EibDataControlled3Bit(int value) {
		// Type 3.007; only the low four bits are kept, so 17 becomes 1 (decrease, step 1).
		this(EibType.Helper.makeEibType(0x3FF, 0x307), new byte[] { (byte) (value & 0x0F) });
	}

	public int getUnsigned() {
		return (int) toLong();
	}
}
