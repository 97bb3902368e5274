/*
 * Exception carrying an ErrorCode that BaseTokenHandler.process turns into an ErrorResponse;
 * category is always KO_FAILED, since nothing in this class assigns it.
 */
package com.talvarix.core;

import com.talvarix.model.error.ActivationStatus;
import com.talvarix.model.error.ErrorCode;

/**
 * The class that identifies exceptional events occurring during program execution within a particular context
 *
 */
public class ServiceException extends Exception {

    private ErrorCode errorCode;

    public ServiceException(final ErrorCode errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Wraps a cause; the message then comes from Throwable's default, which is the cause's
     * toString.
     */
    public ServiceException(final Throwable cause, ErrorCode errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    private ActivationStatus category = ActivationStatus.KO_FAILED;

    public ActivationStatus getCategory() {
        return category;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
