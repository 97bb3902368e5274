package it.reply.pay.prsdk.listener.samsung;

import java.util.List;

import it.reply.pay.prsdk.dto.DtoAppResponse;
import it.reply.pay.prsdk.samsungpay.SamsungCard;

/**
 * Receives the cards in the Samsung Pay wallet.
 */
public interface CardInfoListenerSPay {
    void onComplete(DtoAppResponse<List<SamsungCard>> response);
}
