package com.backendless.servercode.services.dto;

/**
 * Where a service may be deployed.
 */
public enum DeploymentScope {
    LOCAL,
    MARKETPLACE
}
