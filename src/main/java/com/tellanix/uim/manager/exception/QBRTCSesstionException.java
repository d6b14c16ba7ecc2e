/*
 * Checked exception with a single constructor that carries the fixed "RTC Sesstion failed"
 * message.
 */
package com.tellanix.uim.manager.exception;

public class QBRTCSesstionException extends Exception {
	public QBRTCSesstionException() {
		super("RTC Sesstion failed");
	}
}
