/*
 * Wraps a single value returned from an asynchronous operation and exposes it as a public field.
 */
package com.tellanix.uim.call.model;

public class AsyncResult<T> {
  public T value;

  public AsyncResult(T value, Exception error) {
    this.value = value;
  }
}
