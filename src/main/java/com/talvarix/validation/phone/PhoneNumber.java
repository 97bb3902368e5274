/*
 * Keeps a number whose whole text matches Android's PHONE pattern; null is tested first, and null
 * or any other text makes the constructor throw before the field is set.
 */
package com.talvarix.validation.phone;

import android.util.Patterns;

/**
 * A telephone number; the constructor rejects a malformed one.
 */
public class PhoneNumber {
    private final String number;

    public PhoneNumber(String number) throws PhoneNumberNotValidException {
        if (number == null || !Patterns.PHONE.matcher(number).matches()) {
            throw new PhoneNumberNotValidException("Phone number not valid: " + number);
        }
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
