/*
 * Write-only result of a verified P2P payment: fee, payment id, receiver name and phone, all text,
 * each set with no checks.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

/**
 * Result of a verified P2P payment.
 */
public class DtoVerifyPaymentResponse extends DtoPrResponse {
    private String fee;
    private String paymentId;
    private String receiverName;
    private String receiverPhoneNumber;

    /**
     * The fee is stored as the given text, not parsed as a number.
     */
    public void setFee(String fee) {
        this.fee = fee;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setReceiverPhoneNumber(String receiverPhoneNumber) {
        this.receiverPhoneNumber = receiverPhoneNumber;
    }
}
