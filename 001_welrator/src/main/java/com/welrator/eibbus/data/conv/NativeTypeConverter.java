package com.welrator.eibbus.data.conv;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.welrator.eibbus.data.EibDataRaw;

/**
 * Converts values between the Java types the project uses: String (decimal, or hex as "0x.."),
 * Number, Boolean, Character, Calendar and bus data (EibData, read through its Java value).
 * Each method returns null when the value cannot be converted.
 */
public class NativeTypeConverter {

	/** Text form of a Calendar, and the forms makeCalendar reads. */
	private static final String[] CALENDAR_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss", "HH:mm" };

	/**
	 * Only static methods; no instances.
	 */
	private NativeTypeConverter() {
	}

	/** The value as the given class; a null class or Object passes the value through. */
	public static Object make(Class type, Object value) {
		// A null type or Object returns the value untouched, even bus data or null.
		if (type == null || type == Object.class)
			return value;
		if (type == Boolean.class)
			return makeBoolean(value);
		if (type == Byte.class)
			return makeByte(value);
		if (type == Short.class)
			return makeShort(value);
		if (type == Character.class)
			return makeCharacter(value);
		if (type == Integer.class)
			return makeInteger(value);
		if (type == Long.class)
			return makeLong(value);
		if (type == Float.class)
			return makeFloat(value);
		if (type == Double.class)
			return makeDouble(value);
		if (type == Number.class)
			return makeNumber(value);
		if (type == String.class)
			return makeString(value);
		// Any Calendar subclass goes through makeCalendar.
		if (Calendar.class.isAssignableFrom(type))
			return makeCalendar(value);
		// Other types get no conversion: the value comes back only if it already is one, bus data
		// included, otherwise null.
		return type.isInstance(value) ? value : null;
	}

	/** Bus data gives its Java value; anything else stays as it is. */
	private static Object unwrap(Object value) {
		return value instanceof EibDataRaw ? ((EibDataRaw) value).getValue() : value;
	}

	/** A Long for whole numbers, a Double otherwise; booleans give 1 or 0, characters their code. */
	public static Number makeNumber(Object value) {
		// Bus data is read through its Java value first, so it converts like that value.
		value = unwrap(value);
		if (value instanceof Number)
			return (Number) value;
		if (value instanceof Boolean)
			return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
		if (value instanceof Character)
			return Integer.valueOf(((Character) value).charValue());
		if (!(value instanceof String))
			return null;
		String s = ((String) value).trim();
		try {
			// A sign may precede the "0x" prefix: "-0x10" gives -16.
			boolean neg = s.startsWith("-");
			String digits = neg || s.startsWith("+") ? s.substring(1) : s;
			if (digits.startsWith("0x") || digits.startsWith("0X")) {
				// Unsigned parsing accepts all 16 hex digits, so values above 0x7FFFFFFFFFFFFFFF
				// land negative: "0xFFFFFFFFFFFFFFFF" gives -1. Longer hex text gives null, since
				// Double does not read it either.
				long v = Long.parseUnsignedLong(digits.substring(2), 16);
				return Long.valueOf(neg ? -v : v);
			}
			// The whole text is parsed, sign included, so "+5" gives 5. Fractions, exponents and
			// values beyond long fall to Double: "1e3" gives 1000.0.
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			// not a whole number
		}
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** "true"/"false" in any case, or a number: true when not 0. */
	public static Boolean makeBoolean(Object value) {
		value = unwrap(value);
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof String) {
			String s = ((String) value).trim();
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
				return Boolean.valueOf(s);
		}
		Number n = makeNumber(value);
		// 0.0 and -0.0 give false; NaN gives true.
		return n == null ? null : Boolean.valueOf(n.doubleValue() != 0);
	}

	/**
	 * Narrowing keeps the low bits: 300 gives 44, and "3.9" gives 3.
	 */
	public static Byte makeByte(Object value) {
		Number n = makeNumber(value);
		return n == null ? null : Byte.valueOf(n.byteValue());
	}

	public static Short makeShort(Object value) {
		Number n = makeNumber(value);
		return n == null ? null : Short.valueOf(n.shortValue());
	}

	/** A one-character text gives that character; numbers give the character of that code. */
	public static Character makeCharacter(Object value) {
		value = unwrap(value);
		if (value instanceof Character)
			return (Character) value;
		// A single character is taken as itself, not as a number: "7" gives '7', while "65" gives
		// 'A'.
		if (value instanceof String && ((String) value).length() == 1)
			return Character.valueOf(((String) value).charAt(0));
		Number n = makeNumber(value);
		return n == null ? null : Character.valueOf((char) n.intValue());
	}

	public static Integer makeInteger(Object value) {
		Number n = makeNumber(value);
		return n == null ? null : Integer.valueOf(n.intValue());
	}

	public static Long makeLong(Object value) {
		Number n = makeNumber(value);
		return n == null ? null : Long.valueOf(n.longValue());
	}

	public static Float makeFloat(Object value) {
		Number n = makeNumber(value);
		return n == null ? null : Float.valueOf(n.floatValue());
	}

	public static Double makeDouble(Object value) {
		Number n = makeNumber(value);
		return n == null ? null : Double.valueOf(n.doubleValue());
	}

	/** The text of the value; a Calendar as "yyyy-MM-dd HH:mm:ss". Null only for null. */
	public static String makeString(Object value) {
		value = unwrap(value);
		if (value instanceof Calendar)
			return new SimpleDateFormat(CALENDAR_FORMATS[0]).format(((Calendar) value).getTime());
		return value == null ? null : value.toString();
	}

	/** From a Calendar, a Date, milliseconds since 1970 or the text forms of CALENDAR_FORMATS. */
	public static Calendar makeCalendar(Object value) {
		value = unwrap(value);
		if (value instanceof Calendar)
			return (Calendar) value;
		Calendar cal = Calendar.getInstance();
		if (value instanceof Date) {
			cal.setTime((Date) value);
			return cal;
		}
		if (value instanceof Number) {
			// Fractions of a millisecond are dropped.
			cal.setTimeInMillis(((Number) value).longValue());
			return cal;
		}
		if (!(value instanceof String))
			return null;
		String s = ((String) value).trim();
		// Longer forms are tried first. Non-lenient parsing rejects "2024-02-30", and the index
		// check rejects trailing text such as "10:20x". Time-only forms give a date of 1 January
		// 1970.
		for (String f : CALENDAR_FORMATS) {
			SimpleDateFormat fmt = new SimpleDateFormat(f);
			fmt.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = fmt.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				cal.setTime(d);
				return cal;
			}
		}
		return null;
	}
}
