package com.welrator.pprmi;

import java.util.Calendar;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/* Provides fixed definitions for some time zone IDs,
   falling back to TimeZone.getTimeZone() for all others.
 */
public class TimeZoneHelper
{
  private TimeZoneHelper() { }

  private static HashMap compatibleTimeZones = null;
  /**
   * Fills the table once; getTimeZone calls this on every lookup.
   */
  private static synchronized void initCompatibleTimeZones()
  {
    if (compatibleTimeZones != null)
    {
      return;
    }
    compatibleTimeZones = new HashMap();
    // UTC-7. DST starts on the first Sunday on or after March 8 and ends on the first Sunday on or
    // after November 1, at 02:00 wall time, and shifts by one hour.
    compatibleTimeZones.put("US/Mountain", new SimpleTimeZone(
      -7 * 60 * 60 * 1000,
      "US/Mountain",
      /* Does daylight saving time. */
      Calendar.MARCH,
      8,
      -Calendar.SUNDAY,
      2 * 60 * 60 * 1000,
      SimpleTimeZone.WALL_TIME,
      Calendar.NOVEMBER,
      1,
      -Calendar.SUNDAY,
      2 * 60 * 60 * 1000,
      SimpleTimeZone.WALL_TIME,
      60 * 60 * 1000));

    // Same rules as US/Mountain, with UTC-5.
    compatibleTimeZones.put("US/Eastern", new SimpleTimeZone(
      -5 * 60 * 60 * 1000,
      "US/Eastern",
      Calendar.MARCH,
      8,
      -Calendar.SUNDAY,
      2 * 60 * 60 * 1000,
      SimpleTimeZone.WALL_TIME,
      Calendar.NOVEMBER,
      1,
      -Calendar.SUNDAY,
      2 * 60 * 60 * 1000,
      SimpleTimeZone.WALL_TIME,
      60 * 60 * 1000));

    // Notice that this is a southern Hemisphere. 
    // Jan 1 is in the middle of summer there!
    // DST starts on the first Sunday in October and ends on the first Sunday in April, both at
    // 02:00 standard time.
    compatibleTimeZones.put("Australia/South", new SimpleTimeZone(
      9 * 60 * 60 * 1000 + 30 * 60 * 1000,
      "Australia/South",
      Calendar.OCTOBER,
      1,
      -Calendar.SUNDAY,
      2 * 60 * 60 * 1000,
      SimpleTimeZone.WALL_TIME,
      Calendar.APRIL,
      1,
      -Calendar.SUNDAY,
      2 * 60 * 60 * 1000,
      SimpleTimeZone.STANDARD_TIME,
      60 * 60 * 1000));
  }

  /**
   * IDs in the table map to the fixed zones above. Any other ID goes to TimeZone.getTimeZone,
   * which falls back to GMT for unknown IDs instead of returning null.
   */
  public static TimeZone getTimeZone(String ID)
  {
    initCompatibleTimeZones();
    TimeZone res = (TimeZone)compatibleTimeZones.get(ID);
    if (res != null)
    {
      return res;
    }
    res = TimeZone.getTimeZone(ID);
    if (res != null)
    {
      return res;
    }
    throw new NullPointerException("BUG! Unknown TimeZone ID='"+ID+"'!");
  }
  
}
