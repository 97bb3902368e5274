/*
 * Describes a card as three strings: its type, its tokenization provider and a payload. The nested
 * enums list the expected type and provider values, but the fields are plain Strings, so nothing
 * here ties a field to those enums or checks its value.
 */
package it.reply.pay.prsdk.dto;

import java.io.Serializable;

public class OpaqueCardInfo implements Serializable {
  private String cardType;
  private String tokenizationProvider;
  private String payloadCard;

  public String getCardType() {
    return cardType;
  }

  public void setCardType(String cardType) {
    this.cardType = cardType;
  }

  public String getTokenizationProvider() {
    return tokenizationProvider;
  }

  public void setTokenizationProvider(String tokenizationProvider) {
    this.tokenizationProvider = tokenizationProvider;
  }

  public String getPayloadCard() {
    return payloadCard;
  }

  public void setPayloadCard(String payloadCard) {
    this.payloadCard = payloadCard;
  }

  public enum CardType {
    CARD_TYPE_CREDIT,
    CARD_TYPE_DEBIT,
    CARD_TYPE_CREDIT_DEBIT
  }

  public enum TokenizationProvider {
    PROVIDER_MASTERCARD,
    PROVIDER_VISA
  }
}
