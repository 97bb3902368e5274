package it.reply.pay.prsdk.listener.samsung;

import it.reply.pay.prsdk.dto.DtoAppResponse;
import it.reply.pay.prsdk.dto.samsung.response.AddCardResponseSPay;

/**
 * Receives the outcome of adding a card to Samsung Pay.
 */
public interface AddCardResponseListenerSPay {
    void onComplete(DtoAppResponse<AddCardResponseSPay> response);
}
