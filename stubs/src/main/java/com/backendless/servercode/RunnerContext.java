/* Stand-in for the customers' SDK, which no package registry serves: only the members the code runner calls. */
package com.backendless.servercode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Who caused an event: the first argument of every handler.
 */
public class RunnerContext {
  private String appId;
  private String userId;
  private String userToken;
  private List<String> userRole;
  private String deviceType;
  private Map<String, Object> missingProperties = new HashMap<>();
  private Map<String, String> httpResponseHeaders = new HashMap<>();

  public String getAppId() {
    return appId;
  }

  public String getUserId() {
    return userId;
  }

  public String getUserToken() {
    return userToken;
  }

  public List<String> getUserRole() {
    return userRole;
  }

  public String getDeviceType() {
    return deviceType;
  }

  public Map<String, String> getHttpResponseHeaders() {
    return httpResponseHeaders;
  }

  public Map<String, Object> getMissingProperties() {
    return missingProperties;
  }

  public void setMissingProperties(Map<String, Object> missingProperties) {
    this.missingProperties = missingProperties;
  }
}
