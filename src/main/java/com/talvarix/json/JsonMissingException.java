/*
 * Checked exception for a field that is absent or rejected as blank.
 */
package com.talvarix.json;

public class JsonMissingException extends Exception {

    public JsonMissingException(String message) {
        super(message);
    }
}
