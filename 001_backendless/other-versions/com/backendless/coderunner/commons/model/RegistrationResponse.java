/*
 * Mutable holder for three strings: an application id, a secret key and a debug id.
 * @JsonAutoDetect lets Jackson bind it. Values are set either through the no-argument constructor
 * plus setters, or all at once through the three-argument constructor.
 */
package com.backendless.coderunner.commons.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public final class RegistrationResponse {
    private String applicationId;
    private String secretKey;
    private String debugId;

    public RegistrationResponse() {
    }

    /**
     * Stores the arguments as given, nulls included.
     */
    public RegistrationResponse(String applicationId, String secretKey, String debugId) {
        this.applicationId = applicationId;
        this.secretKey = secretKey;
        this.debugId = debugId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getDebugId() {
        return debugId;
    }

    public void setDebugId(String debugId) {
        this.debugId = debugId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
