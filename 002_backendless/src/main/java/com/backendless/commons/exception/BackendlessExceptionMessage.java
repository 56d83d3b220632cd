/*
 * Pairs a numeric error code with its text; both are fixed at construction, and
 * BackendlessServerException copies them.
 */
package com.backendless.commons.exception;

/**
 * An error's code and text.
 */
public class BackendlessExceptionMessage {
  private final int code;
  private final String message;

  public BackendlessExceptionMessage(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
