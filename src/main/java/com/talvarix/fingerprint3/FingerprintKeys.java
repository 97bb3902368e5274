/*
 * Holds the field names used inside the fingerprint settings JSON object, each decoded once at
 * class load by SimpleStringDecoder.decode. FingerprintUtils reads and writes every settings field
 * through these constants.
 */
package com.talvarix.fingerprint3;

import com.talvarix.der.SimpleStringDecoder;

public class FingerprintKeys {
	public static final String LOGIN_ENABLED_KEY = SimpleStringDecoder.decode("5618011620595B");
	public static final String DEVICE_ENABLED_KEY = SimpleStringDecoder.decode("56180C0C33585A1A393652345C5C2A");
	public static final String LIMITS_MODE_KEY = SimpleStringDecoder.decode("561801102A59411B");
	/**
	 * Both challenge keys are reset to empty strings by initSettings and initWithLimits, and
	 * setFlag also writes an empty string for them.
	 */
	public static final String LOGIN_CHALLENGE_KEY = SimpleStringDecoder.decode("5F1C3D35");
	public static final String DEVICE_CHALLENGE_KEY = SimpleStringDecoder.decode("5F1C3D2A");
	public static final String SCOPE_KEY = SimpleStringDecoder.decode("561819003755");
	public static final String REMAINING_KEY = SimpleStringDecoder.decode("4209231D285D741A222D4A");
	public static final String SESSION_TIME_KEY = SimpleStringDecoder.decode("4401201C3444540520");
	public static final String CHECKSUM_KEY = SimpleStringDecoder.decode("4207211525515603312E5F25");
}
