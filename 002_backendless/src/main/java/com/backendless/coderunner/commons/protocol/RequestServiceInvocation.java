/*
 * Describes one call of a hosted service method: the class and method to run, the service version
 * and file type, the serialized arguments and an invocation context. Every setter returns this for
 * chaining.
 */
package com.backendless.coderunner.commons.protocol;

/**
 * Calls a method of a hosted service.
 */
public class RequestServiceInvocation extends InvocationRequest {
  private String serviceVersionId;
  private String fileType;
  private String className;
  private String method;
  /**
   * Serialized argument list, stored as given and not copied.
   */
  private byte[] arguments;
  private InvocationContextDTO invocationContextDto;

  public String getServiceVersionId() {
    return serviceVersionId;
  }

  public RequestServiceInvocation setServiceVersionId(String serviceVersionId) {
    this.serviceVersionId = serviceVersionId;
    return this;
  }

  public String getFileType() {
    return fileType;
  }

  public RequestServiceInvocation setFileType(String fileType) {
    this.fileType = fileType;
    return this;
  }

  public String getClassName() {
    return className;
  }

  public RequestServiceInvocation setClassName(String className) {
    this.className = className;
    return this;
  }

  public String getMethod() {
    return method;
  }

  public RequestServiceInvocation setMethod(String method) {
    this.method = method;
    return this;
  }

  public byte[] getArguments() {
    return arguments;
  }

  public RequestServiceInvocation setArguments(byte[] arguments) {
    this.arguments = arguments;
    return this;
  }

  public InvocationContextDTO getInvocationContextDto() {
    return invocationContextDto;
  }

  public RequestServiceInvocation setInvocationContextDto(InvocationContextDTO invocationContextDto) {
    this.invocationContextDto = invocationContextDto;
    return this;
  }

  @Override
  public String toString() {
    // Only className and method are printed, so serviceVersionId, fileType, the argument bytes and
    // the context stay out of any log built from this text.
    return "RequestServiceInvocation{" + "className='" + className + '\'' + ", method='" + method + '\'' + "} " + super.toString();
  }
}
