/*
 * Field names that JsonReader looks up, each decoded once from its constant when the enum is
 * initialised.
 */
package com.talvarix.json.reader;

import static com.talvarix.der.SimpleStringDecoder.decode;

public enum JsonKey {

    ACTION(decode("510B3910285E")),
    MESSAGE(decode("5D0D3E0A265750")),
    PAYLOAD(decode("400429")),
    RESULT(decode("420D3E0C2B44"));

    private String value;

    private JsonKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
