/*
 * Static helpers that describe the device. getDtoProviderInfo fills a DtoProviderInfo with the
 * device model, display language, fixed library and OS values and a session id. The other public
 * methods read the default display's metrics from the window service.
 */
package it.reply.pay.prsdk.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import it.reply.pay.prsdk.dto.DtoProviderInfo;

import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {

	public static DtoProviderInfo getDtoProviderInfo() {
		DtoProviderInfo dto = new DtoProviderInfo();
		dto.setDeviceModel(getDeviceModel());
		dto.setDummy("DUMMY");
		dto.setLanguage(getLanguage());
		dto.setLibVersion(getLibVersion());
		dto.setOsName(getOsName());
		dto.setOsVersion(getOsVersion());
		dto.setServiceProviderId("bmV3YXBw");
		// A new random UUID is made on each call, so two calls return different session values.
		dto.setSessionClient(UUID.randomUUID().toString());
		return dto;
	}

	public static int getDisplayWidthPixel(Context context) {
		try {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(displaymetrics);
			return displaymetrics.widthPixels;
		} catch (NoSuchMethodError e) {
			// Integer.MIN_VALUE is returned as a sentinel that callers must check for.
			return Integer.MIN_VALUE;
		}
	}

	public static float getDisplayDensityWidth(Context context) {
		try {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(displaymetrics);
			return displaymetrics.xdpi;
		} catch (NoSuchMethodError e) {
			// Float.MIN_VALUE is the smallest positive float, not a negative number, so this
			// fallback reads as a tiny positive density.
			return Float.MIN_VALUE;
		}
	}


	private static String getLanguage() {
		// This gives the language's name as shown in the default locale, lowercased, for example
		// "english", not a language code.
		return Locale.getDefault().getDisplayLanguage().toLowerCase();
	}

	private static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	private static String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The manufacturer is left out when the model already starts with it: "acme" with "acme
		// X1" gives "Acme X1", and "acme" with "X1" gives "Acme X1".
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}


	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		// Only the first character changes: "abc" becomes "Abc", and a string that starts
		// uppercase is returned unchanged.
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	private static String getLibVersion() {
		return "3.8";
	}

	private static String getOsName() {
		return "android";
	}
}
