/*
 * Builds one request body: inherited fields carry user and device data, and its own field carries
 * the caller's RetrieveQrCodePaymentRequest map.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.RetrieveQrCodePaymentRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

/**
 * Pairs a RetrieveQrCodePaymentRequest with user and provider info, like the other request wrappers.
 */
public class DtoRetrieveQrCodePaymentRequest extends DtoPrRequest {

    /**
     * Package-private with no getter, so only code in this package or reflection reads it.
     */
    RetrieveQrCodePaymentRequest dtoRetrieveQrCodePaymentRequest;

    public DtoRetrieveQrCodePaymentRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, RetrieveQrCodePaymentRequest dtoRetrieveQrCodePaymentRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoRetrieveQrCodePaymentRequest = dtoRetrieveQrCodePaymentRequest;
    }
}
