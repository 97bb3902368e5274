/*
 * Callback that is handed a DtoAppResponse whose payload is a Gson JsonObject.
 */
package it.reply.pay.prsdk.listener;

import com.google.gson.JsonObject;

import it.reply.pay.prsdk.dto.DtoAppResponse;

/**
 * Receives a JSON result.
 */
public interface JsonResponseListener {
    void onComplete(DtoAppResponse<JsonObject> response);
}
