/*
 * Serializable request naming one card by token service provider and a single token reference id.
 * Both come through the constructor and can be replaced by setters, and toString prints them for
 * logging.
 */
package it.reply.pay.prsdk.dto.google.request;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class SelectCardRequestGPay implements Serializable {

    /**
     * Integer provider code passed through unchanged; this class attaches no meaning or range to
     * it.
     */
    private int tokenServiceProvider;
    private String tokenReferenceId;

    /**
     * @param tokenServiceProvider ENUM Token Service Provider
     * @param tokenReferenceId token id card memorized Android Pay
     */
    public SelectCardRequestGPay(int tokenServiceProvider, String tokenReferenceId) {
        this.tokenServiceProvider = tokenServiceProvider;
        this.tokenReferenceId = tokenReferenceId;
    }

    public int getTokenServiceProvider() {
        return tokenServiceProvider;
    }

    public void setTokenServiceProvider(int tokenServiceProvider) {
        this.tokenServiceProvider = tokenServiceProvider;
    }

    public String getTokenReferenceId() {
        return tokenReferenceId;
    }

    public void setTokenReferenceId(String tokenReferenceId) {
        this.tokenReferenceId = tokenReferenceId;
    }

    @NonNull
    @Override
    public String toString() {
        // The label reads SelectCardRequest, the same label CardInfoRequestGPay uses.
        return "SelectCardRequest{" +
                "tokenServiceProvider=" + tokenServiceProvider +
                ", tokenReferenceId=" + tokenReferenceId +
                '}';
    }
}
