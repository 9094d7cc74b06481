/*
 * Keeps a copy of every value given to the time-zone setters, so that a SimpleTimeZone can be
 * written field by field through Externalizable and rebuilt from those fields. Each setter passes
 * its arguments to SimpleTimeZone first and then records them in the transient mirror fields.
 * writeExternal writes fourteen values in a fixed order, and readExternal and the static read must
 * read them back in that same order. A value of -1 marks a setting that was never made. On
 * restore, only the rules whose month, day and time are all non-negative are replayed, the end
 * rule before the start rule.
 */
package com.welrator.pprmi.spi;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.SimpleTimeZone;

public class PpRmiSimpleTimeZone extends SimpleTimeZone implements Externalizable
{
	/**
	 * Externalizable objects still have this UID checked against the stream's class descriptor.
	 */
	static final long serialVersionUID = -403250971215465049L;

	/**
	 * SimpleTimeZone's own state is not written by writeExternal, so the offset and ID are kept
	 * here for it.
	 */
	private transient int _rawOffset;
	private transient String _ID;
	
	/**
	 * One hour (3,600,000 ms) is what gets written if setDSTSavings is never called.
	 */
	private transient int _millisSavedDuringDST = 60*60*1000;
	
	/**
	 * -1 means the setter was never called; restore skips any setter whose values are negative,
	 * and skips the start year unless it is above zero.
	 */
	private transient int _year = -1;
	private transient int _endMonth = -1;
	private transient int _endDay = -1;
	private transient int _endDayOfWeek = -1;
	private transient int _endTime = -1;
	private transient int _startMonth = -1;
	private transient int _startDay = -1;
	private transient int _startDayOfWeek = -1;
	private transient int _startTime = -1;
	// The on-or-after flag of a rule set with one: 1 on or after, 0 on or before, -1 none.
	private transient int _endAfter = -1;
	/**
	 * Same encoding as _endAfter, for the start rule.
	 */
	private transient int _startAfter = -1;
	
	/**
	 * Externalizable needs a public no-argument constructor; readExternal then replaces this ID
	 * and offset.
	 */
	public PpRmiSimpleTimeZone()
	{
		super(0, "");
	}
	
	public PpRmiSimpleTimeZone(int rawOffset, String ID) 
	{
		super(rawOffset, ID);
		_rawOffset = rawOffset;
		_ID = ID;
	}
	
	public void setDSTSavings(int millisSavedDuringDST)
	{
		super.setDSTSavings(millisSavedDuringDST);
		_millisSavedDuringDST = millisSavedDuringDST;
	}
	
	public void setRawOffset(int offsetMillis)
	{
		super.setRawOffset(offsetMillis);
		_rawOffset = offsetMillis;
	}
	
	public void setStartYear(int year) 
	{
		super.setStartYear(year);
		_year = year;
	}

	/**
	 * _endDayOfWeek and _endAfter keep their earlier values, and restore chooses this
	 * three-argument form only while _endDayOfWeek is still negative.
	 */
	public void setEndRule(int endMonth, int endDay, int endTime) 
	{
		super.setEndRule(endMonth, endDay, endTime);
		_endMonth = endMonth;
		_endDay = endDay;
		_endTime = endTime;
	}

	public void setEndRule(int endMonth, int endDay, int endDayOfWeek, int endTime)
	{
		super.setEndRule(endMonth, endDay, endDayOfWeek, endTime);
		_endMonth = endMonth;
		_endDay = endDay;
		_endDayOfWeek = endDayOfWeek;
		_endTime = endTime;
		// Clears a flag from an earlier five-argument call, so restore picks the four-argument
		// overload.
		_endAfter = -1;
	}
	
	public void setEndRule(int endMonth, int endDay, int endDayOfWeek, int endTime, boolean after)
	{
		super.setEndRule(endMonth, endDay, endDayOfWeek, endTime, after);
		_endMonth = endMonth;
		_endDay = endDay;
		_endDayOfWeek = endDayOfWeek;
		_endTime = endTime;
		// Stored as 1 for true and 0 for false, so that -1 stays free to mean "no flag".
		_endAfter = after ? 1 : 0;
	}
	
	public void setStartRule(int startMonth, int startDay, int startTime)
	{
		super.setStartRule(startMonth, startDay, startTime);
		_startMonth = startMonth;
		_startDay = startDay;
		_startTime = startTime;
	}
	
	/**
	 * Mirrors setEndRule: the three-argument form leaves _startDayOfWeek and _startAfter as they
	 * were.
	 */
	public void setStartRule(int startMonth, int startDay, int startDayOfWeek, int startTime)
	{
		super.setStartRule(startMonth, startDay, startDayOfWeek, startTime);
		_startMonth = startMonth;
		_startDay = startDay;
		_startDayOfWeek = startDayOfWeek;
		_startTime = startTime;
		_startAfter = -1;
	}
	
	public void setStartRule(int startMonth, int startDay, int startDayOfWeek, int startTime, boolean after)
	{
		super.setStartRule(startMonth, startDay, startDayOfWeek, startTime, after);
		_startMonth = startMonth;
		_startDay = startDay;
		_startDayOfWeek = startDayOfWeek;
		_startTime = startTime;
		_startAfter = after ? 1 : 0;
	}
	
	/**
	 * The order of these writes is the wire layout shared by readExternal and read, and changing
	 * one means changing all three.
	 */
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		out.writeInt(_rawOffset);
		out.writeUTF(_ID);
		
		out.writeInt(_millisSavedDuringDST);
		
		out.writeInt(_year);
		out.writeInt(_endMonth);
		out.writeInt(_endDay);
		out.writeInt(_endDayOfWeek);
		out.writeInt(_endTime);
		out.writeInt(_startMonth);
		out.writeInt(_startDay);
		out.writeInt(_startDayOfWeek);
		out.writeInt(_startTime);
		out.writeInt(_endAfter);
		out.writeInt(_startAfter);
	}

	/**
	 * Reads the fields in writeExternal's order, then replays them into SimpleTimeZone through
	 * super calls so the mirror fields are not rewritten.
	 */
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		_rawOffset = in.readInt();
		_ID = in.readUTF();
		
		_millisSavedDuringDST = in.readInt();
		
		_year = in.readInt();
		_endMonth = in.readInt();
		_endDay = in.readInt();
		_endDayOfWeek = in.readInt();
		_endTime = in.readInt();
		_startMonth = in.readInt();
		_startDay = in.readInt();
		_startDayOfWeek = in.readInt();
		_startTime = in.readInt();
		_endAfter = in.readInt();
		_startAfter = in.readInt();
		
		super.setID(_ID);
		super.setRawOffset(_rawOffset);
		super.setDSTSavings(_millisSavedDuringDST);
		// A year of -1 or 0 leaves SimpleTimeZone's default start year in place.
		if (_year > 0) super.setStartYear(_year);
		if (_endMonth >= 0 && _endDay >= 0 && _endTime >= 0)
		{
			// The overload is chosen by the stored fields, for example month 2, day 8, dayOfWeek
			// 1, time 7200000, after 1 calls the five-argument form with true, and the same values
			// with after -1 call the four-argument form.
			if (_endDayOfWeek >= 0 && _endAfter >= 0)
			{
				super.setEndRule(_endMonth, _endDay, _endDayOfWeek, _endTime, _endAfter == 1);
			} else
			if (_endDayOfWeek >= 0)
			{
				super.setEndRule(_endMonth, _endDay, _endDayOfWeek, _endTime);
			} else
			{
				super.setEndRule(_endMonth, _endDay, _endTime);
			}
		}
		if (_startMonth >= 0 && _startDay >= 0 && _startTime >= 0)
		{
			if (_startDayOfWeek >= 0 && _startAfter >= 0)
			{
				super.setStartRule(_startMonth, _startDay, _startDayOfWeek, _startTime, _startAfter == 1);
			} else
			if (_startDayOfWeek >= 0)
			{
				super.setStartRule(_startMonth, _startDay, _startDayOfWeek, _startTime);
			} else
			{
				super.setStartRule(_startMonth, _startDay, _startTime);
			}
		}
	}
	
	/**
	 * Reads the same layout as readExternal but builds a new zone through the public setters, so
	 * the mirror fields of the result are filled as well.
	 */
	public static PpRmiSimpleTimeZone read( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		int _rawOffset = in.readInt();
		String _ID = in.readUTF();
		
		int _millisSavedDuringDST = in.readInt();
		
		int _year = in.readInt();
		int _endMonth = in.readInt();
		int _endDay = in.readInt();
		int _endDayOfWeek = in.readInt();
		int _endTime = in.readInt();
		int _startMonth = in.readInt();
		int _startDay = in.readInt();
		int _startDayOfWeek = in.readInt();
		int _startTime = in.readInt();
		int _endAfter = in.readInt();
		int _startAfter = in.readInt();
		
		PpRmiSimpleTimeZone res = new PpRmiSimpleTimeZone(_rawOffset, _ID);
		res.setDSTSavings(_millisSavedDuringDST);
		if (_year > 0) res.setStartYear(_year);
		if (_endMonth >= 0 && _endDay >= 0 && _endTime >= 0)
		{
			if (_endDayOfWeek >= 0 && _endAfter >= 0)
			{
				res.setEndRule(_endMonth, _endDay, _endDayOfWeek, _endTime, _endAfter == 1);
			} else
			if (_endDayOfWeek >= 0)
			{
				res.setEndRule(_endMonth, _endDay, _endDayOfWeek, _endTime);
			} else
			{
				res.setEndRule(_endMonth, _endDay, _endTime);
			}
		}
		if (_startMonth >= 0 && _startDay >= 0 && _startTime >= 0)
		{
			if (_startDayOfWeek >= 0 && _startAfter >= 0)
			{
				res.setStartRule(_startMonth, _startDay, _startDayOfWeek, _startTime, _startAfter == 1);
			} else
			if (_startDayOfWeek >= 0)
			{
				res.setStartRule(_startMonth, _startDay, _startDayOfWeek, _startTime);
			} else
			{
				res.setStartRule(_startMonth, _startDay, _startTime);
			}
		}
		
		return res;
	}
	
}
