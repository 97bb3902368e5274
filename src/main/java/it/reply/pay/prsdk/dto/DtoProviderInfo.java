/*
 * Write-only holder of device and library fields: each setter stores its argument unchecked, and
 * with no getters the values leave this object only through reflective serialization of its
 * fields.
 */
package it.reply.pay.prsdk.dto;

/**
 * Device and library data sent with every request; DeviceUtils fills it.
 */
public class DtoProviderInfo {
    private String deviceModel;
    private String dummy;
    private String language;
    private String libVersion;
    private String osName;
    private String osVersion;
    private String serviceProviderId;
    private String sessionClient;

    /**
     * Setters may run in any order and repeat, the last value winning; null or empty arguments are
     * stored as given.
     */
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDummy(String dummy) {
        this.dummy = dummy;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLibVersion(String libVersion) {
        this.libVersion = libVersion;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setServiceProviderId(String serviceProviderId) {
        this.serviceProviderId = serviceProviderId;
    }

    public void setSessionClient(String sessionClient) {
        this.sessionClient = sessionClient;
    }
}
