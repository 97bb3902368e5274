/*
 * Stand-in for the Samsung Pay partner SDK: a card in the wallet, its status and its data
 * (deviceType, last4Fpan, last4Dpan, issuerName).
 */
package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;

public class Card {
    private final String cardId;
    private final String cardStatus;
    private final Bundle cardInfo;

    public Card(String cardId, String cardStatus, Bundle cardInfo) {
        this.cardId = cardId;
        this.cardStatus = cardStatus;
        this.cardInfo = cardInfo;
    }

    public String getCardStatus() {
        return cardStatus;
    }

    public Bundle getCardInfo() {
        return cardInfo;
    }

    @Override
    public String toString() {
        return "Card{" + cardId + ", " + cardStatus + ", " + cardInfo + "}";
    }
}
