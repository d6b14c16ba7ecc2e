/*
 * Checked exception with a single constructor and a fixed "Unauthorized" message.
 */
package com.tellanix.uim.manager.exception;

public class UnauthorizedException extends Exception {
  public UnauthorizedException() {
    super("Unauthorized");
  }
}
