/*
 * Base for requests that run user code, adding a runner mode and an async flag to AbstractRequest;
 * setters return this, and toString appends the parent's text after its own fields.
 */
package com.backendless.coderunner.commons.protocol;

import com.backendless.servercode.model.RunnerMode;

public abstract class InvocationRequest extends AbstractRequest {
  private RunnerMode mode;
  /**
   * Primitive, so it reads false until set.
   */
  private boolean async;

  public RunnerMode getMode() {
    return mode;
  }

  public InvocationRequest setMode(RunnerMode mode) {
    this.mode = mode;
    return this;
  }

  public boolean getAsync() {
    return async;
  }

  public InvocationRequest setAsync(boolean async) {
    this.async = async;
    return this;
  }

  @Override
  public String toString() {
    return "InvocationRequest{" +
            "mode=" + mode +
            ", async=" + async +
            "} " + super.toString();
  }
}
