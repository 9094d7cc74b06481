package com.welrator.eibbus.data;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

/**
 * KNX 14.xxx: 4-octet IEEE 754 single precision float.
 */
public class EibDataFloat32Bit extends EibDataRawTyped implements EibDataFloat {

	private static final long serialVersionUID = 1L;

	public EibDataFloat32Bit(EibType type, byte[] data) {
		super(type, 10, data);
	}

	public float getFloat() {
		// The four octets are the IEEE bits, most significant first.
		return Float.intBitsToFloat((int) toLong());
	}

	/** The float as the double of its shortest decimal text, so 21.3f gives 21.3. */
	public Object getValue() {
		return Double.valueOf(Float.toString(getFloat()));
	}

	protected boolean setValue(Object value) {
		Double x = NativeTypeConverter.makeDouble(value);
		if (x == null || x.isNaN())
			return false;
		// With a type row, limit keeps the value within ±Float.MAX_VALUE, so the cast gives no
		// infinity.
		fromLong(Float.floatToIntBits((float) limit(x.doubleValue())));
		return true;
	}
}
