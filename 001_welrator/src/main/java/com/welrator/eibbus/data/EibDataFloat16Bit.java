package com.welrator.eibbus.data;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

/**
 * KNX 9.xxx: 2-octet float, 0.01 * M * 2^E with a 12-bit two's complement mantissa M (sign in
 * bit 15, the rest in bits 0..10) and a 4-bit exponent E in bits 11..14.
 */
public class EibDataFloat16Bit extends EibDataRawTyped implements EibDataFloat {

	private static final long serialVersionUID = 1L;

	public EibDataFloat16Bit(EibType type, byte[] data) {
		super(type, 8, data);
	}

	public float getFloat() {
		return (float) decode((int) toLong());
	}

	public Object getValue() {
		return Double.valueOf(decode((int) toLong()));
	}

	protected boolean setValue(Object value) {
		Double x = NativeTypeConverter.makeDouble(value);
		if (x == null || x.isNaN())
			return false;
		// limit keeps the value in the range encode can code.
		fromLong(encode(limit(x.doubleValue())));
		return true;
	}

	static double decode(int raw) {
		int m = raw & 0x7FF;
		// Bit 15 is the mantissa's sign: taking 2048 off makes the 12-bit two's complement.
		if ((raw & 0x8000) != 0)
			m -= 2048;
		// Example: 0x0C1A has E 1 and M 1050, so 0.01 * 1050 * 2 = 21.0.
		return m * (1 << ((raw >> 11) & 0x0F)) / 100.0;
	}

	/** The nearest 2-octet float; v must lie in -671088.64..670760.96. */
	static int encode(double v) {
		double d = v * 100;
		int e = 0;
		// Halve until the mantissa fits -2048..2047; each halving raises the exponent by one.
		while (d < -2048 || d > 2047) {
			d /= 2;
			e++;
		}
		int m = (int) Math.round(d);
		// The low 11 bits of the two's complement go in, with bit 15 as sign: -1.00 gives -100,
		// coded 0x879C.
		return (m < 0 ? 0x8000 : 0) | (e << 11) | (m & 0x7FF);
	}
}
