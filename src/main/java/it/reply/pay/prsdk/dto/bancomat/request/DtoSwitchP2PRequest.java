/*
 * Pairs a SwitchP2PRequest payload with the user and provider info that DtoPrRequest keeps. The
 * payload is supplied at construction or later through setDtoRequest.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.bancomat.model.request.SwitchP2PRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

public class DtoSwitchP2PRequest extends DtoPrRequest {
    /**
     * Any SwitchP2PRequest can be stored here. Its package-private access lets same-package code
     * bypass the accessors.
     */
    SwitchP2PRequest dtoSwitchP2PActivationRequest;

    public DtoSwitchP2PRequest() {
        super();
    }

    public DtoSwitchP2PRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, SwitchP2PRequest dtoSwitchP2PActivationRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoSwitchP2PActivationRequest = dtoSwitchP2PActivationRequest;
    }

    public SwitchP2PRequest getDtoRequest() {
        return dtoSwitchP2PActivationRequest;
    }

    public void setDtoRequest(SwitchP2PRequest dtoSwitchP2PActivationRequest) {
        this.dtoSwitchP2PActivationRequest = dtoSwitchP2PActivationRequest;
    }

    @NonNull @Override public String toString() {
        // Labels the payload with the field name dtoSwitchP2PActivationRequest rather than the
        // type name, so search logs for that label.
        return "DtoSwitchP2PRequest{" +
                "dtoSwitchP2PActivationRequest=" + dtoSwitchP2PActivationRequest +
                ", dtoProviderInfo='" + getDtoProviderInfo() +
                ", dtoUserInfo='" + getDtoUserInfo() +
                "'}";
    }
}
