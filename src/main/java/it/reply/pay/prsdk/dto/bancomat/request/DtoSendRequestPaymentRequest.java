/*
 * Builds one request body whose inherited fields hold user and device data and whose own field
 * holds the caller's SendRequestPaymentRequest map.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.SendRequestPaymentRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

/**
 * Pairs a SendRequestPaymentRequest with user and provider info, like the other request wrappers.
 */
public class DtoSendRequestPaymentRequest extends DtoPrRequest {

    SendRequestPaymentRequest dtoSendRequestPaymentRequest;

    public DtoSendRequestPaymentRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, SendRequestPaymentRequest dtoSendRequestPaymentRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        // Stores the caller's map itself, not a copy, so later changes to it show in this body.
        this.dtoSendRequestPaymentRequest = dtoSendRequestPaymentRequest;
    }
}
