/*
 * Checked exception whose no-argument form asks the user to check account and password; the other
 * constructor takes any message.
 */
package com.tellanix.uim.manager.exception;

public class AccountException extends Exception {
	public AccountException() {
		super("Please check account and password");
	}
	public AccountException(String message) {
		super(message);
	}
}
