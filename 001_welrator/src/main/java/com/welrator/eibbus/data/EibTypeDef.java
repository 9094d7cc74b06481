/*
 * Holds a fixed table of datapoint descriptions and finds rows by main number, sub number and raw
 * type. EibType gets its row through Helper.getTypeDef. The factory and the typed data classes
 * then read the row's raw type, range and Java type to convert values, and they call make to build
 * the row's data class.
 */
package com.welrator.eibbus.data;

import java.util.Calendar;
import java.util.function.BiFunction;

/**
 * Describes a KNX datapoint type: its name, raw type, range, Java value type and data class.
 * Rows with main type -1 describe bare raw types.
 */
public class EibTypeDef {

	/**
	 * Main number as written in the name (9 for 9.xxx), not shifted; -1 on bare raw rows.
	 */
	private final int main;
	/**
	 * Sub number (1 for 9.001); -1 on rows that stand for a whole main type or a bare raw type.
	 */
	private final int sub;
	private final String name;
	private final int rawType;
	/**
	 * Range used by limit to clamp input; null on the time and date rows, whose data classes
	 * override the conversions that would read it.
	 */
	private final Number min;
	private final Number max;
	private final Class nativeType;
	/**
	 * Constructor of the row's data class, applied only by make.
	 */
	private final BiFunction<EibType, byte[], EibDataRawTyped> maker;

	private EibTypeDef(int main, int sub, String name, int rawType, Number min, Number max, Class nativeType,
			BiFunction<EibType, byte[], EibDataRawTyped> maker) {
		this.main = main;
		this.sub = sub;
		this.name = name;
		this.rawType = rawType;
		this.min = min;
		this.max = max;
		this.nativeType = nativeType;
		this.maker = maker;
	}

	/**
	 * Smallest 2-octet float: mantissa -2048 times 2 to the 15th, over 100.
	 */
	private static final double F16_MIN = -671088.64;
	/** 670760.96 would code as 0x7FFF, which KNX keeps for "invalid data". */
	private static final double F16_MAX = 670433.28;

	/**
	 * find returns the first match, so a later duplicate row is never found. A main-type row (sub
	 * -1) serves any subtype that lacks its own row. Raw types with no bare row here (3 to 6, 11
	 * to 15) get no row when no main type is known.
	 */
	private static final EibTypeDef[] DEFS = {
		new EibTypeDef(-1, -1, "1 bit", 0, 0, 1, Boolean.class, EibDataBoolean1Bit::new),
		new EibTypeDef(-1, -1, "2 bit", 1, 0, 3, Integer.class, EibDataUnsigned2Bit::new),
		new EibTypeDef(-1, -1, "3 bit", 2, 0, 7, Integer.class, EibDataUnsigned3Bit::new),
		new EibTypeDef(-1, -1, "8 bit", 7, 0, 255, Integer.class, EibDataUnsigned8Bit::new),
		new EibTypeDef(-1, -1, "16 bit", 8, 0, 65535, Integer.class, EibDataUnsigned16Bit::new),
		new EibTypeDef(-1, -1, "24 bit", 9, 0, 16777215, Integer.class, EibDataUnsigned24Bit::new),
		new EibTypeDef(-1, -1, "32 bit", 10, 0L, 4294967295L, Long.class, EibDataUnsigned32Bit::new),
		new EibTypeDef(1, -1, "1.xxx Boolean", 0, 0, 1, Boolean.class, EibDataBoolean1Bit::new),
		new EibTypeDef(1, 1, "1.001 Switch", 0, 0, 1, Boolean.class, EibDataBoolean1Bit::new),
		new EibTypeDef(1, 2, "1.002 Boolean", 0, 0, 1, Boolean.class, EibDataBoolean1Bit::new),
		new EibTypeDef(1, 8, "1.008 Up/Down", 0, 0, 1, Boolean.class, EibDataBoolean1Bit::new),
		new EibTypeDef(1, 9, "1.009 Open/Close", 0, 0, 1, Boolean.class, EibDataBoolean1Bit::new),
		new EibTypeDef(2, -1, "2.xxx 1-bit controlled", 1, 0, 3, Integer.class, EibDataControlled1Bit::new),
		new EibTypeDef(2, 1, "2.001 Switch control", 1, 0, 3, Integer.class, EibDataControlled1Bit::new),
		new EibTypeDef(3, -1, "3.xxx 3-bit controlled", 3, 0, 15, Integer.class, EibDataControlled3Bit::new),
		new EibTypeDef(3, 7, "3.007 Dimming control", 3, 0, 15, Integer.class, EibDataControlled3Bit::new),
		new EibTypeDef(3, 8, "3.008 Blind control", 3, 0, 15, Integer.class, EibDataControlled3Bit::new),
		new EibTypeDef(4, -1, "4.xxx Character", 7, 0, 255, Character.class, EibDataChar8Bit::new),
		new EibTypeDef(4, 1, "4.001 Character (ASCII)", 7, 0, 127, Character.class, EibDataChar8Bit::new),
		new EibTypeDef(4, 2, "4.002 Character (ISO 8859-1)", 7, 0, 255, Character.class, EibDataChar8Bit::new),
		new EibTypeDef(5, -1, "5.xxx 8-bit unsigned", 7, 0, 255, Integer.class, EibDataUnsigned8Bit::new),
		new EibTypeDef(5, 1, "5.001 Percentage (0..100%)", 7, 0, 100.0, Double.class, EibDataUnsigned8Bit::new),
		new EibTypeDef(5, 3, "5.003 Angle (deg)", 7, 0, 360.0, Double.class, EibDataUnsigned8Bit::new),
		new EibTypeDef(5, 4, "5.004 Percentage (0..255%)", 7, 0, 255, Integer.class, EibDataUnsigned8Bit::new),
		new EibTypeDef(5, 10, "5.010 Counter pulses", 7, 0, 255, Integer.class, EibDataUnsigned8Bit::new),
		new EibTypeDef(6, -1, "6.xxx 8-bit signed", 7, -128, 127, Integer.class, EibDataSigned8Bit::new),
		new EibTypeDef(6, 1, "6.001 Percent (-128..127%)", 7, -128, 127, Integer.class, EibDataSigned8Bit::new),
		new EibTypeDef(6, 10, "6.010 Counter pulses", 7, -128, 127, Integer.class, EibDataSigned8Bit::new),
		new EibTypeDef(6, 20, "6.020 Status with mode", 7, 0, 255, Integer.class, EibDataStatusMode8Bit::new),
		new EibTypeDef(7, -1, "7.xxx 2-byte unsigned", 8, 0, 65535, Integer.class, EibDataUnsigned16Bit::new),
		new EibTypeDef(7, 1, "7.001 Pulses", 8, 0, 65535, Integer.class, EibDataUnsigned16Bit::new),
		new EibTypeDef(8, -1, "8.xxx 2-byte signed", 8, -32768, 32767, Integer.class, EibDataSigned16Bit::new),
		new EibTypeDef(8, 1, "8.001 Pulses difference", 8, -32768, 32767, Integer.class, EibDataSigned16Bit::new),
		new EibTypeDef(9, -1, "9.xxx 2-byte float", 8, F16_MIN, F16_MAX, Double.class, EibDataFloat16Bit::new),
		new EibTypeDef(9, 1, "9.001 Temperature (C)", 8, -273.0, F16_MAX, Double.class, EibDataFloat16Bit::new),
		new EibTypeDef(9, 4, "9.004 Lux", 8, 0.0, F16_MAX, Double.class, EibDataFloat16Bit::new),
		new EibTypeDef(9, 7, "9.007 Humidity (%)", 8, 0.0, F16_MAX, Double.class, EibDataFloat16Bit::new),
		new EibTypeDef(10, -1, "10.xxx Time", 9, null, null, Calendar.class, EibDataTime::new),
		new EibTypeDef(10, 1, "10.001 Time of day", 9, null, null, Calendar.class, EibDataTime::new),
		new EibTypeDef(11, -1, "11.xxx Date", 9, null, null, Calendar.class, EibDataDate::new),
		new EibTypeDef(11, 1, "11.001 Date", 9, null, null, Calendar.class, EibDataDate::new),
		new EibTypeDef(12, -1, "12.xxx 4-byte unsigned", 10, 0L, 4294967295L, Long.class, EibDataUnsigned32Bit::new),
		new EibTypeDef(12, 1, "12.001 Counter pulses", 10, 0L, 4294967295L, Long.class, EibDataUnsigned32Bit::new),
		new EibTypeDef(13, -1, "13.xxx 4-byte signed", 10, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.class,
				EibDataSigned32Bit::new),
		new EibTypeDef(13, 1, "13.001 Counter pulses", 10, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.class,
				EibDataSigned32Bit::new),
		new EibTypeDef(14, -1, "14.xxx 4-byte float", 10, (double) -Float.MAX_VALUE, (double) Float.MAX_VALUE, Double.class,
				EibDataFloat32Bit::new),
	};

	public String getDisplayName() {
		return name;
	}

	/** The main type, coded as (main << 8) | 0xFF; -1 for a bare raw type. */
	public int getEibType() {
		// Main 9 gives 0x9FF; getTypeDef shifts that back to 9.
		return main < 0 ? -1 : (main << 8) | 0xFF;
	}

	/** The subtype, coded as (main << 8) | sub; -1 when there is none. */
	public int getEibSubType() {
		// Main 3 with sub 7 gives 0x307; getTypeDef keeps only the low octet, 7.
		return sub < 0 ? -1 : (main << 8) | sub;
	}

	public int getRawType() {
		return rawType;
	}

	public Number getMinimum() {
		return min;
	}

	/**
	 * For Double types converted by EibDataRawTyped, this over the raw maximum is the step: 5.001
	 * gives 100/255, so raw 128 reads as 50.2.
	 */
	public Number getMaximum() {
		return max;
	}

	public Class getNativeJavaType() {
		return nativeType;
	}

	/** Typed data of this type from the text of a value; null when the text does not convert. */
	public EibDataRawTyped makeEibData(String value) {
		// The type comes straight from this row's numbers, so bare raw rows resolve to themselves;
		// text that does not convert yields null from the factory.
		return (EibDataRawTyped) EibDataFactory.makeData(new EibType(rawType, getEibType(), getEibSubType()), value);
	}

	/** Typed data of this type holding the given octets. */
	EibDataRawTyped make(EibType type, byte[] data) {
		// The data class's constructor fits the octets to the raw type's size: shorter arrays are
		// zero-padded on the left, and longer ones keep their last octets.
		return maker.apply(type, data);
	}

	public String toString() {
		return name;
	}

	public static class Helper {

		/** The row of the subtype, else of the main type, else of the raw type; null if none. */
		public static EibTypeDef getTypeDef(EibType type) {
			if (type == null)
				return null;
			// 0x9FF becomes 9; a type with no main type keeps -1 and is looked up by raw type
			// below.
			int main = type.getEibType() < 0 ? -1 : type.getEibType() >> 8;
			// The exact subtype is tried first: 0x901 asks for the row with main 9 and sub 1.
			EibTypeDef d = type.getEibSubType() < 0 ? null : find(main, type.getEibSubType() & 0xFF, -1);
			// Next comes the main-type row, or the bare raw row when there is no main type. So
			// 9.010, which has no row, yields the 9.xxx 2-byte float row, and a bare raw type 3
			// yields null.
			return d != null ? d : find(main, -1, main < 0 ? type.getRawType() : -1);
		}

		/** The row with this main and sub number (and raw type, for bare raw rows). */
		static EibTypeDef find(int main, int sub, int rawType) {
			// Linear scan where the first match wins; the raw type is compared only when main is
			// below 0.
			for (EibTypeDef d : DEFS)
				if (d.main == main && d.sub == sub && (main >= 0 || d.rawType == rawType))
					return d;
			return null;
		}
	}
}
