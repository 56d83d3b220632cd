/*
 * Flattens a Throwable into plain fields that can travel in an InvocationResult. It keeps the
 * class name, the message and an error code, but not the stack trace or the cause.
 */
package com.backendless.commons.exception;

/**
 * An exception as it travels back to the server: class name, message and codes.
 */
public class ExceptionWrapper {
  private String exceptionClass;
  private String exceptionMessage;
  private int code;
  private int httpStatusCode;

  public ExceptionWrapper() {
  }

  public ExceptionWrapper(Throwable t) {
    this.exceptionClass = t.getClass().getName();
    this.exceptionMessage = t.getMessage();
    // Only BackendlessServerException carries a code; for any other throwable code stays 0.
    // httpStatusCode stays 0 until it is set.
    if (t instanceof BackendlessServerException) {
      this.code = ((BackendlessServerException) t).getCode();
    }
  }

  public String getExceptionClass() {
    return exceptionClass;
  }

  public void setExceptionClass(String exceptionClass) {
    this.exceptionClass = exceptionClass;
  }

  public String getExceptionMessage() {
    return exceptionMessage;
  }

  public void setExceptionMessage(String exceptionMessage) {
    this.exceptionMessage = exceptionMessage;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public int getHttpStatusCode() {
    return httpStatusCode;
  }

  public void setHttpStatusCode(int httpStatusCode) {
    this.httpStatusCode = httpStatusCode;
  }

  @Override
  public String toString() {
    // A code of 0 counts as none. With 0 the text reads java.lang.IllegalStateException: boom;
    // with 1000 it ends in (code 1000). A null message prints as null.
    return exceptionClass + ": " + exceptionMessage + (code == 0 ? "" : " (code " + code + ")");
  }
}
