package it.reply.pay.prsdk.dto;

/**
 * Result code and text of a wallet call.
 */
public class DtoStatus {
    private int code;
    private String detail;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
