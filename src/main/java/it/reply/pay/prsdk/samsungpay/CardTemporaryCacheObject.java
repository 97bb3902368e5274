/*
 * Serializable holder for one entry of the card cache: a card id, a timestamp and a status string,
 * each mutable through a setter. SamsungCardTemporaryCacheHelper stores lists of these as JSON
 * through Gson and matches entries by cmcCardId.
 */
package it.reply.pay.prsdk.samsungpay;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Object used to temporarily store
 * card data
 */

public class CardTemporaryCacheObject implements Serializable {

    /**
     * The cache helper uses this as its lookup and removal key, comparing entries with equals on
     * this value.
     */
    private String cmcCardId;
    private long timestamp;
    private String cardStatus;

    public CardTemporaryCacheObject(String cmcCardId, long timestamp, String cardStatus) {
        this.cmcCardId = cmcCardId;
        this.timestamp = timestamp;
        this.cardStatus = cardStatus;
    }

    public String getCmcCardId() {
        return cmcCardId;
    }

    public void setCmcCardId(String cmcCardId) {
        this.cmcCardId = cmcCardId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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
        // Prints all three fields; the cache helper's debug logs of the whole list rely on it.
        return "CardTemporaryCacheObject{" +
                "cmcCardId='" + cmcCardId + '\'' +
                ", timestamp=" + timestamp +
                ", cardStatus=" + cardStatus +
                '}';
    }
}
