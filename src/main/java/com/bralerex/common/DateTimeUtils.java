package com.bralerex.common;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date strings for display. getStringDateTime gives the stored form, in local time, that
 * getConversationShortDate reads back.
 */
public class DateTimeUtils {

    private static final String format_date_time = "yyyy-MM-dd HH:mm:ss";

    public static String getStringDateTime(long time) {
        return new SimpleDateFormat(format_date_time, Locale.US).format(new Date(time));
    }

    public static String getHourMinuteTime(long time) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time));
    }

    /**
     * The hour and minute for today, otherwise the date (with the year only when it is not this
     * year). A string that does not parse gives "".
     */
    public static String getConversationShortDate(String datetime, Context context) {
        try {
            long time = new SimpleDateFormat(format_date_time, Locale.US).parse(datetime).getTime();
            if (DateUtils.isToday(time)) {
                return getHourMinuteTime(time);
            }
            return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getTimeString(long time, Context context) {
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
