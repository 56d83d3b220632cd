/*
 * Names the handler class (provider), the event code and the target it applies to, with the
 * serialized arguments the handler receives. Its own setters return this class so they chain.
 */
package com.backendless.coderunner.commons.protocol;

/**
 * Runs an event handler (or a timer) of the class named by provider.
 */
public class RequestMethodInvocation extends InvocationRequest {
  private int eventId;
  private String target;
  private String provider;
  private byte[] arguments;

  public int getEventId() {
    return eventId;
  }

  public RequestMethodInvocation setEventId(int eventId) {
    this.eventId = eventId;
    return this;
  }

  public String getTarget() {
    return target;
  }

  public RequestMethodInvocation setTarget(String target) {
    this.target = target;
    return this;
  }

  public String getProvider() {
    return provider;
  }

  public RequestMethodInvocation setProvider(String provider) {
    this.provider = provider;
    return this;
  }

  public byte[] getArguments() {
    return arguments;
  }

  public RequestMethodInvocation setArguments(byte[] arguments) {
    this.arguments = arguments;
    return this;
  }

  @Override
  public String toString() {
    // The argument bytes are left out; the base class fields follow after the closing brace.
    return "RequestMethodInvocation{" + "eventId=" + eventId + ", target='" + target + '\'' + ", provider='" + provider + '\'' + "} " + super.toString();
  }
}
