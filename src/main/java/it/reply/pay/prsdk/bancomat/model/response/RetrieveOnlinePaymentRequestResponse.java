/*
 * Read-only wrapper for the list of online transactions; with no setter, the list stays null
 * unless a reflective deserializer fills it.
 */
package it.reply.pay.prsdk.bancomat.model.response;

import it.reply.pay.prsdk.dto.bancomat.response.DtoP2BRichiestaTransazioniOnline;
import java.util.List;

/**
 * Server body of the online payments call.
 */
public class RetrieveOnlinePaymentRequestResponse {
    private List<DtoP2BRichiestaTransazioniOnline> onlineTransactions;

    public List<DtoP2BRichiestaTransazioniOnline> getOnlineTransactions() {
        return onlineTransactions;
    }
}
