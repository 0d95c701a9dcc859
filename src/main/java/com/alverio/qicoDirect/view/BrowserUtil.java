/*
 * Formats epoch milliseconds as year/month or year/month/day labels with abbreviated month names,
 * and formats a millisecond duration as an hours:minutes:seconds string.
 */
package com.alverio.qicoDirect.view;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BrowserUtil {

    private static final String FORMAT_YYYY_MMM = "yyyy/MMM";
    private static final String FORMAT_YYYY_MMM_DD = "yyyy/MMM/dd";
    private static final String FORMAT_VIDEO_DURATION = "%1$tH:%1$tM:%1$tS";

    public static String getMonthOfYearFromLong(long dateInMillis) {
        return DateFormat.format(FORMAT_YYYY_MMM, new Date(dateInMillis)).toString();
    }

    public static String getDayOfMonthFromLong(long dateInMillis) {
        return DateFormat.format(FORMAT_YYYY_MMM_DD, new Date(dateInMillis)).toString();
    }

    public static String getVideoDuration(long duration) {
        // UTC keeps the duration from being shifted by the device offset, so 3,725,000 ms reads
        // 01:02:05, but only the hour of day is shown, so 90,000,000 ms (25 hours) reads 01:00:00.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(duration);
        return String.format(Locale.US, FORMAT_VIDEO_DURATION, calendar);
    }
}
