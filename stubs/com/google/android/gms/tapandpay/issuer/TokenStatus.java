/*
 * Stand-in for Google's TapAndPay API: the state of a token (2, 3 waiting, 4 suspended, 5 active).
 */
package com.google.android.gms.tapandpay.issuer;

public class TokenStatus {
    private final int tokenState;

    public TokenStatus(int tokenState) {
        this.tokenState = tokenState;
    }

    public int getTokenState() {
        return tokenState;
    }
}
