/*
 * Checked exception thrown when a required string field is missing from a response.
 */
package com.talvarix.json.response;

public class MissingFieldException extends Exception {
    public MissingFieldException(String message) {
        super(message);
    }
}
