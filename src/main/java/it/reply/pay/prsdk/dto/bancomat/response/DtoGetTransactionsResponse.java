/*
 * Write-only result whose setter keeps the caller's transaction list itself, so later additions by
 * the caller still show in it.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

import it.reply.pay.prsdk.bancomat.model.response.TransactionResponse;
import java.util.ArrayList;

/**
 * All transactions of the answer, over every period.
 */
public class DtoGetTransactionsResponse extends DtoPrResponse {
    private ArrayList<TransactionResponse> transactions;

    public void setTransactions(ArrayList<TransactionResponse> transactions) {
        this.transactions = transactions;
    }
}
