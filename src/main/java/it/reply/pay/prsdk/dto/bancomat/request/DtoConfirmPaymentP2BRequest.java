/*
 * Builds one request body whose inherited fields hold user and device data and whose own field
 * holds the caller's ConfirmPaymentP2BRequest map.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.ConfirmPaymentP2BRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

/**
 * Pairs a ConfirmPaymentP2BRequest with user and provider info, like the other request wrappers.
 */
public class DtoConfirmPaymentP2BRequest extends DtoPrRequest {

    /**
     * Package-private with no getter, so only code in this package or reflection reads it.
     */
    ConfirmPaymentP2BRequest dtoConfirmPaymentP2BRequest;

    public DtoConfirmPaymentP2BRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, ConfirmPaymentP2BRequest dtoConfirmPaymentP2BRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoConfirmPaymentP2BRequest = dtoConfirmPaymentP2BRequest;
    }
}
