package com.welrator.eibbus.data;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

/**
 * Makes typed bus data from raw data or from Java values.
 */
public class EibDataFactory {

	private EibDataFactory() {
	}

	/** The raw data as the type's data class; the raw data itself when the type has no class. */
	public static Object makeData(EibType type, EibDataRaw raw) {
		EibTypeDef d = type == null ? null : type.getEibTypeDef();
		// Data too short for the type is handed back untyped; raw type 15 has no size and always
		// passes.
		if (d == null || raw == null || raw.data.length < EibDataRaw.getSize(d.getRawType()))
			return raw;
		return d.make(type, raw.getBytes());
	}

	/**
	 * Data of the type from a value: bus data of the same raw type keeps its octets, anything else
	 * is converted by its Java value. Null when it cannot be converted.
	 */
	public static Object makeData(EibType type, Object value) {
		EibTypeDef d = type == null ? null : type.getEibTypeDef();
		if (d == null || value == null)
			return null;
		if (value instanceof EibDataRaw) {
			EibDataRaw raw = (EibDataRaw) value;
			// Untyped data, or typed data of the same raw type, keeps its octets; other typed data
			// converts by value, so a 5.001 50% can become a 9.xxx 50.0.
			if (!(raw instanceof EibDataRawTyped) || raw.getType() == d.getRawType())
				return makeData(type, raw);
			value = raw.getValue();
		}
		// The data class pads the empty octets to its size before setValue fills them.
		EibDataRawTyped res = d.make(type, new byte[0]);
		return res.setValue(value) ? res : null;
	}

	/** Untyped data of the raw type from bus data or a whole number; null when not convertible. */
	public static EibDataRaw makeRawData(int rawType, Object value) {
		if (value instanceof EibData) {
			EibDataRaw res = new EibDataRaw((EibData) value);
			// The octets stay as they are, whatever their count; only the type changes.
			res.setType(rawType);
			return res;
		}
		Long num = NativeTypeConverter.makeLong(value);
		// Raw type 15 has no fixed size, so no number can be stored.
		if (num == null || EibDataRaw.getSize(rawType) < 0)
			return null;
		EibDataRaw res = new EibDataRaw(rawType, new byte[EibDataRaw.getSize(rawType)]);
		res.fromLong(num.longValue());
		return res;
	}
}
