package it.reply.pay.prsdk.dto.bancomat.response;

import com.google.gson.JsonElement;
import java.util.LinkedHashMap;

/**
 * One transaction as the server sends it, key by key.
 */
public class DtoTransactionResponse extends LinkedHashMap<String, JsonElement> {
}
