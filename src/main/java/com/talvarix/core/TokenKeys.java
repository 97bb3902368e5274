/*
 * Holds the key names for the token map kept in secure storage, decoded once at class load.
 */
package com.talvarix.core;

import com.talvarix.der.SimpleStringDecoder;

public class TokenKeys {

    public static final String KEY_REQUEST_ID = SimpleStringDecoder.decode("5118240D");
    public static final String KEY_EXTRA = SimpleStringDecoder.decode("5C1121");
    public static final String KEY_ORIGIN = SimpleStringDecoder.decode("400C20");

}
