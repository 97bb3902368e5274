package com.talvarix.core;

import android.content.ContextWrapper;

/**
 * Interface defining the process method.
 *
 */
public interface RequestHandler {

    /**
     * Interface defining the process method.
     * Standard method of operation.
     * @param message the operation code
     * @param token the request payload
     * @param context ContextWrapper object, context from which the operation was invoked
     */
    public String process(final String message, final String token, final ContextWrapper context);

    /**
     * Used by RequestRouter.dispatchLocal instead of process, with the caller's token passed
     * through unprocessed.
     */
    public String processLocal(final String message, final String token, final ContextWrapper context);

}
