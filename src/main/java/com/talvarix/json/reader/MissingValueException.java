/*
 * Checked exception thrown when a requested JSON key is absent.
 */
package com.talvarix.json.reader;

public class MissingValueException extends Exception {
    public MissingValueException(String message) {
        super(message);
    }
}
