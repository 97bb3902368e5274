/*
 * Builds one request body whose inherited fields hold user and device data and whose own field
 * holds the caller's GetRequestPaymentRequest map.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.GetRequestPaymentRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

/**
 * Pairs a GetRequestPaymentRequest with user and provider info, like the other request wrappers.
 */
public class DtoGetRequestPaymentRequest extends DtoPrRequest {

    GetRequestPaymentRequest dtoGetRequestPaymentRequest;

    public DtoGetRequestPaymentRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, GetRequestPaymentRequest dtoGetRequestPaymentRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        // Stores the caller's map itself, not a copy, so later changes to it show in this body.
        this.dtoGetRequestPaymentRequest = dtoGetRequestPaymentRequest;
    }
}
