package com.talvarix.session;

import eu.fennonex.secure.android.interfaces.token.TokenGenerator;
import eu.fennonex.secure.android.mtoken.support.Token;

public class SessionToken {

    private String token;

    public SessionToken(String token) {
        this.token = token;
    }

    public static SessionToken generateSession(Long ts, String fiscalCode, Integer device) {
        Token s = TokenGenerator.tokenSessionGenerator(ts, fiscalCode, toTokenMode(device));
        return new SessionToken(s.getToken());
    }

    public static boolean verifySession(String token, Long ts, String fiscalCode, Integer device) {
        Token s = TokenGenerator.tokenSessionVerify(ts, fiscalCode, toTokenMode(device));
        // The token is recomputed from the same inputs and must match exactly, case included.
        return token.compareTo(s.getToken()) == 0;
    }

    /**
     * Devices 3 and above map to mode 0, anything lower to mode 1; e.g. 2 gives 1, 3 gives 0.
     */
    private static int toTokenMode(int device) {
        if (device >= 3) return 0;
        return 1;
    }

    public String getToken() {
        return token;
    }
}
