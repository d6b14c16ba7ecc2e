/*
 * Checked exception that carries only the fixed "Not LoggedIn" message.
 */
package com.tellanix.uim.manager.exception;

public class NotLoggedInException extends Exception {
	public NotLoggedInException() {
		super("Not LoggedIn");
	}
	
}
