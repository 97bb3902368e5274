/*
 * Binds each operation to one ExecutionMode that is fixed when the constant is built;
 * RequestRouter asks isDynamic and isOnline to decide which registry builds the handler for a
 * request.
 */
package com.talvarix.core;

/**
 * The operations, each bound to the mode in which it runs: online, offline or dynamic.
 *
 */
public enum Operation {

	/**
	 * Only ENABLE_FINGERPRINT is DYNAMIC, so only its handler is picked per request; every other
	 * constant maps to the same registry on each dispatch.
	 */
	ACTIVATION(ExecutionMode.ONLINE), DEACTIVATION(ExecutionMode.ONLINE), AUTHENTICATION(ExecutionMode.ONLINE), 
	CHANGE_MOBILE_PIN(ExecutionMode.ONLINE), CHANGE_PIN(ExecutionMode.ONLINE), CHECK_ADES_CODE(ExecutionMode.OFFLINE), 
	CHECK_SMS_TOKEN(ExecutionMode.ONLINE), CRYPTO_SERVICE_OFFLINE(ExecutionMode.OFFLINE), CRYPTO_SERVICE_ONLINE(ExecutionMode.OFFLINE), 
	GENERATE_TOKEN(ExecutionMode.OFFLINE), GET_LIB_STATUS(ExecutionMode.OFFLINE), GET_USER_INFO(ExecutionMode.OFFLINE), 
	GET_USER_INFOS(ExecutionMode.OFFLINE), LOGIN(ExecutionMode.ONLINE), NOTIFICATION(ExecutionMode.ONLINE), 
	REQUEST_PIN_CARD(ExecutionMode.ONLINE), REQUEST_TEMP_PIN(ExecutionMode.ONLINE), SET_USER_INFO(ExecutionMode.OFFLINE),
	VALIDATION(ExecutionMode.ONLINE),BIOMETRICS_INITIALIZER(ExecutionMode.OFFLINE), GET_FINGERPRINT_SETTINGS(ExecutionMode.OFFLINE),
	GET_FINGERPRINT_STATUS(ExecutionMode.OFFLINE), GENERATE_FINGERPRINT_TOKEN(ExecutionMode.OFFLINE), LOGIN_FINGERPRINT(ExecutionMode.ONLINE),
	UPDATE_FINGERPRINT_TOKEN(ExecutionMode.OFFLINE), ENABLE_FINGERPRINT(ExecutionMode.DYNAMIC), REQUEST_PIN_CARD_FP(ExecutionMode.ONLINE), 
	DISCOVER(ExecutionMode.OFFLINE), AUTH_BIOMETRICS(ExecutionMode.OFFLINE), GET_DEVICE_INFO(ExecutionMode.OFFLINE), SILENT_LOGIN(ExecutionMode.ONLINE),
	PSD2_AUTHENTICATION(ExecutionMode.ONLINE), PSD2_DECRYPTION(ExecutionMode.OFFLINE), GENERATE_TOKEN_PSD2(ExecutionMode.OFFLINE), LOYALTY_GETTER(ExecutionMode.OFFLINE);

	private ExecutionMode mode;

	private Operation(ExecutionMode mode) {
		this.mode = mode;
	}

	/**
	 * Returns a boxed Boolean that is false for both OFFLINE and DYNAMIC, so
	 * RequestRouter.selectHandler sends DYNAMIC operations to HandlerRegistry along with the
	 * offline ones.
	 */
	public Boolean isOnline() {
		return mode == ExecutionMode.ONLINE;
	}

	/**
	 * True only for ENABLE_FINGERPRINT; RequestRouter checks this before isOnline.
	 */
	public Boolean isDynamic() {
		return mode == ExecutionMode.DYNAMIC;
	}
}
