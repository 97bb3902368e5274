package it.reply.pay.prsdk.listener.samsung;

import it.reply.pay.prsdk.dto.DtoAppResponse;

/**
 * Receives the status of a Samsung Pay call.
 */
public interface StatusListenerSPay {
    void onComplete(DtoAppResponse<Void> response);
}
