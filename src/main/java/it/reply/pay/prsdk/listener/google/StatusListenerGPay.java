package it.reply.pay.prsdk.listener.google;

import it.reply.pay.prsdk.dto.DtoAppResponse;

/**
 * Receives the status of a Google Pay call.
 */
public interface StatusListenerGPay {
    void onComplete(DtoAppResponse<Void> response);
}
