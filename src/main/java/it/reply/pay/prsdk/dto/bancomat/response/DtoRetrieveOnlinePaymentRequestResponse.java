/*
 * Write-only result whose setter stores the caller's list of OnlinePayments as is; nothing here
 * reads it back.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

import it.reply.pay.prsdk.bancomat.model.OnlinePayments;
import java.util.List;

/**
 * The pending online payments.
 */
public class DtoRetrieveOnlinePaymentRequestResponse extends DtoPrResponse {
    private List<OnlinePayments> onlinePayments;

    public void setOnlinePayments(List<OnlinePayments> onlinePayments) {
        this.onlinePayments = onlinePayments;
    }
}
