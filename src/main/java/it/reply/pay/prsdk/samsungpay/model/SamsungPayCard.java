package it.reply.pay.prsdk.samsungpay.model;

/**
 * A card to add to Samsung Pay: its type and network as the SDK names them, the bank's card id and
 * the provisioning payload the backend returns for it.
 */
public class SamsungPayCard {
    private String cardType;
    private String tokenizationProvider;
    private String cmcCardId;
    private String payload;

    public SamsungPayCard(String cardType, String tokenizationProvider, String cmcCardId, String payload) {
        this.cardType = cardType;
        this.tokenizationProvider = tokenizationProvider;
        this.cmcCardId = cmcCardId;
        this.payload = payload;
    }

    public String getCardType() {
        return cardType;
    }

    public String getTokenizationProvider() {
        return tokenizationProvider;
    }

    public String getCmcCardId() {
        return cmcCardId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
