package com.talvarix.validation.phone;

/**
 * Thrown when a telephone number is malformed.
 */
public class PhoneNumberNotValidException extends Exception {
    public PhoneNumberNotValidException(String message) {
        super(message);
    }
}
