package com.garvidor.library.util;

import com.garvidor.library.messages.GarvidorMessage;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class Messages {
    private Messages() {
    }

    /**
     * Sorts the list in place, oldest sent date first, and returns the same list. A sent time that
     * cannot be parsed sorts first.
     */
    public static List<GarvidorMessage> sortMessagesBySentDate(List<GarvidorMessage> messages) {
        Collections.sort(messages, (a, b) -> Long.compare(time(a), time(b)));
        return messages;
    }

    private static long time(GarvidorMessage message) {
        Date date = message == null ? null : TimestampUtils.getUTCDateFromISO8601String(message.sentTime());
        return date == null ? Long.MIN_VALUE : date.getTime();
    }
}
