/*
 * A BaseAction whose prepare and execute differ only in the event they log, startEvent then
 * completeEvent; the context argument is unused in both.
 */
package com.talvarix.operation;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;

/**
 * Has no validation. Both phases log and then copy the input fields into params.
 */
class CheckSmsToken extends BaseAction {
    /**
     * Decoded once when the object is built, and returned unchanged by getActionName.
     */
    private final String operationName  = SimpleStringDecoder.decode("5300281A2C63783B");

	@Override 
	protected void prepare(JsonSource inputJson, ParamContainer params, ContextWrapper contextWrapper) {
        logStep(getClass().getSimpleName(), startEvent);
		copyInputs(inputJson,params);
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
