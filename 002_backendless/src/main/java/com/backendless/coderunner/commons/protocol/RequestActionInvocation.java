/*
 * Asks the runner to perform an action, carrying an action type, its argument object and a
 * deployment model name on top of AbstractRequest's fields.
 */
package com.backendless.coderunner.commons.protocol;

import com.backendless.coderunner.commons.ActionType;
import com.backendless.coderunner.commons.actionargs.IActionArgs;

public class RequestActionInvocation extends AbstractRequest {

  private ActionType actionType;
  private IActionArgs argObject;
  private String deploymentModelName;

  public RequestActionInvocation() {
  }

  /**
   * Fills the inherited id, application id and timeout plus the two action fields through setters;
   * deploymentModelName stays null.
   */
  public RequestActionInvocation(String id, String appId, ActionType actionType, IActionArgs argObject, int timeout) {
    setId(id);
    setApplicationId(appId);
    setActionType(actionType);
    setArgObject(argObject);
    setTimeout(timeout);
  }

  public ActionType getActionType() {
    return actionType;
  }

  /**
   * Returns AbstractRequest, as setArgObject does, so a chain that goes on to
   * setDeploymentModelName needs a cast back to RequestActionInvocation.
   */
  public AbstractRequest setActionType(ActionType actionType) {
    this.actionType = actionType;
    return this;
  }

  public IActionArgs getArgObject() {
    return argObject;
  }

  public AbstractRequest setArgObject(IActionArgs argObject) {
    this.argObject = argObject;
    return this;
  }

  public String getDeploymentModelName() {
    return deploymentModelName;
  }

  public RequestActionInvocation setDeploymentModelName(String deploymentModelName) {
    this.deploymentModelName = deploymentModelName;
    return this;
  }

  @Override
  public String toString() {
    // Lists the action type and argument, then the parent's text; deploymentModelName is not
    // included.
    final StringBuilder sb = new StringBuilder("RequestActionInvocation{");
    sb.append("actionType=").append(actionType);
    sb.append(", argObject=").append(argObject);
    sb.append(", ").append(super.toString());
    sb.append('}');
    return sb.toString();
  }
}
