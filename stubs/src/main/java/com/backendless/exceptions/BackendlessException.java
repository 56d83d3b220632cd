/* Stand-in for the customers' SDK, which no package registry serves: only the members the code runner calls. */
package com.backendless.exceptions;

public class BackendlessException extends RuntimeException {
  private String code;
  private int httpStatusCode;

  public BackendlessException(String message) {
    super(message);
  }

  public BackendlessException(String code, String message) {
    super(message);
    this.code = code;
  }

  public String getCode() {
    return code;
  }

  public int getHttpStatusCode() {
    return httpStatusCode;
  }

  public void setHttpStatusCode(int httpStatusCode) {
    this.httpStatusCode = httpStatusCode;
  }
}
