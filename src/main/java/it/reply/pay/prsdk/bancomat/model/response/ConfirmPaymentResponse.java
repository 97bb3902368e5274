package it.reply.pay.prsdk.bancomat.model.response;

/**
 * Server body of a confirmed P2P payment.
 */
public class ConfirmPaymentResponse {
    private Recipient recipient;
    private String cro;

    public Recipient getRecipient() {
        return recipient;
    }

    public String getCro() {
        return cro;
    }
}
