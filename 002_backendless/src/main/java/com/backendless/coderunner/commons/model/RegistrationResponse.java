/*
 * Holds the three values returned by registration (application id, secret key, debug id), with a
 * no-argument constructor and setters for binding plus an all-field constructor. equals and
 * hashCode use all three fields, each compared null-aware. An instance kept in a hash set or as a
 * map key must not have its fields changed while stored.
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

  public RegistrationResponse(final String applicationId, final String secretKey, final String debugId) {
    this.applicationId = applicationId;
    this.secretKey = secretKey;
    this.debugId = debugId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getDebugId() {
    return debugId;
  }

  public void setApplicationId(final String applicationId) {
    this.applicationId = applicationId;
  }

  public void setSecretKey(final String secretKey) {
    this.secretKey = secretKey;
  }

  public void setDebugId(final String debugId) {
    this.debugId = debugId;
  }
    @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    // The class is final, so instanceof here admits only RegistrationResponse itself; two null
    // fields count as equal.
    if (!(o instanceof RegistrationResponse)) return false;
    final RegistrationResponse other = (RegistrationResponse) o;
    final Object this$applicationId = this.getApplicationId();
    final Object other$applicationId = other.getApplicationId();
    if (this$applicationId == null ? other$applicationId != null : !this$applicationId.equals(other$applicationId))
      return false;
    final Object this$secretKey = this.getSecretKey();
    final Object other$secretKey = other.getSecretKey();
    if (this$secretKey == null ? other$secretKey != null : !this$secretKey.equals(other$secretKey))
      return false;
    final Object this$debugId = this.getDebugId();
    final Object other$debugId = other.getDebugId();
    if (this$debugId == null ? other$debugId != null : !this$debugId.equals(other$debugId)) return false;
    return true;
  }

    @Override
  public int hashCode() {
    // Folds each field into result with multiplier 59, using 43 for a null field; with all three
    // null it gives ((1*59+43)*59+43)*59+43 = 357642.
    final int PRIME = 59;
    int result = 1;
    final Object $applicationId = this.getApplicationId();
    result = result * PRIME + ($applicationId == null ? 43 : $applicationId.hashCode());
    final Object $secretKey = this.getSecretKey();
    result = result * PRIME + ($secretKey == null ? 43 : $secretKey.hashCode());
    final Object $debugId = this.getDebugId();
    result = result * PRIME + ($debugId == null ? 43 : $debugId.hashCode());
    return result;
  }

    @Override
  public String toString() {
    // Prints the fields in declaration order, exactly as the getters return them.
    return "RegistrationResponse(applicationId=" + this.getApplicationId() + ", secretKey=" + this.getSecretKey() + ", debugId=" + this.getDebugId() + ")";
  }
}
