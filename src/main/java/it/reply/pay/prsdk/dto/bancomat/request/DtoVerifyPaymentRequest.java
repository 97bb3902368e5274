/*
 * Pairs a VerifyPaymentRequest payload with the user and provider info that the DtoPrRequest base
 * class holds. The full constructor hands user and provider info up to the base, and the
 * no-argument one leaves the payload null.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.bancomat.model.request.VerifyPaymentRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

public class DtoVerifyPaymentRequest extends DtoPrRequest {
    /**
     * Package-private access lets same-package code set the payload directly, skipping
     * setDtoRequest.
     */
    VerifyPaymentRequest dtoVerifyPaymentRequest;

    public DtoVerifyPaymentRequest() {
        super();
    }

    public DtoVerifyPaymentRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, VerifyPaymentRequest dtoVerifyPaymentRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoVerifyPaymentRequest = dtoVerifyPaymentRequest;
    }

    public VerifyPaymentRequest getDtoRequest() {
        return dtoVerifyPaymentRequest;
    }

    public void setDtoRequest(VerifyPaymentRequest dtoVerifyPaymentRequest) {
        this.dtoVerifyPaymentRequest = dtoVerifyPaymentRequest;
    }

    /**
     * Relies on the toString of the payload and of the base-class objects, and prints "null" for
     * any of them that is unset.
     */
    @NonNull @Override public String toString() {
        return "DtoVerifyPaymentRequest{" +
                "dtoVerifyPaymentRequest=" + dtoVerifyPaymentRequest +
                ", dtoProviderInfo='" + getDtoProviderInfo() +
                ", dtoUserInfo='" + getDtoUserInfo() +
                "'}";
    }
}
