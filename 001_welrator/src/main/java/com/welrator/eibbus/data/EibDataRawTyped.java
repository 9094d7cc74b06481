package com.welrator.eibbus.data;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

/**
 * Bus data of a known datapoint type. This base codes whole numbers of the raw type's bits,
 * signed or not, and scales them when the type's Java value is a Double (KNX 5.001 percent,
 * 5.003 angle); subclasses code the other forms.
 */
public class EibDataRawTyped extends EibDataRaw {

	private static final long serialVersionUID = 1L;

	protected final EibType eibType;

	protected EibDataRawTyped(EibType eibType, int rawType, byte[] data) {
		// fit sizes the array to the raw type before EibDataRaw copies it.
		super(rawType, fit(data, getSize(rawType)));
		this.eibType = eibType;
	}

	private static byte[] fit(byte[] data, int size) {
		if (data.length == size)
			return data;
		byte[] res = new byte[size];
		// Keeps the last, least significant octets right-aligned with zeros in front: 01 02 03 to
		// size 2 gives 02 03, 05 gives 00 05.
		System.arraycopy(data, Math.max(0, data.length - size), res, Math.max(0, size - data.length),
				Math.min(size, data.length));
		return res;
	}

	public EibType getEibType() {
		return eibType;
	}

	public EibTypeDef getEibTypeDef() {
		return eibType == null ? null : eibType.getEibTypeDef();
	}

	protected boolean isSigned() {
		return false;
	}

	public long toLong() {
		long v = super.toLong();
		int bits = getBits(type);
		// Sign extension: with 8 bits, 0xFF gives 255 - 256 = -1.
		if (isSigned() && bits < 64 && (v & (1L << (bits - 1))) != 0)
			v -= 1L << bits;
		return v;
	}

	private Class nativeType() {
		EibTypeDef d = getEibTypeDef();
		// Without a type row the value is a plain Long.
		return d == null ? Long.class : d.getNativeJavaType();
	}

	/** Java units per bus step: the type's maximum over the raw maximum, for Double types. */
	private double scale() {
		EibTypeDef d = getEibTypeDef();
		// Double types here have a type row; for 5.001 this is 100 / 255 per step.
		return nativeType() == Double.class ? d.getMaximum().doubleValue() / ((1L << getBits(type)) - 1) : 1;
	}

	public Object getValue() {
		long v = toLong();
		Class n = nativeType();
		if (n == Boolean.class)
			return Boolean.valueOf(v != 0);
		if (n == Double.class)
			return Double.valueOf(Math.round(v * scale() * 100) / 100.0);
		if (n == Character.class)
			return Character.valueOf((char) v);
		if (n == Integer.class)
			return Integer.valueOf((int) v);
		return Long.valueOf(v);
	}

	/**
	 * Sets the data from a Java value, limited to the type's range.
	 * @return false when the value cannot be converted
	 */
	protected boolean setValue(Object value) {
		Class n = nativeType();
		Number num;
		if (n == Boolean.class) {
			Boolean b = NativeTypeConverter.makeBoolean(value);
			// Booleans code as 1 and 0.
			num = b == null ? null : Integer.valueOf(b.booleanValue() ? 1 : 0);
		} else if (n == Character.class) {
			Character c = NativeTypeConverter.makeCharacter(value);
			num = c == null ? null : Integer.valueOf(c.charValue());
		} else
			num = NativeTypeConverter.makeNumber(value);
		if (num == null || Double.isNaN(num.doubleValue()))
			return false;
		// First limited to the type's range, then clamped to what the raw bits hold.
		double x = limit(num.doubleValue());
		int bits = getBits(type);
		// 8 signed bits give -128..127, unsigned 0..255.
		long lo = isSigned() ? -(1L << (bits - 1)) : 0;
		long hi = isSigned() ? (1L << (bits - 1)) - 1 : (1L << bits) - 1;
		// Rounds to the nearest step: 50 % on 5.001 is 50 / 0.392 = 127.5, stored as 128.
		fromLong(Math.max(lo, Math.min(hi, Math.round(x / scale()))));
		return true;
	}

	/** x limited to the type's minimum and maximum. */
	protected double limit(double x) {
		EibTypeDef d = getEibTypeDef();
		// Without a row the value is not limited here; setValue still clamps to the raw bits.
		return d == null ? x : Math.max(d.getMinimum().doubleValue(), Math.min(d.getMaximum().doubleValue(), x));
	}

	public String toString() {
		EibTypeDef d = getEibTypeDef();
		return (d == null ? "" : d.getDisplayName() + "=") + NativeTypeConverter.makeString(getValue());
	}
}
