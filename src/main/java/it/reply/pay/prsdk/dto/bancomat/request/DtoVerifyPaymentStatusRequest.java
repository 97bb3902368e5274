/*
 * Builds one request body: inherited fields carry user and device data, and its own field carries
 * the caller's VerifyPaymentStatusRequest map.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.VerifyPaymentStatusRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

/**
 * Pairs a VerifyPaymentStatusRequest with user and provider info, like the other request wrappers.
 */
public class DtoVerifyPaymentStatusRequest extends DtoPrRequest {

    /**
     * Package-private with no getter, so only code in this package or reflection reads it.
     */
    VerifyPaymentStatusRequest dtoVerifyPaymentStatusRequest;

    public DtoVerifyPaymentStatusRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, VerifyPaymentStatusRequest dtoVerifyPaymentStatusRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoVerifyPaymentStatusRequest = dtoVerifyPaymentStatusRequest;
    }
}
