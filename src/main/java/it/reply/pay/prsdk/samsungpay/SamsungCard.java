/*
 * Mutable Serializable bean for card data from SamsungPay: two last-four values, a device type, an
 * issuer and a status, each a String with a plain getter and setter. Apart from toString, it has
 * no logic.
 */
package it.reply.pay.prsdk.samsungpay;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Class used to handle Card Data from SamsungPay
 */

public class SamsungCard implements Serializable {


    private String last4FPan;
    private String deviceType;
    private String issuerFromCard;
    private String cardStatus;

    public String getLast4DPan() {
        return last4DPan;
    }

    public void setLast4DPan(String last4DPan) {
        this.last4DPan = last4DPan;
    }

    /**
     * Declared after its accessors, but it behaves like the other fields.
     */
    private String last4DPan;


    public String getLast4FPan() {
        return last4FPan;
    }

    public void setLast4FPan(String last4FPan) {
        this.last4FPan = last4FPan;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getIssuerFromCard() {
        return issuerFromCard;
    }

    public void setIssuerFromCard(String issuerFromCard) {
        this.issuerFromCard = issuerFromCard;
    }

    public String getCardStatus() {
        return cardStatus;
    }

    public void setCardStatus(final String cardStatus) {
        this.cardStatus = cardStatus;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints four of the five fields; last4DPan is not included.
        return "SamsungCard{" +
                "last4FPan='" + last4FPan + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", issuerFromCard='" + issuerFromCard + '\'' +
                ", cardStatus='" + cardStatus + '\'' +
                '}';
    }
}
