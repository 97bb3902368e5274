/*
 * Builds one request body: inherited fields carry user and device data, and its own field carries
 * the caller's RetrieveGeolocMerchantRequest map.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.RetrieveGeolocMerchantRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

/**
 * Pairs a RetrieveGeolocMerchantRequest with user and provider info, like the other request wrappers.
 */
public class DtoRetrieveGeolocMerchantRequest extends DtoPrRequest {

    /**
     * Package-private with no getter, so only code in this package or reflection reads it.
     */
    RetrieveGeolocMerchantRequest dtoRetrieveGeolocMerchantRequest;

    public DtoRetrieveGeolocMerchantRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, RetrieveGeolocMerchantRequest dtoRetrieveGeolocMerchantRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoRetrieveGeolocMerchantRequest = dtoRetrieveGeolocMerchantRequest;
    }
}
