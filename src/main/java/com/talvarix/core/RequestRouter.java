package com.talvarix.core;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.fingerprint3.FingerprintUtils;
import com.talvarix.model.error.ErrorCode;
import com.talvarix.model.error.ErrorResponse;
import com.talvarix.operation.OperationRegistry;
import com.talvarix.operation.handler.HandlerRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * RequestRouter is a specialized dispatcher for assigning online and offline commands according to their ID.
 */
public class RequestRouter {

	/**
	 * Static, so every instance shares one table; each constructor call puts the same entries
	 * again.
	 */
	private static final Map<String, Operation> handlerByCode = new HashMap<String, Operation>();

	public RequestRouter() {

		handlerByCode.put(SimpleStringDecoder.decode("00"), Operation.ACTIVATION);
		handlerByCode.put(SimpleStringDecoder.decode("01"), Operation.AUTHENTICATION);
		handlerByCode.put(SimpleStringDecoder.decode("02"), Operation.LOGIN);
		handlerByCode.put(SimpleStringDecoder.decode("03"), Operation.NOTIFICATION);
		handlerByCode.put(SimpleStringDecoder.decode("04"), Operation.CHECK_SMS_TOKEN);
		handlerByCode.put(SimpleStringDecoder.decode("05"), Operation.CHANGE_MOBILE_PIN);
		handlerByCode.put(SimpleStringDecoder.decode("06"), Operation.CHANGE_PIN);
		handlerByCode.put(SimpleStringDecoder.decode("07"), Operation.VALIDATION);
		handlerByCode.put(SimpleStringDecoder.decode("08"), Operation.DEACTIVATION);
		handlerByCode.put(SimpleStringDecoder.decode("09"), Operation.PSD2_AUTHENTICATION);
		
		handlerByCode.put(SimpleStringDecoder.decode("0158"), Operation.REQUEST_TEMP_PIN);
		handlerByCode.put(SimpleStringDecoder.decode("0159"), Operation.ENABLE_FINGERPRINT);
		handlerByCode.put(SimpleStringDecoder.decode("015A"), Operation.LOGIN_FINGERPRINT);
		handlerByCode.put(SimpleStringDecoder.decode("015B"), Operation.REQUEST_PIN_CARD);
		handlerByCode.put(SimpleStringDecoder.decode("015C"), Operation.BIOMETRICS_INITIALIZER);
		handlerByCode.put(SimpleStringDecoder.decode("015D"), Operation.REQUEST_PIN_CARD_FP);
		handlerByCode.put(SimpleStringDecoder.decode("015E"), Operation.AUTH_BIOMETRICS);
		handlerByCode.put(SimpleStringDecoder.decode("015F"), Operation.SILENT_LOGIN);

		handlerByCode.put(SimpleStringDecoder.decode("0558"), Operation.GET_LIB_STATUS);
		handlerByCode.put(SimpleStringDecoder.decode("0559"), Operation.GENERATE_TOKEN);
		handlerByCode.put(SimpleStringDecoder.decode("055A"), Operation.GENERATE_FINGERPRINT_TOKEN);
		
		handlerByCode.put(SimpleStringDecoder.decode("055B"), Operation.GET_FINGERPRINT_STATUS);
		handlerByCode.put(SimpleStringDecoder.decode("055C"), Operation.GET_FINGERPRINT_SETTINGS);
		handlerByCode.put(SimpleStringDecoder.decode("055D"), Operation.UPDATE_FINGERPRINT_TOKEN);

		handlerByCode.put(SimpleStringDecoder.decode("055E"), Operation.SET_USER_INFO);
		handlerByCode.put(SimpleStringDecoder.decode("055F"), Operation.GET_USER_INFO);
		handlerByCode.put(SimpleStringDecoder.decode("0550"), Operation.GET_USER_INFOS);
		handlerByCode.put(SimpleStringDecoder.decode("0551"), Operation.CHECK_ADES_CODE);
		
		handlerByCode.put(SimpleStringDecoder.decode("0658"), Operation.CRYPTO_SERVICE_ONLINE);
		handlerByCode.put(SimpleStringDecoder.decode("0659"), Operation.CRYPTO_SERVICE_OFFLINE);
		
		handlerByCode.put(SimpleStringDecoder.decode("065A"), Operation.DISCOVER);
		handlerByCode.put(SimpleStringDecoder.decode("065B"), Operation.GET_DEVICE_INFO);
		handlerByCode.put(SimpleStringDecoder.decode("065C"), Operation.PSD2_DECRYPTION);
		
		handlerByCode.put(SimpleStringDecoder.decode("065D"), Operation.GENERATE_TOKEN_PSD2);
		handlerByCode.put(SimpleStringDecoder.decode("065E"), Operation.LOYALTY_GETTER);
	}

	/**
	 * Set by dispatch and possibly replaced in resolveHandler by the processed value, which is
	 * then what process receives. dispatchLocal does not set it, so it sees whatever the last
	 * dispatch left.
	 */
	private String token = "";
	
	/**
	 * Unknown codes return a KO_INPUT_VAL error response quoting operationId, and no handler is
	 * created.
	 */
	public String dispatch(final String operationId, final String t, final ContextWrapper context) {
		this.token = t;
		Operation id = findOperation(operationId);
		if (id != null) {
			RequestHandler op = resolveHandler(id, context);
			return op.process(operationId, token, context);
		} else {
			return new ErrorResponse(ErrorCode.KO_INPUT_VAL,
					SimpleStringDecoder.decode("79063B182B59514839224335411D647F1E42262206290C25746011") + operationId + SimpleStringDecoder.decode("10416D1D285546483E234760504B2D431A09")
			).toJson();
		}
	}

	/**
	 * Passes t unchanged to processLocal, although resolveHandler still reads the token field, not
	 * t.
	 */
	public String dispatchLocal(final String operationId, final String t, final ContextWrapper context) {
		Operation id = findOperation(operationId);
		if (id != null) {
			RequestHandler op = resolveHandler(id, context);
			return op.processLocal(operationId, t, context);
		} else {
			return new ErrorResponse(ErrorCode.KO_INPUT_VAL,
					SimpleStringDecoder.decode("79063B182B59514839224335411D647F1E42262206290C25746011") + operationId + SimpleStringDecoder.decode("10416D1D285546483E234760504B2D431A09")
			).toJson();
		}
	}

	private Operation findOperation(String commandId) {
		return handlerByCode.get(commandId);
	}

	private RequestHandler selectHandler(Operation id) {
		if (id.isOnline()) {
			return new OperationRegistry().createOperation(id);
		} else {
			return new HandlerRegistry().createHandler(id);
		}
	}

	/**
	 * DYNAMIC operations pick a handler per request: HandlerRegistry only when the token is
	 * non-empty after processing and reports success, otherwise OperationRegistry.
	 */
	private RequestHandler resolveHandler(Operation id, ContextWrapper ctx) {
		try {
			if (id.isDynamic()) {
				if (!token.equals("")) {
					token = FingerprintUtils.processRequest(token, ctx);
				}
				if (FingerprintUtils.isSuccessCode(token, ctx) && !token.equals("")) {
					return new HandlerRegistry().createHandler(id);
				} else {
					return new OperationRegistry().createOperation(id);
				}
			} else {
				return selectHandler(id);
			}
		} catch (ServiceException bex) {
			return selectHandler(id);
		}
	}

}
