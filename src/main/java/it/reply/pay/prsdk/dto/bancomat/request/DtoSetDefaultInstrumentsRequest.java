/*
 * Pairs a SetDefaultInstrumentsRequest payload with the user and provider info that the
 * DtoPrRequest base class holds. Either the full constructor sets everything at once, or the
 * no-argument constructor is followed by setDtoRequest and the base-class setup.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.bancomat.model.request.SetDefaultInstrumentsRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

public class DtoSetDefaultInstrumentsRequest extends DtoPrRequest {
    /**
     * Has package-private access, so classes in this package may bypass the accessors when reading
     * or replacing the payload.
     */
    SetDefaultInstrumentsRequest dtoSetDefaultInstrumentsRequest;

    public DtoSetDefaultInstrumentsRequest() {
        super();
    }

    /**
     * The base part is built first through super, and then the payload is assigned. Nothing is
     * checked, so nulls pass through unchanged.
     */
    public DtoSetDefaultInstrumentsRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, SetDefaultInstrumentsRequest dtoSetDefaultInstrumentsRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoSetDefaultInstrumentsRequest = dtoSetDefaultInstrumentsRequest;
    }

    public SetDefaultInstrumentsRequest getDtoRequest() {
        return dtoSetDefaultInstrumentsRequest;
    }

    public void setDtoRequest(SetDefaultInstrumentsRequest dtoSetDefaultInstrumentsRequest) {
        this.dtoSetDefaultInstrumentsRequest = dtoSetDefaultInstrumentsRequest;
    }

    @NonNull @Override public String toString() {
        return "DtoSetDefaultInstrumentsRequest{" +
                "dtoSetDefaultInstrumentsRequest=" + dtoSetDefaultInstrumentsRequest +
                ", dtoProviderInfo='" + getDtoProviderInfo() +
                ", dtoUserInfo='" + getDtoUserInfo() +
                "'}";
    }
}
