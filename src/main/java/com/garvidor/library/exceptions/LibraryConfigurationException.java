package com.garvidor.library.exceptions;

/**
 * The app is not set up as the library needs (manifest, permissions, credentials).
 */
public class LibraryConfigurationException extends Exception {
    public LibraryConfigurationException(String message) {
        super(message);
    }
}
