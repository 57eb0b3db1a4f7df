package com.ixvonor.wdluo.redwoods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A point in local time read from a "yyyyMMddHHmmss" string, with its milliseconds, year and
 * month (1-12).
 */
public class DateTime {

    public long milliseconds;
    public int year;
    public int month;

    public DateTime(String dateTime) {
        // A string that does not parse gives 0, the epoch. Year and month then describe 1970 in
        // the local zone, or 1969 west of UTC.
        milliseconds = getDateTimeMillisecond(dateTime, "yyyyMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH runs 0-11, hence the +1.
        month = calendar.get(Calendar.MONTH) + 1;
    }

    public static String getDateTimeString(long milliseconds, String pattern) {
        // SimpleDateFormat is not thread-safe, so each call builds its own and any thread may call
        // this.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(milliseconds));
    }

    /** Returns 0 when dateTime does not match pattern. */
    public static long getDateTimeMillisecond(String dateTime, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(dateTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
