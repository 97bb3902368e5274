/*
 * Stand-in for TrueTime's InvalidNtpServerResponseException.
 */
package com.instacart.library.truetime;

import java.io.IOException;

public class InvalidNtpServerResponseException extends IOException {
    public InvalidNtpServerResponseException(String message) {
        super(message);
    }
}
