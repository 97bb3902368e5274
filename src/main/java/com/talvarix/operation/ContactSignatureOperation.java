/*
 * Validates a signature request that carries contact details and copies it into the session
 * params. prepare requires a signature method, a phone number and an email, and rejects an
 * unsupported method. It lets Mail and PhoneNumber reject malformed values, then copies the inputs
 * and stores the signature parameters object as a JSON string. execute copies the response inputs.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.FieldKey;
import com.talvarix.json.JsonMissingException;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.model.session.params.ParamKey;
import com.talvarix.validation.email.Mail;
import com.talvarix.validation.email.MailNotValidException;
import com.talvarix.validation.phone.PhoneNumber;
import com.talvarix.validation.phone.PhoneNumberNotValidException;

import org.json.JSONObject;

class ContactSignatureOperation extends BaseAction {

	private final String operationName = SimpleStringDecoder.decode("46092110235141013F22");

	@Override 
	protected void prepare(JsonSource inputJson, ParamContainer params, ContextWrapper contextWrapper) throws ServiceException {
        logStep(getClass().getSimpleName(), startEvent);
		try {
			String signMethod = (String)inputJson.getRequired(FieldKey.SIGNATURE_METHOD);
			String number = (String)inputJson.getRequired(FieldKey.TEL);
			String mail = (String)inputJson.getRequired(FieldKey.EMAIL);
			
			// The method is checked before the contact values, so an unsupported method is
			// reported first, and its value appears in the message.
			if(!isValidSignatureMethod(signMethod))
				throw new ServiceException(ErrorCode.KO_INPUT_VAL, SimpleStringDecoder.decode("640028593459520631384632501329551A4F3B275268") + signMethod + SimpleStringDecoder.decode("1948241767595B182538132946132A5F1A07372C003206282069"));

            // the constructors validate the values and throw when they are malformed
            new Mail(mail);
            new PhoneNumber(number);

			// The copy runs only after all three checks pass, so invalid input leaves params
			// untouched.
			copyInputs(inputJson,params);

			JSONObject contactData = (JSONObject)inputJson.getRequired(FieldKey.SIGNATURE_PARAMS);
			// The object is stored as its string form. A missing SIGNATURE_PARAMS still throws,
			// but only after the inputs have already been copied.
			params.put(ParamKey.SIGNATURE_PARAMS, contactData.toString());

		} catch ( JsonMissingException | PhoneNumberNotValidException | MailNotValidException e) {
			// A missing field, a bad phone number and a bad email all map to KO_INPUT_VAL with the
			// underlying message.
			throw new ServiceException(ErrorCode.KO_INPUT_VAL, e.getMessage());
		}
	}

	@Override 
	protected String getActionName() {
        return operationName;
	}

	@Override 
	protected void execute(JsonSource inputJson, ParamContainer params, ContextWrapper contextWrapper) {
        logStep(getClass().getSimpleName(), completeEvent);
		copyInputs(inputJson,params);
	}
}
