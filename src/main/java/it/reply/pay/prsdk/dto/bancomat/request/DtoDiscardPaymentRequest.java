/*
 * Pairs a DiscardPaymentRequest payload with the user and provider info that DtoPrRequest keeps.
 * The user and provider info go to the base constructor, and only the payload is stored in this
 * class.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.bancomat.model.request.DiscardPaymentRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

public class DtoDiscardPaymentRequest extends DtoPrRequest {
    /**
     * Has package access, so code in this package can change it directly, bypassing setDtoRequest.
     */
    DiscardPaymentRequest dtoDiscardPaymentRequest;

    /**
     * Leaves the payload null. toString then prints it as "null" rather than failing.
     */
    public DtoDiscardPaymentRequest() {
        super();
    }

    public DtoDiscardPaymentRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, DiscardPaymentRequest dtoDiscardPaymentRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoDiscardPaymentRequest = dtoDiscardPaymentRequest;
    }

    public DiscardPaymentRequest getDtoRequest() {
        return dtoDiscardPaymentRequest;
    }

    public void setDtoRequest(DiscardPaymentRequest dtoDiscardPaymentRequest) {
        this.dtoDiscardPaymentRequest = dtoDiscardPaymentRequest;
    }

    @NonNull @Override public String toString() {
        return "DtoDiscardPaymentRequest{" +
                "dtoDiscardPaymentRequest=" + dtoDiscardPaymentRequest +
                ", dtoProviderInfo='" + getDtoProviderInfo() +
                ", dtoUserInfo='" + getDtoUserInfo() +
                "'}";
    }
}
