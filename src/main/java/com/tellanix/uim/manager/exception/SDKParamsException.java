/*
 * Checked exception with a single fixed message reporting wrong SDK parameters.
 */
package com.tellanix.uim.manager.exception;

public class SDKParamsException extends Exception {
  public SDKParamsException() {
    super("Wrong SDk Params");
  }
}
