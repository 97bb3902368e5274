/*
 * Deprecated handler whose prepare only calls logEntry and adds nothing to the output. validate
 * keeps the inherited offline status and also stores the calling context, and finish simply defers
 * to the base class.
 */
package com.talvarix.operation.handler;

import android.content.ContextWrapper;

import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.json.JsonSource;
import com.talvarix.model.session.params.ParamContainer;

/**
 * {@link com.talvarix.core.Operation#DISCOVER} handler.
 */
@Deprecated
public class Discover extends BaseHandler {
    private String title = SimpleStringDecoder.decode("640028592B59571A313E4A60584637444E413D3101344329316850565A485740555256");
    private ContextWrapper callerContext;

    @Override
    protected void validate(String operation, String message, ContextWrapper caller) {
        // super runs first so the connection status is still set to offline before the context is
        // kept.
        super.validate(operation, message, caller);
        callerContext = caller;
    }

    @Override
    protected void finish(JsonSource input, ParamContainer output, ContextWrapper caller) {
        super.finish(input, output, caller);
    }

    @Override
    protected void prepare(JsonSource input, ParamContainer output, ContextWrapper caller) {
        logEntry(getClass().getSimpleName(), startEvent);
    }
}
