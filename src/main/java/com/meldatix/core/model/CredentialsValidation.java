/*
 * Checks a login and then a password, returning the first problem found, and each state carries
 * its message for the user. Because the login is checked first, a blank login with an empty
 * password gives USERNAME_NOT_SPECIFIED, and a login such as ann with a non-empty buffer gives
 * VALID.
 */
package com.meldatix.core.model;

import java.nio.CharBuffer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum CredentialsValidation {
    VALID("Credentials are valid"),
    USERNAME_NOT_SPECIFIED("Please, give a login with -u to save results to server"),
    PASSWORD_NOT_SPECIFIED("Password must not be empty");

    private final String message;

    /**
     * A login is one word: not empty and with no white space.
     */
    public static boolean isLoginFormatValid(String login) {
        return login != null && login.matches("\\S+");
    }

    public static CredentialsValidation check(String login, CharBuffer password) {
        if (!isLoginFormatValid(login)) {
            return USERNAME_NOT_SPECIFIED;
        }
        // A CharBuffer's length counts only the chars between its position and limit, so a fully
        // read buffer counts as empty.
        return password == null || password.length() == 0 ? PASSWORD_NOT_SPECIFIED : VALID;
    }
}
