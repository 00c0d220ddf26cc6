package com.meldatix.core.exception;

/**
 * The API server refused the login and password.
 */
public class BadCredentialsException extends RuntimeException {

    public BadCredentialsException(String message) {
        super(message);
    }
}
