/*
 * Manages a JSON settings object for fingerprint login and device use, kept encrypted in
 * SecureStorage under FINGERPRINT_SETTINGS. processRequest parses a request and computeResultCode
 * packs two request flags and two stored flags into a code from 0 to 15. applyResultCode then
 * updates the stored settings for that code, and buildResponse returns the request JSON with the
 * code added under RESULT. Each private setter reads, parses, changes and rewrites the whole
 * stored JSON, so valid settings must exist before applyResultCode runs; computeResultCode ensures
 * this through loadSettings, which creates defaults when none are set.
 */
package com.talvarix.fingerprint3;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.core.ServiceException;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonFieldReader;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonParseException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintUtils {

	/**
	 * A null read, which SecureStorage returns for a missing or undecryptable file, and an empty
	 * string both count as unset.
	 */
	public static boolean isSettingsSet(SecureStorage storage) {
		String settings = storage.readSetting(StorageKey.FINGERPRINT_SETTINGS);
		return settings!=null && !settings.equalsIgnoreCase("");
	}

	/**
	 * If put throws, the exception is swallowed and the request JSON is returned without the
	 * RESULT field.
	 */
	public static String buildResponse(JsonSource request, int result) {
		JSONObject response = request.getJson();
		try {
			response.put(FieldKey.RESULT.getKey(), result);
		} catch (JSONException e) {
		}
		return response.toString();
	}

	/**
	 * Writing "" first means the read below returns non-null whenever that write succeeds. Keys
	 * other than the five defaults are kept: a stored object with a scope keeps its scope, while
	 * both enabled flags, the limits mode and both challenges are overwritten.
	 */
	public static void initSettings(SecureStorage storage) throws JSONException {
		if (storage.readSetting(StorageKey.FINGERPRINT_SETTINGS)==null) {
			storage.writeSetting(StorageKey.FINGERPRINT_SETTINGS, "");
		}
		String settings = storage.readSetting(StorageKey.FINGERPRINT_SETTINGS);
		JSONObject defaultSettings;
		// An empty string stands for no settings, since new JSONObject("") would throw
		// JSONException.
		if (settings.equalsIgnoreCase("")) { // init
			defaultSettings = new JSONObject();			
		} else {
			defaultSettings = new JSONObject(settings);
		}

		// valori di default
		defaultSettings.put(FingerprintKeys.LOGIN_ENABLED_KEY, SimpleStringDecoder.decode("5609210A22"));
		defaultSettings.put(FingerprintKeys.DEVICE_ENABLED_KEY, SimpleStringDecoder.decode("5609210A22"));
		defaultSettings.put(FingerprintKeys.LIMITS_MODE_KEY, SimpleStringDecoder.decode("1D59"));
		defaultSettings.put(FingerprintKeys.LOGIN_CHALLENGE_KEY, "");
		defaultSettings.put(FingerprintKeys.DEVICE_CHALLENGE_KEY, "");

		storage.writeSetting(StorageKey.FINGERPRINT_SETTINGS, defaultSettings.toString());

	}

	/**
	 * Unlike initSettings, this leaves the challenge keys untouched and saves and returns the very
	 * object passed in.
	 */
	public static JSONObject putDefaults(SecureStorage storage, JSONObject defaultSettings) throws JSONException {
		// valori di default
		defaultSettings.put(FingerprintKeys.LOGIN_ENABLED_KEY, SimpleStringDecoder.decode("5609210A22"));
		defaultSettings.put(FingerprintKeys.DEVICE_ENABLED_KEY, SimpleStringDecoder.decode("5609210A22"));
		defaultSettings.put(FingerprintKeys.LIMITS_MODE_KEY, SimpleStringDecoder.decode("1D59"));

		// save
		saveSettings(storage, defaultSettings);
		return defaultSettings;
	}

	/**
	 * Replaces the stored settings wholesale with eight keys. getRequired throws
	 * JsonMissingException when FINGERPRINT_LIMITS is absent, and that happens before anything is
	 * saved.
	 */
	public static void initWithLimits(SecureStorage storage, JsonSource request) throws JsonMissingException, JSONException {
		JSONObject defaultSettings = new JSONObject();
		// default
		defaultSettings.put(FingerprintKeys.LOGIN_ENABLED_KEY, SimpleStringDecoder.decode("5609210A22"));
		defaultSettings.put(FingerprintKeys.DEVICE_ENABLED_KEY, SimpleStringDecoder.decode("5609210A22"));
		defaultSettings.put(FingerprintKeys.LIMITS_MODE_KEY, request.getRequired(FieldKey.FINGERPRINT_LIMITS));
		defaultSettings.put(FingerprintKeys.LOGIN_CHALLENGE_KEY, "");
		defaultSettings.put(FingerprintKeys.DEVICE_CHALLENGE_KEY, "");
		defaultSettings.put(FingerprintKeys.SCOPE_KEY, "");
		defaultSettings.put(FingerprintKeys.REMAINING_KEY, "");
		defaultSettings.put(FingerprintKeys.SESSION_TIME_KEY, 0);

		// save
		saveSettings(storage, defaultSettings);

	}

	/**
	 * The mobile banking check runs before any initialization, so defaults are never created while
	 * banking is inactive; that case always ends in KO_NOT_ACTIVE_ERROR.
	 */
	public static JSONObject loadSettings(SecureStorage storage) throws ServiceException {
		String setting = storage.readSetting(StorageKey.FINGERPRINT_SETTINGS);
		if (!storage.isMobileBankingActive()) {
			throw new ServiceException(ErrorCode.KO_NOT_ACTIVE_ERROR, ErrorCode.KO_NOT_ACTIVE_ERROR.getMessage());
		}
		if (!FingerprintUtils.isSettingsSet(storage)) {
			try {
				FingerprintUtils.initSettings(storage);
			} catch (JSONException e) {
				throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F163510660D33394125715230514E4E3A2A062902273D325041474E4F0F"));
			}
			// Re-read is needed because setting still holds the earlier null or empty value.
			setting = storage.readSetting(StorageKey.FINGERPRINT_SETTINGS);					
		}

		JSONObject settings;
		try {
			settings = new JSONObject(setting);
			return settings;
		} catch (JSONException e) {
			throw new ServiceException(ErrorCode.KO_JSON_PARSER, SimpleStringDecoder.decode("751A3F163510470D31285A2E521322590040313102320A25206842505A55484F464412573B3D025A10042419125546"));
		}		
	}

	public static JSONObject loadSettingsFromContext(ContextWrapper context) throws ServiceException {
		// SecureStorage keeps only the context, so a new instance per call reaches the same files.
		SecureStorage storage = new SecureStorage(context);
		return loadSettings(storage);
	}

	public static void saveSettingsToContext(ContextWrapper context, JSONObject settings) {
		SecureStorage storage = new SecureStorage(context);
		saveSettings(storage, settings);
	}


	public static void saveSettings(SecureStorage storage, JSONObject settings) {
		storage.writeSetting(StorageKey.FINGERPRINT_SETTINGS, settings.toString());
	}

	/**
	 * Parse failures and inactive banking surface as ServiceException. A missing
	 * FINGERPRINT_LIMITS or a JSON error while applying the code is only printed, and the method
	 * then returns "". Earlier writes in the same case stay persisted: for code 9 the scope and
	 * login flag are saved before the limits lookup fails.
	 */
	public static String processRequest(String request, ContextWrapper context) throws ServiceException {
		String response = "";
		JsonFieldReader reader;
		try {
			reader = new JsonFieldReader(request);
		} catch (JsonParseException e) {
			e.printStackTrace();
			throw new ServiceException(ErrorCode.KO_JSON_PARSER, e.getMessage());
		}

		int result = computeResultCode(reader, context);
		SecureStorage storage = new SecureStorage(context);
		try {
			applyResultCode(result, reader, storage);
			response = buildResponse(reader, result);
		} catch (JsonMissingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Stored flags that are missing or unreadable stay false. Loading the settings also
	 * initializes them if unset, which is what lets applyResultCode parse them afterwards.
	 */
	public static int computeResultCode(JsonSource request, ContextWrapper context) throws ServiceException {
		// carica
		boolean authEnabled = false;
		boolean loginEnabled = false;
		try {
			authEnabled = Boolean.parseBoolean((String) request.getOptional(FieldKey.FP_AUTH,false));
			loginEnabled = Boolean.parseBoolean((String) request.getOptional(FieldKey.FP_LOGIN,false));
		} catch (JsonMissingException e) {
			e.printStackTrace();
		}
		JSONObject localSettings = FingerprintUtils.loadSettingsFromContext(context);
		boolean loginActive = false;
		boolean deviceActive = false;
		try {
			loginActive = Boolean.parseBoolean(localSettings.getString(FingerprintKeys.LOGIN_ENABLED_KEY));
			deviceActive = Boolean.parseBoolean(localSettings.getString(FingerprintKeys.DEVICE_ENABLED_KEY));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Example: login stored active, login requested, device stored inactive, auth requested
		// gives 8 + 4 + 0 + 1 = 13.
		int result = encodeFlags(loginEnabled, loginActive, authEnabled, deviceActive);
		return result;
	}

	public static boolean isSuccessCode(String request, ContextWrapper context) throws ServiceException {

		JsonFieldReader reader;
		try {
			reader = new JsonFieldReader(request);
		} catch (JsonParseException e) {
			e.printStackTrace();
			throw new ServiceException(ErrorCode.KO_JSON_PARSER, e.getMessage());
		}

		int result = computeResultCode(reader, context);
		// Example: code 13 (login active and requested, device inactive, auth requested) returns
		// false, while code 15 (the same with the device active) returns true. encodeFlags never
		// produces values outside 0..15, so default only covers the listed false codes.
		switch (result) {
		case 0:
		case 2:
		case 3:
		case 8:
		case 10:
		case 11:
		case 12:
		case 14:
		case 15:
			return true;
		case 1:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 13:
		default:
			return false;
		}
	}

	// updates the stored settings according to the flag code
	public static void applyResultCode(int code, JsonSource request, SecureStorage storage) throws JsonMissingException, JSONException {
		// Bit values are 8 for stored login active, 4 for login requested, 2 for stored device
		// active and 1 for auth requested. Every case that calls getRequired throws
		// JsonMissingException when FINGERPRINT_LIMITS is absent.
		switch (code) {

			case 0:
			case 12:
				break;

			// Code 8: login is stored active and nothing is requested, so the login flag is reset
			// to the value initSettings uses as its default.
			case 8:
				setFlag(FingerprintKeys.LOGIN_ENABLED_KEY, storage);
				break;

			case 1: {
				setScope(FingerprintScope.DISPOSITIVES, storage);
				setLimits((String) request.getRequired(FieldKey.FINGERPRINT_LIMITS), storage);
			} break;

			// Code 2 (only device active) and code 14 (login active and requested, device active)
			// reset the device flag and the limits mode to their defaults.
			case 2:
			case 14:
			{
				setFlag(FingerprintKeys.DEVICE_ENABLED_KEY, storage);
				setFlag(FingerprintKeys.LIMITS_MODE_KEY, storage);
			} break;

			case 3:
			case 15:
				setLimits((String) request.getRequired(FieldKey.FINGERPRINT_LIMITS), storage);
				break;
			case 4:
			{
				setScope(FingerprintScope.LOGIN, storage);
			} break;

			case 5:
			{
				setScope(FingerprintScope.BOTH, storage);
				setLimits((String) request.getRequired(FieldKey.FINGERPRINT_LIMITS), storage);
			} break;

			// Code 10: login and device are both stored active with nothing requested. The
			// settings are rebuilt from scratch, dropping any keys outside the eight that
			// initWithLimits writes.
			case 10:
				initWithLimits(storage, request);
				break;
			case 6:
			{
				setScope(FingerprintScope.LOGIN, storage);
				setFlag(FingerprintKeys.DEVICE_ENABLED_KEY, storage);
				setFlag(FingerprintKeys.LIMITS_MODE_KEY, storage);
			} break;
			case 7:
			{
				setScope(FingerprintScope.LOGIN, storage);
				setLimits((String) request.getRequired(FieldKey.FINGERPRINT_LIMITS), storage);
			} break;
			case 13:
			{
				setScope(FingerprintScope.DISPOSITIVES, storage);
				setLimits((String) request.getRequired(FieldKey.FINGERPRINT_LIMITS), storage);
			} break;
			// Code 9 makes three separate read-modify-write passes over the stored JSON. If the
			// limits field is missing, the scope and login flag have already been written.
			case 9:
				setScope(FingerprintScope.DISPOSITIVES, storage);
				setFlag(FingerprintKeys.LOGIN_ENABLED_KEY, storage);
				setLimits((String) request.getRequired(FieldKey.FINGERPRINT_LIMITS), storage);
				break;
			case 11:
				setFlag(FingerprintKeys.LOGIN_ENABLED_KEY, storage);
				setLimits((String) request.getRequired(FieldKey.FINGERPRINT_LIMITS), storage);
				break;
			default:
				break;
		}
	}

	/**
	 * setScope, setLimits and setFlag each re-read the stored JSON, so calling several in a row
	 * sees every earlier write.
	 */
	private static void setScope(FingerprintScope scope, SecureStorage storage) throws JSONException {
		String settings = storage.readSetting(StorageKey.FINGERPRINT_SETTINGS);
		JSONObject defaultSettings = new JSONObject(settings);
		defaultSettings.put(FingerprintKeys.SCOPE_KEY, scope.getValue());
		storage.writeSetting(StorageKey.FINGERPRINT_SETTINGS, defaultSettings.toString());
	}

	private static void setLimits(String limits, SecureStorage storage) throws JSONException {
		String settings = storage.readSetting(StorageKey.FINGERPRINT_SETTINGS);
		JSONObject defaultSettings = new JSONObject(settings);
		defaultSettings.put(FingerprintKeys.LIMITS_MODE_KEY, limits);
		storage.writeSetting(StorageKey.FINGERPRINT_SETTINGS, defaultSettings.toString());
	}

	/**
	 * The value depends on the key, compared case-insensitively. LIMITS_MODE_KEY gets the same
	 * decoded default as initSettings, the challenge keys get "", and any other key gets the
	 * default enabled value.
	 */
	private static void setFlag(String key, SecureStorage storage) throws JSONException {
		String settings = storage.readSetting(StorageKey.FINGERPRINT_SETTINGS);
		JSONObject defaultSettings = new JSONObject(settings);
		defaultSettings.put(key, (key.equalsIgnoreCase(FingerprintKeys.LIMITS_MODE_KEY) ? SimpleStringDecoder.decode("1D59") : (key.equalsIgnoreCase(FingerprintKeys.LOGIN_CHALLENGE_KEY) || key.equalsIgnoreCase(FingerprintKeys.DEVICE_CHALLENGE_KEY) ? ""
				: SimpleStringDecoder.decode("5609210A22"))));
		storage.writeSetting(StorageKey.FINGERPRINT_SETTINGS, defaultSettings.toString());
	}

	// packs the four flags into a 4-bit code
	public static int encodeFlags(boolean loginEnabled, boolean loginActive, boolean authEnabled, boolean deviceActive) {
		// Example: login active and device active with nothing requested gives 8 + 0 + 2 + 0 = 10.
		return (loginActive?8:0) + (loginEnabled?4:0) + (deviceActive?2:0) + (authEnabled?1:0);
	}

}
