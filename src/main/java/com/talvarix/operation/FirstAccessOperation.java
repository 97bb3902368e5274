/*
 * Prepares a first-access request in which the FIRST_ACCESS_PIN field decides whether the
 * signature method must be valid. When the activation code and counter are both stored, the code
 * is encrypted with the counter and added as ACT; otherwise ACT is empty. The inputs and the
 * signature parameters, as a string, are copied into params, and execute copies the response
 * inputs. isSignatureRequired both parses the mode and rejects values outside its range.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.crypto.PayloadCrypto;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.core.ServiceException;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;

import org.json.JSONObject;

class FirstAccessOperation extends BaseAction {

	private final String operationName = SimpleStringDecoder.decode("53002C17205565013E");

	@Override
	protected void prepare(JsonSource inputJson,
			ParamContainer params, ContextWrapper contextWrapper) throws ServiceException {
		logStep(getClass().getSimpleName(), startEvent);
		try {
			// Both fields are required even when the mode is 0 and the method goes unchecked.
			String firstAccessPIN = (String) inputJson.getRequired(FieldKey.FIRST_ACCESS_PIN);
			String signMethod = (String) inputJson.getRequired(FieldKey.SIGNATURE_METHOD);

			// The signature method is checked only when the PIN field is 1 or 2. A value of 0
			// skips the check, and any other value throws inside isSignatureRequired.
			if (isSignatureRequired(firstAccessPIN) && !isValidSignatureMethod(signMethod)) {
				throw new ServiceException(ErrorCode.KO_INPUT_VAL, SimpleStringDecoder.decode("640028593459520631384632501329551A4F3B275268") + signMethod + SimpleStringDecoder.decode("1948241767595B182538132946132A5F1A07372C003206282069"));
			}
			SecureStorage secureStorage = new SecureStorage(contextWrapper);
			String activation = secureStorage.readSetting(StorageKey.ACTIVATION_CODE);
			String counter = secureStorage.readSetting(StorageKey.COUNTER);
			int counter_Int;
			// When either stored value is absent, the request still goes ahead, with ACT sent as
			// an empty string.
			if(activation == null || counter == null)
				activation = "";
			else {
				counter_Int = Integer.parseInt(counter);
				PayloadCrypto crypt = new PayloadCrypto();
				activation = crypt.encryptWithMode(null,activation,counter_Int);
			}

			copyInputs(inputJson,params);

			// ACT is written after copyInputs, so if the copy also set ACT, this value replaces
			// it.
			params.put(ParamKey.ACT,activation);

			JSONObject signatureParams = (JSONObject)inputJson.getRequired(FieldKey.SIGNATURE_PARAMS);
			params.put(ParamKey.SIGNATURE_PARAMS, signatureParams.toString());
		}
		catch (JsonMissingException jme) {
			// A missing field here is reported with KO_MPIN_NOT_VALID rather than KO_INPUT_VAL.
			throw new ServiceException(ErrorCode.KO_MPIN_NOT_VALID, jme.getMessage());
		}
		catch (NumberFormatException nfe) {
			// Only the stored counter can land here, because isSignatureRequired handles its own parse
			// failure.
			throw new ServiceException(ErrorCode.KO_GENERIC_ERROR, SimpleStringDecoder.decode("601A221B2B55581B703E5621515A2A574E533C2652230C3E3A3C54470E52554E53525611203C4F0E1C0472141446012E1C"));
		}
	}

	@Override
	protected String getActionName() {
		return operationName;
	}

	@Override
	protected void execute(JsonSource inputJson, ParamContainer params,
			ContextWrapper contextWrapper) {
		logStep(getClass().getSimpleName(), completeEvent);

		copyInputs(inputJson, params);
	}

	/**
	 * Maps the mode string to a boolean: "0" gives false, and "1" or "2" give true. Values such as
	 * "3", "-1" or "abc" throw KO_INPUT_VAL with the value quoted in the message.
	 */
	private boolean isSignatureRequired (String value) throws ServiceException {
		Integer mode;

		try {
			mode = Integer.parseInt(value);
		}
		catch (NumberFormatException nfe) {
			throw new ServiceException(ErrorCode.KO_INPUT_VAL, SimpleStringDecoder.decode("79063D0C337A46073E025C34765C36420B44206B") + value + SimpleStringDecoder.decode("19"));
		}

		if (mode == 0) {
			return false;
		}
		else if ((mode > 0) && (mode < 3)){
			return true;
		}
		else {
			throw new ServiceException(ErrorCode.KO_INPUT_VAL, SimpleStringDecoder.decode("79063D0C337A46073E025C34765C36420B44206B") + value + SimpleStringDecoder.decode("19"));
		}
	}
}
