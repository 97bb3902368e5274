package com.garvidor.library.util;

import java.text.DateFormat;
import java.util.Date;

public final class DateUtil {
    private DateUtil() {
    }

    /** The time of day of a message, e.g. "10:42 AM". */
    public static String date(long timestamp) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(timestamp));
    }

    /** The day of a message, as shown in the list's day header. */
    public static String getDailyTimestamp(long timestamp) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timestamp));
    }
}
