/*
 * Pairs a GetTransactionRequest payload with the user and provider info kept by the DtoPrRequest
 * base class. Construction either passes all three values or leaves the payload null until
 * setDtoRequest is called.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.bancomat.model.request.GetTransactionRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

public class DtoGetTransactionsRequest extends DtoPrRequest {
    /**
     * Package-private, so code in this package can reach it without the accessors.
     */
    GetTransactionRequest dtoGetTransactionsRequest;

    public DtoGetTransactionsRequest() {
        super();
    }

    public DtoGetTransactionsRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, GetTransactionRequest dtoGetTransactionsRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoGetTransactionsRequest = dtoGetTransactionsRequest;
    }

    public GetTransactionRequest getDtoRequest() {
        return dtoGetTransactionsRequest;
    }

    public void setDtoRequest(GetTransactionRequest dtoGetTransactionsRequest) {
        this.dtoGetTransactionsRequest = dtoGetTransactionsRequest;
    }

    @NonNull @Override public String toString() {
        // The output is labelled DtoGetTransactionRequest and dtoGetContactsRequest, not with this
        // class and field name, so log searches must use those labels.
        return "DtoGetTransactionRequest{" +
                "dtoGetContactsRequest=" + dtoGetTransactionsRequest +
                ", dtoProviderInfo='" + getDtoProviderInfo() +
                ", dtoUserInfo='" + getDtoUserInfo() +
                "'}";
    }
}
