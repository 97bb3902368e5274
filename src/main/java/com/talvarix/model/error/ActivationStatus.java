/*
 * Status strings for a response's status field; ErrorResponse uses KO_FAILED's value when it is
 * built from an ErrorCode.
 */
package com.talvarix.model.error;

import com.talvarix.der.SimpleStringDecoder;

public enum ActivationStatus {

    KO_FAILED(SimpleStringDecoder.decode("5B07")),

    ACTIVABLE(SimpleStringDecoder.decode("712B19301171772415"));

    private String value;

    ActivationStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
