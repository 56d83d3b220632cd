package com.backendless.commons.exception;

/**
 * An error that the back end reports to its caller with a code.
 */
public class BackendlessServerException extends RuntimeException {
  private final int code;

  public BackendlessServerException(BackendlessExceptionMessage message) {
    super(message.getMessage());
    this.code = message.getCode();
  }

  public BackendlessServerException(BackendlessExceptionMessage message, Throwable cause) {
    super(message.getMessage(), cause);
    this.code = message.getCode();
  }

  public int getCode() {
    return code;
  }
}
