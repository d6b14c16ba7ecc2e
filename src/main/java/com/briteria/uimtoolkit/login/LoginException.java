package com.briteria.uimtoolkit.login;

/**
 * The session server refused the login and password; the message joins its errors.
 */
public class LoginException extends Exception {
    public LoginException(String message) {
        super(message);
    }
}
