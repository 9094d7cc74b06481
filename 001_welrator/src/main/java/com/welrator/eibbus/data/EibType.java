package com.welrator.eibbus.data;

import java.io.Serializable;

/**
 * The type of a group object: its raw type and, when known, its KNX datapoint type. The main
 * type is coded as (main << 8) | 0xFF, for example 0x1FF for 1.xxx; the subtype as
 * (main << 8) | sub, for example 0x307 for 3.007. -1 means not known.
 */
public class EibType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int rawType;
	private final int eibType;
	private final int eibSubType;

	/**
	 * Unchecked; Helper checks the codes against EibTypeDef.
	 */
	EibType(int rawType, int eibType, int eibSubType) {
		this.rawType = rawType;
		this.eibType = eibType;
		this.eibSubType = eibSubType;
	}

	public int getRawType() {
		return rawType;
	}

	public int getEibType() {
		return eibType;
	}

	public int getEibSubType() {
		return eibSubType;
	}

	public EibTypeDef getEibTypeDef() {
		return EibTypeDef.Helper.getTypeDef(this);
	}

	/** Same raw type, and the same main type unless one of them has none. */
	public boolean isCompatibleEibType(EibType other) {
		// Raw types must match; a side with main type -1 matches any main, so a bare raw 7 type
		// fits 5.001.
		return other != null && other.rawType == rawType
				&& (eibType < 0 || other.eibType < 0 || other.eibType == eibType);
	}

	public String toString() {
		EibTypeDef d = getEibTypeDef();
		return d != null ? d.getDisplayName() : "raw" + rawType;
	}

	public static class Helper {

		/** The main type with no subtype; null when unknown. */
		public static EibType makeEibType(int eibType) {
			return makeEibType(eibType, -1);
		}

		/** Null when the main type is unknown or the subtype belongs to another main type. */
		public static EibType makeEibType(int eibType, int eibSubType) {
			if (eibType < 0)
				return null;
			// The main row (sub -1) must exist; the raw type comes from it.
			EibTypeDef main = EibTypeDef.Helper.find(eibType >> 8, -1, -1);
			// 0x307 under 0x3FF passes; 0x501 under 0x3FF gives null.
			if (main == null || (eibSubType >= 0 && (eibSubType >> 8) != (eibType >> 8)))
				return null;
			return new EibType(main.getRawType(), main.getEibType(), eibSubType);
		}

		/** A type that knows only the raw type; null for no raw type (below 0). */
		public static EibType makeDefaultEibTypeForRawType(int rawType) {
			// Only raw types 0..15 exist; others give null.
			return rawType < 0 || rawType > 15 ? null : new EibType(rawType, -1, -1);
		}
	}
}
