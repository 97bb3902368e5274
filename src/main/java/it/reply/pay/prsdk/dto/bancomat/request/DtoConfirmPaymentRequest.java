/*
 * Pairs a ConfirmPaymentRequest payload with the user and provider info that the DtoPrRequest base
 * class keeps. The full constructor passes user and provider info up to the base and stores the
 * payload here, while the no-argument constructor leaves the payload null until setDtoRequest is
 * called.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.bancomat.model.request.ConfirmPaymentRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

public class DtoConfirmPaymentRequest extends DtoPrRequest {
    /**
     * Package-private rather than private, so any class in this package can read or replace the
     * payload without going through the accessors.
     */
    ConfirmPaymentRequest dtoConfirmPaymentRequest;

    public DtoConfirmPaymentRequest() {
        super();
    }

    public DtoConfirmPaymentRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, ConfirmPaymentRequest dtoConfirmPaymentRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoConfirmPaymentRequest = dtoConfirmPaymentRequest;
    }

    public ConfirmPaymentRequest getDtoRequest() {
        return dtoConfirmPaymentRequest;
    }

    public void setDtoRequest(ConfirmPaymentRequest dtoConfirmPaymentRequest) {
        this.dtoConfirmPaymentRequest = dtoConfirmPaymentRequest;
    }

    @NonNull @Override public String toString() {
        return "DtoConfirmPaymentRequest{" +
                "dtoConfirmPaymentRequest=" + dtoConfirmPaymentRequest +
                ", dtoProviderInfo='" + getDtoProviderInfo() +
                ", dtoUserInfo='" + getDtoUserInfo() +
                "'}";
    }
}
