package com.talvarix.security.mpin;

/**
 * Thrown when an MPIN is not in the MPIN format.
 */
public class MpinNotValidException extends Exception {
    public MpinNotValidException(String message) {
        super(message);
    }
}
