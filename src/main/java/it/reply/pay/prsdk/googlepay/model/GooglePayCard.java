package it.reply.pay.prsdk.googlepay.model;

import java.io.Serializable;

/**
 * A bank card to push to Google Pay: the name and last digits shown in the wallet, and the backend's
 * opaque card data with its network and token service provider. Serializable: it travels as an
 * Intent extra to GooglePayHelperActivity.
 */
public class GooglePayCard implements Serializable {
    private String cardName;
    private String lastDigits;
    private byte[] opaqueCard;
    private int cardNetwork;
    private int tokenServiceProvider;

    public GooglePayCard(String cardName, String lastDigits) {
        this.cardName = cardName;
        this.lastDigits = lastDigits;
    }

    public String getCardName() {
        return cardName;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public byte[] getOpaqueCard() {
        return opaqueCard;
    }

    public void setOpaqueCard(byte[] opaqueCard) {
        this.opaqueCard = opaqueCard;
    }

    public int getCardNetwork() {
        return cardNetwork;
    }

    public void setCardNetwork(int cardNetwork) {
        this.cardNetwork = cardNetwork;
    }

    public int getTokenServiceProvider() {
        return tokenServiceProvider;
    }

    public void setTokenServiceProvider(int tokenServiceProvider) {
        this.tokenServiceProvider = tokenServiceProvider;
    }
}
