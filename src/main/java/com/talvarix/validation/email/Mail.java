/*
 * Keeps an address whose whole text matches Android's EMAIL_ADDRESS pattern; null or any other
 * text makes the constructor throw, so every instance holds a matching address.
 */
package com.talvarix.validation.email;

import android.util.Patterns;

/**
 * An e-mail address; the constructor rejects a malformed one.
 */
public class Mail {
    private final String address;

    public Mail(String address) throws MailNotValidException {
        if (address == null || !Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            throw new MailNotValidException("E-mail address not valid: " + address);
        }
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
