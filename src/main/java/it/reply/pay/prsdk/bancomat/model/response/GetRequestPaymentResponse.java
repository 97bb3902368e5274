package it.reply.pay.prsdk.bancomat.model.response;

import com.google.gson.JsonElement;
import java.util.LinkedHashMap;

/**
 * The money requests as the server sends them, key by key.
 */
public class GetRequestPaymentResponse extends LinkedHashMap<String, JsonElement> {
}
