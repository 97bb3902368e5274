/*
 * Builds one request body whose inherited fields hold user and device data and whose own field
 * holds the caller's RetrieveOnlinePaymentRequest map.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.RetrieveOnlinePaymentRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

/**
 * Pairs a RetrieveOnlinePaymentRequest with user and provider info, like the other request wrappers.
 */
public class DtoRetrieveOnlinePaymentRequest extends DtoPrRequest {

    RetrieveOnlinePaymentRequest dtoRetrieveOnlinePaymentRequest;

    public DtoRetrieveOnlinePaymentRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, RetrieveOnlinePaymentRequest dtoRetrieveOnlinePaymentRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        // Stores the caller's map itself, not a copy, so later changes to it show in this body.
        this.dtoRetrieveOnlinePaymentRequest = dtoRetrieveOnlinePaymentRequest;
    }
}
