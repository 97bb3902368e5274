package com.talvarix.model.error;

import com.talvarix.core.ServiceException;
import com.talvarix.model.ResponseBase;

public class ErrorResponse extends ResponseBase {

    /**
     * Status is always KO_FAILED here; the payload is the message passed in, not
     * code.getMessage().
     */
    public ErrorResponse(ErrorCode code, String message) {
        //Alimentiamo i campi dei dati pubblici
        this.status = ActivationStatus.KO_FAILED.getValue();
        this.code = code.getCode();
        this.payload = message;
    }

    /**
     * Status, code and message all come from the exception.
     */
    public ErrorResponse(ServiceException ex) {
        //Alimentiamo i campi dei dati pubblici
        this.status = ex.getCategory().getValue();
        this.code = ex.getErrorCode().getCode();
        this.payload = ex.getMessage();
    }
}
