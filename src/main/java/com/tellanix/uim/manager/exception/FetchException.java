/*
 * Checked exception defaulting to a "Server status false" message, with a second constructor for a
 * custom message.
 */
package com.tellanix.uim.manager.exception;

public class FetchException extends Exception {
    public FetchException() {
        super("Server status false");
    }
    public FetchException(String message) {
        super(message);
    }
}
