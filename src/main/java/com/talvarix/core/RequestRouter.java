/*
 * Maps an operation code string to an Operation and hands the request to a handler built by one of
 * two registries, returning that handler's JSON string result or a JSON error response. The code
 * table is static but filled by the constructor, so lookups succeed only after a RequestRouter has
 * been built. dispatch stores the request in the token field before resolveHandler runs, because
 * for DYNAMIC operations resolveHandler may rewrite that field and process then receives the
 * rewritten value.
 */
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
	 * Shared by all instances; each constructor call decodes the codes again and re-puts the same
	 * keys, overwriting identical entries.
	 */
	private static final Map<String, Operation> operationByCode = new HashMap<String, Operation>();

	public RequestRouter() {

		operationByCode.put(SimpleStringDecoder.decode("00"), Operation.ACTIVATION);
		operationByCode.put(SimpleStringDecoder.decode("01"), Operation.AUTHENTICATION);
		operationByCode.put(SimpleStringDecoder.decode("02"), Operation.LOGIN);
		operationByCode.put(SimpleStringDecoder.decode("03"), Operation.NOTIFICATION);
		operationByCode.put(SimpleStringDecoder.decode("04"), Operation.CHECK_SMS_TOKEN);
		operationByCode.put(SimpleStringDecoder.decode("05"), Operation.CHANGE_MOBILE_PIN);
		operationByCode.put(SimpleStringDecoder.decode("06"), Operation.CHANGE_PIN);
		operationByCode.put(SimpleStringDecoder.decode("07"), Operation.VALIDATION);
		operationByCode.put(SimpleStringDecoder.decode("08"), Operation.DEACTIVATION);
		operationByCode.put(SimpleStringDecoder.decode("09"), Operation.PSD2_AUTHENTICATION);
		
		operationByCode.put(SimpleStringDecoder.decode("0158"), Operation.REQUEST_TEMP_PIN);
		operationByCode.put(SimpleStringDecoder.decode("0159"), Operation.ENABLE_FINGERPRINT);
		operationByCode.put(SimpleStringDecoder.decode("015A"), Operation.LOGIN_FINGERPRINT);
		operationByCode.put(SimpleStringDecoder.decode("015B"), Operation.REQUEST_PIN_CARD);
		operationByCode.put(SimpleStringDecoder.decode("015C"), Operation.BIOMETRICS_INITIALIZER);
		operationByCode.put(SimpleStringDecoder.decode("015D"), Operation.REQUEST_PIN_CARD_FP);
		operationByCode.put(SimpleStringDecoder.decode("015E"), Operation.AUTH_BIOMETRICS);
		operationByCode.put(SimpleStringDecoder.decode("015F"), Operation.SILENT_LOGIN);

		operationByCode.put(SimpleStringDecoder.decode("0558"), Operation.GET_LIB_STATUS);
		operationByCode.put(SimpleStringDecoder.decode("0559"), Operation.GENERATE_TOKEN);
		operationByCode.put(SimpleStringDecoder.decode("055A"), Operation.GENERATE_FINGERPRINT_TOKEN);
		
		operationByCode.put(SimpleStringDecoder.decode("055B"), Operation.GET_FINGERPRINT_STATUS);
		operationByCode.put(SimpleStringDecoder.decode("055C"), Operation.GET_FINGERPRINT_SETTINGS);
		operationByCode.put(SimpleStringDecoder.decode("055D"), Operation.UPDATE_FINGERPRINT_TOKEN);

		operationByCode.put(SimpleStringDecoder.decode("055E"), Operation.SET_USER_INFO);
		operationByCode.put(SimpleStringDecoder.decode("055F"), Operation.GET_USER_INFO);
		operationByCode.put(SimpleStringDecoder.decode("0550"), Operation.GET_USER_INFOS);
		operationByCode.put(SimpleStringDecoder.decode("0551"), Operation.CHECK_ADES_CODE);
		
		operationByCode.put(SimpleStringDecoder.decode("0658"), Operation.CRYPTO_SERVICE_ONLINE);
		operationByCode.put(SimpleStringDecoder.decode("0659"), Operation.CRYPTO_SERVICE_OFFLINE);
		
		operationByCode.put(SimpleStringDecoder.decode("065A"), Operation.DISCOVER);
		operationByCode.put(SimpleStringDecoder.decode("065B"), Operation.GET_DEVICE_INFO);
		operationByCode.put(SimpleStringDecoder.decode("065C"), Operation.PSD2_DECRYPTION);
		
		operationByCode.put(SimpleStringDecoder.decode("065D"), Operation.GENERATE_TOKEN_PSD2);
		operationByCode.put(SimpleStringDecoder.decode("065E"), Operation.LOYALTY_GETTER);
	}

	/**
	 * Per-instance state: dispatch writes it and resolveHandler reads and may replace it, and it
	 * keeps its last value between calls, which is what dispatchLocal then sees.
	 */
	private String token = "";
	
	public String dispatch(final String operationId, final String request, final ContextWrapper context) {
		this.token = request;
		// A code absent from the table yields null, which leads to the KO_INPUT_VAL error response
		// below, whose message embeds the raw operationId.
		Operation id = findOperation(operationId);
		if (id != null) {
			RequestHandler op = resolveHandler(id, context);
			// The operationId itself is passed on as the handler's message argument.
			return op.process(operationId, token, context);
		} else {
			return new ErrorResponse(ErrorCode.KO_INPUT_VAL,
					SimpleStringDecoder.decode("79063B182B59514839224335411D647F1E42262206290C25746011") + operationId + SimpleStringDecoder.decode("10416D1D285546483E234760504B2D431A09")
			).toJson();
		}
	}

	/**
	 * Passes request unchanged to processLocal, although resolveHandler still reads the token field,
	 * not request.
	 */
	public String dispatchLocal(final String operationId, final String request, final ContextWrapper context) {
		Operation id = findOperation(operationId);
		if (id != null) {
			RequestHandler op = resolveHandler(id, context);
			return op.processLocal(operationId, request, context);
		} else {
			return new ErrorResponse(ErrorCode.KO_INPUT_VAL,
					SimpleStringDecoder.decode("79063B182B59514839224335411D647F1E42262206290C25746011") + operationId + SimpleStringDecoder.decode("10416D1D285546483E234760504B2D431A09")
			).toJson();
		}
	}

	private Operation findOperation(String commandId) {
		return operationByCode.get(commandId);
	}

	/**
	 * ONLINE operations come from OperationRegistry; OFFLINE and DYNAMIC ones both come from
	 * HandlerRegistry, since isOnline is false for both.
	 */
	private RequestHandler selectHandler(Operation id) {
		if (id.isOnline()) {
			return new OperationRegistry().createOperation(id);
		} else {
			return new HandlerRegistry().createHandler(id);
		}
	}

	/**
	 * Chooses the registry per request for DYNAMIC operations and defers to selectHandler for all
	 * others.
	 */
	private RequestHandler resolveHandler(Operation id, ContextWrapper ctx) {
		try {
			if (id.isDynamic()) {
				// An empty token skips processRequest and also fails the non-empty test below, so
				// unless isSuccessCode throws, it leads to OperationRegistry.
				if (!token.equals("")) {
					token = FingerprintUtils.processRequest(token, ctx);
				}
				// For example, a non-empty token whose processed form passes isSuccessCode gets
				// its handler from HandlerRegistry; a token that fails the check gets one from
				// OperationRegistry.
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
