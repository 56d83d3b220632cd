package com.backendless.coderunner.commons.exception;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Failure of the code runner itself. The server answers a refused call with this object as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CodeRunnerException extends RuntimeException {
  private int code;

  public CodeRunnerException(String message) {
    super(message);
  }

  @JsonCreator
  public CodeRunnerException(@JsonProperty("message") String message, @JsonProperty("code") int code) {
    super(message);
    this.code = code;
  }

  public CodeRunnerException(Throwable cause) {
    super(cause);
  }

  public CodeRunnerException(String message, Throwable cause) {
    super(message, cause);
  }

  public int getCode() {
    return code;
  }
}
