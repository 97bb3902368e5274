/*
 * Builds one request body: the inherited fields take the user and device data, and its own field
 * takes the caller's RetrieveMerchantInfoRequest map.
 */
package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.RetrieveMerchantInfoRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

/**
 * Pairs a RetrieveMerchantInfoRequest with user and provider info, like the other request wrappers.
 */
public class DtoRetrieveMerchantInfoRequest extends DtoPrRequest {

    RetrieveMerchantInfoRequest dtoRetrieveMerchantInfoRequest;

    /**
     * Takes nulls for any argument unchecked, and keeps the caller's map itself rather than a
     * copy.
     */
    public DtoRetrieveMerchantInfoRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, RetrieveMerchantInfoRequest dtoRetrieveMerchantInfoRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoRetrieveMerchantInfoRequest = dtoRetrieveMerchantInfoRequest;
    }
}
