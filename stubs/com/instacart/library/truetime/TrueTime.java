/*
 * Stand-in for the TrueTime NTP library (com.instacart.library.truetime.TrueTime). No NTP server is
 * reached here: initialize() takes the system clock as the true time, and now() answers it from
 * then on (before initialize() it throws IllegalStateException, as the library does).
 */
package com.instacart.library.truetime;

import android.content.Context;

import java.io.IOException;
import java.util.Date;

public class TrueTime {
    private static volatile boolean initialized;
    private String ntpHost = "time.google.com";

    public static TrueTime build() {
        return new TrueTime();
    }

    public TrueTime withSharedPreferencesCache(Context context) {
        return this;
    }

    public TrueTime withLoggingEnabled(boolean enabled) {
        return this;
    }

    public TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    public void initialize() throws IOException {
        if (ntpHost == null || ntpHost.isEmpty()) {
            throw new InvalidNtpServerResponseException("No NTP host");
        }
        initialized = true;
    }

    public static Date now() {
        if (!initialized) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date();
    }
}
