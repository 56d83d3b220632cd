/*
 * Read-only view of per-request data: client address, billing plan, application and developer
 * identity, keys, user token and locale, and the request and response header maps.
 */
package com.backendless.context;

import com.backendless.billing.BillingPlan;
import com.backendless.commons.ApiKey;

import java.util.HashMap;

public interface ImmutableContext {

  String getClientIP();

  BillingPlan getCurrentBillingPlan();

  boolean isApiCall();

  String getAppId();

  ApiKey getApiKey();

  String getAuthKey();

  String getDeveloperId();

  String getCurrentOrDefaultUserId();

  String getUserToken();

  String getUserLocale();

  HashMap<String, String> getRequestHeaders();

  HashMap<String, String> getResponseHeaders();
}
