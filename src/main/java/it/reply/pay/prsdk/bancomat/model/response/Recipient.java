/*
 * Read-only holder of a recipient's name and phone number; with no setters, only reflective
 * deserialization fills them.
 */
package it.reply.pay.prsdk.bancomat.model.response;

/**
 * Who receives a P2P payment.
 */
public class Recipient {
    private String recipientName;
    private String recipientPhoneNumber;

    public String getRecipientName() {
        return recipientName;
    }

    public String getRecipientPhoneNumber() {
        return recipientPhoneNumber;
    }
}
