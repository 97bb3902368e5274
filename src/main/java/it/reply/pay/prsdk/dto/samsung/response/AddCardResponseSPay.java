/*
 * Holds a SamsungPayCard and a status string, both filled through setters with no checks. toString
 * prints them under the label CardDataResponse, with the status in single quotes.
 */
package it.reply.pay.prsdk.dto.samsung.response;

import android.support.annotation.NonNull;

import it.reply.pay.prsdk.samsungpay.model.SamsungPayCard;

public class AddCardResponseSPay {

    private SamsungPayCard card;
    private String cardStatus;

    public SamsungPayCard getCard() {
        return card;
    }

    public void setCard(SamsungPayCard card) {
        this.card = card;
    }

    public String getCardStatus() {
        return cardStatus;
    }

    public void setCardStatus(String cardStatus) {
        this.cardStatus = cardStatus;
    }

    @NonNull
    @Override
    public String toString() {
        return "CardDataResponse{" +
                "card=" + card +
                ", cardStatus='" + cardStatus + '\'' +
                '}';
    }
}
