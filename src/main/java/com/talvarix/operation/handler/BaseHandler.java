/*
 * Shared base for the handlers in this package: it marks every request as offline during
 * validation, leaves the finish step empty, and answers processLocal with a KO_INPUT_VAL error
 * response, serialised as JSON, that names the requested operation. Subclasses supply prepare and
 * call logEntry with startEvent at its start.
 */
package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.JsonSource;
import com.talvarix.model.error.ErrorResponse;
import com.talvarix.model.session.ConnectionStatus;
import com.talvarix.model.session.params.ParamContainer;
import com.talvarix.core.BaseTokenHandler;

import static com.talvarix.model.error.ErrorCode.KO_INPUT_VAL;

/**
 * Base class for concrete {@link com.talvarix.core.RequestHandler} implementations.
 */
abstract class BaseHandler extends BaseTokenHandler {
    protected final static String startEvent = SimpleStringDecoder.decode("420D3C0C224341");
    protected final static String completeEvent = SimpleStringDecoder.decode("420D3E09285E460D");

    @Override
    protected void validate(String operation, String message, ContextWrapper caller) {
        // connectionStatus is inherited from BaseTokenHandler; subclasses that override validate
        // call super so this offline status is still set.
        connectionStatus = ConnectionStatus.OFFLINE;
    }

    @Override
    protected void finish(JsonSource source, ParamContainer output, ContextWrapper caller) {
    }

    @Override
    public String processLocal(String operation, String message, ContextWrapper caller) {
        // The operation name is placed between two fixed message parts, and the error is returned
        // as JSON text rather than thrown.
        return new ErrorResponse(KO_INPUT_VAL, SimpleStringDecoder.decode("79063B182B59514839224335411D64640642743117311622262D55155D445357485457116172") + operation + SimpleStringDecoder.decode("10416D103410540670235526595A2A554E5431310429002E7A68655D4752014C44435A5E2D720014181872071E42036D1F284215073E205A2E501337551C513D201733")).toJson();
    }


    /**
     * Empty here, so the startEvent calls made by subclasses currently have no effect.
     */
    protected void logEntry(String className, String sectionName) {
        // noop
    }

}
