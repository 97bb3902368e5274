/*
 * Fee, payment id and recipient of a verified P2P payment; the fee stays text, and without setters
 * only reflection fills them.
 */
package it.reply.pay.prsdk.bancomat.model.response;

/**
 * Server body of a verified P2P payment.
 */
public class VerifyPaymentResponse {
    private String fee;
    private String paymentId;
    private Recipient recipient;

    public String getFee() {
        return fee;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public Recipient getRecipient() {
        return recipient;
    }
}
