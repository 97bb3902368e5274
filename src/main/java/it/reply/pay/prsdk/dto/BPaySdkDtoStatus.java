package it.reply.pay.prsdk.dto;

/**
 * The SDK's own result: code "0" on success, a negative code otherwise, and a text.
 */
public class BPaySdkDtoStatus {
    private String code;
    private String detail;

    public BPaySdkDtoStatus() {
    }

    public BPaySdkDtoStatus(String code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
