/*
 * Pairs a GetContactsRequest payload with the user and provider info that DtoPrRequest holds. The
 * payload is set either through the three-argument constructor or through setDtoRequest after the
 * no-argument constructor.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.bancomat.model.request.GetContactsRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

public class DtoGetContactsRequest extends DtoPrRequest {
    GetContactsRequest dtoGetContactsRequest;

    public DtoGetContactsRequest() {
        super();
    }

    public DtoGetContactsRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, GetContactsRequest dtoGetContactsRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoGetContactsRequest = dtoGetContactsRequest;
    }

    /**
     * Uses the accessor name getDtoRequest, like the other wrappers here, but the return type is
     * specific to this class, GetContactsRequest.
     */
    public GetContactsRequest getDtoRequest() {
        return dtoGetContactsRequest;
    }

    public void setDtoRequest(GetContactsRequest dtoGetContactsRequest) {
        this.dtoGetContactsRequest = dtoGetContactsRequest;
    }

    /**
     * Embeds the toString output of the payload and of both base-class objects.
     */
    @NonNull @Override public String toString() {
        return "DtoGetContactsRequest{" +
                "dtoGetContactsRequest=" + dtoGetContactsRequest +
                ", dtoProviderInfo='" + getDtoProviderInfo() +
                ", dtoUserInfo='" + getDtoUserInfo() +
                "'}";
    }
}
