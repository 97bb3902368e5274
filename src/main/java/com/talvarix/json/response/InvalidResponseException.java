/*
 * Checked exception thrown when response text is not valid JSON.
 */
package com.talvarix.json.response;

public class InvalidResponseException extends Exception {
    public InvalidResponseException(String message) {
        super(message);
    }
}
