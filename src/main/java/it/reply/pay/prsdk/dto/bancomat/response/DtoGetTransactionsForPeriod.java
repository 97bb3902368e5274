/*
 * Exposes one period's transactions; the getter returns the stored list itself, null if unfilled.
 */
package it.reply.pay.prsdk.dto.bancomat.response;

import java.util.List;

/**
 * The transactions of one period.
 */
public class DtoGetTransactionsForPeriod {
    private List<DtoTransactionResponse> transactions;

    public List<DtoTransactionResponse> getTransactions() {
        return transactions;
    }
}
