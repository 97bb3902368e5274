package it.reply.pay.prsdk.dto.google.request;

import java.io.Serializable;

/**
 * The Google Pay token to delete. Serializable: it travels as an Intent extra to
 * GooglePayHelperActivity.
 */
public class RemoveCardRequestGPay implements Serializable {
    private int tokenServiceProvider;
    private String tokenReferenceId;

    public RemoveCardRequestGPay(int tokenServiceProvider, String tokenReferenceId) {
        this.tokenServiceProvider = tokenServiceProvider;
        this.tokenReferenceId = tokenReferenceId;
    }

    public int getTokenServiceProvider() {
        return tokenServiceProvider;
    }

    public String getTokenReferenceId() {
        return tokenReferenceId;
    }
}
