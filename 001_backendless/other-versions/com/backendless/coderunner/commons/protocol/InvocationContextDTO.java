/*
 * Plain data carrier with public, uninitialised fields, any of which may be null. It holds the
 * context of one invocation: application id, user id, token and roles, device type, configuration
 * items. For HTTP calls it also holds the method, path, path parameters, request headers, query
 * parameters and response headers.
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
    public List<String> userRoles;
    public DeviceType deviceType;
    public Collection<BlConfigurationItem> configurationItems;

    // http
    public String httpMethod;
    public String httpPath;
    public Map<String, String> httpPathParams;
    public Map<String, String> httpHeaders;
    public Map<String, String> httpQueryParams;
    public Map<String, String> httpResponseHeaders;
}
