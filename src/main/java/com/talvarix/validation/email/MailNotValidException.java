package com.talvarix.validation.email;

/**
 * Thrown when an e-mail address is malformed.
 */
public class MailNotValidException extends Exception {
    public MailNotValidException(String message) {
        super(message);
    }
}
