package com.fenrilio.medicalnote.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers on second timestamps, in the device's time zone (as F.Date.format).
 */
public class DateUtils {

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * Seconds since the epoch of text read with pattern.
     */
    public static int stringToTimeStamp(String text, String pattern) {
        return (int) (stringToDate(text, pattern).getTime() / 1000);
    }

    /**
     * Days in the month; month is 0-based as in Calendar (1 is February).
     */
    public static int getDateNum(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * True when the day of timestamp lies before today.
     */
    public static boolean isbeforeToday(int timestamp) {
        return dayOf(timestamp * 1000L) < dayOf(System.currentTimeMillis());
    }

    public static boolean isSameDay(int timestamp1, int timestamp2) {
        return dayOf(timestamp1 * 1000L) == dayOf(timestamp2 * 1000L);
    }

    private static long dayOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
