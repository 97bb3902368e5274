package it.reply.pay.prsdk.dto.bancomat.response;

/**
 * Result of a confirmed P2B payment.
 */
public class DtoConfirmPaymentP2bResponse extends DtoPrResponse {
    private String paymentId;

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }
}
