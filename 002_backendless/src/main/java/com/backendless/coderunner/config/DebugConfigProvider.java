/*
 * Defines the local debug settings: application id, API key, auto-publish flag, class location,
 * and saving them back to disk.
 */
package com.backendless.coderunner.config;

import java.io.IOException;

public interface DebugConfigProvider {
  String getApplicationId();

  void setApplicationId(String applicationId);

  String getApiKey();

  void setApiKey(String apiKey);

  void setAutoPublish(boolean autoPublish);

  boolean isAutoPublish();

  void saveProperties() throws IOException;

  String getClassLocation();
}
