/*
 * Response DTO that adds two plafond values to DtoPrResponse; both are kept as strings exactly as
 * set, so no parsing, formatting or range check happens here.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

public class DtoDailyBalanceResponse extends DtoPrResponse {

    private String dailyPlafond;
    private String availablePlafond;

    public String getDailyPlafond() {
        return dailyPlafond;
    }

    public void setDailyPlafond(String dailyPlafond) {
        this.dailyPlafond = dailyPlafond;
    }

    public String getAvailablePlafond() {
        return availablePlafond;
    }

    public void setAvailablePlafond(String availablePlafond) {
        this.availablePlafond = availablePlafond;
    }
}
