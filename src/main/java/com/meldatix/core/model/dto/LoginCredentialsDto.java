package com.meldatix.core.model.dto;

import java.nio.CharBuffer;

/**
 * Sent as JSON to the API server's login.
 */
public class LoginCredentialsDto {
    private final String username;
    private final CharBuffer password;

    public LoginCredentialsDto(String username, CharBuffer password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The array the buffer wraps, so the caller's wiping of it also wipes this; Jackson writes a
     * char array as a JSON string.
     */
    public char[] getPassword() {
        return password.array();
    }
}
