package it.reply.pay.prsdk.dto.bancomat.request;

import it.reply.pay.prsdk.bancomat.model.request.GetBlackListRequest;
import it.reply.pay.prsdk.dto.DtoPrRequest;
import it.reply.pay.prsdk.dto.DtoProviderInfo;
import it.reply.pay.prsdk.dto.DtoUserInfo;

/**
 * Pairs a GetBlackListRequest with user and provider info, like the other request wrappers.
 */
public class DtoGetBlackListRequest extends DtoPrRequest {

    GetBlackListRequest dtoGetBlackListRequest;

    public DtoGetBlackListRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo, GetBlackListRequest dtoGetBlackListRequest) {
        super(dtoUserInfo, dtoProviderInfo);
        this.dtoGetBlackListRequest = dtoGetBlackListRequest;
    }
}
