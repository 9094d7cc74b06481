/*
 * Codes a calendar date as three octets (day, month, two-digit year) and reads them back as a
 * Calendar at midnight.
 */
package com.welrator.eibbus.data;

import java.util.Calendar;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

/**
 * KNX 11.001 date: day (1..31), month (1..12) and year (0..99; 90..99 are 1990..1999, the rest
 * 2000..2089), one octet each.
 */
public class EibDataDate extends EibDataRawTyped {

	private static final long serialVersionUID = 1L;

	public EibDataDate(EibType type, byte[] data) {
		super(type, 9, data);
	}

	public EibDataDate(Calendar cal) {
		// The empty array becomes three zero octets in the base constructor, and they stay zero
		// when setValue cannot convert the calendar.
		this(EibType.Helper.makeEibType(0xBFF, 0xB01), new byte[0]);
		setValue(cal);
	}

	/** The date at midnight. */
	public Object getValue() {
		Calendar cal = Calendar.getInstance();
		int year = data[2] & 0x7F;
		cal.clear();
		// Octets 15, 6, 24 give 15 June 2024 (month index 5); a year octet of 95 gives 1995.
		cal.set(year < 90 ? 2000 + year : 1900 + year, (data[1] & 0x0F) - 1, data[0] & 0x1F);
		return cal;
	}

	protected boolean setValue(Object value) {
		Calendar cal = NativeTypeConverter.makeCalendar(value);
		if (cal == null)
			return false;
		data[0] = (byte) cal.get(Calendar.DAY_OF_MONTH);
		data[1] = (byte) (cal.get(Calendar.MONTH) + 1);
		data[2] = (byte) (cal.get(Calendar.YEAR) % 100);
		return true;
	}
}
