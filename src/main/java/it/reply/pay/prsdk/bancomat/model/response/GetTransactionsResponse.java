package it.reply.pay.prsdk.bancomat.model.response;

import it.reply.pay.prsdk.dto.bancomat.response.DtoGetTransactionsForPeriod;
import java.util.List;

/**
 * Server body of the transactions call, by period.
 */
public class GetTransactionsResponse {
    private List<DtoGetTransactionsForPeriod> transactionForPeriods;

    public List<DtoGetTransactionsForPeriod> getTransactionForPeriods() {
        return transactionForPeriods;
    }
}
