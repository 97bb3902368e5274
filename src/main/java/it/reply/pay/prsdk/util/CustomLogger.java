/*
 * Static wrappers that pass a tag and message to the matching android.util.Log level, each via
 * String.valueOf, so a null message is logged as the text null.
 */
package it.reply.pay.prsdk.util;

import android.util.Log;

/**
 * The library's logging, passed to android.util.Log.
 */
public class CustomLogger {

	public static void d(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void e(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void i(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void w(String tag, String message, Throwable throwable) {
		Log.w(tag, String.valueOf(message), throwable);
	}
}
