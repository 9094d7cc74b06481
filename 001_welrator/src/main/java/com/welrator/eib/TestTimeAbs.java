/*
 * Console check of TimeAbs that prints the current time through SimpleDateFormat and through
 * TimeAbs, with the raw value and the day number from TimeAbs.Calc. It then feeds that day number
 * back through setJDN so the two printed lines can be compared. It also steps a fixed date by
 * seconds and prints sunset and sunrise for fixed coordinates in the default time zone.
 */
package com.welrator.eib;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TestTimeAbs {

    public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss EEE");

    public static void main(String[] args) {
        // -- TimeAbs 1
        Calendar now = Calendar.getInstance();
        System.out.println("Cal Now is  : " + SDF.format(now.getTime()));
        TimeAbs ta = new TimeAbs(now);

        System.out.println("TAbs Now is : " + ta.toString());
        System.out.println("TAbs raw is : " + ta.getTimeAbs());
        TimeAbs.Calc calc = new TimeAbs.Calc(ta);
        // The day of week is printed minus one. The next line sets the same day number again, so
        // both lines should match.
        System.out.println("Calc JDN is : " + calc.JDN + " DoW=" + (calc.getDayOfWeek() - 1) + " " + calc.toString());
        calc.setJDN(calc.JDN);
        System.out.println("Calc JDN is : " + calc.JDN + " DoW=" + (calc.getDayOfWeek() - 1) + " " + calc.toString());

        // -- TimeAbs 2
        ta = new TimeAbs(2012, 2, 18, 12, 0, 0);
        System.out.println("\nTAbs Now is : " + ta.toString());
        // 3600 * 12 + 15 adds 43215 seconds, twelve hours and fifteen seconds. The next call steps
        // back 30 seconds, for a net gain of twelve hours minus fifteen seconds.
        ta.addSeconds(3600 * 12 + 15);
        System.out.println("TAbs Now is : " + ta.toString() + " plus delta ");
        ta.addSeconds(-30);
        System.out.println("TAbs Now is : " + ta.toString() + " minus delta ");

        // -- CalcSunsetSunrise
        TimeAbs.CalcSunsetSunrise ssCalc = new TimeAbs.CalcSunsetSunrise(42.0, 23.0, TimeZone.getDefault());
        TimeAbs.SunsetSunrise ss = ssCalc.calc(2012, 2, 15);
        System.out.println("Sunset=" + ss.sunset + " Sunrise=" + ss.sunrise);
    }
}
