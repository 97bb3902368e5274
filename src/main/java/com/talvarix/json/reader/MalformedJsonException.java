/*
 * Checked exception thrown when input text cannot be parsed as JSON.
 */
package com.talvarix.json.reader;

public class MalformedJsonException extends Exception {
    public MalformedJsonException(String message) {
        super(message);
    }
}
