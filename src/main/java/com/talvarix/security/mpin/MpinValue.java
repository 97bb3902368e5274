package com.talvarix.security.mpin;

import eu.fennonex.secure.android.mtoken.TokenEngine;

/**
 * A mobile PIN as the user types it: 4 to 8 decimal digits. The token engine takes it as a
 * 10-digit authorisation code, left-padded with zeros (as the PSD2 generator pads the code it is
 * given), so one stored seed opens under both. Its check digit, by the engine's rule for
 * authorisation codes, must equal the checksum the bank sent at activation/login.
 */
public class MpinValue {
    private static final String FORMAT = "[0-9]{4,8}";

    private final String value;

    public MpinValue(String value) throws MpinNotValidException {
        if (value == null || !value.matches(FORMAT)) {
            throw new MpinNotValidException("MPIN must be 4 to 8 digits");
        }
        this.value = "0000000000".substring(value.length()) + value;
    }

    public boolean isValid(int storedChecksum) {
        try {
            return TokenEngine.isValidCheckDigit(value, storedChecksum);
        } catch (Exception e) {
            return false;
        }
    }

    /** The 10-digit form the token engine uses. */
    public String getValue() {
        return value;
    }
}
