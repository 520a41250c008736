/*
 * Formats and parses dates with SimpleDateFormat in the US locale, using "yyyy-MM-dd" for dates
 * and "yyyy-MM-dd HH:mm:ss" for date-times, and measures day and minute gaps between such texts.
 * Each call builds its own formatter, so no formatter state is shared between callers or threads.
 * Null or unreadable input gives null from the parse and format methods and 0 from the gap
 * methods, so none of them throw ParseException.
 */
package com.pelsara.jyeducation803.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTools {
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Null for a null date.
     */
    public static String getFormatDateTime(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // Locale.US keeps month names and digits the same whatever locale the device is set to;
        // the default time zone applies.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Null for a null or unparsable text, such as a NULL column.
     */
    public static Date getDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            // parse is lenient by default, so an out-of-range field rolls over into the next unit
            // instead of failing. It reads from the start of the text and may ignore trailing
            // characters.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "yyyy-MM-dd"; null for a null date.
     */
    public static String getFormatDate(Date date) {
        return getFormatDateTime(date, DATE_PATTERN);
    }

    public static String getCurrentDate() {
        return getFormatDate(new Date());
    }

    public static String getCurrentDateTime() {
        return getFormatDateTime(new Date(), DATE_TIME_PATTERN);
    }

    /**
     * Whole calendar days from one "yyyy-MM-dd" text to another, negative when to is earlier; 0
     * when either cannot be read.
     */
    public static long getIntervalDays(String from, String to) {
        if (from == null || to == null) {
            return 0;
        }
        // both read as UTC midnights, so a daylight-saving change cannot shift the count
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Both texts parse to exact UTC midnights, so the gap is a whole multiple of
            // 86,400,000 ms. Two days apart gives 172,800,000 / 86,400,000 = 2, and swapping them
            // gives -2.
            return (format.parse(to).getTime() - format.parse(from).getTime()) / (24L * 60 * 60 * 1000);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Whole minutes from one "yyyy-MM-dd HH:mm:ss" text to another, negative when to is earlier; 0
     * when either cannot be read.
     */
    public static long getDiffMinute(String from, String to) {
        // Both texts are parsed in the default time zone, so a daylight-saving shift between them
        // changes the elapsed time that is measured.
        Date fromDate = getDate(from, DATE_TIME_PATTERN);
        Date toDate = getDate(to, DATE_TIME_PATTERN);
        if (fromDate == null || toDate == null) {
            return 0;
        }
        // Long division truncates toward zero: 90 seconds (90,000 ms) gives 1, and -90 seconds
        // gives -1.
        return (toDate.getTime() - fromDate.getTime()) / (60 * 1000);
    }

    /**
     * The saved-time value: now, in milliseconds.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static Date getDateObj(long time) {
        return new Date(time);
    }
}
