package com.talvarix.security.mpin;

/**
 * A mobile PIN as the user types it: 4 to 8 decimal digits. Its check digit (digits weighted
 * 1, 3, 1, 3, ... from the left, check = (10 - sum mod 10) mod 10, the rule the token engine
 * applies to authorisation codes) must equal the checksum the bank sent at activation/login.
 */
public class MpinValue {
    private static final String FORMAT = "[0-9]{4,8}";

    private final String value;

    public MpinValue(String value) throws MpinNotValidException {
        if (value == null || !value.matches(FORMAT)) {
            throw new MpinNotValidException("MPIN must be 4 to 8 digits");
        }
        this.value = value;
    }

    public boolean isValid(int storedChecksum) {
        return checkDigit(value) == storedChecksum;
    }

    public String getValue() {
        return value;
    }

    static int checkDigit(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return (10 - sum % 10) % 10;
    }
}
