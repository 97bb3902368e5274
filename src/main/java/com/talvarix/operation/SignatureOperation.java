/*
 * Prepares a signature request that requires a supported signature method. After that check, it
 * copies the inputs into params and stores the signature parameters object as a JSON string;
 * execute copies the response inputs as they arrive.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.core.ServiceException;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;

import org.json.JSONObject;

class SignatureOperation extends BaseAction {

	private final String operationName 	 = SimpleStringDecoder.decode("420D3C0C2243413C3D3C63295B");

    @Override 
	protected void prepare(JsonSource inputJson, ParamContainer params, ContextWrapper contextWrapper) throws ServiceException {
        logStep(getClass().getSimpleName(), startEvent);
		try {	
			// A missing method ends the request with KO_INPUT_VAL before anything else is read.
			String signMethod = (String)inputJson.getRequired(FieldKey.SIGNATURE_METHOD);
			
			// A method rejected by isValidSignatureMethod stops the request before anything is copied. The
			// error message includes the rejected method.
			if(!isValidSignatureMethod(signMethod))
				throw new ServiceException(ErrorCode.KO_INPUT_VAL, SimpleStringDecoder.decode("640028593459520631384632501329551A4F3B275268") + signMethod + SimpleStringDecoder.decode("1948241767595B182538132946132A5F1A07372C003206282069"));

			// If the method check fails, this copy never runs, so params stay untouched.
			copyInputs(inputJson,params);

			JSONObject signatureParams = (JSONObject)inputJson.getRequired(FieldKey.SIGNATURE_PARAMS);
			// The object is stored as its string form. If SIGNATURE_PARAMS is missing,
			// KO_INPUT_VAL is thrown after the inputs were already copied.
			params.put(ParamKey.SIGNATURE_PARAMS, signatureParams.toString());
		} catch (JsonMissingException jme) {
			throw new ServiceException(ErrorCode.KO_INPUT_VAL, jme.getMessage());
		}
	}

	@Override 
	protected String getActionName() {
        return operationName;
	}

	@Override 
	protected void execute(JsonSource inputJson, ParamContainer params, ContextWrapper contextWrapper) {
        logStep(getClass().getSimpleName(), completeEvent);
		// No validation happens on completion.
		copyInputs(inputJson,params);
	}
}
