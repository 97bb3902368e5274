/*
 * Builds one request body: the inherited fields take the user and device data, and its own field
 * takes the caller's VerifyPaymentP2BRequest map.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.VerifyPaymentP2BRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

/**
 * Pairs a VerifyPaymentP2BRequest with user and provider info, like the other request wrappers.
 */
public class DtoVerifyPaymentP2BRequest extends DtoPrRequest {

    VerifyPaymentP2BRequest dtoVerifyPaymentP2BRequest;

    /**
     * Takes nulls for any argument unchecked, and keeps the caller's map itself.
     */
    public DtoVerifyPaymentP2BRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, VerifyPaymentP2BRequest dtoVerifyPaymentP2BRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoVerifyPaymentP2BRequest = dtoVerifyPaymentP2BRequest;
    }
}
