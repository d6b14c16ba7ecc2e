/*
 * Checked exception with a single fixed message saying Quickblox is not yet initialised.
 */
package com.tellanix.uim.manager.exception;

public class QuickbloxInitException extends Exception {
	public QuickbloxInitException() {
		super("Quickblox is not yet init");
	}
}
