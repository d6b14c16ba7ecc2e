/*
 * Formats dates into fixed patterns and tests a date against the current day, the current year or
 * the day before. All of this uses the device's default time zone and locale. The day and year
 * checks compare formatted strings field by field.
 */
package com.tellanix.uim.utils;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtils2 {
    public static String formatFullDate(Date date) {
        // EE gives the abbreviated weekday name in the default locale.
        return new SimpleDateFormat("yyyy/MM/dd EE", Locale.getDefault()).format(date);
    }
      public static String formatDay(Date date) {
        return (String) android.text.format.DateFormat.format("dd", date);
    }
    public static String formatHour(Date date) {
        return (String) android.text.format.DateFormat.format("HH", date);
    }
    public static String formatMinute(Date date) {
        return (String) android.text.format.DateFormat.format("mm", date);
    }
    public static String formatMonth(Date date) { return (String) android.text.format.DateFormat.format("MM", date); }
    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }
    /**
     * Truncates toward zero, so 1500 ms gives 1; a future date gives a negative count.
     */
    public static Long secondsSince(Date date){
        Date currentTime = new Date();
        long timeDiff;
        timeDiff = currentTime.getTime() - date.getTime();
        return TimeUnit.MILLISECONDS.toSeconds(timeDiff);
    }
    public static String formatYear(Date date) {
        return (String) android.text.format.DateFormat.format("yyyy", date);
    }


    public static boolean isSameYear(Date date){
        Date now = Calendar.getInstance().getTime();
        return formatYear(date).equals(formatYear(now));
    }

    /**
     * Year, month and day must all match; comparing only day and month would also match the same
     * date in other years.
     */
    public static boolean isSameDay(Date date) {
        Date now = Calendar.getInstance().getTime();
        return formatYear(date).equals(formatYear(now)) && formatMonth(date).equals(formatMonth(now)) && formatDay(date).equals(formatDay(now));
    }

    public static boolean isYesterday(Date date){
        Calendar c = Calendar.getInstance();
        Calendar targetTime = Calendar.getInstance();
        targetTime.setTime(date);
        // Calendar.add rolls over month and year boundaries, so on January 1 this gives December
        // 31 of the previous year.
        c.add(Calendar.DATE, -1);
        return c.get(Calendar.YEAR) == targetTime.get(Calendar.YEAR) && c.get(Calendar.MONTH) == targetTime.get(Calendar.MONTH) && c.get(Calendar.DAY_OF_MONTH) == targetTime.get(Calendar.DAY_OF_MONTH);

    }



}
