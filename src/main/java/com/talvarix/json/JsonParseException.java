/*
 * Checked exception raised when a JSON message cannot be parsed.
 */
package com.talvarix.json;

public class JsonParseException extends Exception {

    public JsonParseException(String message) {
        super(message);
    }
}
