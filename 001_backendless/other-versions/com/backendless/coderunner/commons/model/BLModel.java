/*
 * Holds one application's deployable business logic, read and written by Jackson with unknown JSON
 * properties ignored: an application id, a deployment model name, and sets of event handlers,
 * timers and services. Setters return the instance so calls can be chained. The parser fills the
 * handler and timer sets by adding to the live collections that the getters return.
 */
package com.backendless.coderunner.commons.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashSet;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BLModel {
    private String applicationId;
    /**
     * Stays "default" until a setter replaces it; an explicit null is stored as given.
     */
    private String deploymentModelName = "default";
    /**
     * The sets start empty so callers can add without null checks. EventHandlerModel and
     * TimerModel declare no equals or hashCode, so two entries with identical contents are both
     * kept.
     */
    private Set<EventHandlerModel> handlers = new HashSet<>();
    private Set<TimerModel> timers = new HashSet<>();
    private Set<ServiceModel> services = new HashSet<>();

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

    /**
     * The given set replaces the default one and is returned as is by getHandlers, so later adds
     * go into the caller's own set.
     */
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
