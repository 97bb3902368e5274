/*
 * Fields read from a request body, with their JSON key names; the constructor's values stay in
 * place when a key is absent.
 */
package com.talvarix.auth;

import com.talvarix.der.SimpleStringDecoder;

class RequestParams {
    public static final String KEY_VALUE = SimpleStringDecoder.decode("44113D1C");
    public static final String KEY_TYPE = SimpleStringDecoder.decode("511D3911225E4101332D472F47");
    public String value;
    public String authType;

    public RequestParams() {
        this.value = SimpleStringDecoder.decode("75062C1B2B55");
        // This is the same encoded string used as the key in BiometricAuth's table, so a request
        // without a type resolves to fingerprint.
        this.authType = SimpleStringDecoder.decode("5601231E2242451A3922470140472C");
    }
}
