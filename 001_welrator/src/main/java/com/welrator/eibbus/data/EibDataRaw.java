package com.welrator.eibbus.data;

import java.util.Arrays;

import com.welrator.eibbus.spi.emi.NPDU;

/**
 * Untyped bus data: the raw type and the data octets of a group value.
 */
public class EibDataRaw implements EibData {

	private static final long serialVersionUID = 1L;

	/** Octets per raw type; raw type 15 has no fixed size. */
	private static final int[] SIZES = { 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 4, 6, 8, 10, 14, -1 };

	protected int type;
	protected byte[] data;

	public EibDataRaw(int type, byte[] data) {
		this.type = type;
		// The array is copied, so the caller may reuse it.
		this.data = data.clone();
	}

	public EibDataRaw(EibData other) {
		this(other.getType(), other.getBytes());
	}

	/**
	 * The data of a received frame. The frame does not tell the type, so it is taken from the
	 * size: 5 (6 bits) for short data, else the raw type of that many octets.
	 */
	public EibDataRaw(NPDU npdu) {
		if (npdu.shortData) {
			type = 5;
			// Short data is the low 6 bits of the first octet; an empty frame gives 0.
			data = new byte[] { (byte) (npdu.data.length > 0 ? npdu.data[0] & 0x3F : 0) };
		} else {
			type = 15;
			// Only raw types 7..14 are tried; a length with no type, such as 5 octets, stays type
			// 15.
			for (int i = 7; i < SIZES.length - 1; i++)
				if (SIZES[i] == npdu.data.length)
					type = i;
			data = npdu.data.clone();
		}
	}

	/** Octets of a raw type, -1 when it has no fixed size. */
	public static int getSize(int rawType) {
		return rawType >= 0 && rawType < SIZES.length ? SIZES[rawType] : -1;
	}

	/** Bits of a raw type: 1 to 7 for types 0..6, else 8 per octet. */
	public static int getBits(int rawType) {
		// Type 3 gives 4 bits, type 8 gives 16; type 15 gives -8.
		return rawType < 7 ? rawType + 1 : getSize(rawType) * 8;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte[] getBytes() {
		return data.clone();
	}

	/** The data as an unsigned number of the raw type's bits (at most 8 octets). */
	public long toLong() {
		long v = 0;
		// A long holds 8 octets; longer data keeps its first 8.
		for (int i = 0; i < data.length && i < 8; i++)
			v = (v << 8) | (data[i] & 0xFF);
		int bits = getBits(type);
		// Masks to the type's bits, so type 3 keeps the low 4; with no positive bit count or 64
		// bits, nothing is masked.
		return bits > 0 && bits < 64 ? v & ((1L << bits) - 1) : v;
	}

	/** Stores v in the data octets, most significant first. */
	protected void fromLong(long v) {
		// Fills from the last octet; what does not fit is dropped, so 0x1234 in one octet stores
		// 0x34.
		for (int i = data.length - 1; i >= 0; i--, v >>= 8)
			data[i] = (byte) v;
	}

	/** The value as a Java object; untyped data gives its unsigned number. */
	public Object getValue() {
		return Long.valueOf(toLong());
	}

	public boolean equalsIgnoreType(EibData other) {
		// Octets only; the types may differ.
		return other != null && Arrays.equals(data, other.getBytes());
	}

	public boolean equals(Object o) {
		return o instanceof EibData && ((EibData) o).getType() == type && equalsIgnoreType((EibData) o);
	}

	public int hashCode() {
		// Matches equals, which needs the same type and octets.
		return Arrays.hashCode(data) * 31 + type;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("raw").append(type).append(":");
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
