package it.reply.pay.prsdk.dto;

/**
 * Base of every request body: the user and the device data.
 */
public class DtoPrRequest {
    private DtoUserInfo dtoUserInfo;
    private DtoProviderInfo dtoProviderInfo;

    public DtoPrRequest() {
    }

    public DtoPrRequest(DtoUserInfo dtoUserInfo, DtoProviderInfo dtoProviderInfo) {
        this.dtoUserInfo = dtoUserInfo;
        this.dtoProviderInfo = dtoProviderInfo;
    }

    public DtoUserInfo getDtoUserInfo() {
        return dtoUserInfo;
    }

    public DtoProviderInfo getDtoProviderInfo() {
        return dtoProviderInfo;
    }
}
