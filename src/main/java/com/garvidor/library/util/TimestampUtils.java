/*
 * Converts between Date and second-precision ISO 8601 strings ending in a literal Z, using one
 * SimpleDateFormat per thread because SimpleDateFormat is not thread-safe. Formatting without a
 * zone and now() use UTC. Parsing always sets UTC first, since the zone stays on the thread's
 * shared instance.
 */
package com.garvidor.library.util;

import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimestampUtils {
    /**
     * The quoted 'Z' is printed as a literal letter, not an offset, so output given another zone
     * still ends in Z.
     */
    private static final String ISO8601_UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(ISO8601_UTC_PATTERN, Locale.ENGLISH);
        }
    };

    public static String getISO8601StringFromDate(final Date date) {
        // The calendar only supplies the UTC zone; setTime and getTime return the same instant.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);

        return getISO8601StringFromDate(calendar.getTime(), calendar.getTimeZone());
    }

    public static String getISO8601StringFromDate(final Date date, final TimeZone timezone) {
        SimpleDateFormat dateFormat = DATE_FORMAT.get();
        // The zone stays set on this thread's instance; parsing sets UTC again.
        dateFormat.setTimeZone(timezone);
        return dateFormat.format(date);
    }

    @Nullable
    public static Date getUTCDateFromISO8601String(final String ISO8601String) {
        if (ISO8601String == null) return null;

        try {
            SimpleDateFormat dateFormat = DATE_FORMAT.get();
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A malformed string gives null instead of an exception, and text after a valid prefix
            // is ignored.
            return dateFormat.parse(ISO8601String);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String now() {
        // The pattern has no milliseconds, so they are dropped from the result.
        return getISO8601StringFromDate(new Date());
    }

}
