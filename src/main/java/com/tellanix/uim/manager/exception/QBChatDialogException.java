/*
 * Checked exception defaulting to a message that the chat dialog does not exist; the other
 * constructor takes any message.
 */
package com.tellanix.uim.manager.exception;

public class QBChatDialogException extends Exception {
	public QBChatDialogException() {
		super("QBChatDialog not exist");
	}
	public QBChatDialogException(String message) {
		super(message);
	}
}
