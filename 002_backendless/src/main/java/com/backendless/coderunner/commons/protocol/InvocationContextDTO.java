/*
 * Carries an invocation's context: application and user identity, roles, device type,
 * configuration items, and HTTP method, path, parameters and headers. Fields are public with no
 * defaults, so each is null until assigned.
 */
package com.backendless.coderunner.commons.protocol;

import com.backendless.commons.DeviceType;
import com.backendless.marketplace.model.BlConfigurationItem;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class InvocationContextDTO {
  public String appId;
  public String userId;
  public String userToken;
  public String userLocale;
  public List<String> userRoles;
  public DeviceType deviceType;
  public Collection<BlConfigurationItem> configurationItems;
  public String httpMethod;
  public String httpPath;
  public Map<String, String> httpPathParams;
  public Map<String, String> httpHeaders;
  public Map<String, String> httpQueryParams;
  public Map<String, String> httpResponseHeaders;
}
