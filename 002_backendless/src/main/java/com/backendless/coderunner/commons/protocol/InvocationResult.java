/*
 * Carries one answer back to the requester: arguments holds the serialized result, exception holds
 * the failure, and requestId ties the answer to its request.
 */
package com.backendless.coderunner.commons.protocol;

import com.backendless.commons.exception.ExceptionWrapper;

import java.util.Map;

/**
 * The answer to a request: the serialized result or the exception, matched by the request id.
 */
public class InvocationResult {
  private String requestId;
  /**
   * Stored as given and not copied, so later changes to the array show through.
   */
  private byte[] arguments;
  private ExceptionWrapper exception;
  private Map<String, Object> httpResponseHeaders;

  public InvocationResult() {
  }

  /**
   * Leaves requestId and httpResponseHeaders null; requestId must be set before the answer can be
   * matched to its request.
   */
  public InvocationResult(byte[] arguments, ExceptionWrapper exception) {
    this.arguments = arguments;
    this.exception = exception;
  }

  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public byte[] getArguments() {
    return arguments;
  }

  public void setArguments(byte[] arguments) {
    this.arguments = arguments;
  }

  public ExceptionWrapper getException() {
    return exception;
  }

  public void setException(ExceptionWrapper exception) {
    this.exception = exception;
  }

  public Map<String, Object> getHttpResponseHeaders() {
    return httpResponseHeaders;
  }

  public void setHttpResponseHeaders(Map<String, Object> httpResponseHeaders) {
    this.httpResponseHeaders = httpResponseHeaders;
  }
}
