/*
 * Holds one timed command for a load definition: when it fires (a fixed date, every day, or on
 * chosen weekdays, optionally offset from sunrise or sunset), the value to send, and whether it is
 * enabled. The int type packs three things: the occurrence kind, a weekday bit set and a
 * sunrise/sunset code. The getters and setters extract and replace these with masks. Time is a
 * decimal YYYYMMDDhhmmss long, cut to hhmmss for daily and weekly kinds, and the display methods
 * and toString format it back. getNextFireTime combines these fields with a sunrise/sunset
 * calculator to find the next firing moment not before a given time.
 */
package com.welrator.eib;

import com.welrator.tp.comp.Logger;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

public class Schedule implements Serializable, Cloneable, Comparable
{
	protected static final Logger log = Logger.getLogger(Schedule.class);

	// Values for Schedule type
	public static final int TYPE_DATE = 1;
	public static final int TYPE_DAYLY= 2;
	public static final int TYPE_WEEKLY = 3;
	/**
	 * Occurrence kinds occupy the low four bits of type, and weekday flags and the sunrise/sunset
	 * code sit above them, so one int carries all three: TYPE_WEEKLY | WD_Mon | SS_AFTER equals
	 * 0x4013.
	 */
	public static final int TYPE_MASK = 0x00000000F;
	
	// Values for weekday mask
	public static final int WD_Mon = 0x00000010;
	public static final int WD_Tue = 0x00000020;
	public static final int WD_Wed = 0x00000040;
	public static final int WD_Thu = 0x00000080;
	public static final int WD_Fri = 0x00000100;
	public static final int WD_Sat = 0x00000200;
	public static final int WD_Sun = 0x00000400;
	/**
	 * WD_MASK keeps bits 4 to 11, which covers the seven day flags 0x10 to 0x400.
	 */
	public static final int WD_MASK = 0x000000FF0;
	
	// Values for sunrise/sunset correction
	public static final int SR_SS_INDEPENDENT = 0x00000000;
	public static final int SR_BEFORE = 0x00001000;
	public static final int SR_AFTER = 0x00002000;
	public static final int SS_BEFORE = 0x00003000;
	public static final int SS_AFTER = 0x00004000;
	/**
	 * These are codes in bits 12 to 15, matched by equality in switches rather than tested as
	 * single bits, so combining them yields another code (SR_BEFORE | SR_AFTER equals SS_BEFORE).
	 */
	public static final int SR_SS_MASK = 0x0000F000;

	public static final String DISPLAY_CHOICE_OPEN = "Open";
	public static final String DISPLAY_CHOICE_CLOSE = "Close";
	public static final String DISPLAY_CHOICE_ON = "ON";
	public static final String DISPLAY_CHOICE_OFF = "OFF";
	public static final String DISPLAY_CHOICE_UP = "Up";
	public static final String DISPLAY_CHOICE_DOWN = "Down";
	public static final String DISPLAY_CHOICE_ENABLE = "Enable";
	public static final String DISPLAY_CHOICE_DISABLE = "Disable";
	public static final String DISPLAY_CHOICE_STOP = "Stop";
	public static final String DISPLAY_CHOICE_START = "Start";

	/**
	 * Prefixes getDisplayTime puts before the offset of a sunrise/sunset schedule.
	 */
	public static final String DISPLAY_BEFORE_SS = "SS-";
	public static final String DISPLAY_BEFORE_SR = "SR-";
	public static final String DISPLAY_AFTER_SR = "SR+";
	public static final String DISPLAY_AFTER_SS = "SS+";

	/**
	 * The maximum number of schedules which are allowed to be set for each LoadDef.
	 */
	public static final int MAX_INDEX = 16;

	protected int type = 0;					// A combination of value for schedule_type, weekdays mask, related-to-sunrise value
	protected ObjId loadDefId = null;
	protected int index = 0;				// 0..15 (we can have up to 16 different schedules for each loaddef)
	protected long time = 0;				// format YYYYMMDDhhmmss; only hours, minutes and seconds for daily and weekly schedules
	/**
	 * The value setters keep at most one of value and valueStr non-null. valueStr holds text for
	 * string-typed loads or text that failed to parse as a number.
	 */
	protected Number value = null;			// numeric value
	protected String valueStr = null;		// text value
	protected boolean enabled = false;

	// transient object, only filled locally, not serialized with Serializable
	private transient LoadDefIface loadDef = null;
	
	
	/**
	 * Leaves time at 0, value and valueStr null and the schedule disabled. Until setLoadDef is
	 * called, value parsing and formatting fall back to plain strings.
	 */
	public Schedule(ObjId loadDefId, int type, int index) {
		this.type = type;
		this.loadDefId = loadDefId;
		this.index = index;
	}
	
	/**
	 * Copies every field, including the transient loadDef and the cached key; value and loadDef
	 * are shared references, not copies.
	 */
	public Object clone() {
		Schedule result = new Schedule(loadDefId, type, index);
		result.time = time; 
		result.value = value;
		result.valueStr = valueStr;
		result.enabled = enabled;
		result.loadDef = loadDef;
		result.generatedKey = generatedKey;
		return result;
	}

	/**
	 * Cached result of getKey; being transient, it is null after deserialization and is recomputed
	 * on first use.
	 */
	private transient String generatedKey = null;

	/**
	 * Helper method, which generates a key for a Schedule Object.
	 * 
	 * @param loadDefId   ObjId of the related LoadDef Object
	 * @param type        The Schedule-type (format)
	 * @param index       The schedule index
	 * @return  The generated key.
	 */
	public static String genKey(ObjId loadDefId, int type, int index) {
		// Only the occurrence bits of type enter the key, so weekday and sunrise/sunset settings
		// do not change it: TYPE_WEEKLY | WD_Mon with load id 42 and index 5 gives "3:42:5". A
		// null loadDefId throws NullPointerException here.
		return String.valueOf(type & TYPE_MASK) + ':' + loadDefId.getValue() + ':' + index;
	}

	/**
	 * Method to get the key for a Schedule Object.
	 * If a key is not yet generated it will be.
	 * 
	 * @return The key, which identifies this Schedule Object uniquely.
	 */
	public synchronized String getKey() {
		// The key is computed once under the object lock and then reused, so later changes to
		// loadDefId, for example through setLoadDef, do not alter the returned key.
		if (generatedKey == null) {
			generatedKey = genKey(loadDefId, type, index);
		}
		return generatedKey;
	}
	
	public void setLoadDef(LoadDefIface loadDef) {
		this.loadDef = loadDef;
		// Also replaces loadDefId with the definition's id, so the argument must not be null.
		loadDefId = loadDef.getId();
	}
	
	public LoadDefIface getLoadDef() {
		return loadDef;
	}
	
	public ObjId getLoadDefId() {
		return loadDefId;
	}
	
	public int getType() {
		// Strips the weekday and sunrise/sunset bits, leaving only the low nibble.
		return type & TYPE_MASK;
	}
	public int getIndex() {
		return index;
	}
	public int getRelatedToSrSs() {
		return type & SR_SS_MASK;
	}
	public void setRelatedToSrSs(int SrSs) {
		// Clears the old code and ORs in the new one, masked so that stray bits of the argument
		// cannot touch the occurrence kind or the weekdays.
		type = (type & ~SR_SS_MASK) | (SrSs & SR_SS_MASK);
	}
	public int getWeekdays() {
		return type & WD_MASK;
	}
	public void setWeekdays(int wd) {
		type = (type & ~WD_MASK) | (wd & WD_MASK);
	}
	public boolean isEnabled() {
		return enabled;
	}
	public boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public TimeAbs getTimeAbs() {
		// Returns null only for a negative stored time; the 0 left by the constructor or by
		// setTimeAbs(null) still yields a TimeAbs.
		return time >= 0 ? new TimeAbs(time) : null;
	}
	public void setTimeAbs(TimeAbs tm) {
		if(tm != null) {
			switch(getType()){
			case TYPE_DAYLY:
			case TYPE_WEEKLY:
				// only hours, minutes and seconds for daily and weekly time
				time = tm.getTimeAbs() % 1000000;
				break;
			default:
				time = tm.getTimeAbs();
			}
		} else {
			time = 0;
		}
	}
	public int getTimeYear() {
		// Each time getter extracts decimal digits from YYYYMMDDhhmmss. Dividing by 10^10 leaves
		// the year, and each later getter divides by a smaller power of 100 and keeps two digits.
		// For daily and weekly schedules, year, month and day read 0.
		return (int)(time / 10000000000L);
	}
	public int getTimeMonth() {
		return (int)(time / 100000000 % 100);
	}
	public int getTimeDay() {
		return (int)(time / 1000000 % 100);
	}
	public int getTimeHour() {
		return (int)(time / 10000 % 100);
	}
	public int getTimeMinute() {
		return (int)(time / 100 % 100);
	}
	public int getTimeSecond() {
		return (int)(time % 100);
	}
	public Number getValue() {
		return value;
	}
	public void setValue(Number newValue) {
		value = newValue;
		// Clearing valueStr makes getValueStr and getDisplayValue format the number instead of
		// returning stale text.
		valueStr = null;
	}
	public boolean isValueStr() {
		return valueStr != null;
	}
	public String getValueStr() {
		// Raw text wins. Otherwise the number is formatted for the load's type, or by
		// String.valueOf, which yields "null" when there is no value; getDisplayValue gives an
		// empty string instead.
		if(valueStr != null) return valueStr;
		if(loadDef != null) {
			return LoadDefIface.Helper.toString(value, loadDef.getType()); 
		} else {
			return String.valueOf(value);
		}
	}
	public void setValueStr(String newValue) {
		// Without a loadDef, or for a string-typed load, the text is kept as it is. For other
		// types it is parsed, and on ParseException the raw text is kept so the input is not lost.
		if (loadDef != null) {
			if (loadDef.getType() == LoadDefIface.T_String) {
				valueStr = newValue;
				value = null;
			} else  {
				try {
					value = LoadDefIface.Helper.parseValue(newValue, loadDef.getType());
					valueStr = null;
				} catch (ParseException pe) {
					valueStr = newValue;
					value = null;
				}
			}
		} else {
			valueStr = newValue;
			value = null;
		}
	}
	
	/**
	 * Same precedence as getValueStr, but a missing value gives an empty string.
	 */
	public String getDisplayValue() {
		if(isValueStr()) {
			return getValueStr();
		} else if (getValue() == null) {
			return "";
		} else if (getLoadDef() == null) {
			return String.valueOf(getValue());
		} else {
			return LoadDefIface.Helper.toString(getValue(), getLoadDef().getType());
		}
	}
	
	public String getDisplayDate() {
		// Only date schedules carry a day, month and year. The result is DD.MM.YYYY with day and
		// month zero-padded: day 5, month 3 gives "05.03." followed by the unpadded year.
		if (getType() != TYPE_DATE)  return "n/a";

		StringBuilder result = new StringBuilder();

		int i = getTimeDay();
		if (i < 10) result.append('0');
		result.append(i);

		result.append('.');
		i = getTimeMonth();
		if (i < 10) result.append('0');
		result.append(i);
		result.append('.');
		result.append(getTimeYear());
		return result.toString();
	}
	
	public String getDisplayTime() {
		StringBuilder result = new StringBuilder();

		// For sunrise/sunset schedules the stored time is an offset and is shown after a prefix:
		// SS_AFTER with stored time 13000 gives "SS+01:30". Seconds are never shown, and an
		// unknown code gets no prefix.
		switch (getRelatedToSrSs()) {
		  case SR_SS_INDEPENDENT:                 break;
		  case SR_BEFORE:  result.append(DISPLAY_BEFORE_SR); break;
		  case SR_AFTER:   result.append(DISPLAY_AFTER_SR); break;
		  case SS_BEFORE:  result.append(DISPLAY_BEFORE_SS); break;
		  case SS_AFTER:   result.append(DISPLAY_AFTER_SS); break;
	    }

		int i = getTimeHour();
		if (i < 10) result.append('0');
		result.append(i);

		result.append(':');
		i = getTimeMinute();
		if (i < 10) result.append('0');
		result.append(i);

		return result.toString();
	}

	/**
	 * Days are listed Monday first, with commas only between entries: WD_Mon | WD_Fri gives
	 * "Mo,Fr", and an empty mask gives an empty string.
	 */
	public String getDisplayDays() {
		StringBuilder result = new StringBuilder();

		int wd = getWeekdays();
		if ((wd & WD_Mon) != 0) {
			 result.append("Mo");
		}
		if ((wd & WD_Tue) != 0) {
			if(result.length() > 0) result.append(',');
			result.append("Tu");
		}
		if ((wd & WD_Wed) != 0) {
			if(result.length() > 0) result.append(',');
			result.append("We");
		}
		if ((wd & WD_Thu) != 0) {
			if(result.length() > 0) result.append(',');
			result.append("Th");
		}
		if ((wd & WD_Fri) != 0) {
			if(result.length() > 0) result.append(',');
			result.append("Fr");
		}
		if ((wd & WD_Sat) != 0) {
			if(result.length() > 0) result.append(',');
			result.append("Sa");
		}
		if ((wd & WD_Sun) != 0) {
			if(result.length() > 0) result.append(',');
			result.append("Su");
		}
		return result.toString();
	}
	
	public String getDisplayOccurence() {
		switch(getType()) {
		case TYPE_DATE:   return "Date";
		case TYPE_DAYLY:  return "Daily";
		case TYPE_WEEKLY: return "Weekly";
		default:          return "";
		}
	}
	
	
	/**
	 * Orders by load id (null first), then the whole type int, index, time, and numeric value
	 * compared as double (null first), then disabled before enabled; valueStr and loadDef are
	 * ignored. A null argument sorts before this schedule, and a non-Schedule sorts after it
	 * instead of raising ClassCastException.
	 */
	public int compareTo(Object obj) {
		if (this == obj) return 0;
		if (obj == null) return 1;

		if(!( obj instanceof Schedule)) return -1;
		Schedule o = (Schedule) obj;

		if(loadDefId != null) {
			if(o.loadDefId == null) return 1;
			if(loadDefId.getValue() > o.loadDefId.getValue()) return 1;
			if(loadDefId.getValue() < o.loadDefId.getValue()) return -1;
		} else if (o.loadDefId != null) return -1; 

		if(type > o.type) return 1;
		if(type < o.type) return -1;
		
		if(index > o.index) return 1;
		if(index < o.index) return -1;
		
		if(time > o.time) return 1;
		if(time < o.time) return -1;
		
		if(value != null) {
			if(o.value == null) return 1;
			if(value.doubleValue() > o.value.doubleValue()) return 1;
			if(value.doubleValue() < o.value.doubleValue()) return -1;
		} else if (o.value != null) return -1; 
		
		if(enabled) {
			if(!o.enabled) return 1;
		} else {
			if(o.enabled) return -1;
		}

		return 0;
	}

	
	/**
	 * Compares the same fields as compareTo, so two schedules that differ only in valueStr or
	 * loadDef are equal.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if(!( obj instanceof Schedule)) return false;
		Schedule o = (Schedule) obj;

		if(loadDefId != null) {
			if(o.loadDefId == null) return false;
			if(loadDefId.getValue() != o.loadDefId.getValue()) return false;
		} else if (o.loadDefId != null) return false; 

		if(type != o.type) return false;
		
		if(index != o.index) return false;
		
		if(time != o.time) return false;
		
		if(value != null) {
			if(o.value == null) return false;
			if(value.doubleValue() != o.value.doubleValue()) return false;
		} else if (o.value != null) return false; 
		
		if(enabled != o.enabled) return false;

		return true;
	}

	
    /**
     * Computes sunrise and sunset for the calendar day of givenDate, ignoring its time of day. It
     * then shifts the chosen event by the stored time used as a seconds offset, earlier for the
     * BEFORE codes and later for AFTER: a stored 003000 with SR_BEFORE gives 30 minutes before
     * sunrise. The event is cloned first so the calculator's result is left unchanged. Returns
     * null for independent schedules, unknown codes, or days when the event does not occur.
     */
    private TimeAbs _getRelatedToSrSs(TimeAbs givenDate, TimeAbs.CalcSunsetSunrise ssCalc)
    {
    	TimeAbs.SunsetSunrise sssr = ssCalc.calc(givenDate.getTimeYear(), 
    			   givenDate.getTimeMonth(), 
    			   givenDate.getTimeDay());

    	switch (getRelatedToSrSs())
  	    {
    	 	case Schedule.SR_SS_INDEPENDENT: return null;
    	 	case Schedule.SR_BEFORE: 
    	 		if(sssr.sunrise != null) {
    	 			TimeAbs res = (TimeAbs)sssr.sunrise.clone();
    	 			if(getTimeAbs() != null) res.addSeconds(-getTimeAbs().getSecOfDay());
    	 			return res;
    	 		} else return null;   // sun never rises!
    	 	case Schedule.SR_AFTER: 
    	 		if(sssr.sunrise != null) {
    	 			TimeAbs res = (TimeAbs)sssr.sunrise.clone();
    	 			if(getTimeAbs() != null) res.addSeconds(getTimeAbs().getSecOfDay());
    	 			return res;
    	 		} else return null;   // sun never rises!
    	 	case Schedule.SS_BEFORE: 
    	 		if(sssr.sunset != null) {
    	 			TimeAbs res = (TimeAbs)sssr.sunset.clone();
    	 			if(getTimeAbs() != null) res.addSeconds(-getTimeAbs().getSecOfDay());
    	 			return res;
    	 		} else return null;   // sun never sets!
    	 	case Schedule.SS_AFTER: 
    	 		if(sssr.sunset != null) {
    	 			TimeAbs res = (TimeAbs)sssr.sunset.clone();
    	 			if(getTimeAbs() != null) res.addSeconds(getTimeAbs().getSecOfDay());
    	 			return res;
    	 		} else return null;   // sun never sets!
    	 	default: return null;
  	    }
    }
    
    /**
     * Calculates the next fire time for this schedule.
     * 
	 * @param   givenDate  A TimeAbs to start the search with.
	 * @param   ssCalc     A CalcSunsetSunrise object, used to calculate sunrise/sunset.
	 * 
	 * @return   The next time when this schedule fires (not before givenDate) or null if there is none.
     */
	public TimeAbs getNextFireTime(TimeAbs givenDate, TimeAbs.CalcSunsetSunrise ssCalc)
    {
    	// A null start yields null.
    	if(givenDate == null) return null;
    	TimeAbs res = null;

		switch (getType())
	    {
			case TYPE_DATE: 
				// An independent date schedule fires at its stored moment if that is not before
				// givenDate. A sunrise/sunset date schedule computes the event on the stored date
				// and accepts it only if it is not before givenDate. Every other case has already
				// passed and returns null.
				if(getRelatedToSrSs() != Schedule.SR_SS_INDEPENDENT || getTimeAbs().compareTo(givenDate) >= 0) {
					if (getRelatedToSrSs() == Schedule.SR_SS_INDEPENDENT) {
	   	                return new TimeAbs(getTimeAbs());		
					} else {
						res = _getRelatedToSrSs(getTimeAbs(), ssCalc);
						if (res != null) {
							if(res.compareTo(givenDate) >= 0) return res;
						}
					}
				}
				return null;
			case TYPE_DAYLY: 
				if (getRelatedToSrSs() == Schedule.SR_SS_INDEPENDENT) {
   	                // Builds the candidate from givenDate and the stored time; if it falls before
   	                // givenDate, one day is added. A 07:30 candidate checked at 18:00 moves to
   	                // 07:30 the next day.
   	                res = new TimeAbs(givenDate, getTimeAbs());
   	                if (res.compareTo(givenDate) >= 0) return res;
   	                res.addDays(1);
   	                return res;
					
				} else {
					// If the event does not occur on givenDate's day, the search ends with null
					// instead of trying later days.
					res = _getRelatedToSrSs(givenDate, ssCalc);
					if (res == null) return null;
					if(res.compareTo(givenDate) >= 0) return res;
					res.addDays(1);
					// The event is recomputed for the next day rather than shifting today's by 24
					// hours, because sunrise and sunset move from day to day. The result is null
					// if that day has no such event.
					return _getRelatedToSrSs(res, ssCalc);
				}
	   	        
			case TYPE_WEEKLY: 
				if (getRelatedToSrSs() == Schedule.SR_SS_INDEPENDENT) {
	   	            res = new TimeAbs(givenDate, getTimeAbs());
	   	            // Eight passes suffice: one pass may go to moving the candidate past
	   	            // givenDate, leaving seven weekday checks for a full week, so an empty weekday
	   	            // mask ends with null. With WD_Mon and a Wednesday candidate not before
	   	            // givenDate, Wednesday through Sunday are rejected and Monday is returned on
	   	            // the sixth pass.
	   	            for(int i = 0; i < 8; i++) {
	   	            	if(res.compareTo(givenDate) < 0) {
	   					    // if res is before given Date
	   	            		res.addDays(1);
	   	            	} else {
	   	            		int wd = getWeekdays();
		   	            	// getDayOfWeek is matched against the java.util.Calendar day
		   	            	// constants, mapping each day to its WD_ flag.
		   	            	switch(res.getDayOfWeek()) {
		   	            	  case Calendar.MONDAY:    if((wd & WD_Mon) != 0) return res; break;
		   	            	  case Calendar.TUESDAY:   if((wd & WD_Tue) != 0) return res; break;
		   	            	  case Calendar.WEDNESDAY: if((wd & WD_Wed) != 0) return res; break;
		   	            	  case Calendar.THURSDAY:  if((wd & WD_Thu) != 0) return res; break;
		   	            	  case Calendar.FRIDAY:    if((wd & WD_Fri) != 0) return res; break;
		   	            	  case Calendar.SATURDAY:  if((wd & WD_Sat) != 0) return res; break;
		   	            	  case Calendar.SUNDAY:    if((wd & WD_Sun) != 0) return res; break;
		   	            	}
		   	            	res.addDays(1);
	   	            	}
	   	            }
		   	        return null;
	                
				} else {
					res = _getRelatedToSrSs(givenDate, ssCalc);
	   	            // Works like the independent branch, but each day's candidate is recomputed
	   	            // from that day's sunrise or sunset. A day without the event makes res null,
	   	            // which stops the loop and returns null.
	   	            for(int i = 0; res != null && i < 8; i++) {
	   	            	if(res.compareTo(givenDate) < 0) {
	   					    // if res is before given Date
	   	            		res.addDays(1);
	   	            		// Only the advanced date matters here, since _getRelatedToSrSs reads
	   	            		// just the year, month and day of res.
	   	            		res = _getRelatedToSrSs(res, ssCalc);
	   	            	} else {
	   	            		int wd = getWeekdays();
		   	            	switch(res.getDayOfWeek()) {
		   	            	  case Calendar.MONDAY:    if((wd & WD_Mon) != 0) return res; break;
		   	            	  case Calendar.TUESDAY:   if((wd & WD_Tue) != 0) return res; break;
		   	            	  case Calendar.WEDNESDAY: if((wd & WD_Wed) != 0) return res; break;
		   	            	  case Calendar.THURSDAY:  if((wd & WD_Thu) != 0) return res; break;
		   	            	  case Calendar.FRIDAY:    if((wd & WD_Fri) != 0) return res; break;
		   	            	  case Calendar.SATURDAY:  if((wd & WD_Sat) != 0) return res; break;
		   	            	  case Calendar.SUNDAY:    if((wd & WD_Sun) != 0) return res; break;
		   	            	}
		   	            	res.addDays(1);
		   	            	res = _getRelatedToSrSs(res, ssCalc);
	   	            	}
	   	            }
		   	        return null;
				}
			default: return null;
	    }
    }

    /**
     * Calculates the next fire time for this schedule.
     * 
	 * @param  givenDate   A java.util.Calendar-Object to start the search with.
	 * @param  ssCalc      A CalcSunsetSunrise object, which can be used to calculate sunrise/sunset.
	 * 
	 * @return   The next time when this schedule fires (not before givenDate) or null if there is none.
     */
	public TimeAbs getNextFireTime(Calendar givenDate, TimeAbs.CalcSunsetSunrise ssCalc) {
		return getNextFireTime(new TimeAbs(givenDate), ssCalc);
	}

    /**
     * Calculates the next fire time for this schedule, starting from now.
     * 
	 * @param  ssCalc      A CalcSunsetSunrise object, which can be used to calculate sunrise/sunset.
	 * 
	 * @return   The next time when this schedule fires or null if there is none.
     */
	public TimeAbs getNextFireTime(TimeAbs.CalcSunsetSunrise ssCalc) {
		// Starts from Calendar.getInstance(), the JVM's current time in its default time zone, not
		// from the controller clock that SchedulerIface exposes.
		return getNextFireTime(new TimeAbs(Calendar.getInstance()), ssCalc);
	}

	
    /**
     * Appends the time plus the date or the weekdays as the occurrence kind requires, then the
     * enabled state and display value. The attached loadDef is printed in full when set; otherwise
     * only its id is printed.
     */
    public String toString()
	{
        StringBuilder sb = new StringBuilder("Schedule[ ");
        sb.append(getDisplayOccurence());
        sb.append(", ");
        switch(getType()) {
    	case TYPE_DATE: 
            sb.append(getDisplayTime()).append(" on ").append(getDisplayDate());
            break;
    	case TYPE_DAYLY: 
            sb.append(getDisplayTime());
            break;
    	case TYPE_WEEKLY: 
            sb.append(getDisplayTime()).append(" on ").append(getDisplayDays());
            break;
    	}
		if(isEnabled()) sb.append(", Enabled");
		else sb.append(", Disabled");
		sb.append(", value=").append(getDisplayValue());
		if(this.loadDef != null) {
			sb.append(" loadDef=").append(this.loadDef);
		} else {
			sb.append(", loadDefId=").append(loadDefId);
		}
		sb.append(" ]");
		return sb.toString();
	}
	
}
