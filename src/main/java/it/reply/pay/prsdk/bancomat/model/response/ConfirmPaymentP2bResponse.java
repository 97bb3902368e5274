package it.reply.pay.prsdk.bancomat.model.response;

/**
 * Server body of a confirmed P2B payment.
 */
public class ConfirmPaymentP2bResponse {
    private String paymentId;

    public String getPaymentId() {
        return paymentId;
    }
}
