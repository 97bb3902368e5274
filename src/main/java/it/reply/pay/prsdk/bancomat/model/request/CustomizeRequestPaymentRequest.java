package it.reply.pay.prsdk.bancomat.model.request;

import com.google.gson.JsonElement;
import java.util.LinkedHashMap;

/**
 * The caller's request data, kept key by key as the caller sends it.
 */
public class CustomizeRequestPaymentRequest extends LinkedHashMap<String, JsonElement> {
}
