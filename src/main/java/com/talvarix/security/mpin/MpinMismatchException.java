package com.talvarix.security.mpin;

/**
 * Thrown when an MPIN does not match the stored checksum.
 */
public class MpinMismatchException extends Exception {
    public MpinMismatchException(String message) {
        super(message);
    }
}
