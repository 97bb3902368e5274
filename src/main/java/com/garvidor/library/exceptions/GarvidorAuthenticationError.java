package com.garvidor.library.exceptions;

/**
 * Why the library could not register or log in: an error code and its message.
 */
public class GarvidorAuthenticationError extends Exception {
    public static final GarvidorAuthenticationError Empty = new GarvidorAuthenticationError(0, "");

    private final int code;

    public GarvidorAuthenticationError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
