/*
 * Stores a moment as one long whose decimal digits hold year, month, day, hour, minute and second,
 * so ordering, equality and hashing work directly on that number. The nested Calc unpacks those
 * digits into separate fields plus a Julian day number. TimeAbs builds a Calc lazily in the
 * transient cache through getCalc and hands most queries, formatting and arithmetic to it.
 * Mutators either update the cached Calc and repack it into time, or change time directly and drop
 * the cache so the next getCalc rebuilds it. CalcSunsetSunrise computes rise and set times for a
 * place and day, returns them as TimeAbs pairs in SunsetSunrise and memoizes results per date.
 */
package com.welrator.eib;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public
  class TimeAbs
    implements
      Serializable,
      Comparable,
      Cloneable
{
  /**
   * Packed value: year*10^10 + month*10^8 + day*10^6 + hour*10^4 + min*100 + sec, as built by
   * pack. A value of zero reads back as an invalid date (year 0) with a valid midnight time.
   */
  protected long       time     =
    0L;


  // -- cache for calculations
  protected transient Calc
                       cache    =
                           null;

  // -- constructor

  protected
  TimeAbs (
            long  time
  ) {
    // Takes an already packed value without checking its fields.
    this.time = time;
  }

  public
  TimeAbs (
            final TimeAbs obj
  ) {
    // Copies only the packed value and leaves cache null, so the copy never shares a Calc with obj
    // and builds its own on first use; clone relies on this.
    time = obj.time;
  }


  public
  TimeAbs (
            final Calendar  cal
  ) {
    // Calc adds one to the zero-based Calendar.MONTH before the fields are packed. The Calc built
    // here is kept as the cache, so no unpacking is needed later.
    cache = new Calc (cal);
    time  = pack (cache.year, cache.month, cache.day, cache.hour, cache.min, cache.sec);
  }


  public
  TimeAbs (
            final Date       time ,
            final TimeZone   tz
  ) {
    // The Date is read in the given zone, so the packed fields are that zone's wall-clock values;
    // the zone itself is not stored.
    Calendar cal = Calendar.getInstance (tz);

    cal.setTime (time);
    cache = new Calc (cal);
    this.time = pack (cache.year, cache.month, cache.day, cache.hour, cache.min, cache.sec);
  }


  public
  TimeAbs (
            final Calc       calc
  ) {
    // Only the calc fields are read and its JDN is ignored. calc is not kept as cache, so later
    // changes to it do not reach this object.
    time  = pack (calc.year, calc.month, calc.day, calc.hour, calc.min, calc.sec);
  }

  public
  TimeAbs (
            final TimeAbs  date      ,
            final TimeAbs  time
  ) {
    // Dividing by 10^6 and multiplying back keeps the year, month and day digits of date and zeros
    // the rest. Modulo 10^6 keeps the hour, minute and second digits of time. A null argument
    // contributes zeros for its half.
    this.time = (
                  date != null ?
                  date.time / 1000000L * 1000000L :
                  0L
                )
              + (
                  time != null ?
                  time.time % 1000000L :
                  0L
                );
  }

  protected
  TimeAbs (
            final int  year         ,          // [0..9999]
            final int  month        ,          // [1..12]
            final int  day          ,          // [1..31]
            final int  hour         ,          // [0..23]
            final int  min          ,          // [0..59]
            final int  sec                     // [0..59]
  ) {
    // The ranges on the parameters are not checked here; a value of 100 or more carries into the
    // digits of the next higher field.
    time = pack (year, month, day, hour, min, sec);
  }


  public synchronized
  Calc getCalc () {
    // The Calc is built lazily from the packed value. Because the method is synchronized,
    // concurrent first calls cannot create two Calcs, and mutators such as addDays work on the
    // cache under the same lock.
    if (cache == null)
      cache = new Calc (this);
    return cache;
  }

  public
  Object clone () {
    // Returns a new object holding the same packed value but no cache, so the clone and the
    // original can be mutated independently.
    return new TimeAbs (this);
  }


  public
  long pack (
              final int  year,
              final int  month,
              final int  day,
              final int  hour,
              final int  min,
              final int  sec
  ) {
    // Each step shifts the sum two decimal digits left before adding the next field. For example,
    // pack(1, 2, 3, 4, 5, 6) goes 1, 102, 10203, 1020304, 102030405 and ends at 10203040506.
    long res  = year; res *= 100L;
                res += month; res *= 100L;
                res += day;   res *= 100L;
                res += hour;  res *= 100L;
                res += min;   res *= 100L;
                res += sec;
    return res;
  }


  public
  long getTimeAbs () {
    return time;
  }


  public
  Calendar getCalendar (
                         final TimeZone  tz
  ) {
          // Calendar.getInstance starts at the current instant in tz. The branches below overwrite
          // its fields; when neither date nor time is valid it is returned unchanged.
          Calendar  res = Calendar.getInstance(tz);

          // isDateValid goes through getCalc, so cache is non-null by the time the branches below
          // read it. Calendar months are zero-based, hence month - 1, and a valid date with an
          // invalid time is set to midnight.
          if (isDateValid ())
            if (isTimeValid ())
              res.set (
                        cache.year, cache.month - 1, cache.day,
                        cache.hour, cache.min, cache.sec
              );
            else
              res.set (
                        cache.year, cache.month - 1, cache.day,
                                  0,           0,        0
              );
          else
            if (isTimeValid ()) {
              // Only the time is valid here: the time-of-day fields are set and the date fields
              // cleared, leaving a time with no date of its own.
              res.set (Calendar.HOUR_OF_DAY, cache.hour);
              res.set (Calendar.MINUTE,      cache.min);
              res.set (Calendar.SECOND,      cache.sec);
              res.clear (Calendar.YEAR);
              res.clear (Calendar.MONTH);
              res.clear (Calendar.DAY_OF_MONTH);
            };

          return res;
  }


  public
  long getUnixMillis () {
    // Days come from the Calc's Julian day number and the fields are taken as UTC, so no time zone
    // is applied.
    return getCalc ().getUnixMillis ();
  }


  public
  Date getUnixDate () {
    return new Date (getCalc ().getUnixMillis());
  }


  public
  Calendar getCalendar () {
    // Same as getCalendar(tz), using the JVM's default zone.
    return getCalendar (TimeZone.getDefault());
  }


  public
  boolean isDateValid () {
    return getCalc ().isDateValid ();
  }

  public
  boolean isTimeValid () {
    return getCalc ().isTimeValid ();
  }

  public
  boolean isSameDay (
                      final TimeAbs date
  ) {
    // Dropping the last six decimal digits removes hour, minute and second, so only year, month
    // and day are compared. A null date throws NullPointerException.
    return  this.time / 1000000L ==
            date.time / 1000000L;
  }

  public
  int getTimeYear () {
    return getCalc ().year;
  }


  public
  int getTimeMonth () {
    return getCalc ().month;
  }

  public
  int getTimeDay () {
    return getCalc ().day;
  }

  public
  int getTimeHour () {
    return getCalc ().hour;
  }

  public
  int getTimeMinute () {
    return getCalc ().min;
  }


  public
  int getDayOfWeek () {
    // Returns 1 to 7 when the date is valid and -1 otherwise.
    return getCalc ().getDayOfWeek ();
  }


  public
  int getSecOfDay () {
    // Returns the seconds since midnight, or 0 for an invalid time, so midnight and an invalid
    // time give the same result.
    return getCalc ().getSecOfDay ();
  }


  public synchronized
  void addDays (
                 final int days
  ) {
    // The return value is ignored; the call only makes sure cache exists before it is read. Moving
    // the Julian day number and converting back handles month and year ends, and hour, minute and
    // second stay as they were. A result at or below zero clears year, month and day.
    getCalc ();
    cache.setJDN (cache.JDN + days);
    time = pack (cache.year, cache.month, cache.day, cache.hour, cache.min, cache.sec);
  }

  public synchronized
  void addSeconds (
                    final int secs
  ) {
    // Calc rolls the seconds over into days itself; the updated fields are then repacked so time
    // and cache stay in step.
    getCalc ().addSeconds(secs);
    time = pack (cache.year, cache.month, cache.day, cache.hour, cache.min, cache.sec);
  }

  public synchronized
  void setTime (
                 final int  hour    ,        // [0..23]
                 final int  min     ,        // [0..59]
                 final int  sec             // [0..59]
  ) {
    // Keeps the date digits and replaces the time digits. The cache is dropped rather than
    // updated, so the next read rebuilds it from the new value.
    time = time / 1000000L * 1000000L +
           (
             hour * 10000 +
             min  * 100   +
             sec
           );
    cache = null;
  }


  public
  int getTimeSecond () {
    return getCalc ().sec;
  }


  public
  int compareTo (
                  final Object o
  ) {
    // Orders by the packed value, which sorts by year, then month, day, hour, minute and second.
    // null sorts below this object, and any object that is not a TimeAbs is treated as greater.
    if (o==this)
      return 0;

    if (o==null)
      return 1;

    if (!(o instanceof TimeAbs))
      return -1;

    final long otime = ((TimeAbs) o).time;

    if (time > otime)      // this > o
      return 1;
    else if (time < otime) // this < o
      return -1;
    else
      return 0;
  }

  public
  boolean equals (
                   final Object o
  ) {
    if (this == o)
      // short cut
      return true;

    // Equality depends only on the packed value, never on the cache, which matches compareTo and
    // hashCode.
    if (o instanceof TimeAbs)
      return time == ((TimeAbs)o).time;
    return false;
  }


  public
  int hashCode () {
    // Folds the high 32 bits into the low 32, the same mixing that Long.hashCode uses.
    return (int)(time ^ (time >>> 32));
  }

  public
  String toStringDate () {
    return getCalc ().toStringDate ();
  }

  public
  String toStringTime (
                        boolean showSeconds
  ) {
    return getCalc ().toStringTime (showSeconds);
  }

  public
  String toString () {
    return getCalc ().toString();
  }


  // -- class Calc

  public
  static
  class Calc {

    /**
     * The broken-down fields are public and writable; JDN is recomputed only through setJDN, not
     * after a direct write.
     */
    public int   year;
    public int   month;
    public int   day;
    public int   hour;
    public int   min;
    public int   sec;

    /**
     * Julian day number for year, month and day. It is 0 when built from a packed value with year
     * 0, or after setJDN with a non-positive value.
     */
    public long  JDN;


    public
    Calc (
           final TimeAbs  time
    ) {
      // Peels two decimal digits at a time from the right, in the reverse order of pack. The year
      // keeps four digits, so anything above 9999 is cut off.
      long  l; l = time.time;
            sec = (int)(l%100); l=l/100;
            min = (int)(l%100); l=l/100;
           hour = (int)(l%100); l=l/100;
            day = (int)(l%100); l=l/100;
          month = (int)(l%100); l=l/100;
           year = (int)(l%10000);

      if (year > 0) {
        // Shifts the year to start in March: a is 1 for months 1 and 2 and 0 otherwise, and m runs
        // from 0 for March to 11 for February. For month 2, a = 12 / 12 = 1, y = year + 4799 and m
        // = 2 + 12 - 3 = 11, so February is the last month of the previous shifted year and the
        // leap day falls at its end.
        int a  = (14-month)/12;
        int y  = (year + 4800 - a);
        int m  = month + 12*a - 3;

        // (153*m+2)/5 gives the days before month m in the shifted year. The y terms add whole
        // years using the Gregorian leap rules.
        JDN = day + ((153*m+2)/5) + 365*y + y/4 - y/100 + y/400 - 32045;
      }
      else
        JDN = 0;
    }

    public
    Calc (
           final Calendar  cal
    ) {
        year  = cal.get (Calendar.YEAR);
        month = cal.get (Calendar.MONTH) + 1;
        day   = cal.get (Calendar.DAY_OF_MONTH);
        hour  = cal.get (Calendar.HOUR_OF_DAY);
        min   = cal.get (Calendar.MINUTE);
        sec   = cal.get (Calendar.SECOND);

        // Same conversion as in the packed constructor, but without the year > 0 check.
        int a  = (14-month)/12;
        int y  = (year + 4800 - a);
        int m  = month + 12*a - 3;

        JDN = day + ((153*m+2)/5) + 365*y + y/4 - y/100 + y/400 - 32045;
    }

    public
    Calc (
           final Calc  obj
    ) {
        year  = obj.year;
        month = obj.month;
        day   = obj.day;
        hour  = obj.hour;
        min   = obj.min;
        sec   = obj.sec;

        JDN = obj.JDN;
    }


    public
    boolean isDateValid () {
      // Checks ranges only, so day 31 in a 30-day month still counts as valid.
      return  year  > 0  &&
              month > 0  &&
              month <= 12 &&
              day   > 0  &&
              day   <= 31;
    }

    public
    boolean isTimeValid () {
      return  hour  >= 0 &&
              hour  < 24 &&
              min   >= 0 &&
              min   < 60 &&
              sec   >= 0 &&
              sec   < 60;
    }


    public
    int getDayOfWeek () {
      if (isDateValid ())
                                      // Mon .. Sun
                                      //   1 ..   7
        return  (int)((JDN + 1) % 7) + 1;
      else
        return -1;
    }


    public
    int getSecOfDay () {
      if (isTimeValid ())
        return hour * 3600 + min * 60 + sec;
      else
        return 0;
    }


    public
    long getUnixMillis () {
      long  l;

      // 2440588 is the day number of 1970-01-01. The fields are
      // treated as UTC, with no zone applied. Days on or before that base contribute 0.
      if (JDN > 2440588L)
        l = (JDN - 2440588L) * 86400000L;
      else
        l = 0;

      // An invalid time adds nothing, so the result is the start of the day.
      if (isTimeValid ())
        l += hour * 3600000+min * 60000+sec * 1000;

      return l;
    }


    public
    void setJDN (
                  long jdn
    ) {
      // A non-positive day number zeroes year, month and day, which makes isDateValid false. Hour,
      // minute and second are never touched by this method.
      if (jdn <= 0) {
        JDN = 0;

        year  = 0;
        month = 0;
        day   = 0;
      }
      else {
          long J = jdn;

          // Inverse of the day-number formula in the constructors. The count is split into
          // 400-year cycles (146097 days), centuries (36524), 4-year cycles (1461) and years
          // (365). The (x + 1) * 3 / 4 steps map 0..4 to 0,1,2,3,3, which caps the century and
          // year indexes at 3 so the last day of a long cycle stays in that cycle.
          long j = J + 32044;
          int  g = (int) (j / 146097);
          int dg = (int) (j % 146097);

          int c  = (dg / 36524 + 1) * 3 / 4;
          int dc = dg - c * 36524;

          int b  = dc / 1461;
          int db = dc % 1461;

          int a  = (db / 365 + 1) * 3 / 4;
          int da = db - a * 365;

          int y  = g * 400 + c * 100 + b * 4 + a;
          // m is again counted from March as 0, and d is zero-based. The final lines shift m back
          // to calendar months 1..12 and move January and February into the following year.
          int m  = (da * 5 + 308) / 153 - 2;
          int d  = da - (m + 4) * 153 / 5 + 122;

          year  = y - 4800 + (m + 2) / 12;
          month = (m + 2) % 12 + 1;
          day   = d + 1;

          JDN = jdn;
      }
    }


    public
    void addSeconds (
                      int secs
    ) {
      // An invalid time counts as 0 seconds, so adding to it starts from midnight.
      int  s = getSecOfDay () + secs;

      if (s < 0) {
        int JDNcarry; // days to go back (negative)

        // Worked case: second of day 100 plus -200 gives s = -100, negated to 100. The carry is
        // -((100 + 86399) / 86400) = -1 and s becomes (86400 - 100) % 86400 = 86300, which is
        // 23:58:20 on the previous day. Exactly -86400 from midnight gives a carry of -1 and
        // 00:00:00.
        s = -s ;

                  JDNcarry = -((s + 86399) / 86400);
        s = (86400 - s % 86400) % 86400;

        hour = s / 3600; s %= 3600;
         min = s / 60;   sec = s % 60;

        // Date fields change only through setJDN, so a carry that takes the day number to 0 or
        // below clears the date.
        if (JDNcarry != 0)
          setJDN (JDN + JDNcarry);
      }
      else { // s >= 0
        int JDNcarry; // days to go forward

                  // For example, s = 90000 gives a carry of 1 day and 3600 seconds, which is
                  // 01:00:00 on the next day.
                  JDNcarry = s / 86400;
        s %= 86400;

        hour = s / 3600; s %= 3600;
         min = s / 60;   sec = s % 60;

        if (JDNcarry != 0)
          setJDN (JDN + JDNcarry);
      }
    }

    public
    String toStringDate () {
      StringBuilder  sb = new StringBuilder ();

      // Month and day are padded to two digits, the year is not; month 2, day 3 of year 1 prints
      // as 1/02/03.
      if (isDateValid ()) {
        sb.append (year);
        sb.append ('/');

        if (month < 10)
          sb.append ('0');
          sb.append (month);

        sb.append ('/');

        if (day < 10)
          sb.append ('0');
          sb.append (day);
      }
      else
        sb.append ("----/--/--");

      return sb.toString();
    }


    public
    String toStringTime (
                          boolean showSeconds
    ) {
      StringBuilder  sb = new StringBuilder ();

      // Hours and minutes are zero-padded, and seconds are appended only when showSeconds is set.
      if (isTimeValid ()) {
          if (hour < 10)
            sb.append ('0');
            sb.append (hour);

          sb.append (':');

          if (min < 10)
            sb.append ('0');
            sb.append (min);

          if (showSeconds) {
            sb.append (':');

            if (sec < 10)
              sb.append ('0');
              sb.append (sec);
          }
      }
      else
        if (showSeconds)
          sb.append ("--:--:--");
        else
          sb.append ("--:--:--");

      return sb.toString();
    }


    public
    String toString () {
      // Joins the date and time parts with a T; an invalid half prints as dashes, so a packed
      // value of 0 gives ----/--/--T00:00:00.
      StringBuilder  sb = new StringBuilder ();

      if (isDateValid ()) {
          sb.append (year);
          sb.append ('/');

          if (month < 10)
            sb.append ('0');
            sb.append (month);

          sb.append ('/');

          if (day < 10)
            sb.append ('0');
            sb.append (day);
      }
      else
        sb.append ("----/--/--");

      sb.append ('T');

      if (isTimeValid ()) {
          if (hour < 10)
            sb.append ('0');
            sb.append (hour);

          sb.append (':');

          if (min < 10)
            sb.append ('0');
            sb.append (min);

          sb.append (':');

          if (sec < 10)
            sb.append ('0');
            sb.append (sec);
      }
      else
        sb.append ("--:--:--");

      return sb.toString();
    }

  }

  // -- class SunsetSunrise

  public
  static
  class SunsetSunrise {
    /**
     * Either field stays null when calc finds no rise or no set on that day.
     */
    public TimeAbs  sunset  ;
    public TimeAbs  sunrise ;

    public
    SunsetSunrise (
                    final TimeAbs  sunset     ,
                    final TimeAbs  sunrise
    ) {
      this.sunset  = sunset  ;
      this.sunrise = sunrise ;
    }

  }


  // ===
  // === CalcSunsetSunrise
  // ===

  // calculates sunrise and sunset times for a location and day

  public
  static
  class CalcSunsetSunrise {

    // -- constant values

    public
    static
    final double  ZENITH_OFFICIAL         = Math.toRadians (90.5 );

    /**
     * All zenith angles are stored in radians because calc passes them straight to Math.cos. A
     * larger angle gives an earlier rise and a later set.
     */
    public
    static
    final double  ZENITH_CIVIL            = Math.toRadians (96   );

    public
    static
    final double  ZENITH_NAUTICAL         = Math.toRadians (102.09);

    public
    static
    final double  ZENITH_ASTRONOMICAL    = Math.toRadians (108  );


    // -- basic variables

    public double        latitude  ;
    public double        longitude ;

    /**
     * Angle in radians, used through Math.cos; pass one of the ZENITH_ constants or another radian
     * value.
     */
    public double        zenith    ;

    /**
     * Used only to shift the UTC result into local time, at the offset in effect at noon UTC of
     * the requested day.
     */
    public TimeZone      tz        ;


    // -- cache for (already) calculated values

    private HashMap <Integer, SunsetSunrise>
                         cache     ;


    // -- constructor

    public
    CalcSunsetSunrise (
                        double  latitude ,
                        double  longitude,
                        TimeZone           tz
    ) {
      this (latitude, longitude, tz, ZENITH_OFFICIAL);
    }

    public
    CalcSunsetSunrise (
                        double    latitude  ,
                        double    longitude ,
                        TimeZone  tz        ,
                        double    zenith
    ) {
      // Results are cached per instance, so objects with different positions or zeniths never
      // share entries.
      this.cache = new HashMap <Integer,SunsetSunrise> ();

      this.latitude  = latitude  ;
      this.longitude = longitude ;
      this.tz        = tz        ;
      this.zenith    = zenith    ;
    }


    // -- calculation

    public
    SunsetSunrise calc () {
      // Today's date is read from a Calendar in the JVM's default zone, which can differ from tz
      // near midnight.
      final Calc calc = new Calc (Calendar.getInstance ());

      return calc (calc.year, calc.month, calc.day);
    }

    public
    SunsetSunrise calc (
                         final int year, // [0..9999]
                         final int month,// [1..12 ]
                         final int day   // [1..31 ]
    ) {
      // The key packs the date as year*10000 + month*100 + day, so with month and day in range
      // each date gets its own key.
      final Integer            key = year * 10000 + month * 100 + day;
            SunsetSunrise      res;
            int                N1, N2, N3;
            double             lngHour;
            int                N;
            double             tr, ts;
            double             Mr, Ms;
            double             Mr_rad, Ms_rad;
            double             Lr, Ls;
            double             RAr, RAquadrant, Lquadrant, RAs;
            double             sinDecr, cosDecr;
            double             sinDecs, cosDecs;
            double             cosHr, cosHs;
            double             H, T;
            int                a, y, m;
            int                hour, min;
            long               JDN, unixDAY;

      // A cache hit returns the same SunsetSunrise instance as before, so a change a caller makes
      // to its public fields is seen by later callers.
      res = cache.get (key);
      if (res != null)
        return res;
      // else res == null
      // -- 1st calculate the day of the year
      N1 = 275 * month / 9;
      // N3 depends only on year % 4: it is 1 when the year divides by 4 and 2 otherwise, so N2 *
      // N3 removes one or two days after February. Month 3, day 1 gives N1 = 825 / 9 = 91, N2 = 1
      // and N = 91 - 2 + 1 - 30 = 60, or 61 in a year divisible by 4.
      N2 = (month + 9) / 12;
      N3 = 1 + (year - 4 * (year / 4) + 2) / 3;
      N = N1 - (N2 * N3) + day - 30;

      // -- 2nd convert the longitude to hour value and calculate an approximate time
      lngHour = longitude / 15;

      // These are approximate event times as fractional days of the year: 6:00 for rising and
      // 18:00 for setting, each corrected by the longitude in hours.
      tr = N + ((6 - lngHour) / 24);
      ts = N + ((18 - lngHour) / 24);

      // --3rd calculate the Sun's mean anomaly
      Mr = (0.9856 * tr) - 3.289;
      Ms = (0.9856 * ts) - 3.289;

      // --4th convert the mean anomaly to radians
      Mr_rad = Math.toRadians(Mr);
      Ms_rad = Math.toRadians(Ms);

      // --5th calculate the Sun's true longitude
      Lr = Mr + (1.916 * Math.sin(Mr_rad)) + (0.020 * Math.sin(2 * Mr_rad)) + 282.634;
      Ls = Ms + (1.916 * Math.sin(Ms_rad)) + (0.020 * Math.sin(2 * Ms_rad)) + 282.634;

      // --6th calculate the Sun's right ascension
      RAr = Math.toDegrees(Math.atan (0.91764 * Math.tan(Math.toRadians(Lr))));
      RAs = Math.toDegrees(Math.atan (0.91764 * Math.tan(Math.toRadians(Ls))));

      // --7th  right ascension value needs to be in the same cuadrant than L
      Lquadrant    = (Math.floor(Lr / 90)) * 90;
      RAquadrant   = (Math.floor(RAr / 90)) * 90;
      // Adds the whole quadrant difference so RA lands in the same 90-degree quadrant as L,
      // because atan only returns values from -90 to 90 degrees.
      RAr = RAr + (Lquadrant - RAquadrant);

      Lquadrant    = (Math.floor(Ls / 90)) * 90;
      RAquadrant   = (Math.floor(RAs / 90)) * 90;
      RAs = RAs + (Lquadrant - RAquadrant);

      // --R 8th convert right ascension Value to hours
      RAr = RAr / 15;
      RAs = RAs / 15;

      // --RA 9th calculate the Sun's declination
      sinDecr = 0.39782 * Math.sin(Math.toRadians (Lr));
      // The cosine is derived from the computed sine through asin.
      cosDecr = Math.cos(Math.asin(sinDecr));

      sinDecs = 0.39782 * Math.sin(Math.toRadians (Ls));
      cosDecs = Math.cos(Math.asin(sinDecs));

      // --RAC 10th calculate the Sun's local hour angle
      cosHr =
        (Math.cos (zenith) - (sinDecr * Math.sin(Math.toRadians (latitude))))
       /
        (cosDecr * Math.cos(Math.toRadians (latitude)));

      // A value outside -1..1 has no acos; the checks below then leave the matching field null.
      cosHs =
        (Math.cos (zenith) - (sinDecs * Math.sin(Math.toRadians (latitude))))
       /
        (cosDecs * Math.cos(Math.toRadians (latitude)));
      // -- calculate unix-DAY
      a      = (14-month)/12;
      // Same day-number conversion as in Calc, done in long arithmetic.
      y      = (year + 4800 - a);
      m      = month + 12*a - 3;
      JDN = ((long) day + ((153*m+2)/5) + 365L*y + y/4 - y/100 + y/400 - 32045);

      // Noon UTC of the day in Unix milliseconds. It serves only as the instant passed to
      // tz.getOffset, so rise and set use the same offset.
      unixDAY = 86400000L / 2 + (JDN - 2440588L) * 86400000L; // noon of the day in unix millis
      // -- Finally convert the Value to hours (UT) and add the time difference to UTC
      res =
        new SunsetSunrise (null, null);

      if ((cosHr > 1) || (cosHr < -1)) {// not at all this day
      }
      else {
        // Rising uses 360 minus the hour angle while setting uses the angle directly; both are
        // turned into hours by dividing degrees by 15.
        H = 360 - Math.toDegrees(Math.acos(cosHr));
        H = H / 15; // convert degrees to hours

        T = H + RAr - (0.06571 * tr) - 6.622; // calulate local mean Vaue of rising time

        T = T - lngHour; // convert to UTC

        T += (tz.getOffset (unixDAY))/ (/* in millis */1000.0 * 60.0 * 60.0); // convert to timezone, including DST if the tz defines it

        // Brings T back into the day after the longitude is subtracted and the zone offset added.
        while (T<0.0)
          T = T + 24.0;

        while (T>24.0)
          T = T - 24.0;

        hour = (int) T; // truncate
        // Minutes are truncated, not rounded, and seconds are always 0; for example, T = 6.99
        // gives hour 6 and (0.99 * 60) = 59.4, so 06:59.
        min = (int) ((T - hour) * 60.0); // the rest is minutes
 
        res.sunrise =
          new TimeAbs (year, month, day, hour, min, 0);
      }

      if ((cosHs > 1) || (cosHs < -1)) { // not at all this day
      }
      else {
        H = Math.toDegrees(Math.acos(cosHs)); // instead of 360 -
        H = H / 15; // convert degrees to hours
        T = H + RAs - (0.06571 * ts) - 6.622; // calulate local mean Vaue of setting time
        T = T - lngHour; // convert to UTC
        T += (tz.getOffset (unixDAY))/(/* in millis */1000.0 * 60.0 * 60.0); // convert to timezone, including DST if the tz defines it

        while (T<0.0)
          T = T + 24.0;
          while (T>24.0)
            T = T - 24.0;

        hour = (int) T; // truncate
        min = (int) ((T - hour) * 60.0); // the rest is minutes

        res.sunset =
          new TimeAbs (year, month, day, hour, min, 0);
      }

      // Once 365 entries exist, later dates are still computed and returned but not stored, and
      // stored entries are never evicted.
      if (cache.size () <
          // for performance reason: cache results but limit
          365
      )
        cache.put (key, res);
      return res;
    }

  }


}
