/*
 * Write-only holder of the wallet, device and card ids; setters store their arguments unchecked
 * and, lacking getters, the fields are read only by reflective serialization.
 */
package it.reply.pay.prsdk.dto;

/**
 * The wallet and card a provisioning request is for.
 */
public class DtoWalletRequest {
    private String clientDeviceId;
    private String clientWalletAccountId;
    private String cmcCardId;
    private String deviceType;

    /**
     * Any setter left uncalled leaves its field null.
     */
    public void setClientDeviceId(String clientDeviceId) {
        this.clientDeviceId = clientDeviceId;
    }

    public void setClientWalletAccountId(String clientWalletAccountId) {
        this.clientWalletAccountId = clientWalletAccountId;
    }

    public void setCmcCardId(String cmcCardId) {
        this.cmcCardId = cmcCardId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
