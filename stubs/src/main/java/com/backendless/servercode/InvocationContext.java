/* Stand-in for the customers' SDK, which no package registry serves: only the members the code runner calls. */
package com.backendless.servercode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Who calls a hosted service method, kept for the calling thread.
 */
public class InvocationContext {
  private static final ThreadLocal<InvocationContext> threadLocal = new InheritableThreadLocal<>();

  private final String appId;
  private final String userId;
  private final String userToken;
  private final String userLocale;
  private final List<String> userRoles;
  private final String deviceType;
  private final String httpPath;
  private final Map<String, String> httpHeaders;
  private final Map<String, String> httpPathParams;
  private final Map<String, String> httpQueryParams;
  private final Map<String, Object> httpResponseHeaders;

  InvocationContext(String appId, String userId, String userToken, String userLocale, List<String> userRoles, String deviceType,
                    String httpPath, Map<String, String> httpHeaders, Map<String, String> httpPathParams,
                    Map<String, String> httpQueryParams, Map<String, Object> httpResponseHeaders) {
    this.appId = appId;
    this.userId = userId;
    this.userToken = userToken;
    this.userLocale = userLocale;
    this.userRoles = userRoles;
    this.deviceType = deviceType;
    this.httpPath = httpPath;
    this.httpHeaders = httpHeaders;
    this.httpPathParams = httpPathParams;
    this.httpQueryParams = httpQueryParams;
    this.httpResponseHeaders = httpResponseHeaders == null ? new HashMap<>() : httpResponseHeaders;
  }

  public static InvocationContext get() {
    return threadLocal.get();
  }

  public static String getAppId() {
    return get().appId;
  }

  public static String getUserId() {
    return get().userId;
  }

  public static String getUserToken() {
    return get().userToken;
  }

  public static String getUserLocale() {
    return get().userLocale;
  }

  public static List<String> getUserRoles() {
    return get().userRoles;
  }

  public static String getDeviceType() {
    return get().deviceType;
  }

  public static String getHttpPath() {
    return get().httpPath;
  }

  public static Map<String, String> getHttpHeaders() {
    return get().httpHeaders;
  }

  public static Map<String, String> getHttpPathParams() {
    return get().httpPathParams;
  }

  public static Map<String, String> getHttpQueryParams() {
    return get().httpQueryParams;
  }

  public Map<String, Object> getHttpResponseHeaders() {
    return httpResponseHeaders;
  }
}
