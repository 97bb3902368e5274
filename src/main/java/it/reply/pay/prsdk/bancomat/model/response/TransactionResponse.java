package it.reply.pay.prsdk.bancomat.model.response;

import com.google.gson.JsonElement;
import it.reply.pay.prsdk.dto.bancomat.response.DtoTransactionResponse;
import java.util.LinkedHashMap;

/**
 * One transaction handed to the caller, with the server's keys.
 */
public class TransactionResponse extends LinkedHashMap<String, JsonElement> {

    public TransactionResponse(DtoTransactionResponse dtoTransactionResponse) {
        putAll(dtoTransactionResponse);
    }
}
