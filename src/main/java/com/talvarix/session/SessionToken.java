/*
 * Creates and checks session tokens through the external TokenGenerator. Both use a timestamp, a
 * device id and a mode derived from the failed-attempt count. Verification asks tokenSessionVerify
 * for a token from the given inputs and compares it exactly with the one supplied, so matching
 * needs the same ts, deviceId and attempt count on both sides.
 */
package com.talvarix.session;

import eu.fennonex.secure.android.interfaces.token.TokenGenerator;
import eu.fennonex.secure.android.mtoken.support.Token;

public class SessionToken {

    private String token;

    public SessionToken(String token) {
        this.token = token;
    }

    /**
     * failedAttempts is unboxed when passed to toTokenMode, so a null count throws
     * NullPointerException.
     */
    public static SessionToken generateSession(Long ts, String deviceId, Integer failedAttempts) {
        Token s = TokenGenerator.tokenSessionGenerator(ts, deviceId, toTokenMode(failedAttempts));
        return new SessionToken(s.getToken());
    }

    public static boolean verifySession(String token, Long ts, String deviceId, Integer failedAttempts) {
        Token s = TokenGenerator.tokenSessionVerify(ts, deviceId, toTokenMode(failedAttempts));
        // Exact, case-sensitive string match; a null token argument throws NullPointerException
        // from compareTo.
        return token.compareTo(s.getToken()) == 0;
    }

    /**
     * Three or more failed attempts map to mode 0, anything lower to mode 1; e.g. 2 gives 1, 3 gives 0.
     */
    private static int toTokenMode(int failedAttempts) {
        // The boundary is inclusive: 3 already selects mode 0.
        if (failedAttempts >= 3) return 0;
        return 1;
    }

    public String getToken() {
        return token;
    }
}
