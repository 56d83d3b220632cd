/* Stand-in for the customers' SDK, which no package registry serves: only the members the code runner calls. */
package com.backendless.servercode;

/**
 * What the operation an after-handler follows produced: a result or an exception.
 */
public class ExecutionResult<T> {
  private T result;
  private Exception exception;

  public T getResult() {
    return result;
  }

  public void setResult(T result) {
    this.result = result;
  }

  public Exception getException() {
    return exception;
  }
}
