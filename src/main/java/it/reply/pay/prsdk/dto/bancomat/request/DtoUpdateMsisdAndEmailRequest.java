/*
 * Pairs an UpdateMsisdAndEmailRequest payload with the user and provider info that the
 * DtoPrRequest base class holds. The class name is spelled Msisd while the field and the toString
 * label are spelled Msisdn, so searches for either spelling miss the other.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.bancomat.model.request.UpdateMsisdAndEmailRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

public class DtoUpdateMsisdAndEmailRequest extends DtoPrRequest {
    /**
     * Package-private, so it can be read or replaced directly from this package as well as through
     * getDtoRequest and setDtoRequest.
     */
    UpdateMsisdAndEmailRequest dtoUpdateMsisdnAndEmailRequest;

    public DtoUpdateMsisdAndEmailRequest() {
        super();
    }

    public DtoUpdateMsisdAndEmailRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, UpdateMsisdAndEmailRequest dtoUpdateMsisdnAndEmailRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoUpdateMsisdnAndEmailRequest = dtoUpdateMsisdnAndEmailRequest;
    }

    public UpdateMsisdAndEmailRequest getDtoRequest() {
        return dtoUpdateMsisdnAndEmailRequest;
    }

    public void setDtoRequest(UpdateMsisdAndEmailRequest dtoUpdateMsisdnAndEmailRequest) {
        this.dtoUpdateMsisdnAndEmailRequest = dtoUpdateMsisdnAndEmailRequest;
    }

    /**
     * Prints the payload under the label dtoUpdateMsisdnAndEmailRequest, followed by the
     * base-class provider and user info.
     */
    @NonNull @Override public String toString() {
        return "DtoUpdateMsisdAndEmailRequest{" +
                "dtoUpdateMsisdnAndEmailRequest=" + dtoUpdateMsisdnAndEmailRequest +
                ", dtoProviderInfo='" + getDtoProviderInfo() +
                ", dtoUserInfo='" + getDtoUserInfo() +
                "'}";
    }
}
