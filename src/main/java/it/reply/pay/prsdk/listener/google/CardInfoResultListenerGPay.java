package it.reply.pay.prsdk.listener.google;

import java.util.List;

import it.reply.pay.prsdk.dto.DtoAppResponse;
import it.reply.pay.prsdk.dto.google.request.CardInfoRequestGPay;

/**
 * Receives the cards with their Google Pay token state.
 */
public interface CardInfoResultListenerGPay {
    void onComplete(DtoAppResponse<List<CardInfoRequestGPay>> response);
}
