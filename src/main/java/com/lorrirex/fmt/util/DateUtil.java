/*
 * Formats epoch milliseconds as text and parses the ISO pattern back. All formatting uses the
 * default time zone and the US locale. There are also helpers for the current time, local midnight
 * and converting hours to milliseconds.
 */
package com.lorrirex.fmt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static final String ISO = "yyyy-MM-dd HH:mm:ss";
    public static final String YYYYMMDDHHMMSS = "yyyyMMddHHmmss";

    public static long getTimeInMilis(){
        return Calendar.getInstance().getTimeInMillis();
    }

    public static String getIsoFormatted(long milis){
        return DateUtil.getFormatted(ISO, milis);
    }

    public static String getFormatted(String format, long milis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        Date date = new Date(milis);
        return dateFormat.format(date);
    }

    /**
     * Parses only the ISO pattern. A string that fails to parse gives 0, the epoch, not an error.
     */
    public static long getMilis(String dateTime) {
        long time = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(ISO, Locale.US);
            Date date = sdf.parse(dateTime);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Clearing every time field in the default time zone gives local midnight of the current day.
     */
    public static Long getTodayStartMilis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTimeInMillis();
    }

    public static Long hourToMilis(int hours) {
        // The 60L literal makes the product long, so hours = 2 gives 7,200,000 without int
        // overflow.
        return 60L * 60 * 1000 * hours;
    }
}
