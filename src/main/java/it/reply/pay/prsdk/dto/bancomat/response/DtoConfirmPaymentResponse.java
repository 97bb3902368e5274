/*
 * Write-only result holding receiver name, receiver phone and cro as text; setters store values
 * unchecked, and nothing here reads them back.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

/**
 * Result of a confirmed P2P payment.
 */
public class DtoConfirmPaymentResponse extends DtoPrResponse {
    private String receiverName;
    private String receiverPhoneNumber;
    private String cro;

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setReceiverPhoneNumber(String receiverPhoneNumber) {
        this.receiverPhoneNumber = receiverPhoneNumber;
    }

    public void setCro(String cro) {
        this.cro = cro;
    }
}
