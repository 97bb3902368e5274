package com.garvidor.library.exceptions;

/**
 * The library cannot run on this device; the code tells why.
 */
public class InvalidLibraryException extends Exception {
    private final int code;

    public InvalidLibraryException(int code) {
        super("Invalid library, code " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
