package com.backendless.commons;

/**
 * An API key of an application.
 */
public class ApiKey {
  private final String key;

  public ApiKey(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
