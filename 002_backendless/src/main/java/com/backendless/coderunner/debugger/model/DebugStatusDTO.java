package com.backendless.coderunner.debugger.model;

import com.backendless.coderunner.commons.model.BLModel;

/**
 * What the last build found, as the console prints it.
 */
public class DebugStatusDTO {
  private final BLModel model;

  public DebugStatusDTO(BLModel model) {
    this.model = model;
  }

  @Override
  public String toString() {
    return "{model='" + model.getDeploymentModelName() + "', handlers=" + model.getHandlers() + ", timers=" + model.getTimers() + ", services=" + model.getServices() + "}";
  }
}
