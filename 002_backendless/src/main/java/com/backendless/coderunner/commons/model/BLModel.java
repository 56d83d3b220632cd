/*
 * Describes a deployment for JSON binding: the application id, a deployment model name that
 * defaults to "default", and sets of event handler, timer and service models. Each setter stores
 * the given reference and returns this, so calls can be chained. Unknown JSON properties are
 * skipped when reading.
 */
package com.backendless.coderunner.commons.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashSet;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BLModel {

  private String applicationId;
  private String deploymentModelName = "default";
  /**
   * The three sets start empty rather than null, but the setters accept any reference, null
   * included, and keep it as given, so a caller sharing a set sees later changes.
   */
  private Set<EventHandlerModel> handlers = new HashSet<>();
  private Set<TimerModel> timers = new HashSet<>();
  private Set<ServiceModel> services = new HashSet<>();

  public BLModel() {
  }

  public String getApplicationId() {
    return applicationId;
  }

  public BLModel setApplicationId(String applicationId) {
    this.applicationId = applicationId;
    return this;
  }

  public Set<EventHandlerModel> getHandlers() {
    return handlers;
  }

  public BLModel setHandlers(Set<EventHandlerModel> handlers) {
    this.handlers = handlers;
    return this;
  }

  public Set<TimerModel> getTimers() {
    return timers;
  }

  public BLModel setTimers(Set<TimerModel> timers) {
    this.timers = timers;
    return this;
  }

  public Set<ServiceModel> getServices() {
    return services;
  }

  public BLModel setServices(Set<ServiceModel> services) {
    this.services = services;
    return this;
  }

  public String getDeploymentModelName() {
    return deploymentModelName;
  }

  public BLModel setDeploymentModelName(String deploymentModelName) {
    this.deploymentModelName = deploymentModelName;
    return this;
  }

  @Override
  public String toString() {
    return "BLModel{" +
            "applicationId='" + applicationId + '\'' +
            ", deploymentModelName='" + deploymentModelName + '\'' +
            ", handlers=" + handlers +
            ", timers=" + timers +
            ", services=" + services +
            '}';
  }

}
