/*
 * Pairs a ModifyLimitsRequest payload with the user and provider info from DtoPrRequest. The class
 * only carries the payload and does not inspect or validate any limit values.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.bancomat.model.request.ModifyLimitsRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

public class DtoModifyLimitsRequest extends DtoPrRequest {
    /**
     * Package access allows direct reads and writes from the same package, alongside getDtoRequest
     * and setDtoRequest.
     */
    ModifyLimitsRequest dtoModifyLimitsRequest;

    public DtoModifyLimitsRequest() {
        super();
    }

    /**
     * Hands user and provider info to the base constructor before storing the payload. A null
     * payload is accepted.
     */
    public DtoModifyLimitsRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, ModifyLimitsRequest dtoModifyLimitsRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoModifyLimitsRequest = dtoModifyLimitsRequest;
    }

    public ModifyLimitsRequest getDtoRequest() {
        return dtoModifyLimitsRequest;
    }

    public void setDtoRequest(ModifyLimitsRequest dtoModifyLimitsRequest) {
        this.dtoModifyLimitsRequest = dtoModifyLimitsRequest;
    }

    @NonNull @Override public String toString() {
        return "DtoModifyLimitsRequest{" +
                "dtoModifyLimitsRequest=" + dtoModifyLimitsRequest +
                ", dtoProviderInfo='" + getDtoProviderInfo() +
                ", dtoUserInfo='" + getDtoUserInfo() +
                "'}";
    }
}
