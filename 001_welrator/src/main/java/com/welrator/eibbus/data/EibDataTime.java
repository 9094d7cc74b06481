package com.welrator.eibbus.data;

import java.util.Calendar;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

/**
 * KNX 10.001 time of day: weekday (bits 5..7 of the first octet, 1 Monday .. 7 Sunday, 0 none)
 * and hour (bits 0..4), then minutes and seconds, one octet each.
 */
public class EibDataTime extends EibDataRawTyped {

	private static final long serialVersionUID = 1L;

	public EibDataTime(EibType type, byte[] data) {
		super(type, 9, data);
	}

	public EibDataTime(Calendar cal) {
		// Type 10.001; empty data is padded to three zero octets before setValue fills them.
		this(EibType.Helper.makeEibType(0xAFF, 0xA01), new byte[0]);
		setValue(cal);
	}

	/** Today (or the given weekday of this week) at the time. */
	public Object getValue() {
		Calendar cal = Calendar.getInstance();
		int day = (data[0] >> 5) & 0x07;
		if (day != 0)
			cal.set(Calendar.DAY_OF_WEEK, day % 7 + 1);
		// Only 5 bits, so the weekday bits stay out of the hour.
		cal.set(Calendar.HOUR_OF_DAY, data[0] & 0x1F);
		cal.set(Calendar.MINUTE, data[1] & 0x3F);
		cal.set(Calendar.SECOND, data[2] & 0x3F);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	protected boolean setValue(Object value) {
		Calendar cal = NativeTypeConverter.makeCalendar(value);
		if (cal == null)
			return false;
		// a time without a date (makeCalendar puts "13:45:10" on 1970-01-01) has no day: 0
		boolean noDate = cal.get(Calendar.YEAR) == 1970 && cal.get(Calendar.DAY_OF_YEAR) == 1;
		// The reverse mapping: Calendar Sunday 1 gives (1 + 5) % 7 + 1 = 7, Monday 2 gives 1.
		int day = noDate ? 0 : (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		data[0] = (byte) ((day << 5) | cal.get(Calendar.HOUR_OF_DAY));
		data[1] = (byte) cal.get(Calendar.MINUTE);
		data[2] = (byte) cal.get(Calendar.SECOND);
		return true;
	}
}
