/*
 * Builds one request body: inherited fields carry user and device data, and its own field carries
 * the caller's CustomizeRequestPaymentRequest map.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.CustomizeRequestPaymentRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

/**
 * Pairs a CustomizeRequestPaymentRequest with user and provider info, like the other request wrappers.
 */
public class DtoCustomizeRequestPaymentRequest extends DtoPrRequest {

    /**
     * Package-private with no getter, so only code in this package or reflection reads it.
     */
    CustomizeRequestPaymentRequest dtoCustomizeRequestPaymentRequest;

    public DtoCustomizeRequestPaymentRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, CustomizeRequestPaymentRequest dtoCustomizeRequestPaymentRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoCustomizeRequestPaymentRequest = dtoCustomizeRequestPaymentRequest;
    }
}
