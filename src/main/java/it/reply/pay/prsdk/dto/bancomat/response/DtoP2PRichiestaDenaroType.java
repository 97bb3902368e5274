/*
 * Holds one money request: amount, causal text, sender contact, date, per-request details and the
 * request id, all stored as given with no validation.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

import java.util.List;

public class DtoP2PRichiestaDenaroType {

    private String amount;
    private String causal;
    private DtoP2PContattoType sender;
    /**
     * Date is kept as a String, so its format is whatever the producer supplies.
     */
    private String date;
    /**
     * The setter stores the caller's list reference, so edits to that list afterwards are visible
     * through getDetails.
     */
    private List<DtoP2PDettaglioRichiestaDenaro> details;
    private String paymentRequestId;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCausal() {
        return causal;
    }

    public void setCausal(String causal) {
        this.causal = causal;
    }

    public DtoP2PContattoType getSender() {
        return sender;
    }

    public void setSender(DtoP2PContattoType sender) {
        this.sender = sender;
    }

    public List<DtoP2PDettaglioRichiestaDenaro> getDetails() {
        return details;
    }

    public void setDetails(List<DtoP2PDettaglioRichiestaDenaro> details) {
        this.details = details;
    }

    public String getPaymentRequestId() {
        return paymentRequestId;
    }

    /**
     * The parameter idRequest is stored into paymentRequestId.
     */
    public void setPaymentRequestId(String idRequest) {
        this.paymentRequestId = idRequest;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
