/*
 * Builds one request body: the inherited fields take the user and device data, and its own field
 * takes the caller's DiscardOnlinePaymentRequest map.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.DiscardOnlinePaymentRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

/**
 * Pairs a DiscardOnlinePaymentRequest with user and provider info, like the other request wrappers.
 */
public class DtoDiscardOnlinePaymentRequest extends DtoPrRequest {

    DiscardOnlinePaymentRequest dtoDiscardOnlinePaymentRequest;

    /**
     * Takes nulls for any argument unchecked, and keeps the caller's map itself rather than a
     * copy.
     */
    public DtoDiscardOnlinePaymentRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, DiscardOnlinePaymentRequest dtoDiscardOnlinePaymentRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoDiscardOnlinePaymentRequest = dtoDiscardOnlinePaymentRequest;
    }
}
