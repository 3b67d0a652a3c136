/*
 * Calendar comparison helpers and a countdown formatter. Each Date overload wraps the Date in a
 * Calendar for the default time zone and locale, then delegates to its Calendar version. The
 * Calendar versions return false when either argument is null.
 */
package com.gardeza.countit.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static boolean isSameDay(Calendar left, Date right) {
        Calendar rightCalendar = Calendar.getInstance();
        rightCalendar.setTime(right);
        return isSameDay(left, rightCalendar);
    }

    /**
     * Era, year and day of year together identify one calendar day, so month and day of month need
     * not be compared; each Calendar reads its fields in its own time zone.
     */
    public static boolean isSameDay(Calendar left, Calendar right) {
        return left != null && right != null
                && left.get(Calendar.ERA) == right.get(Calendar.ERA)
                && left.get(Calendar.YEAR) == right.get(Calendar.YEAR)
                && left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameHour(Calendar left, Date right) {
        Calendar rightCalendar = Calendar.getInstance();
        rightCalendar.setTime(right);
        return isSameHour(left, rightCalendar);
    }

    /**
     * Adds HOUR_OF_DAY (0 to 23) to the same-day test, so 10:05 and 10:59 on one day match but
     * 10:59 and 11:00 do not.
     */
    public static boolean isSameHour(Calendar left, Calendar right) {
        return left != null && right != null
                && left.get(Calendar.ERA) == right.get(Calendar.ERA)
                && left.get(Calendar.YEAR) == right.get(Calendar.YEAR)
                && left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR)
                && left.get(Calendar.HOUR_OF_DAY) == right.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 3723000 ms gives "01h 02m 03s", 65000 gives "1m 05s", and anything under 1000 gives an empty
     * string.
     */
    public static String formatTimeLeft(int millis) {
        // Whole hours first, then the minute and second remainders: 3723000 ms gives 1 hour,
        // 3723000 / 60000 = 62 and 62 % 60 = 2 minutes, 3723 % 60 = 3 seconds.
        int hours = millis / (1000*60*60);
        int minutes = (millis / (1000*60)) % 60;
        int secs = (millis / 1000) % 60;

        if (hours > 0) {
            return String.format("%02dh %02dm %02ds", hours, minutes, secs);
        } else if (minutes > 0) {
            return String.format("%dm %02ds", minutes, secs);
        } else if (secs > 0) {
            // Under a minute the text switches to the word form, so 5000 ms gives "5 seconds";
            // negative input also ends in the empty string, since every part is then zero or
            // negative.
            return String.format("%d seconds", secs);
        } else {
            return "";
        }
    }
}
