package com.talvarix.token;

/**
 * Checked exception carrying only a message; callers get no underlying cause.
 */
public class TokenException extends Exception {

    public TokenException(String message) {
        super(message);
    }

}
