/*
 * Result of a Google Pay card lookup: the card, its TokenStatus and an error Status, where the
 * error Status alone decides success.
 */
package it.reply.pay.prsdk.dto.google.response;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.TokenStatus;

import it.reply.pay.prsdk.googlepay.model.GooglePayCard;

public class CardDataResponseGPay {

    private GooglePayCard card;
    private TokenStatus tokenStatus;
    private Status errorStatus;

    public GooglePayCard getCard() {
        return card;
    }

    public void setCard(GooglePayCard card) {
        this.card = card;
    }

    public TokenStatus getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(TokenStatus tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    public Status getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(Status errorStatus) {
        this.errorStatus = errorStatus;
    }

    /**
     * True whenever no error Status was set, even if card and tokenStatus are also null.
     */
    public boolean isSuccess() {
        return (getErrorStatus() == null);
    }

    @NonNull
    @Override
    public String toString() {
        // For the error, only its status message is printed, or null when no error is set, so
        // toString never dereferences a missing Status.
        return "CardDataResponse{" +
                "card=" + card +
                ", tokenStatus=" + tokenStatus +
                ", errorStatus=" + (errorStatus != null ? errorStatus.getStatusMessage() : null) +
                '}';
    }
}
