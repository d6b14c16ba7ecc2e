/*
 * Checked exception with a single constructor and a fixed "Server status false" message.
 */
package com.tellanix.uim.manager.exception;

public class StatusException extends Exception {
    public StatusException() {
        super("Server status false");
    }
}
