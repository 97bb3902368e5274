/*
 * Serializable request describing one card by token service provider and a list of token reference
 * ids. It also carries a cardStatus that the constructor leaves null and that GooglePayApi later
 * fills from the token state it looks up.
 */
package it.reply.pay.prsdk.dto.google.request;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CardInfoRequestGPay implements Serializable {

    private int tokenServiceProvider;
    /**
     * Stored by reference. GooglePayApi walks it by index, so it must be non-null, and an empty
     * list means no lookups happen at all.
     */
    private List<String> tokenReferenceIdList;
    private String cardStatus;

    /**
     * @param tokenServiceProvider ENUM Token Service Provider
     * @param tokenReferenceIds token id card memorized Android Pay
     */
    public CardInfoRequestGPay(int tokenServiceProvider, List<String> tokenReferenceIds) {
        this.tokenServiceProvider = tokenServiceProvider;
        this.tokenReferenceIdList = tokenReferenceIds;
    }

    public int getTokenServiceProvider() {
        return tokenServiceProvider;
    }

    public void setTokenServiceProvider(int tokenServiceProvider) {
        this.tokenServiceProvider = tokenServiceProvider;
    }

    public List<String> getTokenReferenceIdList() {
        return tokenReferenceIdList;
    }

    /**
     * Accepts only an ArrayList, while the constructor and the getter use List.
     */
    public void setTokenReferenceIdList(ArrayList<String> tokenReferenceId) {
        this.tokenReferenceIdList = tokenReferenceId;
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
        // Calls toString on the list directly, so a null list throws NullPointerException here.
        return "SelectCardRequest{" +
                "tokenServiceProvider=" + tokenServiceProvider +
                ", tokenReferenceIdList=" + tokenReferenceIdList.toString() +
                ", cardStatus=" + cardStatus +
                '}';
    }
}
